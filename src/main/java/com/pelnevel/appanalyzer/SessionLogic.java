/*
 * Collects network measurements into one Session at a time and hands finished sessions to a
 * Reporter. startSession snapshots device, SIM and interface counters and starts the two traffic
 * samplers. addTraffic is then called repeatedly with the elapsed duration; the first call where
 * either direction has passed 10 packets marks the session reportable, notifies the listener and
 * starts location, Wi-Fi and radio collection. Probe, echo and bandwidth-estimate callbacks, which
 * may arrive on other threads, add loss, latency and constrained-speed figures, but only while
 * sessionStarted is set. endSession derives the aggregates, reports the session if it is still
 * reportable, then resets the samplers and per-session counters so the object can start the next
 * session.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the sink for two callback sources. The ProbeListener side delivers probes, probe-client
 * echoes, bandwidth estimates and address info. The IndependentEchoListener side delivers echoes
 * from a separate client. Both echo kinds share the rtt sum, the valid-echo count, the latency
 * list and the duplicate and out-of-order counters. Each kind keeps its own sequence tracking and
 * its own seq-to-rtt map.
 */
class SessionLogic implements ProbeListener, IndependentEchoListener {
    private static final String TAG = "SessionLogic";
    private static final String UUID = java.util.UUID.randomUUID().toString();
    private static final int INSTALLATION_NUMBER = Util.getInstallationNumber();

    private static final int APP_MONITORING_TRAFFIC_THRESHOLD = 10000;

    /**
     * Echo samples are kept across sessions and reused slot by slot rather than cleared. A slot's
     * report flag marks whether it holds data for the current session, and resetProbeVariables
     * clears every flag at session end.
     */
    private final List<EchoSample> echoSamples;


    /**
     * Counts probe-client echoes in the current session, and only those that arrive while
     * sessionStarted is set. It is raised under this object's lock, doubles as part of the
     * echo-sample slot index, and is zeroed in resetProbeVariables.
     */
    public volatile int echosReceived = 0;

    /**
     * Counts echoes from the independent client. Like echosReceived, it is part of the echo-sample
     * slot index and is zeroed at session end.
     */
    public volatile int independentEchosReceived = 0;
    /**
     * Counts echoes of both kinds that arrived in order with a positive rtt. It is the divisor for
     * session.latency in endSession.
     */
    public volatile int validEchosReceived = 0;
    public volatile int echosSent = 0;
    public volatile int independentEchosSent = 0;
    public volatile int probesReceived = 0;

    /**
     * The uplink sampler is fed tx counters and the downlink sampler rx counters. Both live for
     * the whole object and are reset, not recreated, at every session end.
     */
    public TrafficSampler ulTrafficSampler;
    public TrafficSampler dlTrafficSampler;
    /**
     * Starts at -1 so a first probe with seq 0 counts as in sequence, since -1 + 1 = 0. It is set
     * back to -1 in resetProbeVariables.
     */
    private long lastProbeSeq = -1; // used for calculating loss

    /**
     * Adds one per gap in the probe sequence, whatever the size of the gap. After seq 3, a probe
     * with seq 5 adds 1 and so does one with seq 9.
     */
    private long loss = 0;

    /**
     * Whether the running session will be reported. startSession clears it. addTraffic sets it
     * once either sampler has more than 10 packets. endSession clears it again when the session
     * was closed by estimates or moved too few bytes, and returns the final value.
     */
    private boolean report;

    /**
     * Rtts of valid echoes of both kinds, used for the latency average deviation. The list is
     * created in startSession, not in the constructor, and is cleared rather than replaced at
     * session end.
     */
    private List<Long> latencies;

    /**
     * Sequence numbers seen from probe-client echoes, used to spot duplicates. contains is a
     * linear scan, so the cost per echo grows with the number of echoes in the session.
     */
    private List<Long> latencySequences;

    /**
     * The same duplicate tracking as latencySequences, kept separately for independent echoes so
     * equal seq values from the two clients don't count as duplicates.
     */
    private List<Long> independentLatencySequences;

    /**
     * Probe samples keyed by seq plus probeSeqAdder. LongSparseArray keeps its keys sorted, so
     * index 0 is the lowest key; calculateProbeRelativeOWDs relies on this.
     */
    private LongSparseArray<ProbeSample> probeSamples;
    /**
     * Filled only by calculateProbeRelativeOWDs at session end, one entry per probe sample after
     * the first, and cleared in resetProbeVariables.
     */
    private List<Long> probeRelativeOWDs;
    /**
     * The server send time and the local receive time of the session's seq-0 first probe. They are
     * the baseline for relative one-way delays, and -1 means no baseline yet.
     */
    private long firstProbeSendAt = -1;
    private long firstProbeReceivedAt = -1;
    /**
     * Rtt by sequence number for valid probe-client echoes. calculateLatencyJitter looks up seq -
     * 1 in this map to pair consecutive echoes.
     */
    private LongSparseArray<Long> latenciesWithSeq;

    private LongSparseArray<Long> independentLatenciesWithSeq;
    /**
     * Static mirror of the running session's number, or -1 between sessions. It is written by
     * startSession and endSession.
     */
    static int currentSessionNumber = -1;
    /**
     * Gates every callback and addTraffic. It is set partway through startSession and cleared near
     * the start of endSession, before any reporting work.
     */
    private boolean sessionStarted;

    private long lastWifiDlBytes;
    private long lastWifiUlBytes;
    private long lastCellDlBytes;
    private long lastCellUlBytes;

    private long lastTotalDlBytes;

    private long lastTotalUlBytes;

    /**
     * Wall-clock seconds at construction. It is the Session's start argument, and serviceUptime is
     * measured from it.
     */
    private long serviceStartedOn; // seconds

    private NetInfo netInfo;

    /**
     * Holds the result of the latest addTraffic call: true when either sampler returned 1.
     */
    private boolean bytesWereAddedOnLastTrafficUpdate;

    /**
     * Ensures the location request and the GNSS session start happen once per session, on the
     * first reportable addTraffic call.
     */
    private boolean locationUpdateRequested;

    private Session session;

    private Context context;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;

    private SharedPreferences optionalDataSP;

    private String instanceId = java.util.UUID.randomUUID().toString();

    /**
     * Offset added to probe sequence numbers to build sample keys. It grows by 10000 each time a
     * key is already taken, for example when the probe sequence restarts at 0 within one session,
     * and is zeroed at session end.
     */
    private int probeSeqAdder;

