package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.EchoProbeServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatencyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AutoCloseable> toClose = new ArrayList<>();

    @Before
    public void startClock() {
        toClose.add(new DeviceClock());
    }

    @After
    public void closeAll() throws Exception {
        for (AutoCloseable c : toClose) {
            c.close();
        }
    }

    private static class Results implements LatencyListener {
        final BlockingQueue<LatencyResult> results = new LinkedBlockingQueue<>();
        final List<Integer> measured = new ArrayList<>();

        @Override
        public void onIPAddressResolved(String ip) {
        }

        @Override
        public synchronized void onMeasurement(double rtt, int seq) {
            measured.add(seq);
        }

        @Override
        public void onResult(LatencyResult result) {
            results.add(result);
        }

        LatencyResult await() throws InterruptedException {
            LatencyResult r = results.poll(30, TimeUnit.SECONDS);
            assertNotNull("no result before the deadline", r);
            return r;
        }
    }

    private EchoProbeServer startServer(int port) throws Exception {
        EchoProbeServer server = new EchoProbeServer(port);
        server.start();
        toClose.add(server::stop);
        return server;
    }

    private static long sumOfRtts(LatencyResult r) {
        long sum = 0;
        for (LatencyResult.LatencySample s : r.getLatencies()) {
            assertTrue("rtt " + s.getRTT(), s.getRTT() >= 0 && s.getRTT() < 5_000_000);
            sum += s.getRTT();
        }
        return sum;
    }

    @Test
    public void getLatencyMeasuresRoundTripsToTheEchoServer() throws Exception {
        EchoProbeServer server = startServer(0);
        Results results = new Results();
        PelnevelSDK.getLatency(app, "127.0.0.1", server.getPort(), 10, 20, 5, results);
        LatencyResult r = results.await();

        assertNull(r.getErrorMessage(), r.getError());
        assertEquals("127.0.0.1", r.getServerIPv4());
        assertEquals(10, r.getLatencies().size());
        assertEquals(10, results.measured.size());
        assertEquals(0.0, r.getLoss(), 0.0);
        assertEquals(Math.round(sumOfRtts(r) / 10.0 / 1000.0), r.getLatencyRT());

        // The overload without a port uses the default port 4500, where the only server now runs.
        server.stop();
        startServer(4500);
        Results defaultPort = new Results();
        PelnevelSDK.getLatency(app, "127.0.0.1", 3, 20, 5, defaultPort);
        LatencyResult d = defaultPort.await();
        assertNull(d.getErrorMessage(), d.getError());
        assertEquals(3, d.getLatencies().size());
    }

    @Test
    public void getLatencyReportsNoNetworkAndNoAnswer() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo active = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Results offline = new Results();
        PelnevelSDK.getLatency(app, "127.0.0.1", 4501, 3, 10, 1, offline);
        // Reported at once on the calling thread.
        LatencyResult o = offline.results.poll();
        assertNotNull(o);
        assertSame(LatencyResult.Error.NETWORK, o.getError());

        shadowOf(cm).setActiveNetworkInfo(active);
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        toClose.add(silent::close);
        Results unanswered = new Results();
        PelnevelSDK.getLatency(app, "127.0.0.1", silent.getLocalPort(), 3, 10, 1, unanswered);
        LatencyResult u = unanswered.await();
        assertSame(LatencyResult.Error.NOT_RESPONDING, u.getError());
        // The requests did go out: type REQUESTECHO with sequence numbers 0, 1 and 2.
        silent.setSoTimeout(5000);
        for (int seq = 0; seq < 3; seq++) {
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            silent.receive(p);
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            assertEquals(ProbeProtocolHandler.REQUESTECHO, b.get(0));
            assertEquals(seq, b.getInt(1));
        }
    }

    /**
     * A scripted echo server: no reply to echo 1, two replies to echo 0, and echo 3 answered late.
     * Loss counts the unanswered echo only, the duplicate goes to its own list, and jitter takes
     * only neighbours that both came back (2 and 3), not the pair around the lost one.
     */
    @Test
    public void lossCountsUnansweredEchoesAndJitterSkipsGaps() throws Exception {
        DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        toClose.add(responder::close);
        Thread replies = new Thread(() -> {
            try {
                for (int i = 0; i < 4; i++) {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    responder.receive(p);
                    int seq = ByteBuffer.wrap(p.getData()).getInt(1);
                    if (seq == 1) {
                        continue;
                    }
                    Thread.sleep(seq == 3 ? 80 : 20);
                    ByteBuffer reply = ByteBuffer.allocate(15).put((byte) ProbeProtocolHandler.ECHOREPLY).putInt(seq).putLong(0).putShort((short) 0);
                    for (int copies = seq == 0 ? 2 : 1; copies > 0; copies--) {
                        responder.send(new DatagramPacket(reply.array(), 15, p.getSocketAddress()));
                    }
                }
            } catch (Exception ignored) {
            }
        });
        replies.start();
        Results results = new Results();
        PelnevelSDK.getLatency(app, "127.0.0.1", responder.getLocalPort(), 4, 100, 2, results);
        LatencyResult r = results.await();

        assertNull(r.getErrorMessage(), r.getError());
        assertEquals(25.0, r.getLoss(), 0.0);
        assertEquals(3, r.getLatencies().size());
        assertEquals(1, r.getDuplicates().size());
        assertEquals(0, r.getDuplicates().get(0).getSeq());
        int[] rtt = new int[4];
        for (LatencyResult.LatencySample s : r.getLatencies()) {
            rtt[s.getSeq()] = s.getRTT();
        }
        assertEquals(0, rtt[1]);
        assertTrue(rtt[0] > 0 && rtt[2] > 0 && rtt[3] > rtt[2]);
        double jitterMs = BigDecimal.valueOf(Math.abs(rtt[3] - rtt[2]) / 1000.0).setScale(1, RoundingMode.HALF_UP).doubleValue();
        assertEquals(jitterMs, r.getJitter(), 0.0);
        assertEquals(Math.round(sumOfRtts(r) / 3.0 / 1000.0), r.getLatencyRT());
    }
}
