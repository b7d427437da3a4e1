/*
 * Detects bursts of outgoing traffic and turns each burst into a session, which it samples until
 * traffic stops, the network mode or cell changes, or a maximum age passes. startMonitoring and
 * continueMonitoring set the volatile monitoring flag and wake the thread parked in run().
 * stopMonitoring clears that flag, and stopMonitorThread also sets stopped so that run() exits.
 * Each active cycle first waits in waitDataActivityPhase for transmitted bytes, then feeds samples
 * to SessionLogic and ProbeLogic while setPhase adjusts the sampling interval. The current network
 * mode lives in the static InterfaceStats.mode, which updateNetworkState rewrites.
 */
package com.pelnevel.appanalyzer;

import android.app.Service;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

class MonitorThread extends Thread {

    /**
     * Stages of a session. setPhase records when the stage last changed and derives the sampling
     * interval from it; PROBING and POST_PROBING are never set by this class itself.
     */
    public enum Phase {
        IDLE,
        INITIAL_TRAFFIC_DETECTED,
        TRAFFIC_DETECTED,
        PROBING,
        POST_PROBING,
    }

    private final static String TAG = "MonitorThread";
    private final static int INTERVAL = 5000;
    private final Service serviceContext;
    private final PelnevelSDKInternalListener pelnevelSDKInternalListener;
    /**
     * Set only by stopMonitorThread; volatile so this thread sees it after being woken.
     */
    private volatile boolean stopped = false;
    /**
     * Cleared by the stop methods or by the blacklist check; every loop in run() and in the cycle
     * methods tests it, so clearing it winds the thread back to its wait.
     */
    private volatile boolean monitoring;
    private SessionLogic sessionLogic;
    private LiveStripe liveStripe;
    private Handler mainHandler;
    private InternalSettings internalSettings;
    /**
     * Sleep between samples in the session loop; recomputed only when setPhase actually changes
     * the phase.
     */
    private int samplingInterval = 1000; // In milliseconds
    private Phase phase = Phase.IDLE;
    private long phaseTransitionTime;
    private String instanceId = UUID.randomUUID().toString();
    ProbeLogic probeLogic;
    IndependentEchoLogic independentEchoLogic;
    private IRadioLogic radioLogic;
    private ILocationLogic locationLogic;
    private int sessionMaxDuration;
    private Reporter reporter;
    private NetInfo netInfo;
    private DataUsageLogic dataUsageLogic;

    /**
     * Together with netInfoRefreshInterval this forms the back-off for forced NetInfo refreshes
     * while the mode is unknown.
     */
    private long lastNetInfoRefresh = 0;
    private long netInfoRefreshInterval = 0;

    public MonitorThread(PelnevelSDKInternalListener pelnevelSDKInternalListener,
                         SessionLogic sessionLogic, Reporter _reporter, IRadioLogic _radioLogic, ILocationLogic locationLogic,
                         ProbeLogic _probeLogic, IndependentEchoLogic _independentEchoLogic, LiveStripe _liveStripe,
                         NetInfo _netInfo, InternalSettings internalSettings, Handler mainHandler, Service serviceContext) {
        Context appContext = serviceContext.getApplicationContext();
        this.serviceContext = serviceContext;
        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        this.sessionLogic = sessionLogic;
        liveStripe = _liveStripe;
        this.mainHandler = mainHandler;
        this.internalSettings = internalSettings;
        reporter = _reporter;
        this.locationLogic = locationLogic;
        netInfo = _netInfo;
        _probeLogic.setMonitorThread(this);
        probeLogic = _probeLogic;
        independentEchoLogic = _independentEchoLogic;
        dataUsageLogic = new DataUsageLogic(appContext, reporter);
        // Compared against a session age in microseconds. Without rapid sending it is 30,000,000
        // µs, i.e. 30 s; with rapid sending it is the configured interval times 1000.
        sessionMaxDuration = internalSettings.isRapidSendingEnabled() ? internalSettings.getRapidSendingInterval()*1000 : 30 * 1000000; // ~30s
        Log.d(TAG, "Created");
    }

    /**
     * Echo logic is started here and ended in stopMonitoring, bracketing the monitoring period.
     */
    public void startMonitoring() {
        independentEchoLogic.start();
        continueMonitoring();
    }

    /**
     * The thread only sees the cleared flag at its next loop check, so a sample already sleeping
     * still finishes that sleep before the cycle returns.
     */
    public void stopMonitoring() {
        independentEchoLogic.end(false);
        sessionLogic.endSession();
        monitoring = false;
        reportStatus();
    }

    /**
     * The network state is refreshed on the caller's thread first. The flag is set before notify,
     * so the waiting loop, which rechecks it after waking, proceeds to a cycle.
     */
    public void continueMonitoring() {
        monitoring = true;
        updateNetworkState();
        synchronized (this) {
            this.notify();
        }
        Log.d(TAG, "Monitor thread started");
    }