    /**
     * Monotonic milliseconds of the last setLocation attempt. startSession sets it to 0, so the
     * 5-second throttle in addTraffic passes on the first reportable call.
     */
    private long locationSetOn;
    private LiveStripe liveStripe;
    /**
     * Builds the Session stamped with the service start time plus device and host-application
     * details, creates the samplers and the seq-keyed containers, and stores the collaborators.
     * The latency lists are left null until startSession, so startSession must run before any
     * method that reads them.
     */
    SessionLogic(PelnevelSDKInternalListener listener, ILocationLogic locationLogic, IRadioLogic radioLogic, LiveStripe liveStripe, HostApplication hostApplication,
                 Device device, NetInfo netInfo, Reporter reporter, Handler mainHandler, Context context) {
        bytesWereAddedOnLastTrafficUpdate = false;
        this.probeSeqAdder = 0;
        this.context = context;
        pelnevelSDKInternalListener = listener;
        serviceStartedOn = Time.getWallClockTimeInMillis()/1000;
        session = new Session(serviceStartedOn);
        this.liveStripe = liveStripe;
        this.mainHandler = mainHandler;
        this.reporter = reporter;
        this.radioLogic = radioLogic;
        this.locationLogic = locationLogic;
        ulTrafficSampler = new TrafficSampler(1);
        dlTrafficSampler = new TrafficSampler(0);
        this.netInfo = netInfo;
        // Wrapped as a synchronized list because echo threads write it under its own lock and
        // endSession reads it while reporting.
        echoSamples = Collections.synchronizedList(new ArrayList<>());
        session.setDeviceInfo(device.getModel(), device.getOsVersion(), device.getVendor());
        session.setHostApplicationInfo(hostApplication.getName(), hostApplication.getPackageName(), hostApplication.getVersion());
        latenciesWithSeq = new LongSparseArray<>();
        independentLatenciesWithSeq = new LongSparseArray<>();
        probeSamples = new LongSparseArray<>();
        probeRelativeOWDs = new ArrayList<>();

        Log.d(TAG, "Created. Reporting thresholds, bytes: " + InternalSettings.sessionReportBytesThreshold + ", packets: " + InternalSettings.sessionReportPacketsThreshold);
    }

    /**
     * Start session.
     *
     * @param techType Technology type
     * @param cellTech Cellular technology
     */
    void startSession(InterfaceStats.Mode techType, int cellTech) {
        Log.d("bugs", "radioLogic is null" + (radioLogic == null));
        // radioLogic.start runs on every call, including calls made while a session is already
        // running. Only the session setup below is skipped in that case.
        radioLogic.start();
        if (sessionStarted)
            return;

        // Zeroing the throttle timestamp lets the first reportable addTraffic set the location
        // without waiting 5 seconds.
        locationSetOn = 0;
        session.jobService = InternalSettings.isJobService;
        session.licenceKey = Util.getLicenseKey();

        locationUpdateRequested = false;
        report = false;
        wifiInfoSet = false;
        // Takes the session number from Util and publishes it in the static field, where it stays
        // until endSession sets it back to -1.
        session.setSessionNumbers(Util.getSessionNumber());
        currentSessionNumber = session.sessionNumber;
        // The three lists are created once, on the first session, and afterwards only cleared in
        // resetProbeVariables.
        if (latencies == null) {
            latencies = new ArrayList<>();
        }
        if (latencySequences == null) {
            latencySequences = new ArrayList<>();
        }
        if (independentLatencySequences == null) {
            independentLatencySequences = new ArrayList<>();
        }

        session.jobService = InternalSettings.isJobService;
        session.techType = InterfaceStats.getModeString(techType);

        session.optional1 = InternalSettings.optional1;
        session.optional2 = InternalSettings.optional2;
        session.optional3 = InternalSettings.optional3;
        Log.i("OPTIONAL", session.optional1 );
        session.hostApplicationActive = HostActivityLogic.isHostActive();
        // Both timestamps are in microseconds. startedWallclock is the time base for the samplers,
        // the cell-info freshness check in setCellInfo and the location window in setLocation.
        session.startedMonotonic = Time.getMonotonicTimeInMicros();
        session.startedWallclock = Time.getWallClockTimeInMicros();

        // Current interface totals; the samplers are started from these counter values.
        long totalTxPackets = InterfaceStats.getTotalTxPackets();
        long totalTxBytes = InterfaceStats.getTotalTxBytes();
        long totalRxPackets = InterfaceStats.getTotalRxPackets();
        long totalRxBytes = InterfaceStats.getTotalRxBytes();

        ulTrafficSampler.start(session.sessionNumber, session.startedWallclock, totalTxPackets, totalTxBytes);
        dlTrafficSampler.start(session.sessionNumber, session.startedWallclock, totalRxPackets, totalRxBytes);

        session.batteryLevel = PowerLogic.getBatteryLevel();
        session.screenOn = PowerLogic.isScreenOn();

        // From this point, probe, echo and estimate callbacks are accepted, even though the
        // remaining context fields below are still being filled in.
        sessionStarted = true;
        session.simCardId = SimCardLogic.getSimCardId();
        session.deviceId = DeviceLogic.getDeviceId();
        session.hostApplicationId = HostApplicationLogic.getHostApplicationId();
        session.hostActivityId = HostActivityLogic.hostActivityId;

        session.multiSim = NetInfo.getSimCount();
        session.isRoaming = NetInfo.isRoaming();

        setCellTech(cellTech);

        // Only cellular sessions start the radio session here. addTraffic calls
        // radioLogic.onSessionStart again for any technology once the session becomes reportable.
        if(session.techType.equals(InterfaceStats.getModeString(InterfaceStats.Mode.CELL))) {
            radioLogic.onSessionStart(session.sessionNumber);
        }
        // Service uptime in seconds: the current wall-clock seconds minus the seconds stored at
        // construction.
        session.serviceUptime = Time.getWallClockTimeInMillis()/1000 - serviceStartedOn;
        // Only a voice call already active at session start is tracked; updateVoiceCallStatus
        // stops following it once the call ends.
        voiceCallOnSessionStart = radioLogic.voiceCallOn();

        AppActivityMonitor.start(session.sessionNumber, session.startedWallclock);

        setSimAndCellNetworkInfo(netInfo.getNetworkMcc(), netInfo.getNetworkMnc(), netInfo.getSubscriberMcc(), netInfo.getSubscriberMnc(), netInfo.getSimOperatorName(), netInfo.getSimChanged());
    }

    private void setCellTech(int cellTech) {
        session.cellTech = cellTech;
    }


    double getLatitude() {
        return session.latitude;
    }

    double getLongitude() {
        return session.longitude;
    }

