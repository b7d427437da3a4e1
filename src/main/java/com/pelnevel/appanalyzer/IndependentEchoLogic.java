/*
 * Sends periodic UDP echo requests to a probe server and matches the replies to stored echo
 * records, reporting each send and each matched reply to registered listeners. The constructor
 * only builds the two worker threads, and start() runs them. The receiver thread resolves the
 * host, opens the socket and then blocks in receive. The sending thread waits until onSessionStart
 * sets the session flag, then sends one echo per interval while a socket exists. Both loops stop
 * when end() clears their flags, and sent echoes are kept in rttEchoes under its own lock so the
 * receiver thread can match replies by sequence number.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.net.TrafficStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class IndependentEchoLogic implements InternalListener {
    private static final String TAG = "IndependentEchoLogic";
    private final Thread uplinkProbingThread;
    private final Thread receiver;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Receive buffer size in bytes; DatagramSocket.receive drops any part of a datagram beyond the
     * buffer length.
     */
    private static final int RECV_BUFFER = 64;
    /**
     * Socket receive timeout; the SocketTimeoutException it raises is an InterruptedIOException,
     * which the receiver loop catches and continues past, so the loop rechecks its flag at least
     * every 5 s.
     */
    private static final int PROBE_TIMEOUT_MILLIS = 5_000;

    /**
     *The IndependentEchoLogic for sending uplink echos and receiving replies
     */


    private List<IndependentEchoListener> listeners;

    private ProbeClient probe;
    private ArrayList<Echo> rttEchoes;
    private long lastEchoSent;
    private DatagramSocket socket;
    private InetAddress hostAddress;
    /**
     * Incremented only inside the rttEchoes lock in addEcho, so sequence numbers run 0, 1, 2 and
     * so on without gaps or repeats.
     */
    private volatile long echoSeq = 0;
    /**
     * One buffer is reused for every receive; each packet is fully processed before the next
     * receive overwrites it.
     */
    private byte[] dataIn = new byte[RECV_BUFFER];
    private boolean sessionOnGoing;
    private Context context;
    private String probeServer;
    private int probePort;
    /**
     * Milliseconds between echoes, also used as the retry delay while the socket is still null.
     */
    private int interval;
    private int payloadSize;
    private boolean receiving;
    private boolean sending;


    /**
     * exceptionHandler must be assigned before the threads are built, because each thread factory
     * attaches it when it creates the thread.
     */
    IndependentEchoLogic(Context context, String probeUrl, int probePort, ProbeClient probeClient, Thread.UncaughtExceptionHandler uncaughtExceptionHandler){
        this.context = context;
        listeners = new ArrayList<IndependentEchoListener>();

        exceptionHandler = uncaughtExceptionHandler;
        probe = probeClient;

        rttEchoes = new ArrayList<Echo>();

        receiver = receiverThread();
        uplinkProbingThread = uplinkProbingThread();

        // Only stored here; the name lookup happens later on the receiver thread, so the
        // constructor never blocks on DNS.
        probeServer = probeUrl;
        this.probePort = probePort;

        interval = 500; //ms

        payloadSize = 0;
        Log.d(TAG, "Created: probe server: " + probeServer + ", port: " + this.probePort);
    }


    void addListener(IndependentEchoListener echoListener){
        listeners.add(echoListener);
    }

    void removeListener(IndependentEchoListener echoListener){
        listeners.remove(echoListener);
    }

    void removeListeners() {
        listeners.clear();
    }

    /**
     * Each Thread can be started only once, so a second start() throws
     * IllegalThreadStateException; the flags are set before each start so the loops do not exit on
     * their first check.
     */
    void start() {
        Log.d(TAG,"Start echos");
        lastEchoSent = Time.getMonotonicTimeInMillis();

        receiving = true;
        receiver.start();

        sending = true;
        uplinkProbingThread.start();
    }

    /**
     * Clearing the flags is what stops the loops, and each thread exits at its next check: the
     * sender after its current sleep (up to 500 ms), the receiver after the next datagram or the 5
     * s timeout.
     */
    void end(boolean successful) {
        Log.d(TAG, "Ending");

        sending=false;
        receiving = false;
        if(receiver != null && receiver.isAlive()) {
            try {
                synchronized(receiver) {
                    receiver.notifyAll();
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        if(uplinkProbingThread != null && uplinkProbingThread.isAlive()) {
            try {
                synchronized(uplinkProbingThread) {
                    uplinkProbingThread.notifyAll();
                }
            } catch(Exception e) {
                Log.w(TAG, e.toString());
            }
        }


    }

    @Override
    public void onSessionStart(Session session) {
        Log.d(TAG,"onSessionStart");
        sessionOnGoing = true;
    }

    @Override
    public void onSessionEnd(Session session, boolean successful) {
        Log.d(TAG,"onSessionEnd");
        sessionOnGoing = false;
    }

    /**
     * The echo is recorded, and listeners are told about it, before the request goes out, so a
     * reply can always be matched; a failed send is only logged and its record stays unanswered.
     */
    void sendEcho(int sessionId, int dataSize) {
        Echo thisEcho = addEcho();

        if(!ProbeProtocolHandler.messageRequestEcho(
                socket, hostAddress, probePort, thisEcho.seq, sessionId, dataSize)){
            Log.d(TAG,"sendEcho() failed");
        }
    }

    private Thread receiverThread() {

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Raising priority is best effort; any failure is logged and receiving goes
                    // ahead.
                    this.setPriority(Thread.MAX_PRIORITY);
                    android.os.Process.setThreadPriority(-20);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to raise receiver priority: " + e.toString());
                }
                try {
                    // Resolves and opens the socket on this thread, so socket stays null until
                    // this finishes and the sender skips sends until then; if it fails,
                    // receiveDatagram throws a plain IOException and the loop breaks on its first
                    // pass.
                    socketRefresh();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create probe socket: " + e.toString());
                }

                while(receiving) {
                    try {
                        receiveDatagram();
                    } catch (InterruptedIOException e) {
                        Log.e(TAG, "Failed to receive datagram:\n" + e.toString());
                        continue;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        break;
                    }
                }

                Log.d("receiverThread", "exited");
            }
        };

        t.setUncaughtExceptionHandler(exceptionHandler);
        return t;
    }

    /* Uplink probing thread which sends the echos with the settings below */
    private Thread uplinkProbingThread() {

        Thread t = new Thread() {
            @Override
            public void run() {
                while(sending) {

                    // Polls every 250 ms until a session starts or end() is called. The flag is
                    // set through onSessionStart.
                    while(sending && !sessionOnGoing) {
                        Log.d(TAG,"sessionOnGoing: " + sessionOnGoing + ", ProbeClient.UPLINKPROBING: " + (probe != null && probe.getState() == ProbeClient.UPLINKPROBING));
                        try {
                            Thread.sleep(250);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Covers end() being called during the session wait, so no echo is sent after
                    // sending is cleared.
                    if(!sending) break;

                    // The socket is created asynchronously by the receiver thread, so the sender
                    // waits one interval and retries rather than sending on a null socket.
                    if(socket == null) {
                        Log.d(TAG, "Socket is null");
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // Session id 0 and the current payloadSize, which the constructor sets to 0.
                    sendEcho(0, payloadSize);

                    Thread.yield();

                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG,"uplinkProbingThread exited");
            }
        };

        t.setUncaughtExceptionHandler(exceptionHandler);

        return t;
    }

    private void receiveDatagram() throws IOException {

        DatagramPacket datagram = new DatagramPacket(dataIn,dataIn.length);

        if(socket != null) {
            socket.receive(datagram);
        } else {
            Log.w(TAG, "Socket is null!!!");
            // A plain IOException, not an InterruptedIOException, so the receiver loop breaks
            // instead of retrying.
            throw new IOException();
        }

        processDatagram(datagram);
    }

    /**
     * Only EchoValue results lead to any action; an EchoValue that matches no stored echo yields
     * null from receiveEcho, which notifyEchoReceived logs and drops.
     */
    private void processDatagram(DatagramPacket datagram) {
        Object echoObj = ProbeProtocolHandler.processIncoming(socket, datagram);
        if(echoObj instanceof ProbeProtocolHandler.EchoValue) {
            notifyEchoReceived(receiveEcho((ProbeProtocolHandler.EchoValue) echoObj));
        } else if(echoObj instanceof ProbeProtocolHandler.RequestResponse) {


        } else if(echoObj instanceof Integer) {

        } else if(echoObj instanceof Boolean) {

        }
    }

    /**
     * Under the lock the echo gets the next sequence number, the probe state (-1 when there is no
     * probe) and the device-wide transmit counters at send time. Listeners are notified while the
     * lock is held, so onEchoSent calls arrive in sequence order and the receiver thread waits
     * meanwhile.
     */
    private Echo addEcho() {
        synchronized (rttEchoes) {
            long seq = echoSeq++;
            Echo e = new Echo(seq, probe != null ? probe.getState() : -1,
                    TrafficStats.getTotalTxPackets(),
                    TrafficStats.getTotalTxBytes());
            rttEchoes.add(e);
            notifyEchoSent(e);
            return e;
        }
    }

    /**
     * Scans from newest to oldest and returns the first record with the reply's sequence number;
     * for example, with stored seqs 0 to 9 a reply for seq 7 checks 9, 8 and then 7. A duplicate
     * reply returns the already completed record unchanged, so listeners are notified again with
     * it, and an unknown seq returns null.
     */
    private Echo receiveEcho(ProbeProtocolHandler.EchoValue echo) {
        synchronized (rttEchoes) {
            for (int i = rttEchoes.size() - 1; i >= 0; i--) {
                Echo thisEcho = rttEchoes.get(i);
                if (thisEcho.seq == echo.seq) {
                    if (thisEcho.successful()) {
                        // Duplicate
                        Log.d(TAG, "Duplicate echo received");
                    } else {
                        thisEcho.received(echo,
                                TrafficStats.getTotalRxPackets(),
                                TrafficStats.getTotalRxBytes());
                        Log.d(TAG,"Echo received, rtt: " + thisEcho.rtt() + ", seq: " + thisEcho.seq);
                    }
                    return thisEcho;
                }
            }
            return null;
        }
    }

    private void notifyEchoSent(Echo e) {
        for(IndependentEchoListener echoListener : listeners) echoListener.onEchoSent(e);
    }

    private void notifyEchoReceived(Echo e) {
        if(e == null) { Log.d(TAG,"Echo response was null"); return; }

        for(IndependentEchoListener echoListener : listeners) {
            echoListener.onEchoReceived(e);
        }
    }

    /**
     * InetAddress.getByName can block on DNS and throws UnknownHostException, an IOException, in
     * which case no socket is created.
     */
    private void socketRefresh() throws IOException {

        Log.d(TAG, "Socket refresh, probe Server: " + probeServer);
        hostAddress = InetAddress.getByName(probeServer);

        socketReconstruct();
    }

    private void socketReconstruct() throws SocketException {
        // An unbound-port constructor, so the system picks a local ephemeral port.
        socket = new DatagramSocket();
        socket.setSoTimeout(PROBE_TIMEOUT_MILLIS);
        Log.d(TAG,"Socket reconstructed");
    }

}