    /**
     * Sets stopped as well as clearing monitoring and uses notifyAll so run() leaves both loops;
     * endSession runs once before the wake-up and again after probing is stopped.
     */
    public void stopMonitorThread(boolean kill) {
        Log.d(TAG, "Stopping monitor thread");
        sessionLogic.endSession();
        monitoring = false;
        stopped = true;
        try {
            synchronized (this) {
                this.notifyAll();
            }
        } catch (Exception ignored) {
        }
        probeLogic.stop();
        sessionLogic.endSession();
    }

    @Override
    public void run() {
        // A failure to raise the OS or Java priority is only logged, and the loop runs anyway.
        this.setName("MonitorThread");
        try {
            android.os.Process.setThreadPriority(-20);
            this.setPriority(MAX_PRIORITY);
        } catch (Exception e) {
            Log.e(TAG, "Error setting thread priority: " + e.toString());
        }
        // Parks while monitoring is false, then runs one active cycle, which returns only once
        // monitoring is cleared.
        while (!stopped) {
            while (!monitoring) {
                synchronized (this) {
                    try {
                        // The flags are rechecked under the lock, so a flag set just before the
                        // lock is taken skips the wait instead of blocking. An interrupt only logs
                        // and loops back to the checks.
                        if (!monitoring && !stopped) {
                            this.wait();
                        }
                        if (stopped) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.w(TAG, "wait interrupted: " + e.toString());
                    }
                }
            }
            // Needed because the inner break leaves only the wait loop.
            if (stopped) {
                break;
            }
            PowerLogic.updateBatteryLevel();
            activeMonitoringCycle();
        }
        Log.d(TAG, "Monitor thread exited");
    }

