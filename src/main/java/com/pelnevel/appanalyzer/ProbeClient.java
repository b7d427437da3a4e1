package com.pelnevel.appanalyzer;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * This class implements the probe client.
 *
 * Echo sequence numbers are kept as long, monotonically increasing numbers.
 */

class ProbeClient {
    protected static final String TAG = "ProbeClient";

    // Note that some state are comparable to other states
    protected static final int IDLE = 1; // includes a sub-state for idle/normal
    protected static final int PROBEREQUESTED = 2;
    protected static final int DOWNLINKPROBING = 3;
    protected static final int SINGLES = 4; // this is a bi-state: "preparing for RTT or normal"
    protected static final int UPLINKPROBING = 5;

    private static final int RECV_BUFFER = 64;
    private static final int MAX_SEQUENCE_START = 2147483647;
    // extra margin added to the time difference when comparing delays
    static final int DELAYMARGIN = 0;
    private static final int PAYLOAD_MAXIMUM = 400;
    private static final int forceTransitionPayload = 1024;
    private static final int INTERVAL_BASE = 5; // normal status in milliseconds
    private static final int KEEP_ALIVE = 3000; // Interval for keepalive echo
    static int probePort = 0;
    static final int PROBE_PORT = 4500;
    private static final int REQUEST_TIMEOUT = 2000;
    private static final long STOPRETRYTHRESHOLD = 1000; // in milliseconds i.e. 1s
    private static final int PROBE_TIMEOUT_MILLIS = 5000;
    private static final int RTT_FAILURE_TIMEOUT = 10000; // Starting signal failure for RTT callbacks after 10 seconds

    InetAddress localIPAddr = null;
    Boolean probeConnectivity = null;
    private Context context;

    // Thread containing the socket receiver
    final Thread receiver;
    // Thread used for uplink probing
    final Thread uplinkProbingThread;

    volatile int state = ProbeClient.IDLE;
    // The monotonic time offset: synchronize with client time / monotonic time
    private Long lastMonotonicTimeOffset = null;
    private Long lastSessionDownlinkRelativeOffset = null;
    private Long lastSessionDownlinkMinimumRelativeOWD = null;
    private Long lastSessionUplinkRelativeOffset = null;
    private Long lastSessionUplinkMinimumRelativeOWD = null;
    // The probe schedule parameters
    private volatile int currentDelay = 0; // latest relative delay in microseconds
    private volatile int currentInterval = ProbeClient.INTERVAL_BASE; // adaptive interval
    private int currentBatchCount = 1; // Adaptive number of parallel echoes
    private int currentPayload = 0; // Adaptive payload
    private Probe lastProbe = null;
    // UPD echo echoSeq number
    volatile long echoSeq = 0;
    private volatile int currentUplinkProbingInterval;
    private int currentUplinkProbingBatchCount = 1;
    private int  currentUplinkProbingPayloadSize;

    // the fields declared below are used by monitor object
    private InetAddress hostAddress;
    DatagramSocket socket;
    byte[] dataIn = new byte[RECV_BUFFER];

    ArrayList<Probe> series;
    ArrayList<Echo> rttEchoes;
    private ArrayDeque<Echo> requestEchoes = new ArrayDeque<>();
    private long lastRequestStart = 0;
    private ArrayList<ProbeListener> probeListeners = new ArrayList<>();
    private String probeServer;
    int skipped = 0;
    private volatile double topDownlinkSpeed;
    private volatile double topUplinkSpeed;
    // last index of successfully received echo
    private int lastReceivedEchoIndex = 0;
    private boolean closed = false;
    private long lastSessionStop;
    private long lastRttTimeoutStart;

    ProbeClient(final Context context, String server) {
        Log.d(TAG, server);
        this.context = context;
        this.series = new ArrayList<>();
        this.rttEchoes = new ArrayList<>();

        probeServer = server;

        // receiver listens on a datagram socket and  updates only the echoeries
        // whenever it receives an ECHO request response
        receiver = receiver();
        uplinkProbingThread = uplinkProbing();
        probePort = InternalSettings.getProbePort();
        Log.d(TAG, "probe server: " + server + ", port: " + ProbeClient.probePort);
    }

    private static int getMinimalInterval() {
        // Get minimal interval or possible time between uplink echoes
        // on different network types, in milliseconds
        if (NetInfo.wifiConnected) {
            // Wi-Fi takes precedence over the last mobile network type.
            return 15;
        }
        switch (NetInfo.getLastNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 250;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 160;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 120;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 250;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 80;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 250;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 40;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 250;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 80;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 15;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 80;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 30;
            // 20 is the value of TelephonyManager.NETWORK_TYPE_NR.
            case 20: // NR
                return 15;
            default:
                return 50;
        }
    }

    /**
     * closed is set first so that woken threads see it and break out of their waits. The active
     * probing is stopped before the socket closes, because stopDownlinkProbing sends a request
     * over it.
     */
    synchronized void close() {
        closed = true;

        if (receiver != null && receiver.isAlive()) {
            try {
                triggerReceiver();
            } catch (Exception ignored) {}
            receiver.interrupt();
        }

        if (uplinkProbingThread != null && uplinkProbingThread.isAlive()) {
            try {
                triggerUplinkProbe();
            } catch (Exception ignored) {}
            uplinkProbingThread.interrupt();
        }

        // finally close the socket connection
        if (socket != null) {
            if (getState() == ProbeClient.DOWNLINKPROBING) {
                stopDownlinkProbing();
            } else if (getState() == ProbeClient.UPLINKPROBING) {
                stopUplinkProbing();
            }

            socket.close();
        }
    }