    long getSessionStartedMonotonic() {
        return session.startedMonotonic;
    }

    /**
     * Copies the operator and SIM identifiers into the session. The SIM-changed flag is computed
     * by SimCardLogic from the subscriber MCC and MNC.
     */
    void setSimAndCellNetworkInfo(String networkMCC, String networkMNC, String subscriberMCC, String subscriberMNC, String simCardName, boolean simChanged) {
        session.networkMCC = networkMCC;
        session.networkMNC = networkMNC;
        session.subscriberMCC = subscriberMCC;
        session.subscriberMNC = subscriberMNC;
        session.simCardName = simCardName;
        session.isSimChanged = SimCardLogic.isSimChanged(subscriberMCC, subscriberMNC);
    }

    /**
     * Set once per session by addTraffic after the Wi-Fi info and the radio session start;
     * startSession clears it.
     */
    private boolean wifiInfoSet;

    /**
     * Stores the SSID and BSSID only for Wi-Fi sessions. Before the first startSession techType is
     * null and nothing is stored. When called from addTraffic, the arguments are read before the
     * NetInfo refresh below runs.
     */
    void setWifiNetworkInfo(String ssid, String bssid) {

        // Set network info only for WiFi sessions

        if (session.techType == null)
            return;

        if (session.techType.equals(InterfaceStats.getModeString(InterfaceStats.Mode.WIFI))) {
            NetInfo.refreshWifiInfo();
            session.ssid = ssid;
            session.bssid = bssid;
        }
    }

    /**
     * Copies NetInfo's cell fields into the session and returns true, or returns false and leaves
     * the fields untouched when the info is stale. For example, a session started at 1,000,000,000
     * µs with cell info updated at 850,000,000 µs gives a difference of 150,000,000 µs, which
     * exceeds the 120,000,000 µs limit, so false is returned.
     */
    boolean setCellInfo() {
        // Cell info older than 120 seconds (in micros) is not used
        if (session.startedWallclock - NetInfo.cellInfoUpdated > 120000000L) {
            return false;
        }
        session.cellId = NetInfo.cellId;
        session.areaCode = NetInfo.areaCode;
        session.arfcn = NetInfo.arfcn;
        session.signalStrength = NetInfo.signalStrength;
        session.nrState = NetInfo.nrState;
        session.cellMCC = NetInfo.cellMCC;
        session.cellMNC = NetInfo.cellMNC;
        session.cellIdSecondary = NetInfo.cellIdSecondary;
        Log.d(TAG, "Setting cell info to session " + session.getSessionNumber() + ": cellId:" + session.cellId + ", areaCode:" + session.areaCode + ", arfcn:" + session.arfcn);
        return true;
    }

    /**
     * Returns true when any cell identifier differs from the stored session values, or when
     * exactly one of the two NR states is "CONNECTED". A change between two non-connected NR
     * states does not count. Both nrState strings must be non-null, because equals is called on
     * each.
     */
    boolean cellInfoChanged() {
        return session.cellId != NetInfo.cellId || session.cellIdSecondary != NetInfo.cellIdSecondary ||
                session.areaCode != NetInfo.areaCode || session.arfcn != NetInfo.arfcn ||
                (session.nrState.equals("CONNECTED") && !NetInfo.nrState.equals("CONNECTED")) ||
                (NetInfo.nrState.equals("CONNECTED") && !session.nrState.equals("CONNECTED"));

    }

    /**
     * Add traffic to bulk totals.
     */
    boolean addTraffic(long duration) {
        if (!sessionStarted) {
            return false;
        }

        session.duration = duration;

        updateVoiceCallStatus();

        long wifiRxBytes = InterfaceStats.getWifiRxBytes();
        long wifiTxBytes = InterfaceStats.getWifiTxBytes();
        long cellRxBytes = InterfaceStats.getCellularRxBytes();
        long cellTxBytes = InterfaceStats.getCellularTxBytes();
        long totalTxBytes = InterfaceStats.getTotalTxBytes();
        long totalRxBytes = InterfaceStats.getTotalRxBytes();

        long wifiRxPacketsTotal = InterfaceStats.getWifiRxPackets();
        long wifiTxPacketsTotal = InterfaceStats.getWifiTxPackets();
        long cellRxPacketsTotal = InterfaceStats.getCellularRxPackets();
        long cellTxPacketsTotal = InterfaceStats.getCellularTxPackets();
        long totalTxPacketsTotal = InterfaceStats.getTotalTxPackets();
        long totalRxPacketsTotal = InterfaceStats.getTotalRxPackets();

        // Each sampler receives the duration, then the total, cellular, Wi-Fi and again the total
        // byte and packet counters for its direction.
        int addDLResult = dlTrafficSampler.addTraffic(duration, totalRxBytes, totalRxPacketsTotal, cellRxBytes, cellRxPacketsTotal, wifiRxBytes, wifiRxPacketsTotal, totalRxBytes, totalRxPacketsTotal);
        int addULResult = ulTrafficSampler.addTraffic(duration, totalTxBytes, totalTxPacketsTotal, cellTxBytes, cellTxPacketsTotal, wifiTxBytes, wifiTxPacketsTotal, totalTxBytes, totalTxPacketsTotal);

        // On -1 from either sampler, the method returns before the reporting, live-strip and
        // estimate-reset steps, so the current estimate accumulators carry over to the next call.
        if (addDLResult == -1 || addULResult == -1) {
            return false;
        }

        if (!report) {
            report = dlTrafficSampler.getTotalPackets() > 10 || ulTrafficSampler.getTotalPackets() > 10;

            if (report) {
                pelnevelSDKInternalListener.onSessionStart(session);
            }
        }
        if (report) {
            // The location request is posted to the main handler. GNSS tracking starts only on API
            // level N or higher.
            if (!locationUpdateRequested) {
                requestLocationUpdate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    GnssLogic.onSessionStart(session.sessionNumber);
                }
                locationUpdateRequested = true;
            }
            if (Time.getMonotonicTimeInMillis() - locationSetOn > 5000) {
                setLocation();
            }

            if (!wifiInfoSet) {
                setWifiNetworkInfo(NetInfo.getSSID(), NetInfo.getBSSID());
                wifiInfoSet = true;

                radioLogic.onSessionStart(session.sessionNumber);
            }
        }

        // A sampler result of 1 means the sample was added. The same test picks the speeds sent to
        // the listener below.
        bytesWereAddedOnLastTrafficUpdate = (addDLResult == 1 || addULResult == 1);

        // The uplink sampler's last packet count, narrowed to int for getLastUlPacketsAdded.
        lastUlPacketsAdded = (int)ulTrafficSampler.getLastPackets();

