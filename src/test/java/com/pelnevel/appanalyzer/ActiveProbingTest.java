package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.opencsv.CSVReader;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.EchoProbeServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class ActiveProbingTest {

    private static final int PACKET = 1400;

    private volatile boolean feeding = true;

    /** Bulk traffic as the device counters show it: 200 packets/s down, 50 up, 1400 bytes each. */
    private void feedTraffic() {
        int rxPackets = 1000, txPackets = 1000;
        while (feeding) {
            rxPackets += 2;
            txPackets += (rxPackets % 4 == 0) ? 1 : 0;
            ShadowTrafficStats.setTotalRxPackets(rxPackets);
            ShadowTrafficStats.setMobileRxPackets(rxPackets);
            ShadowTrafficStats.setTotalRxBytes(rxPackets * PACKET);
            ShadowTrafficStats.setMobileRxBytes(rxPackets * PACKET);
            ShadowTrafficStats.setTotalTxPackets(txPackets);
            ShadowTrafficStats.setMobileTxPackets(txPackets);
            ShadowTrafficStats.setTotalTxBytes(txPackets * PACKET);
            ShadowTrafficStats.setMobileTxBytes(txPackets * PACKET);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static List<String[]> rows(BackendRun run, String type) throws Exception {
        try (CSVReader reader = new CSVReader(new StringReader(String.join("\n", run.reportLines(type))))) {
            return reader.readAll();
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sessionWithTrafficProbesAndEchoesAgainstTheServer() throws Exception {
        BackendRun run = new BackendRun();
        Application app = run.app;
        EchoProbeServer server = new EchoProbeServer(0);
        server.start();
        DeviceClock clock = new DeviceClock();
        long startedMicros = System.currentTimeMillis() * 1000;
        ServiceController<PelnevelService> service = null;
        Thread feeder = new Thread(this::feedTraffic, "traffic");
        try {
            // As the app starts the SDK (PelnevelSDKHelper), in remote mode (only its reports
            // keep probe and echo samples), with the probe server on loopback.
            Intent start = RemoteModeStartTest.startIntent(app, "key-probing", run.server.getApiUrl());
            start.putExtra("probePort", server.getPort());
            start.putExtra("saveProbeSamples", true);
            start.putExtra("saveEchoSamples", true);
            PelnevelSDK.start(app, start, false);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
            service = Robolectric.buildService(PelnevelService.class, intent).create().startCommand(0, 1);

            feeder.start();
            // Traffic runs until the session has probed and echoed for a while.
            for (long deadline = System.currentTimeMillis() + 60_000; (server.getEchoesAnswered() < 6
                    || server.getProbesSent() < 10) && System.currentTimeMillis() < deadline; ) {
                idleFor(200);
            }
            feeding = false;
            feeder.join();
            for (long deadline = System.currentTimeMillis() + 30_000;
                 rows(run, "session").isEmpty() && System.currentTimeMillis() < deadline; ) {
                idleFor(200);
            }
            List<String[]> sessions = rows(run, "session");
            assertEquals(1, sessions.size());
            String[] session = sessions.get(0);
            int probesReceived = Integer.parseInt(session[64]);
            int echosSent = Integer.parseInt(session[66]);
            int echosReceived = Integer.parseInt(session[67]);
            System.out.println("session: probes " + probesReceived + " lost " + session[65] + ", echoes " + echosSent + "/"
                    + echosReceived + ", latency " + session[25] + ", ip " + session[28] + ", probe server " + session[29]
                    + "; server: echoes " + server.getEchoesAnswered() + ", probes " + server.getProbesSent()
                    + ", grants " + server.getRequestsGranted());
            assertTrue(probesReceived > 0 && probesReceived <= server.getProbesSent());
            assertTrue(echosReceived > 0 && echosReceived <= echosSent && echosReceived <= server.getEchoesAnswered() + server.getRequestsGranted());
            assertTrue(server.getRequestsGranted() > 0);
            assertTrue(Double.parseDouble(session[25]) >= 0);
            assertEquals("127.0.0.0", session[28]);
            assertEquals("127.0.0.1", session[29]);
            // The average server processing offset lies within its minimum and maximum.
            double offsetAvg = Double.parseDouble(session[95]);
            assertTrue(session[95], offsetAvg >= Integer.parseInt(session[93]) && offsetAvg <= Integer.parseInt(session[94]));

            // One probe row per probe of the session, received at wall-clock times of this run.
            List<String[]> probes = rows(run, "probe_sample");
            assertEquals(probesReceived, probes.size());
            long nowMicros = System.currentTimeMillis() * 1000;
            for (String[] probe : probes) {
                assertEquals(session[1], probe[1]);
                long receivedAt = Long.parseLong(probe[4]);
                assertTrue(probe[4], receivedAt >= startedMicros && receivedAt <= nowMicros);
            }
            // One echo row per echo of either kind.
            List<String[]> echoes = rows(run, "echo_sample");
            assertTrue(echoes.size() + " rows for " + echosReceived + " echoes", echoes.size() >= echosReceived);
            int probeClientEchoes = 0, independentEchoes = 0;
            for (String[] echo : echoes) {
                assertEquals(session[1], echo[1]);
                assertTrue(Long.parseLong(echo[4]) >= 0);
                if (echo[13].equals("probe")) {
                    // Sent and received on the same network, so both carry the same type.
                    assertEquals(echo[10], echo[9]);
                    probeClientEchoes++;
                }
                independentEchoes += echo[13].equals("independent") ? 1 : 0;
            }
            assertTrue(probeClientEchoes > 0 && independentEchoes > 0);

            // Independent echoes stop with the session.
            idleFor(1000);
            long answered = server.getEchoesAnswered();
            idleFor(2000);
            assertEquals(answered, server.getEchoesAnswered());
        } finally {
            feeding = false;
            feeder.join();
            if (service != null) {
                service.destroy();
            }
            clock.close();
            server.stop();
            run.server.stop();
        }
    }
}