    void addListener(ProbeListener listener) {
        synchronized (probeListeners) {
            if (!probeListeners.contains(listener))
                probeListeners.add(listener);
        }
    }

    void removeListener(ProbeListener listener) {
        synchronized (probeListeners) {
            probeListeners.remove(listener);
        }
    }

    void removeListeners() {
        synchronized (probeListeners) {
            probeListeners.clear();
        }
    }

    void notifyInfo(Echo echo, String publicIP, long realtimeUTCTimestamp) {
        // Real time means the time came from the server, and it means UTC time
        boolean notify = false;
        // Listeners are told only when the server gave a timestamp, the echo matched and
        // succeeded, and a public IP is present.
        if (realtimeUTCTimestamp != 0) {
            if (echo != null && echo.successful()) {
                notify = true;
            }
        }
        if (!notify || publicIP == null) {
            return;
        }
        realtimeUTCTimestamp -= echo.rtt() / 2; // Correct timestamp by half of the round trip time
        // Callbacks run while holding the listener lock, on the calling thread (usually the
        // receiver).
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onInfoUpdate(publicIP, hostAddress.getHostAddress(), realtimeUTCTimestamp);
            }
        }
    }

    void notifyProbeRequestDenied() {
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onProbeRequestDenied();
            }
        }
    }

    void notifyEchoReceived(Echo e) {
        Echo previousEcho = e.getPreviousEcho();
        if (e.successful() && previousEcho != null && previousEcho.successful()) {
            // Calculate BW estimate if the time difference is big enough.
            long echoServerTimeDifference = e.evalue.srvReceiveTimestamp - previousEcho.evalue.srvReceiveTimestamp;
            long echoPacketTimeDifference = e.sentAt - previousEcho.sentAt;

            currentDelay = (int) e.getRelativeToMinimumUplinkOWD();
            // An estimate is made only when the relative delay exceeds the send spacing (a queue
            // is building), the previous echo was also delayed, and both were on the same network
            // type.
            if (e.getRelativeToMinimumUplinkOWD() > echoPacketTimeDifference + DELAYMARGIN &&
                    previousEcho.getRelativeToMinimumUplinkOWD() > 0 &&
                    previousEcho.isComparableTo(e)) {
                long sentBytesSinceLastEcho = e.sntByteCounter - previousEcho.sntByteCounter;
                // Remove one packet because the counters include the packet used as timestamp carrier.
                long packetsSentSinceLastEcho = e.sntPacketCounter - previousEcho.sntPacketCounter - 1;
                if (sentBytesSinceLastEcho > 0 && packetsSentSinceLastEcho > 0 && echoPacketTimeDifference > 0 &&
                        sentBytesSinceLastEcho / packetsSentSinceLastEcho > 500) {
                    notifyUplinkBWEstimateCalculated(sentBytesSinceLastEcho, echoServerTimeDifference, e.getNetworkType());
                }
            }
        }
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onEchoReceived(e);
            }
        }
    }

    void notifyProbeReceived(Probe probe) {
        Probe previousProbe = probe.getPreviousProbe(skipped);
        if (previousProbe != null) {
            // Calculate BW estimate if the time difference is big enough.
            long probeReceiveTimeDifference = probe.pvalue.receivedAt - previousProbe.pvalue.receivedAt;
            long probeServerTimeDifference = probe.pvalue.srvSendTimestamp - previousProbe.pvalue.srvSendTimestamp;
            currentDelay = (int) probe.getRelativeToMinimumOWD();
            // currentDelay is in microseconds and currentInterval in milliseconds. At interval 20,
            // a delay above 60,000 µs (three intervals) triggers an immediate re-request.
            if (currentInterval >= 20 && currentDelay / 1000 > currentInterval * 3) {
                // If probe was late due to more than two lost packets, send keepalive.
                keepAlive(true);
            }

            if (probe.getRelativeToMinimumOWD() > probeReceiveTimeDifference + DELAYMARGIN &&
                    previousProbe.getRelativeToMinimumOWD() > 0 &&
                    previousProbe.isComparableTo(probe)) {
                long probeBytesSinceLastEcho = probe.byteCounter - previousProbe.byteCounter;
                // Packets of skipped probes are subtracted because getPreviousProbe(skipped)
                // reached back past them.
                long probePacketsSinceLastEcho = probe.packetCounter - previousProbe.packetCounter - skipped;
                if (probeBytesSinceLastEcho > 0 && probePacketsSinceLastEcho > 0 && probeReceiveTimeDifference > 0 &&
                        probeBytesSinceLastEcho / probePacketsSinceLastEcho > 500) {
                    skipped = 0;
                    notifyDownlinkBWEstimateCalculated(probeBytesSinceLastEcho, probeReceiveTimeDifference, probe.getNetworkType());
                } else {
                    skipped += 1; // Increase skipped counter if this packet was not too bad
                }
            } else {
                // This probe or the previous one became the reference point, so no probes are
                // being skipped any more.
                skipped = 0; // we used either this or previous packet as reference point.
            }

        }
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onProbeReceived(probe, state);
            }
        }
    }
    void notifyEchoSent(Echo e) {
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onEchoSent(e);
            }
        }
    }
    void notifyDownlinkBWEstimateCalculated(long bytes, long timeDiff, int networkType) {
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onDownlinkBandwidthEstimateCalculated(bytes, timeDiff, networkType);
            }
        }
    }
    void notifyUplinkBWEstimateCalculated(long bytes, long timeDiff, int networkType) {
        synchronized (probeListeners) {
            for (ProbeListener listener: probeListeners) {
                listener.onUplinkBandwidthEstimateCalculated(bytes, timeDiff, networkType);
            }
        }
    }

    void socketRefresh() throws IOException {
        // resolve the server and get a new datagram socket
        hostAddress = InetAddress.getByName(probeServer);
        socketReconstruct();
    }

    void socketReconstruct() throws SocketException {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to close socket when reconstructing:\n" + e.toString());
            }
        }
        // Bind to an ephemeral local port
        socket = new DatagramSocket();
        socket.setSoTimeout(PROBE_TIMEOUT_MILLIS);
    }

    /**
     * Searches newest first and returns null when no probe has that sequence number.
     */
    private Probe getProbeWithSeq(long seq) {
        // The probes are being added to the ArrayList in increasing order
        // and we might presume the requested item is close by
        for (int i = series.size()-1; i >= 0; i--) {
            if (series.get(i).pvalue.seq == seq)
                return series.get(i);
        }
        return null;
    }

    void triggerReceiver() {
        // Receiver is in two states: waiting for another request (idle)
        // or active processing. Let's trigger whenever we want an active
        // receiver.
        synchronized (receiver) {
            receiver.notifyAll();
        }
    }

    void triggerUplinkProbe() {
        synchronized (uplinkProbingThread) {
            uplinkProbingThread.notifyAll();
        }
    }

    // Switch for probe state: any active state wakes up the
    // receiver, uplink probing also wakes up the uplink thread.
    void setState(int st) {
        // The volatile state is written before the threads are woken, so they see the new value.
        this.state = st;
        if (state != ProbeClient.IDLE)
            triggerReceiver();
        if (state == UPLINKPROBING)
            triggerUplinkProbe();
    }

    public int getState()
    {
        return state;
    }

    public synchronized boolean startDownlinkProbing(int batchCount, int payloadSize) {
        // Downlink cannot start during uplink probing, while starting uplink stops any downlink
        // first.
        if (this.state == UPLINKPROBING) {
            return false;
        }

        requestProbe(getAdjustedDownInterval(currentDelay), batchCount, payloadSize);
        return true;
    }

    public synchronized void startUplinkProbing(int batchCount, int payloadSize) {
        connect();
        if (getState() == DOWNLINKPROBING) {
            stopDownlinkProbing();
        }
        currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay);
        currentUplinkProbingBatchCount = batchCount;
        currentUplinkProbingPayloadSize = payloadSize;
        setState(ProbeClient.UPLINKPROBING);
    }

    private synchronized void requestProbe() {
        requestProbe(getAdjustedDownInterval(currentDelay), currentBatchCount, currentPayload);
    }

    synchronized void requestProbe(int interval, int batchCount, int payload) {
        // a request requires a state change
        // Starting the probing from an idle state
        // The timeout of an echo must less than 60 seconds, because
        // the NAT /firewall might close the corresponding port otherwise

        connect();
        Echo echo = addEcho();
        ProbeProtocolHandler.messageRequestProbe(socket, interval, batchCount, payload, 9000L, echo.seq);
        currentInterval = interval;
        currentBatchCount = batchCount;
        currentPayload = payload;
        lastRequestStart = Time.getWallClockTimeInMillis();

        // Re-requests during downlink probing (for example from keepAlive) keep the
        // DOWNLINKPROBING state; only the first probe moves PROBEREQUESTED to DOWNLINKPROBING.
        if (state != DOWNLINKPROBING) {
            setState(PROBEREQUESTED);
        }
    }

    private Thread receiver() {
        Thread t = new Thread() {
            public void run() {
                setName("ProbeClient:receiver");

                try {
                    setPriority(Thread.MAX_PRIORITY);
                    android.os.Process.setThreadPriority(-20); // highest possible priority
                    socketRefresh();
                } catch (Exception e) {
                    Log.w(TAG, "Socket refresh exception:\n" + e.toString());
                }

                while (!Thread.currentThread().isInterrupted() && !closed) {
                    try {
                        receiveDatagram();
                    } catch (InterruptedIOException e) {
                        // the receiver times out for a request when
                        // either it's manually requested, or it's
                        // an ongoing probing that is going to halt.
                        if (state == PROBEREQUESTED || state == SINGLES) {
                            try {
                                socketRefresh();
                                connect();
                                if (state == PROBEREQUESTED) { // but not SINGLES
                                    requestProbe();
                                }
                            } catch (Exception e2) {
                                Log.w(TAG, "Socket refresh / connect / probe request exception:\n" + e2.toString());
                            }

                            // Connectivity is marked failed only while still unknown; once a
                            // datagram has arrived, it stays true.
                            if (probeConnectivity == null) {
                                probeConnectivity = false;
                            }
                        } else if (state == UPLINKPROBING) {
                            if (probeConnectivity == null) {
                                probeConnectivity = false;
                            }
                            // If we have had a timeout for 10 seconds, start signalling uplink probing failure
                            if (lastRttTimeoutStart + RTT_FAILURE_TIMEOUT < Time.getMonotonicTimeInMillis()) {
                                setState(IDLE);
                            }
                        } else if (state == IDLE) {
                            // Here `this` is the receiver thread object itself, the same monitor
                            // triggerReceiver() notifies. Waiting on any other object would leave
                            // the thread asleep forever.
                            synchronized (this) {
                                // receiver sleeps once the request has been
                                // timed out
                                try {
                                    Log.d(TAG, "Receiver thread waiting 1...");
                                    // There is no timeout; only triggerReceiver() (via setState or
                                    // close) or an interrupt ends this wait.
                                    this.wait();
                                    if (closed) {
                                        Log.d(TAG, "Receiver thread: probe client closed 1...");
                                        break;
                                    }
                                    Log.d(TAG, "Receiver thread continuing 1");
                                } catch (InterruptedException ignore) {
                                    // this happens when the user triggers
                                    // a request.
                                }
                            }
                        }
                    } catch (IOException e) {
                        // The socket is rebuilt only after a trigger. A null socket lands here
                        // too, and waits until the next state change.
                        Log.w(TAG, "Receive IO exception:\n" + e.toString());
                        if (!closed) {
                            try {
                                synchronized (this) {
                                    Log.d(TAG, "Receiver thread waiting 2...");
                                    this.wait();
                                    if (closed) {
                                        Log.d(TAG, "Receiver thread: probe client closed 2...");
                                        break;
                                    }
                                    Log.d(TAG, "Receiver thread continuing 2");
                                }
                                socketRefresh();
                                connect();
                            } catch (Exception e2) {
                                Log.w(TAG, "Socket refresh / connect exception:\n" + e2.toString());
                            }
                        } else {
                            break;
                        }
                    }
                }
                Log.d(TAG, "receiver thread exited");
            }
        };
        t.start();
        return t;
    }

    private void forceRRCTransition() {
        // Send packets to make device to leave RRC idle (4gLTE expected), not allowing the data to be moved to CELL_FACH
        // but send packet before that total byte count expected for CELL_FACH in RNC
        int bytesSent = 0;
        int payloadForForceID = PAYLOAD_MAXIMUM;
        while (bytesSent < forceTransitionPayload) {
            // With PAYLOAD_MAXIMUM 400 and a 1024-byte target, the chunks are 400, 400 and 224.
            int payload = Math.min(payloadForForceID, forceTransitionPayload - bytesSent);
            ProbeProtocolHandler.messageRequestEcho(socket, 0, payload, payload);

            bytesSent += payload;
        }
    }

    void sendEcho(int batchCount, int payload) {
        // Force the state change
        connect();
        // The first echo with no batch count requests a batch of 12.
        if (rttEchoes.isEmpty() && batchCount == 0) {
            batchCount = 12;
        }

        if (state == IDLE) {
            setState(SINGLES);
        }

        Echo echo = addEcho();
        ProbeProtocolHandler.messageRequestEcho(socket, echo.seq, batchCount, payload);
    }

    private Echo addEcho() {
        synchronized (rttEchoes) {
            // The sequence is taken and incremented under the rttEchoes lock, so every echo is
            // unique. clear() never resets echoSeq, so numbers stay unique across sessions.
            long echoSeq = this.echoSeq++;
            Echo echo = new Echo(echoSeq, state, InterfaceStats.getTotalTxPackets(), InterfaceStats.getTotalTxBytes());
            rttEchoes.add(echo);
            notifyEchoSent(echo);
            return echo;
        }
    }

    private long getRandomSequenceNumber() {
        return (long) (Math.random() * ProbeClient.MAX_SEQUENCE_START) + 1;
    }

    private Thread uplinkProbing() {
        Thread t = new Thread() {
            public void run() {
                setName("ProbeClient:uplinkProbing");

                while (!Thread.currentThread().isInterrupted() && !closed) {
                    while (ProbeClient.this.state != ProbeClient.UPLINKPROBING && !closed) {
                        try {
                            // `this` is the uplink thread object, the monitor triggerUplinkProbe()
                            // notifies, so setState(UPLINKPROBING) and close() can wake it.
                            synchronized (this) {
                                Log.d(TAG, "UplinkProbing thread waiting...");
                                this.wait();
                                if (closed) {
                                    Log.d(TAG, "UplinkProbing thread: probe client closed");
                                    break;
                                }
                                Log.d(TAG, "UplinkProbing thread continuing");
                            }
                        } catch (Exception e) {
                            // this happens when the user triggers
                            // a request.
                        }
                    }
                    if (closed) {
                        break;
                    }

                    for (int i = 0; i < currentUplinkProbingBatchCount; i++) {
                        sendEcho(0, currentUplinkProbingPayloadSize);
                    }
                    lastRttTimeoutStart = Time.getMonotonicTimeInMillis();
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // Yield so that the echoes get sent sooner on older Android versions
                        Thread.yield();
                    }

                    try {
                        currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay); // Don't start dividing by zero
                        // Sleeps to the next multiple of the interval on the monotonic clock, so
                        // bursts stay aligned even when sending takes time. With interval 40 and
                        // now 10,025 ms it sleeps 15 ms, waking at 10,040. The interval is never
                        // below getMinimalInterval(), so the modulo never divides by zero.
                        Thread.sleep(currentUplinkProbingInterval - (Time.getMonotonicTimeInMillis() % currentUplinkProbingInterval));
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Uplink probing thread interrupted:\n" + e.toString());
                    }
                }
                Log.d(TAG, "Uplink probing thread exited");
            }
        };
        t.start();
        return t;
    }

    private Echo receiveEcho(ProbeProtocolHandler.EchoValue event) {
        synchronized (rttEchoes) {
            // Searched newest first, since replies usually match recent echoes. The index is kept
            // for the uplink cross-traffic check.
            for (int i = rttEchoes.size() - 1; i >= 0; i--) {
                if (rttEchoes.get(i).seq == event.seq) {
                    rttEchoes.get(i).received(event, InterfaceStats.getTotalRxPackets(), InterfaceStats.getTotalRxBytes());
                    lastReceivedEchoIndex = i;
                    return rttEchoes.get(i);
                }
            }
            return null;
        }
    }

    private void processGenericEcho(Echo e) {
        if (e == null) {
            return;
        }

        try {
            // The first echo of a session sets the reference offset and a minimum of 0. Later
            // echoes can only lower the minimum, which keeps the relative-to-minimum delays at or
            // above zero.
            if (lastSessionDownlinkRelativeOffset == null) {
                lastSessionDownlinkRelativeOffset = calculateDownlinkRelativeTimeOffset(e);
                lastSessionDownlinkMinimumRelativeOWD = 0L;
            } else if (e.getRelativeDownlinkOWD() < lastSessionDownlinkMinimumRelativeOWD) {
                lastSessionDownlinkMinimumRelativeOWD = e.getRelativeDownlinkOWD();
            }
            if (lastSessionUplinkRelativeOffset == null) {
                lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(e);
                lastSessionUplinkMinimumRelativeOWD = 0L;
            } else if (e.getRelativeUplinkOWD() < lastSessionUplinkMinimumRelativeOWD) {
                lastSessionUplinkMinimumRelativeOWD = e.getRelativeUplinkOWD();
            }
            notifyEchoReceived(e);
            if (state == SINGLES) {
                setState(IDLE);
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    private void processUplinkProbingEcho(Echo e) {
        if (e == null) {
            return;
        }

        if (lastSessionUplinkRelativeOffset == null) {
            // Same rule as for generic echoes. The cross-traffic check runs only once a reference
            // offset exists.
            lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(e);
            lastSessionUplinkMinimumRelativeOWD = 0L;
        } else{
            if (e.getRelativeUplinkOWD() < lastSessionUplinkMinimumRelativeOWD) {
                lastSessionUplinkMinimumRelativeOWD = e.getRelativeUplinkOWD();
            }

            stopEchoingIfCrossTrafficIsNotGood();
        }

        // Process and notify echo
        notifyEchoReceived(e);
    }

    private double getMonotonicTimeOffset(Echo e) {
        if (!e.successful()) {
            return 0;
        }
        // Estimated offset between the server and client clocks, counting half the round trip as
        // downlink time. For example, server receive 1000 + processing 200 + half of RTT 600 (300)
        // - client receive 900 = 600. Returns 0 for an unsuccessful echo.
        return (e.evalue.srvReceiveTimestamp + e.evalue.srvProcessingOffset +
                getDownlinkOWDfromRtt(e.rtt())) - e.receivedAt;
    }

    private Long calculateDownlinkRelativeTimeOffset(ProbeClient.Probe probe) {
        return probe.pvalue.srvSendTimestamp - probe.pvalue.receivedAt;
    }

    private Long calculateDownlinkRelativeTimeOffset(Echo echo) {
        return echo.evalue.srvReceiveTimestamp - echo.receivedAt;
    }


    private Long calculateUplinkRelativeTimeOffset(Echo echo) {
        return echo.sentAt - echo.evalue.srvReceiveTimestamp;
    }

    public void keepAlive(boolean immediately) {
        // Re-requests when forced, when KEEP_ALIVE ms have passed since the last request, or when
        // a request has been pending over REQUEST_TIMEOUT ms. Both checks use the wall clock.
        if (immediately ||
                lastRequestStart + KEEP_ALIVE < Time.getWallClockTimeInMillis() ||
                (state == PROBEREQUESTED && lastRequestStart + REQUEST_TIMEOUT < Time.getWallClockTimeInMillis())) {
            currentInterval = getAdjustedDownInterval(currentDelay);
            requestProbe(currentInterval, currentBatchCount, currentPayload);
        }
    }

    private static int getAdjustedDownInterval(int delay) {
        // delay is in microseconds; the result is half the delay in milliseconds, rounded down to
        // a multiple of 5. For example, 100,000 µs gives 100 ms, then 10, then 50 ms; 99,999 µs
        // gives 45 ms. It never goes below the network's minimal interval.
        return Math.max(getMinimalInterval(), (delay / 1000 / 10) * 5); // How often we ask a probe during data transfer
    }

    private static int getAdjustedUpInterval(int delay) {
        // delay is in microseconds, so this is half the delay in milliseconds, e.g. 100,000 µs
        // gives 50 ms, floored at the network's minimal interval.
        return Math.max(getMinimalInterval(), (delay / 1000 / 2));    // If we last saw a 0.1 second delay, request by 0.05 seconds for now
    }

    void connect() {
        // That is to keep the UDP connection up with the host address
        // docs hint that calling connect repeatedly might cause troubles
        if (socket != null && hostAddress != null && !socket.isConnected()) {
            socket.connect(hostAddress, ProbeClient.probePort);
            if (probeConnectivity != null && (localIPAddr == null || !localIPAddr.equals(socket.getLocalAddress()))) {
                // If local IP addr changes, mark connectivity as unknown
                probeConnectivity = null;
            }
            localIPAddr = socket.getLocalAddress();
        }
    }

    InetAddress getProbeServerAddr() {
        return hostAddress;
    }

    synchronized void stopProbing() {
        if (state == DOWNLINKPROBING) {
            stopDownlinkProbing();
        } else if (state == UPLINKPROBING){
            stopUplinkProbing();
        }
    }

    public synchronized void stopUplinkProbing() {
        // Currently we are not sending events that would guarantee to stop the session, just stop it on last echo
        stopUplinkSession();
        setState(IDLE);
    }

    public synchronized void stopDownlinkProbing() {
        // When stopping downlink probing we take some of the data cap by just asking for
        // the really slow probing rate and small payload
        stopDownlinkSession();
        // All-zero parameters ask the server for the slowest rate and smallest payload.
        ProbeProtocolHandler.messageRequestProbe(socket, 0, 0 , 0, 0, 0);
        setState(IDLE);
    }

    private void receiveDatagram() throws IOException {
        if (closed) {return;}
        // The 64-byte buffer is shared; per DatagramSocket rules, the excess of a longer datagram
        // is discarded.
        DatagramPacket scratch = new DatagramPacket(dataIn, dataIn.length);
        if (socket == null) {
            throw new IOException();
        }
        // Blocks up to PROBE_TIMEOUT_MILLIS, then throws SocketTimeoutException, which the
        // receiver handles as InterruptedIOException.
        socket.receive(scratch);
        // Any datagram received proves the probe server is reachable.
        probeConnectivity = true;
        processDatagram(scratch);
    }

    private void processDatagram(DatagramPacket packet) {
        // The counters are read before parsing so they reflect the moment the packet arrived.
        long packetCounter = InterfaceStats.getTotalRxPackets();
        long bytesCounter = InterfaceStats.getTotalRxBytes();
        Object event = ProbeProtocolHandler.processIncoming(socket, packet);
        if (event instanceof ProbeProtocolHandler.ProbeValue) {
            // lastSessionStop is in microseconds, so STOPRETRYTHRESHOLD (milliseconds) is scaled
            // by 1000: a probe arriving more than 1,000,000 µs after the last stop, while no
            // downlink probing is requested or running, sends the stop request again.
            if (state != ProbeClient.PROBEREQUESTED && state != ProbeClient.DOWNLINKPROBING && lastSessionStop + 1000 * ProbeClient.STOPRETRYTHRESHOLD < Time.getMonotonicTimeInMicros()) {
                this.stopDownlinkProbing(); // try to stop again (this has happened that server continues to send downlink packets)
            }
            processProbe(new Probe((ProbeProtocolHandler.ProbeValue) event, packetCounter, bytesCounter));
        } else if (event instanceof ProbeProtocolHandler.EchoValue) {
            // I think at least when sending batches, the uplink counters should be included here
            ProbeProtocolHandler.EchoValue e = (ProbeProtocolHandler.EchoValue) event;
            Echo echo = receiveEcho(e);
            notifyInfo(echo, e.ipaddr, e.srvUtcTimestamp);
            if (state == UPLINKPROBING) {
                processUplinkProbingEcho(echo);
            } else {
                processGenericEcho(echo);
            }
        } else if (event instanceof ProbeProtocolHandler.RequestResponse) {
            // Process corner case where requesting probing fails or is not allowed.
            // Requested Echo stats are from request response.
            ProbeProtocolHandler.EchoValue echoResponse = new ProbeProtocolHandler.EchoValue();
            ProbeProtocolHandler.RequestResponse response = (ProbeProtocolHandler.RequestResponse) event;
            echoResponse.srvReceiveTimestamp = response.srvSendTimestamp;
            echoResponse.receivedAt = Time.getMonotonicTimeInMicros();
            if (response.result == 3 && response.reason == 1) {
                notifyProbeRequestDenied();
            }
            if (response.seq == null) {
                // Requested echo time was not saved (no response), can not process the echo
                return;
            }
            echoResponse.seq = response.seq;
            Echo echo = receiveEcho(echoResponse);
            processGenericEcho(echo);
            notifyInfo(echo, response.ipaddr, response.srvUtcTimestamp);
        }
    }

    /**
     * Probe and echo state are reset under their own locks. echoSeq is kept.
     */
    void clear() {
        synchronized (series) {
            series.clear();
            skipped = 0;
            lastProbe = null;
            topDownlinkSpeed = 0;
        }
        synchronized (rttEchoes) {
            rttEchoes.clear();
            lastReceivedEchoIndex = 0;
            topUplinkSpeed = 0;
        }
        //Set defaults
        currentDelay = 0;
        currentInterval = INTERVAL_BASE;
        // The uplink loop recomputes this before each sleep.
        currentUplinkProbingInterval = INTERVAL_BASE;
        lastSessionUplinkRelativeOffset = null;
        lastSessionDownlinkRelativeOffset = null;
        lastSessionUplinkMinimumRelativeOWD = null;
        lastSessionDownlinkMinimumRelativeOWD = null;
    }

    private void processProbe(Probe probe) {
        if (state == PROBEREQUESTED) {
            setState(DOWNLINKPROBING);
        }
        if (lastSessionDownlinkRelativeOffset == null) {
            lastSessionDownlinkRelativeOffset = calculateDownlinkRelativeTimeOffset(probe);
            lastSessionDownlinkMinimumRelativeOWD = 0L;
        } else {
            if (probe.getRelativeOWD() < lastSessionDownlinkMinimumRelativeOWD) {
                lastSessionDownlinkMinimumRelativeOWD = probe.getRelativeOWD();
            }
        }
        synchronized (series) {
            series.add(probe);
            stopProbingIfCrossTrafficIsNotGood();
        }
        notifyProbeReceived(probe);
    }

    public double getMaxDownSpeed() {
        return topDownlinkSpeed;
    }

    public double getMaxUpSpeed() {
        return topUplinkSpeed;
    }

    private void stopProbingIfCrossTrafficIsNotGood() {
        // Check currently accquired packets if they speak for cross traffic
        if (series.size() >= 3) {
            // Compares the newest probe with the one two places earlier, so two probe packets lie
            // within the counter span.
            ProbeClient.Probe probe = series.get(series.size() - 1);
            ProbeClient.Probe probe2 = series.get(series.size() - 3);
            long ks_packets = 0;
            long ks_bytes = 0;
            long tmon_delta = 0;

            tmon_delta = probe.pvalue.receivedAt - probe2.pvalue.receivedAt;
            ks_bytes = probe.byteCounter - probe2.byteCounter;
            // receivedAt is in microseconds, so this is bits per second. For example, 125,000
            // bytes over 100,000 µs = 1,000,000 bits / 0.1 s = 10,000,000 bit/s.
            double dlSpeed = (8 * ks_bytes) / (tmon_delta / 1000000.0);
            if (topDownlinkSpeed < dlSpeed) {
                topDownlinkSpeed = dlSpeed;
            }
            ks_packets = probe.packetCounter - probe2.packetCounter;
            // The probe packets themselves are removed, leaving only other traffic in ks_packets.
            ks_packets -= 2; // Expect two or three packets here and see difference
            // Judged only if more than 5 µs have passed and the span exceeds half the current
            // delay. Stops if the other traffic averages under 600 bytes per packet, or if there
            // was none.
            if (5 < tmon_delta && tmon_delta > currentDelay / 2) {
                if (ks_packets > 0 && ks_bytes / ks_packets < 600) {
                    stopDownlinkProbing();
                } else if (ks_packets <= 0 ) { // No packets received!! nothing??
                    stopDownlinkProbing();
                }
            }
        }
    }

    private void stopEchoingIfCrossTrafficIsNotGood() {
        // Check currently accquired packets if they speak for cross traffic
        if (rttEchoes.size() >= lastReceivedEchoIndex && lastReceivedEchoIndex > 3) {
            ProbeClient.Echo probe = rttEchoes.get(lastReceivedEchoIndex);
            ProbeClient.Echo probe2 = rttEchoes.get(lastReceivedEchoIndex - 3);

            if (probe.evalue == null || probe2.evalue == null) {
                // Not yet gotten probes, none.
                return;
            }
            Echo prevEcho = probe2.getPreviousEcho();
            if (prevEcho == null) {
                // Not yet can calculate speed
                return;
            }
            long ks_packets = 0;
            long ks_bytes = 0;
            long tmon_delta = 0;

            // The time span starts at the echo before probe2, while bytes are counted from probe2.
            tmon_delta = probe.sentAt - prevEcho.sentAt;
            ks_bytes = probe.sntByteCounter - probe2.sntByteCounter;
            double ulSpeed = (8 * ks_bytes) / (tmon_delta / 1000000.0);
            if (topUplinkSpeed < ulSpeed) {
                topUplinkSpeed = ulSpeed;
            }
            ks_packets = probe.sntPacketCounter - probe2.sntPacketCounter;
            ks_packets -= 2; // Expect two or three packets here and see difference
            if (tmon_delta > currentDelay / 2) {
                if (ks_packets > 0 && ks_bytes / ks_packets < 600) {
                    stopUplinkProbing();
                } else if (ks_packets == 0 ) { // No packets received!! nothing??
                    stopUplinkProbing();
                }
            }
        }
    }

    synchronized void stopUplinkSession() {
        // Session stop
        lastSessionStop = Time.getMonotonicTimeInMicros();
    }
    synchronized void stopDownlinkSession() {
        // Session stop
        lastSessionStop = Time.getMonotonicTimeInMicros();
    }

    public class Probe {
        long packetCounter;
        long byteCounter;
        public ProbeProtocolHandler.ProbeValue pvalue; // Need to handle sensitive parts
        Probe previousProbe;
        TelephonyManager teleMan;
        int networkType; // Type of network for the probe
        long relativeOWD; // Reduces information hints of the server time.

        Probe(ProbeProtocolHandler.ProbeValue pvalue, long packetCounter, long byteCounter) {
            this.packetCounter = packetCounter;
            this.byteCounter = byteCounter;
            this.pvalue = pvalue;
            if (lastSessionDownlinkRelativeOffset != null) {
                // Transit time relative to the session's first probe. Client and server clock
                // offsets cancel out, so only changes in delay remain. The first probe is built
                // before processProbe sets the offset, so its value is -1.
                this.relativeOWD = this.pvalue.receivedAt + lastSessionDownlinkRelativeOffset - this.pvalue.srvSendTimestamp;
            } else {
                this.relativeOWD = -1;
            }
            // The constructor has a side effect: it links each new Probe to the one built before
            // it and makes itself the outer lastProbe. Probes must therefore be constructed in
            // arrival order.
            if (lastProbe != null) {
                this.previousProbe = lastProbe;
            }
            lastProbe = this;
            this.networkType = NetInfo.wifiConnected ? -1 : NetInfo.getLastNetworkType();
        }

        boolean isComparableTo(Probe previous) {
            return networkType == previous.networkType;
        }

        long getTimestamp() {
            return pvalue.receivedAt;
        }

        long getOWD() {
            // Not = getRelativeOWD + offset; these are just different estimations.
            if (lastMonotonicTimeOffset != null) {
                return (this.pvalue.receivedAt + lastMonotonicTimeOffset) - this.pvalue.srvSendTimestamp;
            } else {
                return -1;
            }
        }

        long getRelativeOWD() {
            return relativeOWD;
        }

        long getRelativeToMinimumOWD() {
            if (lastSessionDownlinkMinimumRelativeOWD == null) {
                return -1;
            }
            return relativeOWD - lastSessionDownlinkMinimumRelativeOWD;
        }

        /**
         * With skip > 0, this walks back over earlier-received probes, passing `skip` of them.
         * With skip 2 it picks the third earlier one and replaces the cached previousProbe.
         */
        Probe getPreviousProbe(int skip) {
            if (previousProbe == null || skip > 0) {
                // Try to get previous probe so bandwidth estimation still works reliably

                synchronized (series) {
                    for (int i = series.size() - 1; i >= 0; i--) {
                        if (series.get(i).pvalue.receivedAt < this.pvalue.receivedAt) {
                            if (skip <= 0) {
                                // skip times are already handled
                                previousProbe = series.get(i);
                                break;
                            }
                            skip -= 1;
                        }
                    }
                }
            }
            return previousProbe;
        }

        int getNetworkType() {
            return networkType;
        }
    }

    public class Echo extends com.pelnevel.appanalyzer.Echo{
        TelephonyManager teleMan;
        private Echo previousEcho;
        private long relativeUplinkOWD; // Reduces information hints of the server time.

        Echo(long echoId, int state, long sentPacketCounter, long sentByteCounter) {
            super(echoId, state, sentPacketCounter, sentByteCounter);
            this.teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.sentNetworkType = NetInfo.wifiConnected ? -1 : NetInfo.getLastNetworkType();
        }

        @Override
        void received(ProbeProtocolHandler.EchoValue e, long rcvPacketCounter, long rcvByteCounter) {
            this.receivedNetworkType = NetInfo.wifiConnected ? -1 : NetInfo.getLastNetworkType();
            this.rcvByteCounter = rcvByteCounter;
            this.rcvPacketCounter = rcvPacketCounter;

            evalue = e;
            this.receivedAt = this.evalue.receivedAt;
            if (lastSessionUplinkRelativeOffset != null) {
                relativeUplinkOWD = this.evalue.srvReceiveTimestamp + lastSessionUplinkRelativeOffset - sentAt;
            } else {
                relativeUplinkOWD = -1;
            }
        }

        Echo getPreviousEcho() {
            // Try to get previous probe so bandwidth estimation still works reliably
            if (previousEcho == null) {
                synchronized (rttEchoes) {
                    for (int i = rttEchoes.size() - 1; i >= 0; i--) {
                        // The first echo sent earlier than this one is cached, and later calls
                        // return that cached echo.
                        if (rttEchoes.get(i).sentAt < this.sentAt) {
                            previousEcho = rttEchoes.get(i);
                            break;
                        }
                    }
                }
            }
            return previousEcho;
        }

        long getRelativeUplinkOWD() {
            return relativeUplinkOWD;
        }

        /**
         * Returns -1 until a reply has arrived and a session offset exists.
         */
        long getRelativeDownlinkOWD() {
            // Not = getRelativeOWD + offset; these are just different estimations.
            if (lastSessionUplinkRelativeOffset != null && evalue != null) {
                return this.evalue.receivedAt + lastSessionDownlinkRelativeOffset - this.evalue.srvReceiveTimestamp;
            } else {
                return -1;
            }
        }
        long getRelativeToMinimumDownlinkOWD() {
            return getRelativeDownlinkOWD() - lastSessionDownlinkMinimumRelativeOWD;
        }

        long getRelativeToMinimumUplinkOWD() {
            return relativeUplinkOWD - lastSessionUplinkMinimumRelativeOWD;
        }
    }

    private double getDownlinkOWDfromRtt(int rtt) {
        return rtt /2.0;
    }
}