    /**
     * While the mode is UNKNOWN, a NetInfo refresh is forced when more time than
     * netInfoRefreshInterval has passed since the last one. The interval grows by 500 ms per call
     * up to 5000 ms: 0, 500, 1000, and so on. Seeing Wi-Fi or cellular resets both counters to 0,
     * so the next unknown state refreshes at once. Wi-Fi wins over cellular, and the SSID is
     * pushed to NotificationLogic only when entering Wi-Fi.
     */
    private void updateNetworkState() {
        if (InterfaceStats.mode == InterfaceStats.Mode.UNKNOWN) {
            if (Time.getMonotonicTimeInMillis() - lastNetInfoRefresh > netInfoRefreshInterval) {
                netInfo.refresh(true);
                lastNetInfoRefresh = Time.getMonotonicTimeInMillis();
            }
            if (netInfoRefreshInterval < 5 * 1000) {
                netInfoRefreshInterval += 500;
            }
        }
        if (NetInfo.isWifiConnected()) {
            if (InterfaceStats.mode != InterfaceStats.Mode.WIFI) {
                NotificationLogic.updateWifiInfo(true, NetInfo.getSSID());
            }
            pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.WIFI);
            InterfaceStats.mode = InterfaceStats.Mode.WIFI;
            lastNetInfoRefresh = netInfoRefreshInterval = 0;
        } else if (netInfo.isCellConnected()) {
            pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.CELL);
            InterfaceStats.mode = InterfaceStats.Mode.CELL;
            lastNetInfoRefresh = netInfoRefreshInterval = 0;
        } else {
            pelnevelSDKInternalListener.setConnectionType(InterfaceStats.Mode.UNKNOWN);
            InterfaceStats.mode = InterfaceStats.Mode.UNKNOWN;
        }
    }

    /**
     * Interruption is logged and swallowed, so callers continue as if the full time had passed.
     */
    private void sleep(int s) {
        try {
            Thread.sleep(s);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted: " + e.toString());
        }
    }

    // Waits until there is sufficient data detected to consider session starting
    private InterfaceStats.Mode waitDataActivityPhase() {
        // Each pass refreshes the mode, reads the transmitted byte count and sleeps 500 ms,
        // returning once more than 100 bytes went out in that window. For example, 40 bytes keeps
        // waiting and reports zero speeds, while 150 bytes returns. A blacklist hit clears
        // monitoring and stops the service. The mode returned is the one from the last pass.
        while (monitoring) {
            InterfaceStats.mode = getMode();
            if (InternalSettings.isBlacklisted()) {
                Log.i("QoE monitor", "Service disabled, terminating...");
                monitoring = false;
                serviceContext.stopSelf();
                break;
            }
            long txBytes = InterfaceStats.getTxBytes();
            sleep(500);
            if (InterfaceStats.getTxBytes() - txBytes > 100) break;
            // No traffic
            NotificationLogic.setSpeeds(0, 0);
        }
        return InterfaceStats.mode;
    }

    private InterfaceStats.Mode getMode() {
        updateNetworkState();
        return InterfaceStats.mode;
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * Ignoring same-phase calls keeps phaseTransitionTime at the start of the phase, so
     * getCurrentPhaseLifetime covers the whole phase.
     */
    public void setPhase(Phase phase) {
        if (this.phase != phase) {
            this.phase = phase;
            phaseTransitionTime = Time.getMonotonicTimeInMillis();
            samplingInterval = getSamplingInterval();
        }
    }

    public long getCurrentPhaseLifetime() {
        return Time.getMonotonicTimeInMillis() - phaseTransitionTime;
    }

    private void reportStatus() {
    }

    /**
     * 250 ms in INITIAL_TRAFFIC_DETECTED, 1000 ms in any other phase.
     */
    private int getSamplingInterval() {
        if (phase == Phase.INITIAL_TRAFFIC_DETECTED) {
            return 250;
        } else {
            return 1000;
        }
    }

    // Starts monitoring session
    private void activeMonitoringCycle() {
        while (monitoring) {
            // mode is the network mode at session start; a change from it later ends the session.
            InterfaceStats.Mode mode = waitDataActivityPhase();
            if (!monitoring) break;

            PowerLogic.updateBatteryLevel();

            int net = NetInfo.getLastNetworkType();
            // Start monitoring session
            probeLogic.onSessionInit();
            sessionLogic.startSession(mode, net);
            setPhase(Phase.INITIAL_TRAFFIC_DETECTED);
            long trafficStartTimeInMillis = Time.getWallClockTimeInMillis();
            probeLogic.addListener(sessionLogic);
            independentEchoLogic.addListener(sessionLogic);

            boolean newCellInfoAvailable = false;
            boolean noTraffic = false;
            boolean cellularInfoChanged = false;
            boolean modeChanged = false;
            boolean endSessionAttempted = false;
            boolean trafficStopped = false;
            long sameLastTrafficStartTime = 0;
            long timestamp, sessionDuration;

            // Data is being transferred, wait until data transfer stops
            while (monitoring) {
                if (InternalSettings.isBlacklisted()) {
                    monitoring = false;
                    break;
                }
                timestamp = Time.getWallClockTimeInMillis();
                sleep(samplingInterval);
                // Check if cellular state has changed
                if (!newCellInfoAvailable)
                    newCellInfoAvailable = sessionLogic.setCellInfo();
                // setCellInfo is retried on each sample until it returns true; after that only
                // cellInfoChanged is evaluated.
                if (newCellInfoAvailable)
                    cellularInfoChanged = sessionLogic.cellInfoChanged();
                // getMode also refreshes the network state.
                if (mode != getMode())
                    modeChanged = true;
                else
                    modeChanged = false;

                // Session age in microseconds, measured from the monotonic start that sessionLogic
                // recorded.
                sessionDuration = Time.getMonotonicTimeInMicros() - sessionLogic.getSessionStartedMonotonic();

                if (sessionDuration > sessionMaxDuration)
                    endSessionAttempted = true;

                // These causes end the loop before this sample's traffic is added.
                if (modeChanged || cellularInfoChanged || endSessionAttempted)
                    break;
                // A false return from addTraffic closes the session as no-traffic.
                if (!sessionLogic.addTraffic(sessionDuration)) {
                    noTraffic = true;
                    break;
                }
                long time = Time.getWallClockTimeInMillis();
                // After more than 1000 ms of wall-clock time, the phase moves to TRAFFIC_DETECTED,
                // which raises samplingInterval from 250 to 1000 ms.
                if ((time - trafficStartTimeInMillis) > 1000 && phase == Phase.INITIAL_TRAFFIC_DETECTED) {
                    setPhase(Phase.TRAFFIC_DETECTED);
                }
                probeLogic.processActiveProbing(sessionLogic.dlTrafficSampler, sessionLogic.ulTrafficSampler, sessionLogic);
                // sameLastTrafficStartTime sums the wall-clock time, including the sleep, of
                // consecutive samples that added no bytes. At 1000 ms sampling, one idle sample of
                // a little over 1000 ms exceeds the limit below; at 250 ms it takes about five.
                if (sessionLogic.bytesWereAddedOnLastTrafficUpdate()) {
                    sameLastTrafficStartTime = 0;
                } else {
                    sameLastTrafficStartTime += (Time.getWallClockTimeInMillis() - timestamp);
                }
                // A sample that added bytes with at most 2 uplink packets also stops the session.
                // The other flags are cleared so endSession sees trafficStopped as the sole cause.
                if ((sessionLogic.bytesWereAddedOnLastTrafficUpdate() && sessionLogic.getLastUlPacketsAdded() <= 2) || sameLastTrafficStartTime > 1000) {
                    cellularInfoChanged = false;
                    modeChanged = false;
                    noTraffic = false;
                    trafficStopped = true;
                    break;
                }
            }
            // The returned value decides whether data usage is updated below.
            boolean sessionAdded = sessionLogic.endSession(endSessionAttempted, modeChanged, noTraffic, cellularInfoChanged, trafficStopped);
            // On a stop, control returns straight to run() without the per-session cleanup that
            // follows.
            if (!monitoring) break;
            probeLogic.removeListener(sessionLogic);
            independentEchoLogic.removeListener(sessionLogic);

            setPhase(Phase.IDLE);
            probeLogic.setProbeClientState(1);

            // Only sessions that endSession reports as added update data usage, keyed by the mode
            // at session start.
            if (sessionAdded) {
                dataUsageLogic.update(mode);
            }
        }

    }
}