        // If data was not actually added to samplers calling methods should ensure that possible listeners are notified
        // as these can be used for informing user about ongoing measurement.

        final double maxSpeedDl = addDLResult == 1 ? dlTrafficSampler.getLastSampleSpeed() : 0;
        // When a direction added no sample, its speed is reported as 0, so listeners are still
        // notified on every successful call.
        final double maxSpeedUl = addULResult == 1 ? ulTrafficSampler.getLastSampleSpeed() : 0;
        pelnevelSDKInternalListener.onUnconstrainedSpeeds(maxSpeedDl, maxSpeedUl);

        // The live strip reads the current estimate accumulators before resetCurrentEstimates
        // zeroes them, so each update covers only the estimates that arrived since the previous
        // successful addTraffic.
        updateLiveStrip();

        resetCurrentEstimates();

        return true;
    }


    /**
     * Sends average sampler speeds plus constrained speeds in bits per second. The constrained
     * speeds are bytes × 8 divided by seconds, and are reported as 0 unless more than 20,000 µs of
     * estimates arrived. For example, 50,000 bytes over 100,000 µs gives 400,000 bits / 0.1 s =
     * 4,000,000.
     */
    private void updateLiveStrip() {
        int avgDownloadBytes;
        int downloadDuration;
        int avgUploadBytes;
        int uploadDuration;
        double constrainedDownloadSpeed;
        double constrainedUploadSpeed;

        // The four accumulators are read together under the same lock the estimate callbacks use,
        // so bytes and durations come from one consistent state.
        synchronized (SessionLogic.this) {
            avgDownloadBytes = currentDownEstimationBytes;
            downloadDuration = currentDownEstimationDuration;
            avgUploadBytes = currentUpEstimationBytes;
            uploadDuration = currentUpEstimationDuration;
        }

        constrainedDownloadSpeed = downloadDuration > 20000 ? (avgDownloadBytes * 8) / (downloadDuration / 1000000.0) : 0;
        constrainedUploadSpeed = uploadDuration > 20000 ? (avgUploadBytes * 8) / (uploadDuration / 1000000.0) : 0;

        liveStripe.onScanUpdate(dlTrafficSampler.getAverageSpeed(), ulTrafficSampler.getAverageSpeed(), constrainedDownloadSpeed, constrainedUploadSpeed);
    }


    /**
     * While the call that was active at session start continues, session.voiceCall follows the
     * session duration. Once the call ends, the flag is cleared and voiceCall keeps its last
     * value.
     */
    private void updateVoiceCallStatus() {
        if (!voiceCallOnSessionStart) {
            return;
        }

        if (radioLogic.voiceCallOn()) {
            session.voiceCall = session.duration;
        } else {
            Log.d(TAG, "Voice call ended: " + session.voiceCall);
            voiceCallOnSessionStart = false;
        }
    }

    /**
     * End session with default flags.
     */
    void endSession() {
        endSession(false, false, true, false, false);
    }

    private boolean voiceCallOnSessionStart;

    /**
     * End session
     *
     * @param maxDurationEnded  Was the session ended because the maximum duration
     * @param closedByTechChange Was the session ended because the technology was changed
     * @param closedByEstimates  Was the session ended because good estimates had been gathered
     * @return true if session was reported
     */
    boolean endSession(boolean maxDurationEnded, boolean closedByTechChange, boolean closedByEstimates, boolean closedByRoamingChange, boolean closedByNewCellInfo) {
        if (!sessionStarted) {
            return false;
        }

        // Max duration counts as the reason only when no other closing flag is set. For example,
        // maxDurationEnded together with closedByTechChange is treated as a technology change.
        boolean closedByMaxDuration = maxDurationEnded && !closedByTechChange && !closedByEstimates && !closedByRoamingChange && !closedByNewCellInfo;

        // Session.reset is told to skip its reset unless the session ended by max duration or
        // roaming change.
        boolean skipSessionReset = !closedByMaxDuration && !closedByRoamingChange;

        // The session is marked ended before the reporting work, so callbacks arriving meanwhile
        // no longer change its counters.
        currentSessionNumber = -1;
        sessionStarted = false;

        if (closedByEstimates) {
            this.report = false;
        }

        // The totals are stored before the threshold test. For example, with a threshold of 1000
        // bytes, 600 down plus 300 up gives 900, so the session is not reported.
        session.downloadTotalBytes = dlTrafficSampler.getTotalBytes();
        session.uploadTotalBytes = ulTrafficSampler.getTotalBytes();

        long totalBytes = session.downloadTotalBytes + session.uploadTotalBytes;
        if (totalBytes < InternalSettings.sessionReportBytesThreshold) {
            this.report = false;
        }

        if (report) {
            updateVoiceCallStatus();
            // The reason is chosen by priority: time limit, then new cell info, then technology
            // change, then roaming change. An empty string is used otherwise.
            session.endReason = getSessionEndReason(closedByMaxDuration, closedByTechChange, closedByRoamingChange, closedByNewCellInfo);

            Log.d(TAG, "Session ended: " + session.sessionNumber + ", will be reported");

            // Set values

            setSpeeds();

            session.uploadAverageSpeed = ulTrafficSampler.getAverageSpeed();
            session.uploadTotalPackets = ulTrafficSampler.getTotalPackets();

            session.downloadAverageSpeed = dlTrafficSampler.getAverageSpeed();
            session.downloadTotalPackets = dlTrafficSampler.getTotalPackets();
            // Mean rtt of the valid echoes, or -1 when there are none. For example, rtts of 20, 30
            // and 40 give 90 / 3 = 30.
            session.latency = validEchosReceived > 0 ? rttSum / (validEchosReceived * 1.0) : -1;
            session.echosReceived = echosReceived + independentEchosReceived;
            session.echosSent = echosSent + independentEchosSent;
            // The value is -1 when no echoes were received.
            session.echoServerProcessingOffsetAvg = session.echosReceived > 0 ? echoServerProcessingOffsetSum / (session.echosReceived * 1.0) : -1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssLogic.onSessionEnd(true);
                setGnssValues();
            }

            // Must follow the latency assignment above, because the latency deviation is measured
            // around session.latency.
            calculateAverageDeviations();

            updateStats();

            // A final location attempt at session end, ignoring the 5-second throttle.
            setLocation();

            // Relative delays are computed before the probe samples are reported, because the
            // calculation writes relativeOWD into each sample.
            if (probeSamples.size() > 0) {
                calculateProbeRelativeOWDs();
                if (InternalSettings.shouldSaveProbeSamples()) {
                    reporter.reportProbeSamples(probeSamples);
                }
            }

            if (latenciesWithSeq.size() > 0 || independentLatenciesWithSeq.size() > 0) {
                calculateLatencyJitter();
            }

            SimCardLogic.setLastReportedSessionSim(session.subscriberMCC, session.subscriberMNC);

            // Called only after all session fields above are filled in; the listener is notified
            // after the reporter.
            reporter.report(session);

            Log.i(TAG, "Session created");

            if (InternalSettings.saveTrafficSamples) {
                reporter.reportTrafficSamples(dlTrafficSampler.getTrafficSamples());
                reporter.reportTrafficSamples(ulTrafficSampler.getTrafficSamples());
            }

            if (InternalSettings.saveEchoSamples) {
                // Holding the list's lock while reporting stops echo threads from overwriting
                // slots until the reporter call returns.
                synchronized (echoSamples) {
                    reporter.reportEchoSamples(echoSamples);
                }
            }

            Log.d(TAG, session.toString());

            netInfo.resetSimChanged();

            AppActivityMonitor.pause(true);

            radioLogic.onSessionEnd(true);

            // Estimates are flagged for the listener when any of the four speeds is nonzero.
            boolean reportEstimates = session.uploadConstrainedSpeed != 0 || session.downloadConstrainedSpeed != 0 ||
                    session.uploadUnconstrainedSpeed != 0 || session.downloadUnconstrainedSpeed != 0;

            pelnevelSDKInternalListener.onSessionEnd(session, reportEstimates, true);
        }
        else {
            AppActivityMonitor.pause(false);
            pelnevelSDKInternalListener.onSessionEnd(session, false, false);

            radioLogic.onSessionEnd(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GnssLogic.onSessionEnd(false);
            }
        }

        // Runs on both paths, and the listener is told the live speeds are back to 0.
        dlTrafficSampler.reset();
        ulTrafficSampler.reset();
        pelnevelSDKInternalListener.onUnconstrainedSpeeds(0, 0);

        session.reset(skipSessionReset);
        // Clears the per-session counters and lists. The lists exist because endSession returns
        // early unless startSession has run.
        resetProbeVariables();

        return report;
    }

    private IRadioLogic radioLogic;


    private ILocationLogic locationLogic;

    private Reporter reporter;
    
    /**
     * Highest probe-client echo sequence seen. It is not cleared between sessions, so an echo
     * counts as in order only if its seq exceeds every seq seen since construction.
     */
    private long lastReceivedEchoSeq = -1;
    private long lastReceivedIndependentEchoSeq = -1;

    /**
     * Set by worthyMeasurementStart once more than 5 probes and probe-client echoes arrive, or
     * once estimate time passes the PowerSave threshold. It is cleared at session end.
     */
    private boolean worthyEstimationTriggered = false;

    /**
     * Session-wide estimate totals, in microseconds and bytes. They feed the constrained speeds at
     * session end and the worthiness check.
     */
    private volatile int downEstimationDuration = 0;

    private volatile int upEstimationDuration = 0;

    private volatile int downEstimationBytes = 0;

    private volatile int upEstimationBytes = 0;

    /**
     * Network type of the latest bandwidth estimate of either direction.
     */
    private volatile int lastEstimationNetType = 0;

    /**
     * Estimate totals since the last successful addTraffic. They drive the live strip and are
     * zeroed by resetCurrentEstimates.
     */
    private volatile int currentDownEstimationDuration = 0;

    private volatile int currentUpEstimationDuration = 0;

    private volatile int currentDownEstimationBytes = 0;

    private volatile int currentUpEstimationBytes = 0;

    /**
     * The priority order means a session closed by both new cell info and a technology change is
     * labelled NO_DATA. A closure by estimates alone gets the empty string.
     */
    private String getSessionEndReason(boolean closedByMaxDuration, boolean closedByTechChange, boolean closedByRoamingChange, boolean closedByNewCellInfo) {
        if (closedByMaxDuration) {
            return Session.EndReason.TIME_LIMIT;
        }
        if (closedByNewCellInfo) {
            return Session.EndReason.NO_DATA;
        }
        if (closedByTechChange) {
            return Session.EndReason.TECH;
        }
        if (closedByRoamingChange) {
            return Session.EndReason.HANDOVER;
        }
        return "";
    }

    /**
     * Unconstrained speeds are set first from each sampler's bulk maximum. A constrained speed is
     * then set only when its direction has estimate bytes, more than 10 sampler packets and a
     * positive unconstrained speed.
     */
    private void setSpeeds() {
        if (dlTrafficSampler.getBulkMaxSpeed().speed > 0) {
            setUnconstrainedDownSpeeds();
        }
        if (downEstimationBytes > 0 && dlTrafficSampler.getTotalPackets() > 10 && session.downloadUnconstrainedSpeed > 0) {
            setConstrainedDownSpeeds();
        }

        if (ulTrafficSampler.getBulkMaxSpeed().speed > 0) {
            setUnconstrainedUpSpeeds();
        }
        if (upEstimationBytes > 0 && ulTrafficSampler.getTotalPackets() > 10 && session.uploadUnconstrainedSpeed > 0) {
            setConstrainedUpSpeeds();
        }
    }

    /**
     * True if last traffic update added bytes to samplers.
     *
     * @return bytes were added
     */
    boolean bytesWereAddedOnLastTrafficUpdate() {
        return bytesWereAddedOnLastTrafficUpdate;
    }

    /**
     * Uses the same lock as the estimate callbacks, so an estimate arriving mid-reset is not lost
     * in a partly zeroed state.
     */
    private void resetCurrentEstimates() {
        synchronized (SessionLogic.this) {
            currentDownEstimationDuration = 0;
            currentUpEstimationDuration = 0;
            currentDownEstimationBytes = 0;
            currentUpEstimationBytes = 0;
        }
    }

    /**
     * Returns every per-session counter, sequence, list and map to its starting value. Echo
     * samples are only flagged as not reportable, so the list stays as long as the largest number
     * of samples any earlier session filled.
     */
    private void resetProbeVariables() {
        echosReceived = 0;
        independentEchosReceived = 0;
        validEchosReceived = 0;
        echosSent = 0;
        independentEchosSent = 0;
        probesReceived = 0;
        lastProbeSeq = -1;
        loss = 0;
        rttSum = 0;
        downEstimationDuration = 0;
        upEstimationDuration = 0;
        downEstimationBytes = 0;
        upEstimationBytes = 0;
        lastEstimationNetType = 0;
        latencies.clear();
        latencySequences.clear();
        independentLatencySequences.clear();
        worthyEstimationTriggered = false;
        firstProbeSendAt = -1;
        firstProbeReceivedAt = -1;
        echoServerProcessingOffsetSum = 0;
        synchronized (echoSamples) {
            for (EchoSample echoSample : echoSamples) {
                echoSample.report = false;
            }
        }
        probeSamples.clear();
        probeRelativeOWDs.clear();
        probeSeqAdder = 0;

        latenciesWithSeq.clear();
        independentLatenciesWithSeq.clear();
    }

    private int lastUlPacketsAdded;


    public int getLastUlPacketsAdded() {
        return lastUlPacketsAdded;
    }

    /**
     * Speed comes from Util.getBPS over the session's total estimate bytes and microseconds; the
     * duration is stored alongside it.
     */
    private void setConstrainedUpSpeeds() {

        session.uploadConstrainedSpeed = Util.getBPS(upEstimationBytes, upEstimationDuration);
        session.uploadConstrainedDuration = upEstimationDuration;
    }

    private void setConstrainedDownSpeeds() {
        session.downloadConstrainedSpeed = Util.getBPS(downEstimationBytes, downEstimationDuration);
        session.downloadConstrainedDuration = downEstimationDuration;
    }

    private void setUnconstrainedUpSpeeds() {
        session.uploadUnconstrainedSpeed = ulTrafficSampler.getBulkMaxSpeed().speed;
        session.uploadUnconstrainedDuration = ulTrafficSampler.getBulkMaxSpeed().duration;
    }

    private void setUnconstrainedDownSpeeds() {
        session.downloadUnconstrainedSpeed = dlTrafficSampler.getBulkMaxSpeed().speed;
        session.downloadUnconstrainedDuration = dlTrafficSampler.getBulkMaxSpeed().duration;
    }


    /**
     * Sets the location
     *
     * @return True if good location was set
     */
    private boolean setLocation() {
        locationSetOn = Time.getMonotonicTimeInMillis();
        Log.d(TAG, "Setting location");

        Location location = locationLogic.getGoodSessionLocation(session.startedWallclock, session.duration);

        if (location != null) {
            Log.d(TAG, "Location set");
            session.hasLocation = true;
            session.latitude = location.getLatitude();
            session.longitude = location.getLongitude();
            // Missing accuracy and speed are stored as -1, and missing altitude as negative
            // infinity. locationTime is turned from milliseconds into microseconds. Vertical
            // accuracy is read only from API level O.
            session.locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
            session.locationSpeed = location.hasSpeed() ? location.getSpeed() : -1;
            session.locationSource = location.getProvider() != null ? location.getProvider() : "";
            session.locationTime = Time.getLocationWallClockTimeInMillis(location) * 1000;
            session.altitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
            session.altitudeAccuracy = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1;
            session.tileId = Tile.calculateTileId(session.latitude, session.longitude, 17.5);
            session.locationRequestTime = locationLogic.getLocationRequestTime();

            return true;
        }
        Log.d(TAG, "Not a good location, location not set. Session already has a location: " + session.hasLocation);
        return false;
    }

    /**
     * Mean absolute deviation of the valid rtts around the given average. For example, 20, 30 and
     * 40 around 30 give (10 + 0 + 10) / 3 ≈ 6.67; an empty list gives 0.
     */
    private double calculateLatencyAverageDeviation(double latencyAverage) {
        double sumDeviation = 0;
        for (int i = 0; i < latencies.size(); i++) {
            sumDeviation += Math.abs(latencies.get(i) - latencyAverage);
        }
        return latencies.size() > 0 ? sumDeviation / latencies.size() : 0D;
    }

    /**
     * Jitter is the mean absolute rtt difference between echoes with consecutive sequence numbers,
     * computed within each echo kind so pairs never mix the two clients. For example, seqs 1, 2
     * and 4 with rtts 20, 26 and 30 give only the pair (2, 1), so jitter is 6. With no pairs the
     * value is -1.
     */
    private void calculateLatencyJitter() {
        long sumDiffFromPrevious = 0;
        int count = 0;
        for (int i = 0; i < latenciesWithSeq.size(); i++) {
            long latency = latenciesWithSeq.valueAt(i);
            long seq = latenciesWithSeq.keyAt(i);
            Long prevLatency = latenciesWithSeq.get(seq - 1);
            if (prevLatency != null) {
                long diff = Math.abs(latency - prevLatency);
                sumDiffFromPrevious += diff;
                count++;
            }
        }

        for (int i = 0; i < independentLatenciesWithSeq.size(); i++) {
            long latency = independentLatenciesWithSeq.valueAt(i);
            long seq = independentLatenciesWithSeq.keyAt(i);
            Long prevLatency = independentLatenciesWithSeq.get(seq - 1);
            if (prevLatency != null) {
                long diff = Math.abs(latency - prevLatency);
                sumDiffFromPrevious += diff;
                count++;
            }
        }

        double jitter = count > 0 ? (sumDiffFromPrevious * 1.0) / count : -1;
        session.echosJitter = jitter;
    }

    private void worthyMeasurementStart() {
        worthyEstimationTriggered = true;

    }

    private Handler mainHandler;
    /**
     * The request is posted to the main handler, so locationLogic.requestLocationUpdate runs on
     * that handler's thread, not on the caller's.
     */
    private void requestLocationUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(false);
            }
        });
    }


    private void calculateAverageDeviations() {
        // Computed only when session.latency is positive; otherwise -1, which also covers the
        // no-echo case.
        session.latencyAverageDeviation = session.latency > 0 ? calculateLatencyAverageDeviation(session.latency) : -1;

        session.dlSpeedAverageDeviation = dlTrafficSampler.getSpeedAverageDeviation();
        session.dlBytesAverageDeviation = dlTrafficSampler.getBytesAverageDeviation();
        session.dlPacketsAverageDeviation = dlTrafficSampler.getPacketsAverageDeviation();

        session.ulSpeedAverageDeviation = ulTrafficSampler.getSpeedAverageDeviation();
        session.ulBytesAverageDeviation = ulTrafficSampler.getBytesAverageDeviation();
        session.ulPacketsAverageDeviation = ulTrafficSampler.getPacketsAverageDeviation();
    }

    /**
     * Returns early unless the seq-0 baseline was captured. Each later probe's relative delay is
     * (receive − first receive) − (send − first send). For example, a baseline sent at 1000 and
     * received at 5000, then a probe sent at 1100 and received at 5130, gives 130 − 100 = 30. Min,
     * max, mean and mean absolute deviation go to the session.
     */
    private void calculateProbeRelativeOWDs() {
        if (firstProbeReceivedAt < 0 || firstProbeSendAt < 0) {
            return;
        }
        long probeRelativeOWDSum = 0;
        int probeRelativeOWDCount = 0;

        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;

        // Index 0 is the lowest key; when the seq-0 first probe is stored, that is the baseline
        // probe itself.
        for (int i = 1; i < probeSamples.size(); i++) { // 1 to avoid using 0s against itself
            ProbeSample probeSample = probeSamples.valueAt(i);
            long sendDiff = probeSample.sendAt - firstProbeSendAt;
            long receiveDiff = probeSample.receivedAtMonotonic - firstProbeReceivedAt;
            long probeRelativeOWD = receiveDiff - sendDiff;

            Log.d(TAG, probeSample.toString());
            Log.d(TAG, "ProbeSammple - sendDoff: " + sendDiff + ", receiveDiff: " + receiveDiff + ", relativeOWD: " + probeRelativeOWD);

            probeRelativeOWDCount++;
            probeRelativeOWDSum += probeRelativeOWD;

            if (probeRelativeOWD > max) {
                max = probeRelativeOWD;
            }
            if (probeRelativeOWD < min) {
                min = probeRelativeOWD;
            }

            probeRelativeOWDs.add(probeRelativeOWD);
            probeSample.relativeOWD = probeRelativeOWD;
        }

        // With only one probe sample the loop adds nothing. The mean and the deviation are then
        // Double.MAX_VALUE, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE.
        double avg = probeRelativeOWDCount > 0 ? probeRelativeOWDSum * 1.0 / (probeRelativeOWDCount * 1.0) : Double.MAX_VALUE;

        double sumDeviation = 0;

        for (int i = 0; i < probeRelativeOWDs.size(); i++) {
            sumDeviation += Math.abs(probeRelativeOWDs.get(i) - avg);
        }

        double averageDeviation = probeRelativeOWDs.size() > 0 ? sumDeviation / probeRelativeOWDs.size() : Double.MAX_VALUE;

        session.probeRelativeOWDMin = min;
        session.probeRelativeOWDMax = max;
        session.probeRelativeOWDAvg = avg;
        session.probeRelativeOWDAverageDeviation = averageDeviation;
    }

    @Override
    public void onProbeReceived(ProbeClient.Probe probe, int lostDataSamplesCount) {
        probe.getRelativeToMinimumOWD();

        if (!sessionStarted) {
            return;
        }

        long probeSeq = probe.pvalue.seq;

        if (probesReceived == 0 && probeSeq == 0) {
            if (firstProbeReceivedAt < 0) {
                firstProbeReceivedAt = probe.pvalue.receivedAt;
                firstProbeSendAt = probe.pvalue.srvSendTimestamp;
            }
        }

        // Keep sample keys unique when the probe sequence starts over
        long sampleKey = probeSeq + probeSeqAdder;
        // For example, a restart delivering seq 0 again, while key 0 is taken, uses key 10,000
        // from then on.
        if (probeSamples.indexOfKey(sampleKey) >= 0) {
            probeSeqAdder += 10000;
            sampleKey = probeSeq + probeSeqAdder;
        }

        probeSamples.put(sampleKey, new ProbeSample(session.getInstallationNumber(), session.sessionNumber, session.startedWallclock, session.startedMonotonic - session.startedWallclock,
                sampleKey, probe.pvalue.srvSendTimestamp, probe.pvalue.receivedAt, probe.getRelativeToMinimumOWD()));

        synchronized (SessionLogic.this) {
            probesReceived++;
            session.probesReceived++;
        }

        // Only forward jumps count as loss. With lastProbeSeq 4, seq 7 adds one lost probe, while
        // seq 2 adds none and moves lastProbeSeq back to 2.
        if (lastProbeSeq + 1 != probeSeq && lastProbeSeq < probeSeq) {
            session.probesLost++;
            loss++;
        }
        lastProbeSeq = probeSeq;


        // Only probes and probe-client echoes count toward this threshold of more than 5;
        // independent echoes do not.
        if (!worthyEstimationTriggered && probesReceived + echosReceived > 5) {
            worthyMeasurementStart();
        }
    }

    @Override
    public void onProbeRequestDenied() {
        session.probesReceived = -1;
    }

    /**
     * Sum of valid rtts of both echo kinds. It is divided by validEchosReceived in endSession and
     * zeroed at session end.
     */
    private volatile long rttSum = 0;
    // Probe-client and independent echoes arrive on their own threads. Each takes the next sample
    // slot and raises its counter under this object's lock, so two echoes never share a slot.
    @Override
    public synchronized void onEchoReceived(ProbeClient.Echo echo) {


        Log.d(TAG, "Probe logic echo received");
        Log.d(TAG, "Echo received, seq: " + echo.seq + ", sentAt: " + echo.sentAt);
        // A -1 in either session counter is set to 0 before counting, so the increments below
        // start from 0.
        if (session.echosOutOfOrder == -1) {
            session.echosOutOfOrder = 0;
        }
        if (session.echoDuplicates == -1) {
            session.echoDuplicates = 0;
        }

        // This runs before the sessionStarted check. Outside a session the counters stay at their
        // reset values, so each such echo keeps reusing the same slot.
        if (InternalSettings.saveEchoSamples) {
            synchronized (echoSamples) {
                // The slot index is the count of echoes of both kinds received. An existing slot
                // from an earlier session is overwritten and marked for reporting; otherwise a new
                // sample is appended.
                if (echoSamples.size() > echosReceived + independentEchosReceived) {
                    EchoSample echoSample = echoSamples.get(echosReceived + independentEchosReceived);
                    echoSample.setValues(session, echo);
                    echoSample.report = true;
                }
                else {
                    EchoSample echoSample = new EchoSample(session, echo);
                    echoSamples.add(echoSample);
                }
            }
        }

        if (!sessionStarted) {
            return;
        }

        synchronized (SessionLogic.this) {
            echosReceived++;
        }


        long rtt = echo.rtt();
        long seq = echo.seq;

        // A repeated seq is counted as a duplicate. Because it is not above the last seq, the
        // order check below also counts it as out of order and its rtt is not used.
        if (latencySequences.contains(seq)) {
            session.echoDuplicates++;
        } else {
            latencySequences.add(seq);
        }

        // Server processing offsets feed the session min and max. Their sum is averaged in
        // endSession over the echoes of both kinds.
        int offset = echo.evalue.srvProcessingOffset;
        if (session.echoServerProcessingOffsetMax < offset) {
            session.echoServerProcessingOffsetMax = offset;
        }
        if (session.echoServerProcessingOffsetMin > offset) {
            session.echoServerProcessingOffsetMin = offset;
        }

        echoServerProcessingOffsetSum += offset;

        boolean isAValidEchoInOrder = false;
        // Only a strictly higher seq is in order. For example, seqs 1, 3, 2 make 2 out of order,
        // and its rtt is left out of the latency figures.
        if (seq > lastReceivedEchoSeq) {
            lastReceivedEchoSeq = seq;
            isAValidEchoInOrder = true;

        } else {
            session.echosOutOfOrder++;
        }

        if (isAValidEchoInOrder) {

            // An rtt of 0 or less is skipped even for an in-order echo, so it affects neither the
            // mean, the min and max, nor the jitter.
            if (rtt > 0) {
                synchronized (SessionLogic.this) {
                    rttSum += echo.rtt();
                    validEchosReceived++;
                }
                latenciesWithSeq.put(seq, rtt);
                latencies.add(rtt);

                if (rtt > session.latencyMax) {
                    session.latencyMax = rtt;
                }
                if (rtt < session.latencyMin) {
                    session.latencyMin = rtt;
                }
            }

        }

        if (!worthyEstimationTriggered && probesReceived + echosReceived > 5) {
            worthyMeasurementStart();
        }
    }

    @Override
    public void onEchoSent(ProbeClient.Echo echo) {
        Log.d(TAG, "Probe logic echo sent");
        if (!sessionStarted) {
            return;
        }

        synchronized (SessionLogic.this) {
            echosSent++;
        }
    }

    /**
     * Accept a download speed estimate
     *
     * @param bytes bytes received
     * @param micros micros spent receiving bytes
     * @param netType network type id
     */
    @Override
    public void onDownlinkBandwidthEstimateCalculated(long bytes, long micros, int netType) {
        if (!sessionStarted || bytes == 0) {
            return;
        }

        synchronized (SessionLogic.this) {
            downEstimationDuration += micros;
            downEstimationBytes += bytes;
            currentDownEstimationDuration += micros;
            currentDownEstimationBytes += bytes;
            lastEstimationNetType = netType;
        }

        NotificationLogic.dlConstrained();

        // The worthiness test uses the session-wide download duration in microseconds against the
        // PowerSave threshold.
        if (!worthyEstimationTriggered && downEstimationDuration > PowerSave.getGoodEstimationDurationThreshold()) {
            worthyMeasurementStart();
        }

    }

    /**
     * Accept an upload speed estimate
     *
     * @param bytes bytes sent
     * @param micros micros spent sending bytes
     * @param netType network type id
     */
    @Override
    public void onUplinkBandwidthEstimateCalculated(long bytes, long micros, int netType) {
        if (!sessionStarted || bytes == 0) {
            return;
        }
        synchronized (SessionLogic.this) {
            upEstimationDuration += micros;
            upEstimationBytes += bytes;
            currentUpEstimationDuration += micros;
            currentUpEstimationBytes += bytes;
            lastEstimationNetType = netType;

        }

        NotificationLogic.ulConstrained();

        if (!worthyEstimationTriggered && upEstimationDuration > PowerSave.getGoodEstimationDurationThreshold()) {
            worthyMeasurementStart();
        }
    }

    /**
     * Sets the client and probe server ip addresses of the session if not set yet
     *
     * @param ipAddress client ip address
     * @param probeServerIpAddress probe server ip address
     */
    @Override
    public void onInfoUpdate(String ipAddress, String probeServerIpAddress, long serverTimingOffset) {
        if (sessionStarted && session.ipAddress == null) {
            session.ipAddress = ipAddress;
            session.probeServerIpAddress = probeServerIpAddress;
        }
    }

    /**
     * Sum of server processing offsets of both echo kinds, zeroed at session end.
     */
    private int echoServerProcessingOffsetSum = 0;



    @Override
    public synchronized void onEchoReceived(Echo echo) {
        Log.d(TAG, "Independent echo received");
        if (session.echosOutOfOrder == -1) {
            session.echosOutOfOrder = 0;
        }
        if (session.echoDuplicates == -1) {
            session.echoDuplicates = 0;
        }

        if (InternalSettings.saveEchoSamples) {
            synchronized (echoSamples) {
                // The slot index counts echoes of both kinds, so echoes from the two clients fill
                // one common sequence of sample slots.
                if (echoSamples.size() > echosReceived + independentEchosReceived) {
                    EchoSample echoSample = echoSamples.get(echosReceived + independentEchosReceived);
                    echoSample.setValues(session, echo);
                    echoSample.report = true;
                }
                else {
                    EchoSample echoSample = new EchoSample(session, echo);
                    echoSamples.add(echoSample);
                }
            }
        }

        if (!sessionStarted) {
            return;
        }

        synchronized (SessionLogic.this) {
            independentEchosReceived++;
        }


        long rtt = echo.rtt();
        long seq = echo.seq;

        if (independentLatencySequences.contains(seq)) {
            session.echoDuplicates++;
        } else {
            independentLatencySequences.add(seq);
        }


        int offset = echo.evalue.srvProcessingOffset;
        if (session.echoServerProcessingOffsetMax < offset) {
            session.echoServerProcessingOffsetMax = offset;
        }
        if (session.echoServerProcessingOffsetMin > offset) {
            session.echoServerProcessingOffsetMin = offset;
        }

        echoServerProcessingOffsetSum += offset;

        boolean isAValidEchoInOrder = false;
        // Out-of-order detection is against the independent client's own highest seq, which is
        // also kept across sessions.
        if (seq > lastReceivedIndependentEchoSeq) {
            lastReceivedIndependentEchoSeq = seq;
            isAValidEchoInOrder = true;
        } else {
            session.echosOutOfOrder++;
        }

        if (isAValidEchoInOrder) {
            if (rtt > 0) {
                synchronized (SessionLogic.this) {
                    rttSum += echo.rtt();
                    validEchosReceived++;
                }
                independentLatenciesWithSeq.put(seq, rtt);
                latencies.add(rtt);

                if (rtt > session.latencyMax) {
                    session.latencyMax = rtt;
                }
                if (rtt < session.latencyMin) {
                    session.latencyMin = rtt;
                }
            }
        }
    }

    @Override
    public void onEchoSent(Echo echo) {
        Log.d(TAG, "Independent echo sent");
        if (!sessionStarted) {
            return;
        }

        synchronized (SessionLogic.this) {
            independentEchosSent++;
        }
    }

    private void setGnssValues() {
    }

    private void updateStats() {
    }
}
