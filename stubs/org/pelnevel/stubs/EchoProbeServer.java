// Stand-in for the Pelnevel echo/probe server, used by runs and tests on loopback. It speaks the
// UDP protocol as the SDK's clients expect it (ProbeProtocolHandler, ProbeClient, EchoClient,
// IndependentEchoLogic) and was written from that client code only. All fields are big-endian.
//
// Client -> server:
//   REQUESTECHO    (5)  [1-4] seq, [5-6] value (ignored), then any padding; length >= 7
//   REQUESTPROBEV2 (7)  [1-2] interval ms, [3-4] batch, [5-6] payload, [7-10] timeout ms,
//                       [11-14] seq; length 15. Timeout 0 (the client's all-zero request) stops.
// Server -> client:
//   ECHOREPLY        (6)  [1-4] seq, [5-12] server receive time us, [13-14] processing us,
//                         [15-18] client IPv4, [19-26] UTC us (27 bytes; 15 for non-IPv4 clients)
//   PROBE            (2)  [1-4] seq from 0 per stream, [5-12] server send time us, then payload
//                         bytes of zero padding
//   REQUESTGRANTEDV2 (8)  [1-4] timeout ms, [5-12] server time us, [13-16] request seq,
//                         [17-20] client IPv4, [21-28] UTC us (29 bytes)
//   REQUESTDENIED    (3)  [1] reason (1 capacity full, 2 bad interval), [2-9] server time us
package org.pelnevel.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EchoProbeServer {

    public static final int DEFAULT_PORT = 4500;

    static final int PROBE = 2;
    static final int REQUESTDENIED = 3;
    static final int REQUESTECHO = 5;
    static final int ECHOREPLY = 6;
    static final int REQUESTPROBEV2 = 7;
    static final int REQUESTGRANTEDV2 = 8;
    static final int CAPACITYFULL = 1;
    static final int BADINTERVAL = 2;

    private static final int PROBE_HEADER = 13;
    private static final int MAX_DATAGRAM = 65507;
    // The client asks for 9000 ms and notes NATs may drop the mapping after 60 s.
    private static final long MAX_TIMEOUT_MILLIS = 60_000;

    private final int requestedPort;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<Thread> receivers = new ArrayList<>();
    private final Map<SocketAddress, Stream> streams = new ConcurrentHashMap<>();
    private final Object requestLock = new Object();
    private final AtomicLong echoesAnswered = new AtomicLong();
    private final AtomicLong probesSent = new AtomicLong();
    private final AtomicLong requestsGranted = new AtomicLong();
    private final AtomicLong requestsDenied = new AtomicLong();
    private ScheduledThreadPoolExecutor scheduler;
    private volatile boolean running;
    private volatile int maxStreams = 64;
    private int port;

    /**
     * @param port UDP port to listen on; 0 picks any free port (see getPort()).
     */
    public EchoProbeServer(int port) {
        this.requestedPort = port;
        this.port = port;
    }

    /**
     * Binds 127.0.0.1.
     */
    public void start() throws IOException {
        start(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
    }

    /**
     * Binds the given address. For a wildcard address one socket is bound per local address, so
     * every reply leaves from the address its request was sent to (connected clients need that).
     */
    public synchronized void start(InetAddress bindAddress) throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        List<InetAddress> addresses = new ArrayList<>();
        if (bindAddress.isAnyLocalAddress()) {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    addresses.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        } else {
            addresses.add(bindAddress);
        }
        int p = requestedPort;
        for (InetAddress address : addresses) {
            try {
                DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, p));
                p = s.getLocalPort();
                sockets.add(s);
            } catch (IOException e) {
                if (addresses.size() == 1) {
                    throw e;
                }
                System.err.println("EchoProbeServer: cannot bind " + address + ": " + e);
            }
        }
        if (sockets.isEmpty()) {
            throw new IOException("EchoProbeServer: nothing bound");
        }
        port = p;
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "EchoProbeServer-probes");
            t.setDaemon(true);
            return t;
        });
        scheduler.setRemoveOnCancelPolicy(true);
        running = true;
        for (DatagramSocket s : sockets) {
            Thread t = new Thread(() -> receiveLoop(s), "EchoProbeServer-" + s.getLocalSocketAddress());
            t.setDaemon(true);
            t.start();
            receivers.add(t);
        }
    }

    public synchronized void stop() {
        running = false;
        for (Stream st : streams.values()) {
            st.cancel();
        }
        streams.clear();
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        for (DatagramSocket s : sockets) {
            s.close();
        }
        for (Thread t : receivers) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sockets.clear();
        receivers.clear();
    }

    public int getPort() {
        return port;
    }

    /**
     * Probe streams allowed at once; a new client beyond this is denied with CAPACITYFULL.
     */
    public void setMaxStreams(int maxStreams) {
        this.maxStreams = maxStreams;
    }

    public long getEchoesAnswered() {
        return echoesAnswered.get();
    }

    public long getProbesSent() {
        return probesSent.get();
    }

    public long getRequestsGranted() {
        return requestsGranted.get();
    }

    public long getRequestsDenied() {
        return requestsDenied.get();
    }

    public int getActiveStreams() {
        return streams.size();
    }

    private void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[MAX_DATAGRAM];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                p.setLength(buf.length);
                s.receive(p);
                long receivedAt = micros();
                handle(s, p, receivedAt);
            } catch (IOException e) {
                if (!running || s.isClosed()) {
                    return;
                }
            } catch (RuntimeException e) {
                System.err.println("EchoProbeServer: " + e);
            }
        }
    }

    private void handle(DatagramSocket s, DatagramPacket p, long receivedAt) {
        int len = p.getLength();
        if (len < 1) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(p.getData(), 0, len);
        InetSocketAddress client = (InetSocketAddress) p.getSocketAddress();
        switch (in.get(0) & 0xff) {
            case REQUESTECHO:
                if (len >= 7) {
                    answerEcho(s, client, in.getInt(1), receivedAt);
                }
                break;
            case REQUESTPROBEV2:
                if (len >= 15) {
                    synchronized (requestLock) {
                        handleProbeRequest(s, client, in, receivedAt);
                    }
                }
                break;
            default:
                // Anything else (replies, v1 requests) is not for the server.
                break;
        }
    }

    private void answerEcho(DatagramSocket s, InetSocketAddress client, int seq, long receivedAt) {
        byte[] ip = ipv4(client.getAddress());
        ByteBuffer b = ByteBuffer.allocate(ip == null ? 15 : 27);
        b.put((byte) ECHOREPLY).putInt(seq).putLong(receivedAt).putShort((short) 0);
        if (ip != null) {
            b.put(ip).putLong(utcMicros());
        }
        // Processing offset: receive to send, in microseconds, capped to 16 bits.
        b.putShort(13, (short) Math.min(0xffff, micros() - receivedAt));
        if (send(s, b, client)) {
            echoesAnswered.incrementAndGet();
        }
    }

    private void handleProbeRequest(DatagramSocket s, InetSocketAddress client, ByteBuffer in, long receivedAt) {
        int interval = in.getShort(1) & 0xffff;
        int batch = in.getShort(3) & 0xffff;
        int payload = in.getShort(5) & 0xffff;
        long timeout = in.getInt(7) & 0xffffffffL;
        int seq = in.getInt(11);
        if (timeout == 0) {
            // Stop (ProbeClient.stopDownlinkProbing sends all zeros). No reply: a grant would
            // carry seq 0 and the client would match it to its echo 0.
            Stream old = streams.remove(client);
            if (old != null) {
                old.cancel();
            }
            return;
        }
        if (interval == 0) {
            deny(s, client, BADINTERVAL);
            return;
        }
        if (!streams.containsKey(client) && streams.size() >= maxStreams) {
            deny(s, client, CAPACITYFULL);
            return;
        }
        long granted = Math.min(timeout, MAX_TIMEOUT_MILLIS);
        byte[] ip = ipv4(client.getAddress());
        ByteBuffer b = ByteBuffer.allocate(29);
        b.put((byte) REQUESTGRANTEDV2).putInt((int) granted).putLong(receivedAt).putInt(seq)
                .put(ip == null ? new byte[4] : ip).putLong(utcMicros());
        send(s, b, client);
        requestsGranted.incrementAndGet();

        // A new request from the same client replaces its stream; probe seq restarts at 0.
        Stream st = new Stream(s, client, Math.max(1, batch), Math.min(payload, MAX_DATAGRAM - PROBE_HEADER),
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(granted));
        Stream old = streams.put(client, st);
        if (old != null) {
            old.cancel();
        }
        st.future = scheduler.scheduleAtFixedRate(st, 0, interval, TimeUnit.MILLISECONDS);
    }

    private void deny(DatagramSocket s, InetSocketAddress client, int reason) {
        ByteBuffer b = ByteBuffer.allocate(10);
        b.put((byte) REQUESTDENIED).put((byte) reason).putLong(micros());
        send(s, b, client);
        requestsDenied.incrementAndGet();
    }

    private boolean send(DatagramSocket s, ByteBuffer b, SocketAddress to) {
        try {
            // Every buffer is allocated at its exact datagram size.
            s.send(new DatagramPacket(b.array(), b.capacity(), to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private class Stream implements Runnable {
        final DatagramSocket socket;
        final InetSocketAddress client;
        final int batch;
        final long deadlineNanos;
        final ByteBuffer packet;
        volatile ScheduledFuture<?> future;
        volatile boolean cancelled;
        int nextSeq = 0;

        Stream(DatagramSocket socket, InetSocketAddress client, int batch, int payload, long deadlineNanos) {
            this.socket = socket;
            this.client = client;
            this.batch = batch;
            this.deadlineNanos = deadlineNanos;
            this.packet = ByteBuffer.allocate(PROBE_HEADER + payload);
        }

        @Override
        public void run() {
            if (cancelled) {
                cancel();
                return;
            }
            if (System.nanoTime() - deadlineNanos >= 0) {
                streams.remove(client, this);
                cancel();
                return;
            }
            for (int i = 0; i < batch && !cancelled && running; i++) {
                packet.clear();
                packet.put((byte) PROBE).putInt(nextSeq++).putLong(micros());
                if (send(socket, packet, client)) {
                    probesSent.incrementAndGet();
                }
            }
        }

        void cancel() {
            cancelled = true;
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }
    }

    private static long micros() {
        return System.nanoTime() / 1000;
    }

    private static long utcMicros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000L + now.getNano() / 1000;
    }

    private static byte[] ipv4(InetAddress address) {
        return address instanceof Inet4Address ? address.getAddress() : null;
    }

    /**
     * Usage: EchoProbeServer [port [bindAddress]]; port defaults to 4500, address to 127.0.0.1.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        EchoProbeServer server = new EchoProbeServer(port);
        if (args.length > 1) {
            server.start(InetAddress.getByName(args[1]));
        } else {
            server.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("EchoProbeServer listening on UDP port " + server.getPort());
        Thread.currentThread().join();
    }
}
