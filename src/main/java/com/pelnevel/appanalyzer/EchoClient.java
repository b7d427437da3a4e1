/*
 * Measures round-trip latency to a UDP probe server by sending a fixed number of numbered echo
 * requests and matching the replies. The constructor starts a receiver thread that resolves the
 * server, opens the socket and loops on blocking receives. start() adds a sender thread that sends
 * one echo per interval once the state is UPLINKPROBING. The two threads share rttEchoes, the
 * volatile state and sequence counter, and the socket. Probing ends when echoCount replies have
 * arrived, when the latency limit passes after the last send, or on an error; end() can then turn
 * the echoes into a LatencyResult for the listener.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.net.TrafficStats;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class EchoClient {
    protected final static String TAG = "EchoClient";
    /**
     * State values: the client stays IDLE until start() switches to UPLINKPROBING, which is what
     * releases the sender thread.
     */
    protected final static int IDLE = 1;
    protected final static int UPLINKPROBING = 5;

    private final static int INTERVAL_BASE = 5;
    /**
     * Socket receive timeout in milliseconds; each expiry lets the receiver re-check its running
     * flag and the overall latency limit.
     */
    private final static int PROBE_TIMEOUT_MILLIS = 1000;
    /**
     * Receive buffer size in bytes; DatagramSocket.receive truncates any longer datagram to this
     * length.
     */
    private final static int RECV_BUFFER = 64;
    private final static int TIMEOUT_THRESHOLD = 5000;

    /**
     * Created by the receiver thread in socketReconstruct; the sender reads it into a local and
     * keeps retrying while it is still null.
     */
    DatagramSocket socket;
    volatile int echoSeq = 0;   /* The next sequence number to use */
    /**
     * Volatile because both worker threads read it without locking.
     */
    volatile int state = IDLE;
    byte dataIn[] = new byte[RECV_BUFFER];
    InetAddress localIPAddr = null;
    Thread receiver, uplinkProbingThread;

    private InetAddress hostAddress;
    /**
     * Stays null until the first datagram arrives, then becomes true.
     */
    Boolean probeConnectivity = null;
    private int lastReceivedEchoIndex = 0;
    int echoCount = 0;
    /**
     * Monotonic milliseconds of the latest send, or of start(); the receiver's timeout check
     * measures from this value.
     */
    private long lastEchoSent;
    private int echosSent = 0;
    private int echosReceived = 0;
    boolean socketConnected = false;
    private PowerManager.WakeLock wakeLock;
    private boolean wakeLockAquired = false;
    /**
     * Pause between sends in milliseconds, as passed to Thread.sleep.
     */
    private int interval;
    private int payloadSize;
    private String probeServer;
    private LatencyListener latencyListener;
    private LatencyResult latencyResult;
    /**
     * Every echo sent, in send order; additions and lookups from the two threads synchronize on
     * this list.
     */
    ArrayList<Echo> rttEchoes;
    /**
     * Extra replies for a sequence number that was already answered, each with latency measured
     * from that echo's send time.
     */
    private List<LatencyResult.LatencySample> duplicateEchoes;
    private long timestamp;
    /**
     * Latency limit in seconds: multiplied by 1000 for the millisecond timeout check and by
     * 1000000 for the microsecond RTT filter.
     */
    private int latencyMax;
    private Context context;
    /**
     * Static, so every instance uses the port most recently passed to any constructor.
     */
    static int probePort;
    /**
     * RTT per sequence number in microseconds, -1 where no valid reply was counted; it has
     * echoCount slots.
     */
    private int[] latenciesArray;

    /**
     * Attached to both worker threads so an uncaught throwable is logged with this client's
     * timestamp rather than handed to the default handler.
     */
    Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.w(TAG, "Uncaught exception " + timestamp + ":\n" + e.toString());
        }
    };

    private boolean shouldTerminate = false;
    private boolean receiving = false;  // Is the receiver thread running?
    private boolean sending = false;    // Is the sender running?

    int skipped = 0;


    /**
     * Starts the receiver thread at once, so name resolution and socket creation begin before
     * start() is called.
     */
    EchoClient(Context context, String probeServer, int probePort, int interval, int echoCount, int latencyMax, LatencyListener latencyListener, long timestamp) {
        this.timestamp = timestamp;
        this.latencyListener = latencyListener;
        this.latencyResult = new LatencyResult();
        this.latencyMax = latencyMax;
        this.context = context;
        this.rttEchoes = new ArrayList<>();
        this.duplicateEchoes = new ArrayList<>();
        this.probeServer = probeServer;
        // Must be set before the receiver thread starts, otherwise its receive loop would see
        // false and exit immediately.
        receiving = true;
        receiver = receiverThread();
        EchoClient.probePort = probePort;
        this.echoCount = echoCount;
        this.interval = interval;
        this.payloadSize = 0;
        initializeLatenciesArray();
        Log.d(TAG, "Echo client created (+" + timestamp + "): probe server: " + probeServer + ", port: " + EchoClient.probePort, ", timestamp: " + getISOTimeStampString());
    }

    /**
     * The -1 marks slots without a counted reply; calculateJitter only uses positive values, so
     * these slots are skipped.
     */
    private void initializeLatenciesArray() {
        latenciesArray = new int[echoCount];
        for (int i = 0; i < echoCount; i++) {
            latenciesArray[i] = -1;
        }
    }

    /**
     * Optionally holds a partial wake lock for at most 600000 ms (10 minutes), resets the timeout
     * reference, starts the sender thread and switches state, which wakes that thread.
     */
    public synchronized void start(boolean requestWakeLock) {
        if (requestWakeLock) {
            Log.d(TAG, "Acquiring WakeLock");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QoEMonitor::LatencyTestWakelock");
            wakeLock.acquire(600000L);
            wakeLockAquired = true;
        }
        Log.d(TAG, "Start echos");
        // lastEchoSent defaults to 0, so without this reset the first timeout window would not be
        // measured from start().
        lastEchoSent = Time.getMonotonicTimeInMillis();
        sending = true;
        uplinkProbingThread = uplinkProbingThread();
        // Must come after the sender thread exists: the thread waits until state is UPLINKPROBING,
        // and setState notifies it.
        setState(UPLINKPROBING);
    }

    public synchronized void start() {
        start(false);
    }

    /**
     * Stops both loops, wakes any thread waiting on either thread object, optionally computes and
     * reports the result, and releases the wake lock. The receiver never waits on its monitor; it
     * exits once its current receive returns or times out, within 1000 ms.
     */
    private synchronized void end(boolean processEchoes) {
        Log.d(TAG, "Ending");
        sending = false;
        receiving = false;
        // Wake up the receiver thread so it can exit
        if (receiver != null && receiver.isAlive()) {
            try {
                synchronized (receiver) {
                    receiver.notifyAll();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        // Notify uplink probing thread to continue
        if (uplinkProbingThread != null && uplinkProbingThread.isAlive()) {
            try {
                synchronized (uplinkProbingThread) {
                    uplinkProbingThread.notifyAll();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        if (socket != null) stopUplinkProbing();
        if (processEchoes) {
            processEchoes();
        }
        // The flag makes repeated end() calls release the wake lock only once.
        if (wakeLockAquired) {
            Log.d(TAG, "Releasing WakeLock");
            wakeLock.release();
            wakeLockAquired = false;
        }
    }

    /**
     * Resolves probeServer with a blocking lookup, reports the address to the listener and records
     * it as the IPv4 or IPv6 server address. serverName is kept only when getHostName() returns
     * exactly probeServer. Any exception propagates to the receiver thread, which reports
     * NOT_FOUND.
     */
    void socketRefresh() throws IOException {
        Log.d(TAG, "Socket refresh, probe Server: " + probeServer);

        this.hostAddress = InetAddress.getByName(this.probeServer);
        latencyListener.onIPAddressResolved(this.hostAddress.getHostAddress());
        if (this.hostAddress instanceof Inet4Address) {
            latencyResult.serverIPv4 = hostAddress.getHostAddress();
        } else if (this.hostAddress instanceof Inet6Address) {
            latencyResult.serverIPv6 = hostAddress.getHostAddress();
        }
        Log.d(TAG, this.hostAddress.getCanonicalHostName());
        String hostName = this.hostAddress.getHostName();
        if (hostName != null && !hostName.isEmpty() && (hostName.equals(this.probeServer))) {
            latencyResult.serverName = hostName;
        }
        Log.d(TAG, hostName);

        Log.d(TAG, "Host address: " + this.hostAddress.getHostAddress());

        socketReconstruct();
        return;
    }

    /**
     * A new socket on an ephemeral port; the 1000 ms timeout keeps receive() from blocking
     * forever.
     */
    void socketReconstruct() throws SocketException {
            socket = new DatagramSocket();
            socket.setSoTimeout(PROBE_TIMEOUT_MILLIS);
            Log.d(TAG, "Socket reconstructed");
    }


    void triggerReceiver() {
        synchronized (receiver) {
            receiver.notifyAll();
        }
    }

    /**
     * Notifies on the sender Thread object, the same monitor its run() waits on through
     * synchronized(this); the field must be non-null, so this only works after start().
     */
    void triggerUplinkProbe() {
        synchronized (uplinkProbingThread) {
            uplinkProbingThread.notifyAll();
        }
    }

    /**
     * state is written before notifying, so a woken sender sees UPLINKPROBING when it re-checks.
     */
    void setState(int newState) {
        state = newState;
        if (state != IDLE) {
            triggerReceiver();
        }
        if (state == UPLINKPROBING) {
            triggerUplinkProbe();
        }
    }

    /* Thread which monitors RTT related echoes */
    private Thread receiverThread() {
        // If setup fails, reportErrorResultAndStop sets receiving to false, so the receive loop
        // never runs.
        Thread ht = new Thread() {
            public void run() {
                /* try to set high scheduling priority */
                try {
                    this.setPriority(Thread.MAX_PRIORITY);
                    // -20 is the most favourable Linux nice value; if this call throws,
                    // socketRefresh is skipped and the failure is reported as NOT_FOUND.
                    android.os.Process.setThreadPriority(-20);

                    socketRefresh();
                } catch (Exception e) {
                    reportErrorResultAndStop(LatencyResult.Error.NOT_FOUND, e.toString());
                }

                while (receiving) {
                    try {
                        receiveDatagram();
                    } catch (InterruptedIOException e) {
                        Log.w(TAG, e.toString());
                        /* Check global timeout */
                        if (state == UPLINKPROBING && ((lastEchoSent + (latencyMax * 1000)) < Time.getMonotonicTimeInMillis())) {
                            Log.d(TAG, "TIMEOUT, echos sent: " + echosSent + "/" + echoCount + ", echos received: " + echosReceived + "/" + echoCount);

                            // Cancel, if we did not receive even a single echo
                            if (echosReceived > 0) {
                                // Ending the probing phase, but still trying to give result using the data that we already have
                                end(true);
                            } else {
                                reportErrorResultAndStop(LatencyResult.Error.NOT_RESPONDING, "No response from " + probeServer + ":" + probePort);
                            }
                        }
                    }  catch (IOException e) {
                        // Any other I/O failure, including receiveDatagram's null-socket case,
                        // ends probing with error OTHER.
                        reportErrorResultAndStop(LatencyResult.Error.OTHER, e.toString());
                    }
                }
                Log.d("receiverThread", "exited");
            }
        };
        ht.setUncaughtExceptionHandler(uncaughtHandler);
        ht.start();
        return ht;
    }

    private Thread uplinkProbingThread() {
        // Waits until the state is UPLINKPROBING, then sends one echo, counts it and sleeps for
        // the interval, stopping after echoCount sends.
        Thread uplinkProbingThread = new Thread() {
            public void run() {
                while (sending) {
                    while (state != UPLINKPROBING) {
                        Log.d("uplinkProbingThread", "State not UPLINKPROBING");
                        try {
                            // The state is re-checked inside the lock; because setState writes
                            // before it notifies, the thread never starts waiting after the
                            // notification has already been sent.
                            synchronized (this) {
                                if (state != UPLINKPROBING) {
                                    this.wait();
                                }
                            }
                        } catch (Exception e) {
                            Log.w("uplinkProbingThread", e.toString());
                        }
                    }
                    // Local copy so the null check and the send see the same reference; the socket
                    // stays null until the receiver finishes socketRefresh.
                    DatagramSocket s = socket;
                    if (s == null) {
                        Log.d("uplinkProbingThread", "Socket is null");
                        // If the receiver has already stopped, for example after a failed lookup,
                        // no socket will appear, so the thread finishes instead of polling.
                        if (!receiving) {
                            end(false);
                            break;
                        }
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            Log.w(TAG + timestamp, e.toString());
                        }
                        continue;
                    }
                    sendEcho(0, payloadSize);
                    lastEchoSent = Time.getMonotonicTimeInMillis();
                    echosSent++;
                    lastEchoSent = Time.getMonotonicTimeInMillis();
                    // Example: with echoCount = 10, the tenth send clears sending; the receiver
                    // keeps waiting for replies until the reply count or the latency limit ends
                    // probing.
                    if (echosSent >= echoCount) {
                        sending = false;
                        break;
                    } else {
                        Thread.yield();

                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            Log.w(TAG + timestamp, e.toString());
                        }
                    }
                }
                Log.d("uplinkProbingThread", "exited");
            }
        };
        uplinkProbingThread.setUncaughtExceptionHandler(uncaughtHandler);
        uplinkProbingThread.start();
        return uplinkProbingThread;
    }

    private void reportErrorResultAndStop(LatencyResult.Error error, String errorMessage) {
        latencyResult.error = error;
        latencyResult.errorMessage = errorMessage;
        latencyResult.timestamp = getISOTimeStampString();
        latencyListener.onResult(latencyResult);
        end(false);
    }

    /**
     * The echo is registered before the request goes out, so even a fast reply can be matched. A
     * false return is only logged; the echo stays in rttEchoes and the caller still counts it as
     * sent.
     */
    void sendEcho(int option, int dataSize) {
        Echo echo = addEcho();
        if (!ProbeProtocolHandler.messageRequestEcho(socket, hostAddress, EchoClient.probePort, echo.seq, option, dataSize)) {
            Log.d(TAG + "sendEcho" + timestamp, "Failed");
        }
    }

    void notifyEchoSent(Echo echo) {

    }

    private Echo addEcho() {
            synchronized (rttEchoes) {
            int seq = echoSeq++;
            // Snapshots the device-wide transmit packet and byte counters at send time.
            Echo echo = new Echo(seq, -1, TrafficStats.getTotalTxPackets(), TrafficStats.getTotalTxBytes());
            rttEchoes.add(echo);
            notifyEchoSent(echo);
            return echo;
        }
    }

    /**
     * Searches from the newest echo backwards. The first reply for a seq completes the echo and
     * snapshots the receive counters; later replies are recorded as duplicates. Returns null for a
     * seq that was never sent.
     */
    private Echo receiveEcho(ProbeProtocolHandler.EchoValue evalue) {
        synchronized (rttEchoes) {
            for (int i = rttEchoes.size() - 1; i>=0; i--) {
                Echo e = rttEchoes.get(i);
                if (e.seq == evalue.seq) {
                    if (e.successful()) {
                        // This is a subsequent echo of another already received.
                        addDuplicate(evalue, e);
                    } else {
                        e.received(evalue, TrafficStats.getTotalRxPackets(), TrafficStats.getTotalRxBytes());
                        lastReceivedEchoIndex = i;
                    }
                    return e;
                }
            }
        }
        return null;
    }

    private void addDuplicate(ProbeProtocolHandler.EchoValue evalue, Echo earliestEcho) {
        // A difference, seq or latency that does not fit in an int is stored as -1.
        long difference = evalue.receivedAt - earliestEcho.sentAt;
        int seq = (evalue.seq <= Integer.MAX_VALUE) ? (int)evalue.seq : -1;
        int latency = (difference <= Integer.MAX_VALUE)
                ? (int)difference
                : -1;
        duplicateEchoes.add(new LatencyResult.LatencySample(seq, latency));
    }

    private void processGenericEcho(Echo echo) {
        Log.d(TAG + timestamp, "Generic echo");
    }

    /**
     * Only answered echoes with an RTT of at most latencyMax seconds are counted. Example:
     * echoCount 10 with seven qualifying echoes and a mean of 12345.6 µs gives latencyRT 12 ms and
     * loss 30.0. If none qualify, the mean is 0.0/0, which is NaN, and Math.round turns it into 0.
     */
    private void processEchoes() {
        Log.d(TAG + timestamp, "Processing echoes");

        List<Integer> latencyList = new ArrayList<>();
        List<LatencyResult.LatencySample> latencySampleList = new ArrayList<>();
        double sum = 0;
        int receivedCount = 0;
        for (Echo echo : rttEchoes) {
            if (echo.successful()) {
                int latency = echo.rtt();
                /* include only results which have latency <= maxRTT */
                if (latency <= latencyMax * 1000000 && echo.seq <= Integer.MAX_VALUE) {
                    int pos = (int)echo.seq;
                    latenciesArray[pos] = latency;
                    sum += latency;
                    latencyList.add(latency);
                    latencySampleList.add(new LatencyResult.LatencySample(pos, latency));
                    receivedCount++;
                }
            }
        }
        Log.d(TAG, "echoCount: " + echoCount + ", receivedCount: " + receivedCount);
        double latency = sum / receivedCount;
        // Despite the name, this is the mean absolute deviation, in microseconds until it is
        // divided below.
        double variance = calculateMeanAverageDeviation(latency, latencyList);
        // Jitter uses the array ordered by seq, not the send-order list, so a -1 gap breaks the
        // chain of adjacent pairs.
        double jitter = calculateJitter(latenciesArray);

        latencyResult.latencyRT = (int)(Math.round(latency/1000.0)); // microseconds to milliseconds
        latencyResult.latencies = latencySampleList;
        latencyResult.duplicateLatencies = duplicateEchoes;
        latencyResult.loss = round(((echoCount - receivedCount) / (echoCount*1.0)) * 100.0, 2);
        latencyResult.variance = round(variance / 1000.0, 1);
        latencyResult.jitter = round(jitter / 1000.0, 1);
        latencyResult.timestamp = getISOTimeStampString();
        latencyListener.onResult(latencyResult);
    }

    /**
     * Rounds half up on the decimal value: BigDecimal.valueOf uses the double's shortest decimal
     * string, so round(2.345, 2) gives 2.35.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    /**
     * Calculate the Mean Average Deviation
     *
     * @param latency Mean Average
     * @return Mean Average Deviation
     */
    private double calculateMeanAverageDeviation(double latency, List<Integer> latencies) {
        // Example: latencies 10000 and 14000 with mean 12000 give deviations 2000 and 2000, so the
        // result is 2000; an empty list returns 0.
        double sumOfAbsDeviations = 0;
        for (int i = 0; i < latencies.size(); i++) {
            sumOfAbsDeviations += Math.abs(latencies.get(i) - latency);
        }
        return (latencies.size() > 0) ? sumOfAbsDeviations / latencies.size() : 0;
    }


    /*
		Calculate the jitter (mean absolute difference of successive latency values)
     */

    private double calculateJitter(int[] latencies) {
        // Example: [10000, -1, 12000, 15000] yields only the pair (12000, 15000), so the result is
        // 3000; with no usable pair the result is -1.
        int jsum = 0;
        int jcount = 0;
        int prevlatency;
        int currlatency;
        int diff = 0;
        for (int i =1; i<latencies.length; i++) {
            prevlatency = latencies[i-1];
            currlatency = latencies[i];
            diff = 0;
            if (prevlatency > 0 && currlatency > 0) {
                diff = Math.abs(prevlatency - currlatency);
                jsum += diff;
                jcount++;
            }
        }
        return (jcount > 0) ? jsum / (jcount * 1.0) : -1;
    }


    /**
     * A null echo means no sent echo had that seq; matched replies go to the listener as live
     * measurements.
     */
    private void processUplinkProbingEcho (Echo echo) {
        if (echo == null) {
            Log.d(TAG + timestamp, "RTT: null");
            return;
        }
        latencyListener.onMeasurement(echo.rtt(), (int)echo.seq);
    }

    InetAddress getProbeServerAddr() {
        return hostAddress;
    }

    synchronized void stopProbing() {
        if (state == UPLINKPROBING) {
            stopUplinkProbing();
        }
    }

    public synchronized void stopUplinkProbing () {

    }

    /**
     * Blocks for up to the 1000 ms socket timeout; dataIn is reused for every packet and is only
     * used on the receiver thread.
     */
    private void receiveDatagram() throws IOException {
        DatagramPacket packet = new DatagramPacket(dataIn, dataIn.length);

        DatagramSocket s = socket;
        if (s == null) {
            throw new IOException();
        } else {
            s.receive(packet);
            probeConnectivity = true;
        }
        processDatagram(packet);
    }

    private void processDatagram(DatagramPacket packet) {
        Object obj = ProbeProtocolHandler.processIncoming(socket, packet);
        if (obj instanceof ProbeProtocolHandler.EchoValue) {
            processUplinkProbingEcho(receiveEcho((ProbeProtocolHandler.EchoValue) obj));
            // Counted for every echo reply, whether matched, duplicate or unknown.
            echosReceived++;
            // Without the zero check, echoCount 0 would end probing on the first reply.
            if (echoCount != 0 && echosReceived >= echoCount) {
                Log.d(TAG, "Ending (process datagram)");
                end(true);
            }
        } else if (obj instanceof ProbeProtocolHandler.RequestResponse) {
            Log.d(TAG, "RequestResponse");
            ProbeProtocolHandler.EchoValue ev = new ProbeProtocolHandler.EchoValue();
            ProbeProtocolHandler.RequestResponse rr = (ProbeProtocolHandler.RequestResponse) obj;
            ev.srvReceiveTimestamp = rr.srvSendTimestamp;
            // The receive time is taken here in microseconds; a reply without a seq cannot be
            // matched and is dropped.
            ev.receivedAt = Time.getMonotonicTimeInMicros();
            if (rr.seq == null) {
                return;
            }
            ev.seq = rr.seq;
            processGenericEcho(receiveEcho(ev));

        } else if (obj instanceof Integer) {

        } else if (obj instanceof Boolean) {

        }
    }

    private String getISOTimeStampString() {
        // A fresh formatter on each call means the two threads never share a SimpleDateFormat,
        // which is not thread-safe; the output is local time with milliseconds and a numeric
        // offset such as +0100.
        SimpleDateFormat isoForm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return isoForm.format(new Date());
    }
}
