/*
 * Collects cellular and Wi-Fi radio measurements and hands them to a Reporter as Radio records,
 * with location attached. Telephony events arrive through a PhoneStateListener below Android 12,
 * or through a TelephonyCallback from Android 12 on. Each signal-strength change requests fresh
 * cell info, and the answer runs reportRadios on a dedicated handler thread, which builds one
 * record per cell through the per-technology report overloads. Service-state parsing fills the
 * MCC/MNC, carrier aggregation and 5G fields those records read. A periodic runnable reports Wi-Fi
 * and re-registers listeners that have gone quiet. Sessions collect up to 30 cells per technology
 * for onSessionEnd.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work is split between the radio handler thread (cell reports, registration parsing), the
 * periodic report thread, the telephony executor (callbacks) and the callers of the IRadioLogic
 * methods. Several fields, such as the latest signal readings, are written on one of these threads
 * and read on another.
 */
public class RadioLogicQ implements IRadioLogic {

    /**
     * Technology keys passed to isActiveDataRadio to pick which network-type set a cell is checked
     * against.
     */
    private final static String TECH_GSM = "gsm";
    private final static String TECH_WCDMA = "wcdma";
    private final static String TECH_LTE = "lte";
    private final static String TECH_NR = "nr";

    /**
     * 120,000,000 µs is 120 seconds; reportRadios skips any cell whose timestamp differs from the
     * current wall clock by more than this, in either direction.
     */
    private static final int GOOD_CELL_INFO_TIME_THRESHOLD = 120000000; // in micro seconds

    /**
     * Number of preallocated session slots per technology; once a technology's counter reaches 30,
     * no more cells of that technology join the session until onSessionEnd resets the counter.
     */
    private final static int MAX_SESSION_RADIOS = 30;
    /**
     * Delay in milliseconds between runs of the periodic reporter, so after its first immediate
     * run it runs every 10 seconds.
     */
    private final static int periodicalCheckInterval = 10000;
    /**
     * Network type from the last data connection callback (0 when disconnected) or from the
     * display-info fallback in the report overloads. getNetType returns it whenever the telephony
     * manager gives no type, which from Android 11 on is every time.
     */
    private int cellNetType;
    private boolean dataConnected;

    //For debug log
    private final static String TAG = "RadioLogicQ";
    /**
     * Wall-clock milliseconds of the last LTE and NR log lines, used by shouldLogRadio to limit
     * each technology's log to one line per second.
     */
    private long lastLTERadioLogTime = 0;
    private long lastNRRadioLogTime = 0;

    /**
     * Set once from the telephony system feature; when false, start skips listener registration
     * and the periodic reporter skips the stale-listener check.
     */
    private boolean hasCellularRadio;
    /**
     * Wall-clock microseconds of the last cell record built; getLastRadioUpdateTime and the
     * periodic reporter divide it by 1000 to get milliseconds.
     */
    private long lastRadioUpdateTime;
    /**
     * Device wall-clock microseconds of the last signal strength callback; the periodic reporter
     * re-registers the listener once this is over 30 seconds old.
     */
    private long lastSignalStrengthUpdateReceivedOn;
    /**
     * Last cell object built by a cell report overload, returned by getLatestRadio.
     */
    private Radio latestRadio;

    /**
     * Session slots are filled in order, each array paired with a counter that holds its next free
     * index. onSessionEnd reports an array only if its first slot was filled during the session.
     */
    private RadioGsm[] sessionRadioGsmArray;
    private RadioWcdma[] sessionRadioWcdmaArray;
    private RadioLte[] sessionRadioLteArray;
    private RadioNr[] sessionRadioNrArray;

    /**
     * Next free slot in the matching session array; onSessionEnd sets it back to 0.
     */
    int sessionNrRadioCount = 0;
    int sessionLteRadioCount = 0;
    int sessionGsmRadioCount = 0;
    int sessionWcdmaRadioCount = 0;

    /**
     * Wi-Fi record refreshed by updateWifiRadio. It is reported on its own outside sessions, or as
     * the session's record when Wi-Fi was connected at session start.
     */
    private RadioWifi radioWifi;

    private Context context;
    private PelnevelSDKInternalListener sdkInternalListener;
    /**
     * Milliseconds between standalone Wi-Fi reports; the constructor sets 300,000, which is 5
     * minutes.
     */
    private long wifiReportInterval;
    private long reportInterval;

    // Missing coverage section
    private long missingCoverageReportedOn;
    private long missingCoverageReportInterval = 0;

    /**
     * Android 12 and later callbacks; the location variant is registered only while precise
     * location permission is granted. activeTelephonyCallback keeps the instance last registered,
     * so that exact object can be unregistered later.
     */
    private LocationTelephonyCallback locationTelephonyCallback;
    private NoLocationTelephonyCallback noLocationTelephonyCallback;
    private TelephonyCallback activeTelephonyCallback;

    /**
     * Listener used below Android 12; the same instance is passed to listen both to start
     * receiving events and to stop them.
     */
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * True when Wi-Fi was connected at session start. The session is then reported as a single
     * Wi-Fi record, and the NR signal-strength path skips session slots unless the cell network
     * type is IWLAN.
     */
    private boolean wifiUpdatedOnSessionStart;

    /**
     * Tile ID of previousLocation, reused when the next location has identical coordinates so that
     * Tile.calculateTileId is not called again.
     */
    private long previousTileId;

    /**
     * Single-thread executor on which TelephonyCallback events and cell info results are delivered
     * one at a time, in order.
     */
    private Executor executor;

    /**
     * Serializes changes to activeTelephonyManager and its listener registration.
     * setActiveTelephonyManager runs from the periodic and radio threads, and the registration
     * step in start runs on the radio thread.
     */
    private ReentrantLock telephonyManagerMutex;

    /**
     * Active telephony manager (for the default data subscription)
     */
    TelephonyManager activeTelephonyManager;

    /**
     * Default telephony manager (not necessarily active)
     */
    TelephonyManager defaultTelephonyManager;

    /**
     * Reports SIM card changes.
     */
    private SimCardLogic simCardLogic;

    private ILocationLogic locationLogic;
    /**
     * Callback given to requestCellInfoUpdate; it carries the NR reading captured when the request
     * was made into the reportRadios call that follows.
     */
    private MyCellInfoCallBack myCellInfoCallBack;
    private MyCellInfoCallBack mySignalStrengthCellInfoCallBack;
    private TicketLogic ticketLogic;
    private MissingCoverageLogic missingCoverageLogic;

    /**
     * Default data subscription ID the active manager was created for; when the system value
     * differs, setActiveTelephonyManager rebuilds the manager.
     */
    int currentDataSubscriptionId;
    /**
     * Wall-clock microseconds of the last SignalStrength, set only on Android 11 and up; used as
     * the cell info time for NR records built from signal strength alone.
     */
    long signalStrengthTime;
    /**
     * Monotonic milliseconds of the last createReport call; reportRadios hands records to the
     * reporter again only after radioSamplingFrequency has passed since then.
     */
    private long radioReportedOn;
    /**
     * Wall-clock milliseconds of the last standalone Wi-Fi check; it starts at 0, so the first
     * periodic run checks Wi-Fi at once.
     */
    private long wifiReportedOn;
    /**
     * Last location attached to a record, compared by exact latitude and longitude so
     * previousTileId can be reused.
     */
    private Location previousLocation;

    private Handler mainHandler;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * The radio thread runs cell reporting, registration parsing and session start in posting
     * order, so these never overlap one another. The periodic thread runs only the periodic
     * reporter.
     */
    private HandlerThread radioHandlerThread;
    private HandlerThread periodicalReportThread;
    private Handler radioHandler;
    private  Handler periodicalReportHandler;
    /**
     * Listen masks for the pre-Android 12 listener. The first is used while precise location is
     * granted and the second otherwise; both include call state.
     */
    private final static int EVENTS_TO_LISTEN = 1048913 | PhoneStateListener.LISTEN_CALL_STATE;

    private final static int EVENTS_TO_LISTEN_NO_LOCATION = 1048897 | PhoneStateListener.LISTEN_CALL_STATE;

    /**
     * Cells of the current reportRadios pass that reached the first-cell branch of a report
     * overload. The list is cleared at the start of each pass and read at its end to pick the
     * primary and secondary cell for NetInfo.
     */
    private List<ConnectionInfo> connectionInfoList;
    /**
     * First-detection times per technology, in wall-clock microseconds, loaded from and saved to
     * the radio info preferences; 0 means not yet seen. Once a time is set,
     * setFirstRadioDetectedInfo copies the matching date string into every record.
     */
    private long firstGSMRadioDetected = 0;
    private String firstGSMRadioDetectedDateString = "";
    private long firstWCDMARadioDetected = 0;
    private String firstWCDMARadioDetectedDateString = "";
    private long firstLTERadioDetected = 0;
    private String firstLTERadioDetectedDateString = "";
    private long firstNRRadioDetected = 0;
    private String firstNRRadioDetectedDateString = "";
    private long firstNRSARadioDetected = 0;
    private String firstNRSARadioDetectedDateString = "";
    private int radioSamplingFrequency;

    /**
     * Latest readings from onSignalStrengthsChanged that held at least one valid value; each goes
     * back to null when the next SignalStrength has no valid reading for that technology.
     */
    CellSignalStrengthNr cellSignalStrengthNr = null;
    CellSignalStrengthLte cellSignalStrengthLte = null;
    CellSignalStrengthGsm cellSignalStrengthGsm = null;
    CellSignalStrengthWcdma cellSignalStrengthWcdma = null;
    /**
     * Wall-clock milliseconds when cellSignalStrengthWcdma was stored; compared with the WCDMA
     * cell info time to decide whether the reading is recent enough to use.
     */
    long cellSignalStrengthWcdmaUpdatedOn;

    /**
     * started becomes true once listeners are registered, or at once when there is no cellular
     * radio. starting blocks a second start while the posted registration is pending. stopped is
     * never cleared, so the periodic reporter does not resume after stop.
     */
    private boolean started;
    private boolean stopped;
    private boolean starting = false;
    private Reporter reporter;
    /**
     * Last call state from onCallStateChanged; -1 until the first call state event.
     */
    private int callState = -1;

    // MCC/MNC info of the registered data and voice services
    // Used to detect the active data radio
    String dataMCCMNC = "";
    /**
     * All four are cleared when the service is out of service or powered off. The registration
     * parsers also clear them when no in-service WWAN entry offers that service.
     */
    String dataCellMCCMNC = "";
    String voiceMCCMNC = "";
    String voiceCellMCCMNC = "";

    /*
    Display info (available on Android 11 and up)
     */
    private int displayInfo = -1;
    /**
     * Both stay -1 until the first display info callback. The report overloads try displayInfo as
     * a second network type when the current type does not match the cell.
     */
    private int overrideDisplayInfo = -1;

    /**
     * Cells from the last cell info callback, reported again on session start so that a new
     * session gets its cells without waiting for the next update.
     */
    private List<CellInfo> lastDetectedCells;

    int nrFrequencyRange = -1;

    /**
     * Cell bandwidths from the last service state, in kHz per the platform API; copied into
     * registered LTE records and into every NR cell record.
     */
    int[] bandwidths;
    /**
     * -1 unknown, 0 false, 1 true, as returned by getState; reset to -1 when no registration entry
     * yields 5G info.
     */
    private int nrAvailable = -1;

    private int enDcAvailable = -1;
    private int carrierAggregation = -1;
    /**
     * NR state parsed from the registration string; the service state handler copies it into
     * NetInfo only below Android 12.
     */
    private String nrState = "";

    /**
     * Current session number, or -1 outside a session; it also tags session slots and the Wi-Fi
     * record.
     */
    private int sessionId = -1;
    /**
     * Built once by createPeriodicalReporter and reposted by itself on each run.
     */
    private Runnable periodicalReporter = null;
    /**
     * Tells start whether the current radio HandlerThread still needs its start call.
     */
    private boolean radioHandlerThreadStarted = false;

    /**
     * Random ID written into callback logs to tell instances apart.
     */
    final String instanceId = UUID.randomUUID().toString();

    /**
     * Sets up state in the order the calls need. The periodic thread and handler exist before
     * anything is posted to them. Radio objects and first-detection times are ready before start
     * registers listeners whose callbacks may report cells. The periodic runnable is created
     * before handlePeriodicalReports(0) schedules its first, immediate run.
     */
    public RadioLogicQ(Context context, Handler mainHandler, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Reporter reporter,
                       NetInfo netInfo, ILocationLogic locationLogic) {

        this.context = context;
        this.sdkInternalListener = PelnevelSDKInternalListener.getInstance(context);
        this.reporter = reporter;
        this.mainHandler = mainHandler;
        // The default manager is kept separate so per-subscription managers can be derived from it
        // in setActiveTelephonyManager.
        this.defaultTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.locationLogic = locationLogic;
        this.simCardLogic = new SimCardLogic(context, netInfo, reporter);
        this.hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        telephonyManagerMutex = new ReentrantLock();

        // Started here, before start, so its Looper exists for the handler below; it runs until
        // stop quits it.
        periodicalReportThread = new HandlerThread("PeriodicalReportThread");
        periodicalReportThread.start();
        periodicalReportThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        periodicalReportHandler = new Handler(periodicalReportThread.getLooper());

        reportInterval = InternalSettings.radioSamplingFrequency;
        missingCoverageReportInterval = 30000;
        wifiReportInterval = 300000;

        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.ticketLogic = TicketLogic.getInstance(context, locationLogic);
        this.missingCoverageLogic = new MissingCoverageLogic(context, locationLogic, reporter);
        this.connectionInfoList = new ArrayList<>();

        Log.d(TAG, "Has precise location: " + Util.hasPreciseLocationPermission(context));
        Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Build.VERSION_CODES.S: " + Build.VERSION_CODES.S);

        // Below Android 12 a single PhoneStateListener is used. From Android 12 on both callbacks
        // are built and the one matching the current precise location permission is chosen;
        // setActiveTelephonyManager and start choose again at each registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            myPhoneStateListener = new MyPhoneStateListener(this);
        }
        else {
            // Android 12 implementation for phone state listeners
            locationTelephonyCallback = new LocationTelephonyCallback(this);
            noLocationTelephonyCallback = new NoLocationTelephonyCallback(this);
            activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
        }

        this.myCellInfoCallBack = new MyCellInfoCallBack();
        this.mySignalStrengthCellInfoCallBack = new MyCellInfoCallBack();
        // A single thread, so telephony callbacks and cell info results never run concurrently
        // with each other.
        this.executor = Executors.newSingleThreadExecutor();

        initializeRadioDetectedFields(context);

        initializeRadioObjects();
        // With a cellular radio, start returns before registration completes; the final step runs
        // later on the radio thread.
        start();
        createPeriodicalReporter();
        handlePeriodicalReports(0);

        Log.d(TAG, "Created. Sampling interval: " + InternalSettings.radioSamplingFrequency);
    }

    /**
     * A missing preference key yields 0, meaning not yet detected, and each date string is
     * formatted from the microsecond value.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences radioInfoPreferences = Util.getRadioInfoPref(context);
        // Prepare timestamps for GSM
        firstGSMRadioDetected = radioInfoPreferences.getLong("GSM", 0);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
        // Prepare timestamps for WCDMA
        firstWCDMARadioDetected = radioInfoPreferences.getLong("WCDMA", 0);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
        // Prepare timestamps for LTE
        firstLTERadioDetected = radioInfoPreferences.getLong("LTE", 0);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
        // Prepare timestamps for NR
        firstNRRadioDetected = radioInfoPreferences.getLong("NR", 0);
        firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
        // Prepare timestamps for NRSA
        firstNRSARadioDetected = radioInfoPreferences.getLong("NRSA", 0);
        firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
    }

    /**
     * Creates the runnable only once; it reposts itself every periodicalCheckInterval milliseconds
     * on the periodic thread until stopped is set.
     */
    private void createPeriodicalReporter() {
        if(periodicalReporter == null) {
            periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    // Returning without reposting ends the cycle after stop.
                    if (stopped)
                        return;
                    // Retries start when an earlier attempt failed or has not run; start itself
                    // ignores the call while a start is pending.
                    if(!started)
                        start();
                    long time = Time.getDeviceWallClockTimeInMillis();
                    // Aggressive mode expires here. For example, if it was enabled at 1,000,000 ms
                    // with a 60,000 ms duration, the first run after 1,060,000 ms turns it off.
                    if (InternalSettings.aggressiveMode) {
                        if (time - InternalSettings.aggressiveModeEnabledOn > InternalSettings.aggressiveModeDuration)
                            InternalSettings.setAggressiveMode(null, 0);
                    }
                    // Standalone Wi-Fi reports happen only outside sessions and at most once per
                    // wifiReportInterval. The timestamp advances even when Wi-Fi is not connected.
                    if (sessionId == -1) {
                        if (time - wifiReportedOn > wifiReportInterval) {
                            wifiReportedOn = time;
                            // Update Wifi radio
                            boolean wifiUpdated = updateWifiRadio(true);

                            // check if wifi info should be reported separately
                            if (wifiUpdated && InternalSettings.shouldCollectRadioWifiData()) {
                                setLocationAndReport(radioWifi);
                            }
                        }
                    }

                    if (hasCellularRadio) {
                        // Both stored times are in microseconds and are divided by 1000 to compare
                        // with milliseconds. For example, a last signal strength at 100,000,000 µs
                        // is 100,000 ms, so at 131,000 ms the 31,000 ms gap exceeds 30,000 and the
                        // listener is forced to re-register.
                        if((time - (lastSignalStrengthUpdateReceivedOn /1000)) > 30000 || (time - (lastRadioUpdateTime / 1000)) > 30000) {
                            // Re-register the active telephony manager if it has been over 30 seconds since
                            // last signal strength or radio update
                            try {
                                setActiveTelephonyManager(true);
                            } catch(SecurityException e) {
                                // Without the needed permission, NetInfo's cell info is replaced
                                // by unknown values and the NR state and bandwidths are cleared.
                                Log.d(TAG, e.getMessage());
                                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                                nrState = "";
                                NetInfo.nrState = nrState;
                                bandwidths = null;
                            }
                        }
                    }

                    Log.d(TAG, "Periodical report called: ");
                    handlePeriodicalReports(periodicalCheckInterval);
                }
            };
        }
    }

    /**
     * Clears the objects left from the previous pass. report(CellSignalStrengthNr) reuses radioNr
     * instead of creating a new object, so this reset removes its old values.
     */
    private void resetRadios() {
        if(radioGsm != null)
            radioGsm.reset();
        if(radioWcdma != null)
            radioWcdma.reset();
        if(radioLte != null)
            radioLte.reset();
        if(radioNr != null)
            radioNr.reset();
    }

    /**
     * Posts onto the periodic thread; a delay of 0 runs as soon as that thread is free.
     */
    private void handlePeriodicalReports(long delay) {
        periodicalReportHandler.postDelayed(periodicalReporter, delay);
    }

    /**
     * Refreshes radioWifi and returns true only while Wi-Fi is connected; otherwise the previous
     * object is left untouched. updateInfo false, as onSessionStart passes, uses NetInfo's cached
     * Wi-Fi values. Location fields are zeroed here and filled by setLocation just before the
     * record is reported.
     */
    private boolean updateWifiRadio(boolean updateInfo) {
        if(updateInfo)
            NetInfo.refreshWifiInfo();
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null) {
                radioWifi = new RadioWifi();
            }
            radioWifi.sessionNumber = sessionId;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = NetInfo.getBSSID();
            radioWifi.SSID = NetInfo.getSSID();
            radioWifi.linkSpeed = NetInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = NetInfo.getWifiSignalStrength();
            radioWifi.frequency = NetInfo.getWifiFrequency();
            radioWifi.latitude = 0;
            radioWifi.longitude = 0;
            radioWifi.locationAccuracy = -1;
            NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * Runs the request on the main thread through mainHandler, because setLocation calls this from
     * the radio and periodic threads.
     */
    private void requestLocationUpdate(boolean immediate) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(immediate);
            }
        });
    }

    /**
     * Pushes the active manager and its network and SIM operator codes into NetInfo, whose MCC/MNC
     * values every record copies. It runs after each registration change and at the start of each
     * reportRadios pass.
     */
    private void updateNetInfo() {
        NetInfo.setTelephonyManager(activeTelephonyManager);
        if(hasCellularRadio) {
            NetInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            NetInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
        Log.d(TAG, "NetInfo updated: " + NetInfo.netMcc + "-" + NetInfo.netMnc + ":" + NetInfo.subMcc + "-" + NetInfo.subMnc);
    }

    /**
     * Updates the active telephony manager and its listener registration.
     * @return true if the default data subscription has changed
     */
    private boolean setActiveTelephonyManager(boolean forceUpdate) {
        // Held across the whole check and re-registration, so two threads cannot unregister and
        // register listeners on different managers at the same time.
        telephonyManagerMutex.lock();
        boolean subscriptionChanged = false;
        try {
            // Check if subscription has changed (for Dsds devices)
            int dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            // For example, switching mobile data to the other SIM changes the default data
            // subscription ID, so the listener moves to a manager for the new subscription.
            subscriptionChanged = dataSubscriptionId != currentDataSubscriptionId;
            Log.d(TAG, "Subscription ID changed: " + subscriptionChanged);
            if(forceUpdate || subscriptionChanged || activeTelephonyManager == null) {
                // Unregisters from the old manager before it may be replaced, so no listener is
                // left on a manager that is no longer active.
                if (activeTelephonyManager != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.d(TAG, "Stopping PhoneStateListener");
                        activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    } else {
                        Log.d(TAG, "Unregistering TelephonyCallback: " + activeTelephonyCallback);
                        activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                    }
                }
                // With more than one active SIM, a manager bound to the data subscription is
                // created; otherwise the default manager is used. Each rebuild reports a SIM
                // change.
                if(subscriptionChanged || activeTelephonyManager == null) {
                    if (Util.getActiveSimCount(defaultTelephonyManager) > 1)
                        activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(dataSubscriptionId);
                    else
                        activeTelephonyManager = defaultTelephonyManager;
                    currentDataSubscriptionId = dataSubscriptionId;
                    simCardLogic.reportSimChange(activeTelephonyManager);
                }
                // Registration happens only when forced or when the subscription changed. When the
                // manager was merely missing, this call builds it without registering a listener.
                if(forceUpdate || subscriptionChanged) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.d(TAG, "Starting PhoneStateListener");
                        // Precise location permission is read at each registration, so a
                        // permission change takes effect the next time the listener is
                        // re-registered.
                        activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                    } else {
                        activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                        Log.d(TAG, "Registering TelephonyCallback: " + activeTelephonyCallback);
                        activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                    }
                }
                updateNetInfo();
            }
        } finally {
            telephonyManagerMutex.unlock();
        }
        return subscriptionChanged;
    }

    private RadioGsm radioGsm;
    private RadioWcdma radioWcdma;
    private RadioLte radioLte;
    private RadioNr radioNr;
    /**
     * Creates the current per-technology objects and fills each session array with 30 preallocated
     * slots, which later sessions overwrite in place.
     */
    private void initializeRadioObjects() {
        radioGsm = new RadioGsm();
        radioWcdma = new RadioWcdma();
        radioLte = new RadioLte();
        radioNr = new RadioNr();
        radioWifi = new RadioWifi();
        sessionRadioGsmArray = new RadioGsm[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioGsmArray[i] = new RadioGsm(true);
        }
        sessionRadioWcdmaArray = new RadioWcdma[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioWcdmaArray[i] = new RadioWcdma(true);
        }
        sessionRadioLteArray = new RadioLte[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioLteArray[i] = new RadioLte(true);
        }
        sessionRadioNrArray = new RadioNr[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++) {
            sessionRadioNrArray[i] = new RadioNr(true);
        }
    }

    /**
     * Looks up a boolean state from a registration info string.
     <br/>
     <br/>
     returns: -1 if state is not found<br/>
     0 if state is found but is false<br/>
     1 if state is found and is true<br/>
     */
    private int getState(String target, String targetValueName, String targetValue) {
        if(target == null) {
            return -1;
        }
        // Only the first occurrence of the name is examined. For example, target "x, isNrAvailable
        // = true, y" with name "isNrAvailable = " and value "true" gives 1, "= false" gives 0, and
        // a target without the name gives -1.
        int index = target.indexOf(targetValueName);
        if(index == -1) {
            return -1;
        }
        return target.substring(index + targetValueName.length()).startsWith(targetValue) ? 1 : 0;
    }

    /**
     * Parses the NR state from a registration info string.
     returns: empty string if info is not found or unknown<br/>
     otherwise one of NONE, RESTRICTED, NOT_RESTRICTED, CONNECTED or *
     */
    private String getNrState(String target) {
        if(target == null)
            return "";
        int indexOf = target.indexOf("nrState=");
        if(indexOf == -1)
            return "";
        String base = target.substring(indexOf + "nrState=".length());
        // Prefix checks on the text after the key. "NOT_RESTRICTED" does not start with
        // "RESTRICTED", so the order cannot misclassify it; for example, "nrState=CONNECTED, ..."
        // yields CONNECTED.
        if(base.startsWith("NONE"))
            return "NONE";
        if(base.startsWith("RESTRICTED"))
            return "RESTRICTED";
        if(base.startsWith("NOT_RESTRICTED"))
            return "NOT_RESTRICTED";
        if(base.startsWith("CONNECTED"))
            return "CONNECTED";
        if(base.startsWith("*"))
            return "*";
        return "";
    }

    /**
     * Marks every bandwidth slot, the sum and the count as unknown before new values are filled.
     */
    private void resetBandwidthInfo(Radio radio) {
        radio.bandwidth1 = -1;
        radio.bandwidth2 = -1;
        radio.bandwidth3 = -1;
        radio.bandwidth4 = -1;
        radio.bandwidth5 = -1;
        radio.bandwidthSum = -1;
        radio.bandwidthCount = -1;
    }

    /**
     * Copies all NR measurements from the reading, or marks each one unavailable with
     * Integer.MAX_VALUE when there is no reading; returns the same radio it was given.
     */
    private RadioNr setValuesFromSignalStrength(RadioNr radio, CellSignalStrengthNr signalStrength) {
        if (signalStrength != null) {
            radio.csiRsrp = signalStrength.getCsiRsrp();
            radio.csiRsrq = signalStrength.getCsiRsrq();
            radio.csiSinr = signalStrength.getCsiSinr();
            radio.ssRsrp = signalStrength.getSsRsrp();
            radio.ssRsrq = signalStrength.getSsRsrq();
            radio.ssSinr = signalStrength.getSsSinr();
            radio.asu = signalStrength.getAsuLevel();
            radio.signalStrength = signalStrength.getLevel();
            radio.dbm = signalStrength.getDbm();
        } else {
            radio.csiRsrp = Integer.MAX_VALUE;
            radio.csiRsrq = Integer.MAX_VALUE;
            radio.csiSinr = Integer.MAX_VALUE;
            radio.ssRsrp = Integer.MAX_VALUE;
            radio.ssRsrq = Integer.MAX_VALUE;
            radio.ssSinr = Integer.MAX_VALUE;
            radio.asu = Integer.MAX_VALUE;
            radio.signalStrength = Integer.MAX_VALUE;
            radio.dbm = Integer.MAX_VALUE;
        }
        return radio;
    }

    /**
     * Fills an NR record that has no cell identity. Operator codes come from NetInfo and cell
     * MCC/MNC stay empty. The signal-strength time replaces the cell info time only when positive,
     * which needs Android 11 or later.
     */
    private void setRadioValues(RadioNr radio, int netType,
                                long time, CellSignalStrengthNr signalStrength, long signalStrengthTimeStamp) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = time;

        setLocation(radio, null);

        setValuesFromSignalStrength(radio, signalStrength);

        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;
        if (signalStrengthTimeStamp > 0)
            radio.cellInfoTimestamp = signalStrengthTimeStamp;

        radio.displayInfo = displayInfo;
        radio.overrideDisplayInfo = overrideDisplayInfo;

        radio.cellMCC = "";
        radio.cellMNC = "";

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports NR using only signal strength info (when no NR cell info is available)
     */
    private boolean report(CellSignalStrengthNr signalStrength,
                        List<Radio> newRadios,
                        List<Radio> sessionRadios,
                        long time, long signalStrengthTimeStamp, boolean shouldReport) {
        // This signal-strength-only path records the "NR" first-detection time; NR cells record
        // "NRSA" instead.
        if(firstNRRadioDetected == 0) {
            firstNRRadioDetected = time;
            firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
            Util.setRadioInfoPref("NR", firstNRRadioDetected);
        }

        // Uses the shared radioNr instead of a new object. It neither becomes latestRadio nor adds
        // to connectionInfoList, so NetInfo's cell info comes only from listed cells.
        int netType = getNetType();
        radioNr.connectionNumber = -1;

        radioNr.registered = true;

        RadioNr sessionRadioNr = null;
        // A session slot is used only while a session runs and either Wi-Fi was not connected at
        // its start or the cell network type is IWLAN.
        if (sessionId > -1 && (!wifiUpdatedOnSessionStart || cellNetType == TelephonyManager.NETWORK_TYPE_IWLAN)) {
            if (sessionNrRadioCount < MAX_SESSION_RADIOS) {
                sessionRadioNr = sessionRadioNrArray[sessionNrRadioCount];
                sessionRadioNr.sessionNumber = sessionId;
                sessionRadioNr.registered = true;
            }
        }

        setRadioValues(radioNr, netType, time, signalStrength, signalStrengthTimeStamp);
        if (sessionRadioNr != null) {
            setRadioValues(sessionRadioNr, netType, time, signalStrength, signalStrengthTimeStamp);
            // If the filled slot equals the previous slot, it is marked reported and not counted,
            // so the next call overwrites the same slot instead of storing a duplicate. For
            // example, with two slots used, an equal third reading leaves the count at 2.
            if (sessionNrRadioCount > 0 && sessionRadioNrArray[sessionNrRadioCount - 1].equals(sessionRadioNr)) {
                sessionRadioNr.reported = true;
            } else {
                sessionRadios.add(sessionRadioNr);
                sessionNrRadioCount++;
            }
        }
        if(shouldReport) {
            newRadios.add(radioNr);
        }
        // Always true; the caller does not use the result.
        return true;
    }

    /**
     * Fills up to five band slots in order, with -1 as the default. For example, bands {3, 7} set
     * slots 1 and 2 and leave slots 3 to 5 at -1; bands past the fifth are dropped, and a null
     * array leaves all five at -1.
     */
    private void setBands(int[] bands, Radio radio) {
        radio.cellBand1 = -1;
        radio.cellBand2 = -1;
        radio.cellBand3 = -1;
        radio.cellBand4 = -1;
        radio.cellBand5 = -1;
        if(bands == null)
            return;
        if (bands.length >= 1)
            radio.cellBand1 = bands[0];
        if (bands.length >= 2)
            radio.cellBand2 = bands[1];
        if (bands.length >= 3)
            radio.cellBand3 = bands[2];
        if (bands.length >= 4)
            radio.cellBand4 = bands[3];
        if (bands.length >= 5)
            radio.cellBand5 = bands[4];
    }

    /**
     * getBands exists from Android 11; on older versions the band fields are left untouched.
     */
    private void setBands(CellIdentityNr ci, Radio radio) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        int [] bands = ci.getBands();
        setBands(bands, radio);
    }

    private void setBands(CellIdentityLte ci, Radio radio) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        int [] bands = ci.getBands();
        setBands(bands, radio);
    }

    /**
     * Registered NR cells take signal values from their own CellInfo; unregistered ones use the
     * latest NR reading, and if that is null the object's existing values stay. The generic fields
     * store the PCI as cell ID and the TAC as area code, then the NCI, NR-ARFCN and bands are
     * added.
     */
    private void setRadioValues(RadioNr radio, int netType,
                                long time, String cellMcc, String cellMnc, CellIdentityNr ci, CellInfoNr cellInfo, int connectionNumber, boolean shouldReport) {
        CellSignalStrengthNr signalStrength = null;
        if (radio.registered) {
            signalStrength = (CellSignalStrengthNr) cellInfo.getCellSignalStrength();
        } else {
            signalStrength = cellSignalStrengthNr;
        }

        if (signalStrength != null) {
            setValuesFromSignalStrength(radio, signalStrength);
        }
        setRadioValues(radio, netType, time, cellMcc, cellMnc, ci.getPci(), ci.getTac(), connectionNumber);

        radio.nci = ci.getNci();
        radio.nrarfcn = ci.getNrarfcn();
        radio.pci = ci.getPci();
        setBands(ci, radio);

        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Builds one NR record per cell on a fresh RadioNr, fills a session slot during a session, and
     * attaches bandwidths and primary-cell status. Only the first reported cell of a pass
     * (previouslyReported false) adds connection info and publishes 5G-SA to NetInfo, the SDK
     * listener and the notification. Always returns true.
     */
    private boolean report(CellInfoNr cellInfo,
                        boolean registered,
                        List<Radio> newRadios,
                        List<Radio> sessionRadios,
                        boolean previouslyReported,
                        int connectionNumber,
                        int netType,
                        long time, boolean shouldReport) {
        Log.d(TAG, "Reporting Radio NR, net type: " + netType + ", displayInfo: " + displayInfo);
        Log.d(TAG, cellInfo.toString());

        if(firstNRSARadioDetected == 0) {
            firstNRSARadioDetected = time;
            firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
            Util.setRadioInfoPref("NRSA", firstNRSARadioDetected);
        }

        CellIdentityNr ci = (CellIdentityNr) cellInfo.getCellIdentity();
        String cellMcc = ci.getMccString();
        String cellMnc = ci.getMncString();

        // When the current network type does not match an NR cell of the data operator, the
        // display-info type is tried. If that matches, it becomes the record's type and is stored
        // as cellNetType and in NetInfo.
        if(!isActiveDataRadio(cellMcc, cellMnc, netType, TECH_NR)) {
            if(isActiveDataRadio(cellMcc, cellMnc, displayInfo, TECH_NR)) {
                netType = displayInfo;
                cellNetType = netType;
                refreshLastNetworkType(netType);
            }
        }

        // Each reported cell gets its own object: newRadios is written only after the pass.
        radioNr = new RadioNr();
        radioNr.registered = registered;

        RadioNr sessionRadioNr = null;
        // Unlike the signal-strength path, every NR cell takes a slot, with no duplicate check and
        // no Wi-Fi condition.
        if (sessionId > -1 && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadioNr = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadioNr.sessionNumber = sessionId;
            sessionRadioNr.registered = true;
            sessionNrRadioCount++;
            sessionRadios.add(sessionRadioNr);
        }

        setRadioValues(radioNr, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);
        if(sessionRadioNr != null)
            setRadioValues(sessionRadioNr, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);

        latestRadio = radioNr;
        lastRadioUpdateTime = time;

        // Bandwidths are copied in order and summed. For example, {20000, 10000} fills slots 1 and
        // 2 with sum 30000 and count 2. An empty array gives count 0 with the sum left at -1, and
        // a null array gives count -1.
        resetBandwidthInfo(radioNr);
        if (bandwidths != null) {
            if(bandwidths.length > 0) {
                radioNr.bandwidth1 = bandwidths[0];
                radioNr.bandwidthSum = radioNr.bandwidth1;
            }
            if(bandwidths.length > 1) {
                radioNr.bandwidth2 = bandwidths[1];
                radioNr.bandwidthSum += radioNr.bandwidth2;
            }
            if(bandwidths.length > 2) {
                radioNr.bandwidth3 = bandwidths[2];
                radioNr.bandwidthSum += radioNr.bandwidth3;
            }
            if(bandwidths.length > 3) {
                radioNr.bandwidth4 = bandwidths[3];
                radioNr.bandwidthSum += radioNr.bandwidth4;
            }
            if(bandwidths.length > 4) {
                radioNr.bandwidth5 = bandwidths[4];
                radioNr.bandwidthSum += radioNr.bandwidth5;
            }
        }
        radioNr.bandwidthCount = bandwidths != null ? bandwidths.length : -1;

        // primary cell connection status
        switch (cellInfo.getCellConnectionStatus()) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radioNr.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radioNr.primaryCell = 0;
                break;
            default: //CONNECTION_NONE, CONNECTION_UNKNOWN
                radioNr.primaryCell = -1;
                break;
        }
        Log.d(TAG, "Radio NR, should report: " + true + ", cell info updated: " + previouslyReported + ", report: " + shouldReport + ", registered: " + registered);
        // Reached only by the first reported cell of the pass; it joins connectionInfoList without
        // the primary flag.
        if(!previouslyReported) {
            connectionInfoList.add(new ConnectionInfo(radioNr.areaCode, radioNr.nci, radioNr.netType, radioNr.nrarfcn, radioNr.asu, cellMcc, cellMnc, false));
            NetInfo.nrState = "SA";
            sdkInternalListener.onNetworkInfoUpdated("5G-SA", radioNr.ssRsrp);
            NotificationLogic.updateNetworkInfo("5G-SA", radioNr.ssRsrp);
        }

        if(shouldReport)
            newRadios.add(radioNr);

        // logRadio limits its own output, so not every record produces a log line.
        logRadio(radioNr, locationLogic.getGoodLocation());
        return true;
    }

    /**
     * Builds an LTE record from the cell's identity and its own signal reading; the generic fields
     * get the ECI as cell ID and the TAC as area code.
     */
    private void setRadioValues(RadioLte radio, int netType,
                                long time, String cellMcc, String cellMnc, CellIdentityLte ci, CellInfoLte cellInfo, int connectionNumber, boolean cellInfoUpdated) {
        setRadioValues(radio, netType, time, cellMcc, cellMnc, ci.getCi(), ci.getTac(), connectionNumber);

        radio.earfcn = ci.getEarfcn();

        setLocation(radio, null);

        // The ECI is split into base station and sector. For example, 256005 gives 256005 >> 8 =
        // 1000 and 256005 & 0xFF = 5. An unavailable ECI (Integer.MAX_VALUE) marks both as
        // unavailable.
        if (radio.cellId < Integer.MAX_VALUE) {
            radio.baseStationId = radio.cellId >> 8;
            radio.sectorId = radio.cellId & 0xFF;
        } else {
            radio.baseStationId = Integer.MAX_VALUE;
            radio.sectorId = Integer.MAX_VALUE;
        }

        CellSignalStrengthLte signalStrength = (CellSignalStrengthLte) cellInfo.getCellSignalStrength();
        radio.signalStrength = signalStrength.getLevel();
        radio.dbm = signalStrength.getDbm();
        radio.asu = signalStrength.getAsuLevel();
        radio.timingAdvance = signalStrength.getTimingAdvance();
        radio.rsrp = signalStrength.getRsrp();
        radio.rsrq = signalStrength.getRsrq();
        radio.rssnr = signalStrength.getRssnr();
        radio.cqi = signalStrength.getCqi();
        radio.rssi = signalStrength.getRssi();
        // Only for the registered cell, values missing from the cell info are taken from the
        // latest LTE reading; RSRP and dBm are never substituted.
        if(radio.registered && cellSignalStrengthLte != null && cellInfoUpdated) {
            // Fill in missing values from the latest LTE signal strength
            if (radio.rsrq == Integer.MAX_VALUE) {
                radio.rsrq = cellSignalStrengthLte.getRsrq();
            }
            if (radio.asu == Integer.MAX_VALUE) {
                radio.asu = cellSignalStrengthLte.getAsuLevel();
            }
            if (radio.timingAdvance == Integer.MAX_VALUE) {
                radio.timingAdvance = cellSignalStrengthLte.getTimingAdvance();
            }
            if (radio.rssnr == Integer.MAX_VALUE) {
                radio.rssnr = cellSignalStrengthLte.getRssnr();
            }
            if (radio.cqi == Integer.MAX_VALUE) {
                radio.cqi = cellSignalStrengthLte.getCqi();
            }
            if (radio.rssi == Integer.MAX_VALUE) {
                radio.rssi = cellSignalStrengthLte.getRssi();
            }
        }

        radio.netType = netType;
        radio.endcAvailable = enDcAvailable;
        radio.nrAvailable = nrAvailable;
        // Carrier aggregation describes the serving connection, so unregistered cells get -1.
        radio.carrierAggregation = radio.registered ? carrierAggregation : -1;
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);

        radio.bandwidth = ci.getBandwidth();

        // Like carrier aggregation, bandwidths go only to the registered cell; other cells keep -1
        // in every slot and in the count.
        resetBandwidthInfo(radio);
        if (bandwidths != null && cellInfoUpdated && radio.registered) {
            if(bandwidths.length > 0) {
                radio.bandwidth1 = bandwidths[0];
                radio.bandwidthSum = radio.bandwidth1;
            }
            if(bandwidths.length > 1) {
                radio.bandwidth2 = bandwidths[1];
                radio.bandwidthSum += radio.bandwidth2;
            }
            if(bandwidths.length > 2) {
                radio.bandwidth3 = bandwidths[2];
                radio.bandwidthSum += radio.bandwidth3;
            }
            if(bandwidths.length > 3) {
                radio.bandwidth4 = bandwidths[3];
                radio.bandwidthSum += radio.bandwidth4;
            }
            if(bandwidths.length > 4) {
                radio.bandwidth5 = bandwidths[4];
                radio.bandwidthSum += radio.bandwidth5;
            }
        }
        radio.bandwidthCount = (bandwidths != null && cellInfoUpdated && radio.registered) ? bandwidths.length : -1;

        setBands(ci, radio);

        // 1 for the primary serving cell, 0 for a secondary serving cell, -1 otherwise; the NR
        // overload uses the same mapping.
        switch (cellInfo.getCellConnectionStatus()) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radio.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radio.primaryCell = 0;
                break;
            default: //CONNECTION_NONE, CONNECTION_UNKNOWN
                radio.primaryCell = -1;
                break;
        }

        radio.pci = ci.getPci();

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Builds one LTE record per cell, as the NR overload does. The first reported cell of a pass
     * (cellInfoUpdated false) also records connection info with its primary flag. It then
     * publishes a network name and strength chosen from the NR state and the NR reading passed in.
     * Always returns true.
     */
    private boolean report(CellInfoLte cellInfo,
                        boolean registered,
                        List<Radio> newRadios,
                        List<Radio> sessionRadios,
                        CellSignalStrengthNr cellSignalStrengthNr,
                        boolean cellInfoUpdated,
                        int connectionNumber,
                        int netType,
                        long time, boolean shouldReport) {
        Log.d("LTEReportStatus", "Reporting Radio LTE, net type: " + netType + ", displayInfo: " + displayInfo);

        if(firstLTERadioDetected == 0) {
            firstLTERadioDetected = time;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
            Util.setRadioInfoPref("LTE", firstLTERadioDetected);
        }

        // getTimeStamp is in nanoseconds, so dividing by 1,000,000 gives milliseconds, the unit
        // getTimestampMillis returns from Android 11 on.
        long lastSignalStrengthUpdateTime = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            lastSignalStrengthUpdateTime  = cellInfo.getTimeStamp() / 1000000;
        }
        else {
            lastSignalStrengthUpdateTime = cellInfo.getTimestampMillis();
        }

        Log.d("LTEReportStatus", "CellInfo:\n" + cellInfo);

        CellIdentityLte ci = cellInfo.getCellIdentity();
        String cellMcc = ci.getMccString();
        String cellMnc = ci.getMncString();
        Log.d("LTEReportStatus", "Registered: " + registered + " - Cell mcc: " + cellMcc + ", mnc: " + cellMnc);
        if (!isActiveDataRadio(cellMcc, cellMnc, netType, TECH_LTE)) {
            if(isActiveDataRadio(cellMcc, cellMnc, displayInfo, TECH_LTE)) {
                netType = displayInfo;
                cellNetType = netType;
                refreshLastNetworkType(netType);
            }
        }
        // Each reported cell gets its own object: newRadios is written only after the pass.
        radioLte = new RadioLte();
        radioLte.registered = registered;

        RadioLte sessionRadioLte = null;
        if (sessionId > -1 && sessionLteRadioCount < MAX_SESSION_RADIOS) {
            sessionRadioLte = sessionRadioLteArray[sessionLteRadioCount];
            sessionRadioLte.sessionNumber = sessionId;
            sessionRadioLte.registered = true;
            sessionLteRadioCount++;
            sessionRadios.add(sessionRadioLte);
        }

        setRadioValues(radioLte, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);
        if(sessionRadioLte != null)
            setRadioValues(sessionRadioLte, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);

        latestRadio = radioLte;
        lastRadioUpdateTime = time;
        Log.d("LTEReportStatus", "Radio LTE, should report: " + true + ", cell info updated: " + cellInfoUpdated + ", report: " + shouldReport + ", registered: " + registered);
        if(!cellInfoUpdated) {
            ConnectionInfo info = new ConnectionInfo(radioLte.areaCode, radioLte.cellId, radioLte.netType, radioLte.earfcn, radioLte.asu, cellMcc, cellMnc, radioLte.primaryCell == 1);
            connectionInfoList.add(info);

            String netTypeName;
            int signalStrength = 1;

            // An NR reading means 5G-NSA, with its SS-RSRP as the strength. With no reading but a
            // CONNECTED NR state the name is 4G(5G); otherwise it is 4G. Both 4G names use the LTE
            // RSRP.
            if (NetInfo.nrState.equals("CONNECTED") && cellSignalStrengthNr == null) {
                netTypeName = "4G(5G)";
            } else if (cellSignalStrengthNr != null) {
                netTypeName = "5G-NSA";
            } else {
                netTypeName = "4G";
            }

            switch (netTypeName) {
                case "4G":
                case "4G(5G)":
                    signalStrength = radioLte.rsrp;
                    break;
                case "5G-NSA":
                    signalStrength = cellSignalStrengthNr.getSsRsrp();
                    break;
            }

            NotificationLogic.updateNetworkInfo(netTypeName, signalStrength, nrState);
            Log.d("LTEReportStatus", "Signal strength: " + signalStrength);
            sdkInternalListener.onNetworkInfoUpdated(netTypeName, signalStrength, nrState);
        }

        Log.w("LTEReportStatus", "LTE reported: " + shouldReport + " registered: " + registered);
        if(shouldReport)
            newRadios.add(radioLte);
        logRadio(radioLte, locationLogic.getGoodLocation());
        return true;
    }

    /**
     * Common fields for every cellular record. It marks the record unreported, copies operator
     * codes from NetInfo, and stores cell ID, area code and connection number. Display info is set
     * from Android 11 on, and location is attached.
     */
    private void setRadioValues(Radio radio, int netType,
                                long time, String mcc, String mnc, int cellId, int areaCode, int connectionNumber) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = time;
        radio.cellMCC = mcc;
        radio.cellMNC = mnc;
        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;

        radio.cellId = cellId;
        radio.areaCode = areaCode;
        radio.connectionNumber = connectionNumber;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            radio.setDisplayInfo(displayInfo, overrideDisplayInfo);
        }

        setLocation(radio, null);
    }

    private void setRadioValues(RadioWcdma radio, int netType,
                                long time, String cellMcc, String cellMnc, CellIdentityWcdma ci, CellInfoWcdma cellInfo, int connectionNumber, boolean cellInfoUpdated) {
        setRadioValues(radio, netType, time, cellMcc, cellMnc, ci.getCid(), ci.getLac(), connectionNumber);
        radio.uarfcn = ci.getUarfcn();
        CellSignalStrengthWcdma signalStrength = null;
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);
        Log.d(TAG, "WCDMA signal strength updated on: " + cellSignalStrengthWcdmaUpdatedOn);
        Log.d(TAG, "WCDMA CellInfo timestamp: " + radio.cellInfoTimestamp / 1000);
        Log.d(TAG, "WCDMA timestamp difference: " + Math.abs(cellSignalStrengthWcdmaUpdatedOn - radio.cellInfoTimestamp / 1000));
        if(!radio.registered) { // Not registered cells have only CellInfo available
            signalStrength = (CellSignalStrengthWcdma) cellInfo.getCellSignalStrength();
        }
        else if (cellSignalStrengthWcdma != null && cellInfoUpdated
                && Math.abs(cellSignalStrengthWcdmaUpdatedOn - radio.cellInfoTimestamp / 1000) < 15000) {
            // Use the latest signal strength only if it was received within 15 seconds of the cell info
            signalStrength = cellSignalStrengthWcdma;
        }

        // A registered cell with no recent reading is marked unavailable instead of using its own
        // CellInfo reading. For example, a reading at 1,000,000 ms against cell info at
        // 1,010,000,000 µs (1,010,000 ms) differs by 10,000 ms and is used, while a 20,000 ms gap
        // is not.
        if (signalStrength != null) {
            radio.signalStrength = signalStrength.getLevel();
            radio.asu = signalStrength.getAsuLevel();
            radio.receivePower = signalStrength.getDbm();
        }
        else {
            radio.signalStrength = Integer.MAX_VALUE;
            radio.asu = Integer.MAX_VALUE;
            radio.receivePower = Integer.MAX_VALUE;
        }
        Log.d(TAG, "WCDMA receivePower: " + radio.receivePower);
        Log.d(TAG, "WCDMA asu: " + radio.asu);

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Builds one WCDMA record per cell on a fresh object. Only the first reported cell of a pass
     * adds connection info and notifies the listener as 3G with its received power. Unlike LTE and
     * NR, WCDMA records are not written through logRadio. Always returns true.
     */
    private boolean report(CellInfoWcdma cellInfo,
                        boolean registered,
                        List<Radio> newRadios,
                        List<Radio> sessionRadios,
                        List<Integer> additionalFrequencies,
                        boolean cellInfoUpdated,
                        int connectionNumber,
                        int netType,
                        long time, boolean shouldReport) {
        Log.d(TAG, "Reporting Radio WCDMA, net type: " + netType + ", displayInfo: " + displayInfo);

        if(firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = time;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
            Util.setRadioInfoPref("WCDMA", firstWCDMARadioDetected);
        }

        CellIdentityWcdma ci = cellInfo.getCellIdentity();
        String cellMcc = ci.getMccString();
        String cellMnc = ci.getMncString();
        if(!isActiveDataRadio(cellMcc, cellMnc, netType, TECH_WCDMA)) {
            if(isActiveDataRadio(cellMcc, cellMnc, displayInfo, TECH_WCDMA)) {
                netType = displayInfo;
                cellNetType = netType;
                refreshLastNetworkType(netType);
            }
        }

        // Each reported cell gets its own object: newRadios is written only after the pass.
        radioWcdma = new RadioWcdma();
        radioWcdma.registered = registered;

        RadioWcdma sessionRadioWcdma = null;
        if (sessionId > -1 && sessionWcdmaRadioCount < MAX_SESSION_RADIOS) {
            sessionRadioWcdma = sessionRadioWcdmaArray[sessionWcdmaRadioCount];
            sessionRadioWcdma.sessionNumber = sessionId;
            sessionRadioWcdma.registered = true;
            sessionWcdmaRadioCount++;
            sessionRadios.add(sessionRadioWcdma);
        }

        setRadioValues(radioWcdma, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);
        // Only a registered cell with a known UARFCN is added to the caller's frequency list.
        if(radioWcdma.registered && radioWcdma.uarfcn != Integer.MAX_VALUE)
            additionalFrequencies.add(radioWcdma.uarfcn);
        if(sessionRadioWcdma != null)
            setRadioValues(sessionRadioWcdma, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);

        latestRadio = radioWcdma;
        lastRadioUpdateTime = time;
        Log.d(TAG, "Radio WCDMA, should report: " + true + ", cell info updated: " + cellInfoUpdated + ", report: " + shouldReport + ", registered: " + registered);
        if(!cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioWcdma.areaCode, radioWcdma.cellId, radioWcdma.netType, radioWcdma.uarfcn, radioWcdma.asu, cellMcc, cellMnc, false));
            sdkInternalListener.onNetworkInfoUpdated("3G", radioWcdma.receivePower);
        }

        if(shouldReport)
            newRadios.add(radioWcdma);

        return true;
    }

    /**
     * The cell's own reading is used when cellInfoUpdated is false or the cell is unregistered.
     * Otherwise the latest GSM reading is used, and if that is null all values are marked
     * unavailable. The caller passes true, so the registered cell always takes the separate
     * reading.
     */
    private void setRadioValues(RadioGsm radio, int netType,
                                long time, String cellMcc, String cellMnc, CellIdentityGsm ci, CellInfoGsm cellInfo, int connectionNumber, boolean cellInfoUpdated) {
        setRadioValues(radio, netType, time, cellMcc, cellMnc, ci.getCid(), ci.getLac(), connectionNumber);
        radio.arfcn = ci.getArfcn();
        CellSignalStrengthGsm signalStrength = null;
        if(!cellInfoUpdated || !radio.registered) {
            signalStrength = (CellSignalStrengthGsm) cellInfo.getCellSignalStrength();
        }
        else {
            signalStrength = cellSignalStrengthGsm;
        }
        if (signalStrength != null) {
            radio.signalStrength = signalStrength.getLevel();
            radio.receivePower = signalStrength.getDbm();
            radio.rssi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? signalStrength.getRssi() : Integer.MAX_VALUE; //Supported only on Android 11 and newer
            radio.asu = signalStrength.getAsuLevel();
        } else {
            radio.signalStrength = Integer.MAX_VALUE;
            radio.receivePower = Integer.MAX_VALUE;
            radio.rssi = Integer.MAX_VALUE;
            radio.asu = Integer.MAX_VALUE;
        }
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Same flow as the WCDMA overload, for GSM. It uses a fresh object and a session slot, adds
     * the registered cell's ARFCN to the caller's list, and updates the listener as 2G for the
     * first reported cell of the pass. Always returns true.
     */
    private boolean report(CellInfoGsm cellInfo,
                        boolean registered,
                        List<Radio> newRadios,
                        List<Radio> sessionRadios,
                        List<Integer> additionalFrequencies,
                        boolean cellInfoUpdated,
                        int connectionNumber,
                        int netType,
                        long time, boolean shouldReport) {
        Log.d(TAG, "Reporting Radio GSM, net type: " + netType + ", displayInfo: " + displayInfo);

        if(firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = time;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
            Util.setRadioInfoPref("GSM", firstGSMRadioDetected);
        }

        CellIdentityGsm ci = cellInfo.getCellIdentity();
        String cellMcc = ci.getMccString();
        String cellMnc = ci.getMncString();
        if (!isActiveDataRadio(cellMcc, cellMnc, netType, TECH_GSM)) {
            if(isActiveDataRadio(cellMcc, cellMnc, displayInfo, TECH_GSM)) {
                netType = displayInfo;
                cellNetType = netType;
                refreshLastNetworkType(netType);
            }
        }

        // Each reported cell gets its own object: newRadios is written only after the pass.
        radioGsm = new RadioGsm();
        radioGsm.registered = registered;

        RadioGsm sessionRadioGsm = null;
        if (sessionId > -1 && sessionGsmRadioCount < MAX_SESSION_RADIOS) {
            sessionRadioGsm = sessionRadioGsmArray[sessionGsmRadioCount];
            sessionRadioGsm.sessionNumber = sessionId;
            sessionRadioGsm.registered = true;
            sessionGsmRadioCount++;
            sessionRadios.add(sessionRadioGsm);
        }
        setRadioValues(radioGsm, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);

        if(radioGsm.registered && radioGsm.arfcn < Integer.MAX_VALUE) {
            additionalFrequencies.add(radioGsm.arfcn);
        }

        if(sessionRadioGsm != null)
            setRadioValues(sessionRadioGsm, netType, time, cellMcc, cellMnc, ci, cellInfo, connectionNumber, true);
        latestRadio = radioGsm;
        lastRadioUpdateTime = time;
        Log.d(TAG, "Radio GSMA, should report: " + true + ", cell info updated: " + cellInfoUpdated + ", report: " + shouldReport + ", registered: " + registered);

        if(!cellInfoUpdated) {
            connectionInfoList.add(new ConnectionInfo(radioGsm.areaCode, radioGsm.cellId, radioGsm.netType, radioGsm.arfcn, radioGsm.asu, cellMcc, cellMnc, false));
            sdkInternalListener.onNetworkInfoUpdated("2G", radioGsm.receivePower);
        }

        if(shouldReport)
            newRadios.add(radioGsm);
        return true;
    }

    /**
     * Below Android 11 the active manager is asked for its network type; from Android 11 on the
     * type starts as unknown. Either way, an unknown result, including one caused by a failing
     * call, falls back to cellNetType.
     */
    private int getNetType() {
        int netType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                netType = activeTelephonyManager.getNetworkType();
            } catch(Exception e) {
                // fall back to the cell net type
            }
        }
        else {
            netType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        netType = netType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? cellNetType : netType;
        return netType;
    }

    /**
     * Verifies if the given cell belongs to the active data network
     * @param mcc Cell MCC
     * @param mnc Cell MNC
     * @param netType current Network type
     * @param tech cell technology
     * @return True if the network type matches the technology and the cell MCC and MNC match the
     * serving or data cell values (or one of the special operator pairs). Otherwise false.
     */
    private boolean isActiveDataRadio(String mcc, String mnc, int netType, String tech) {
        boolean techMatch = false;
        switch(tech) {
            case TECH_GSM:
                techMatch = GSM_NET_TYPES.contains(netType);
                break;
            case TECH_WCDMA:
                techMatch = WCDMA_NET_TYPES.contains(netType);
                break;
            case TECH_LTE:
                techMatch = LTE_NET_TYPES.contains(netType);
                break;
            case TECH_NR:
                techMatch = NR_NET_TYPES.contains(netType);
                break;
        }
        if(!techMatch)
            return false;
        // Cell codes are concatenated; for example, MCC "001" and MNC "01" give "00101". The
        // result is matched against the active manager's network operator and against the data
        // registration's cell MCC/MNC.
        String cellOperator = mcc+mnc;
        String currentDataOperator = activeTelephonyManager.getNetworkOperator();

        if(cellOperator.equals(currentDataOperator) || cellOperator.equals(dataCellMCCMNC))
            return true;

        // A fixed set of operator code pairs is also accepted when the data operator and the cell
        // operator differ.
        return (currentDataOperator.equals("24445") || currentDataOperator.equals("24446"))
                && (cellOperator.equals("24405") || cellOperator.equals("24414"));
    }

    /**
     * Hands the radio to the reporter, marks it reported, and stores the monotonic time that gates
     * the next reportRadios pass.
     */
    private void createReport(Radio radio) {
        long time = Time.getMonotonicTimeInMillis();
        reporter.report(radio);
        radio.reported = true;
        radioReportedOn = time;
    }


    /**
     * Attaches location to a Wi-Fi record and reports it; a null record is ignored.
     */
    private void setLocationAndReport(RadioWifi radio) {
        if(radio == null)
            return;
        setLocation(null, radio);
        reporter.report(radio);
    }

    // Set location information to radio
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        // Cellular radio locations are not set while connected to wifi
        if(radioWifi == null && NetInfo.isWifiConnected())
            return;

        // Every call passes exactly one of radio and radioWifi; its timestamp selects a location
        // close to when the record was taken.
        long radioOrWifiTimestamp = radio == null ? radioWifi.timeStamp : radio.timeStamp;
        Location location = locationLogic.getGoodRadioLocation(radioOrWifiTimestamp);

        long currentTime = Time.getWallClockTimeInMillis();
        // request a new location if there is none or it is too old in aggressive mode
        if (location == null || (InternalSettings.aggressiveMode && currentTime - Time.getLocationWallClockTimeInMillis(location) > InternalSettings.locationUpdateFrequency)) {
            // Immediate requests are made only for cellular records in aggressive mode.
            requestLocationUpdate(InternalSettings.aggressiveMode && radioWifi == null);
        }
        // With no location available, any location fields the object already holds are cleared.
        if (location == null) {
            if (radio != null)
                radio.resetLocation();
            if (radioWifi != null)
                radioWifi.resetLocation();
            return;
        }

        long locationRequestTime = locationLogic.getLocationRequestTime();

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Missing accuracy, speed and vertical accuracy become -1, and missing altitude becomes
        // negative infinity; vertical accuracy needs Android 8 or later. The location time is
        // converted from milliseconds to microseconds.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        long microTime = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float speed = location.hasSpeed() ? location.getSpeed() : -1;
        double altitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        float verticalAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1;
        long tileId;
        // Exact coordinate equality with the previous location reuses its tile ID; any change
        // recomputes the tile ID and updates the cache.
        if(previousLocation != null && previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude) {
            tileId = previousTileId;
        }
        else {
            tileId = Tile.calculateTileId(latitude, longitude, 17.5);
            previousTileId = tileId;
        }
        previousLocation = location;
        if (radio != null)
            radio.setLocationInfo(latitude, longitude, accuracy, microTime, speed, altitude, verticalAccuracy, locationRequestTime, tileId);
        if (radioWifi != null)
            radioWifi.setLocationInfo(latitude, longitude, accuracy, microTime, speed, altitude, verticalAccuracy, locationRequestTime, tileId);
    }

    /**
     * Builds a one-line summary per technology class with a generation label, cell operator code,
     * area code, cell ID and main strength value; other types log empty fields.
     */
    private void logRadio(Radio radio) {
        String tech = "";
        String MCCMNC = radio.cellMCC + radio.cellMNC;
        String areaCode = Integer.toString(radio.areaCode);
        String cid = "";
        String rsrpString = "";
        if(radio instanceof RadioNr) {
            tech = "5G";
            cid = Long.toString(((RadioNr) radio).nci);
            rsrpString = Integer.toString(((RadioNr) radio).ssRsrp);
        } else if(radio instanceof RadioLte) {
            tech = "4G";
            cid = Integer.toString(((RadioLte) radio).cellId);
            rsrpString = Integer.toString(((RadioLte) radio).rsrp);
        } else if(radio instanceof RadioWcdma) {
            tech = "3G";
            cid = Integer.toString(((RadioWcdma) radio).cellId);
            rsrpString = Integer.toString(((RadioWcdma) radio).receivePower);
        } else if(radio instanceof RadioGsm) {
            tech = "2G";
            cid = Integer.toString(((RadioGsm) radio).cellId);
            rsrpString = Integer.toString(((RadioGsm) radio).receivePower);
        }
        Log.d(TAG, "Tech: " + tech +", MCCMNC: " + MCCMNC + ", area code: " + areaCode + ", cell ID: " + cid + ", RSRP" + rsrpString);
    }

    /**
     * Returns true when already started, when a start is pending, or when there is no cellular
     * radio. Otherwise it starts the radio thread if needed, registers listeners and returns
     * false, leaving the final registration and the started flag to a runnable on the radio
     * thread. A failure before that runnable is posted clears starting and returns false.
     */
    @Override
    public boolean start() {
        if(!started && !starting) {
            Log.d(TAG, "Starting");
            starting = true;
            // A HandlerThread can be started only once, so a dead thread is replaced and marked as
            // not yet started.
            if(radioHandlerThread == null || !radioHandlerThread.isAlive()) {
                radioHandlerThread = new HandlerThread("RadioHandlerThread");
                radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                radioHandlerThreadStarted = false;
            }
            try {
                if(!radioHandlerThreadStarted) {
                    radioHandlerThread.start();
                    radioHandlerThreadStarted = true;
                    Looper radioLooper = radioHandlerThread.getLooper();
                    radioHandler = new Handler(radioLooper);
                }

                if(!hasCellularRadio) {
                    started = true;
                    starting = false;
                    return true;
                }

                // Forced, so listeners are registered on the current data subscription's manager
                // before the radio thread confirms the start.
                setActiveTelephonyManager(true);
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the registration on the radio thread under the mutex. Below
                        // Android 12, listen with the same listener replaces its earlier event
                        // mask; from Android 12 on, the previous callback is unregistered first.
                        telephonyManagerMutex.lock();
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? RadioLogicQ.EVENTS_TO_LISTEN : RadioLogicQ.EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                                activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ? locationTelephonyCallback : noLocationTelephonyCallback;
                                activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                            }
                            started = true;
                            starting = false;
                        } catch (Exception ex) {
                            // On failure, starting is cleared while started stays false, so the
                            // next periodic run calls start again.
                            starting = false;
                            ex.printStackTrace();
                            Log.w(TAG, ex.toString());
                        } finally {
                            telephonyManagerMutex.unlock();
                        }
                    }
                });
            }
            catch(Exception ex) {
                Log.w(TAG, ex.toString());
                ex.printStackTrace();
                starting = false;
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Sets stopped so the periodic runnable ends, and returns early when not started. Otherwise it
     * posts the listener removal to the radio thread, then quits both threads safely. quitSafely
     * still runs messages already due, which includes that removal.
     */
    @Override
    public void stop() {
        Log.d(TAG, "Stopping");
        stopped = true;
        if(!started)
            return;
        try {
            if(hasCellularRadio && radioHandler != null) {
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            Log.d(TAG, "Stopping PhoneStateListener");
                            activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        } else {
                            Log.d(TAG, "Unregistering TelephonyCallback");
                            activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                        }
                    }
                });
            }

            if(periodicalReportThread != null)
                periodicalReportThread.quitSafely();
            if(radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                radioHandlerThreadStarted = false;
            }
            if(radioHandler != null) {
                radioHandler.getLooper().quitSafely();
            }
        } catch(Exception ex) {
            Log.w(TAG, ex.toString());
        }
        started = false;
    }

    @Override
    public Radio getLatestRadio() {
        return latestRadio;
    }

    /**
     * lastRadioUpdateTime is in microseconds; dividing by 1000 returns milliseconds.
     */
    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime / 1000;
    }

    /**
     * Ignored unless started. The session state is set on the radio thread, so it is ordered with
     * reportRadios passes. reportRadios posts another task, so the last detected cells are
     * processed after this task finishes.
     */
    @Override
    public void onSessionStart(int sessionNumber) {
        Log.d(TAG, "Session started: " + sessionNumber);
        if(!started)
            return;
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    sessionId = sessionNumber;
                    // Passing false reuses NetInfo's cached Wi-Fi values without refreshing them.
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                    // Report the last detected cells for the new session
                    if (lastDetectedCells != null) {
                        Log.d(TAG, "Reporting cells on session start");
                        reportRadios(lastDetectedCells, cellSignalStrengthNr, false);
                    }
                }
            });
        } catch(Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    /**
     * Runs on the caller's thread. If Wi-Fi was connected at session start, only the Wi-Fi record
     * is reported. Otherwise each technology array is reported as a whole when its first slot is
     * unreported, which is true only if a cell filled it during the session. All slots are then
     * reset and marked reported.
     */
    @Override
    public void onSessionEnd(boolean reportData) {
        Log.d(TAG, "Session ended, report: " + reportData);
        if(reportData) {
            if (wifiUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionId;
                setLocation(null, radioWifi);
                reporter.report(radioWifi);
            } else {
                if (!sessionRadioWcdmaArray[0].reported) {
                    reporter.report(sessionRadioWcdmaArray);
                }
                if (!sessionRadioGsmArray[0].reported) {
                    reporter.report(sessionRadioGsmArray);
                }
                if (!sessionRadioLteArray[0].reported) {
                    reporter.report(sessionRadioLteArray);
                }
                if (!sessionRadioNrArray[0].reported) {
                    reporter.report(sessionRadioNrArray);
                }
            }
        }
        for (RadioWcdma radioWcdma: sessionRadioWcdmaArray) {
            radioWcdma.reset();
            radioWcdma.reported = true;
        }
        for (RadioNr radioNr: sessionRadioNrArray) {
            radioNr.reset();
            radioNr.reported = true;
        }
        for (RadioLte radioLte: sessionRadioLteArray) {
            radioLte.reset();
            radioLte.reported = true;
        }
        for (RadioGsm radioGsm: sessionRadioGsmArray) {
            radioGsm.reset();
            radioGsm.reported = true;
        }
        // Counters and session ID return to their idle values; sessionId -1 stops the report
        // overloads from filling slots.
        wifiUpdatedOnSessionStart = false;
        sessionNrRadioCount = 0;
        sessionLteRadioCount = 0;
        sessionWcdmaRadioCount = 0;
        sessionGsmRadioCount = 0;
        sessionId = -1;
    }

    /**
     * True only for the off-hook state. callState is set by onCallStateChanged, which the
     * pre-Android 12 listener calls; neither Android 12 callback class forwards call state.
     */
    @Override
    public boolean voiceCallOn() {
        boolean callOn = callState == TelephonyManager.CALL_STATE_OFFHOOK;
        Log.d(TAG, "callState " + callOn);
        return  callOn;
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    private void refreshLastNetworkType(int netType) {
        NetInfo.setLastNetworkType(netType);
    }


    /**
     * Reads the registration entry list through reflection for handleServiceStateOnAndroid10;
     * returns null when the lookup or the call fails.
     */
    private List<Object> getNetworkRegistrationInfoList(ServiceState serviceState) {
        List<Object> list = null;
        try {
            Method method = serviceState.getClass().getDeclaredMethod("getNetworkRegistrationInfoList");
            method.setAccessible(true);
            list = (List<Object>) method.invoke(serviceState);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get NetworkRegistrationInfo list from ServiceState:\n" + e.toString());
        }
        return list;
    }

    /**
     * Returns null on reflection failure; the caller then records neither data nor voice for that
     * entry.
     */
    private List<Integer> getAvailableServices(Object networkRegistrationInfo){
        List<Integer> list = null;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getAvailableServices");
            method.setAccessible(true);
            list = (List<Integer>) method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get available services list from NetworkRegistrationInfo:\n" + e.toString());
        }
        return list;
    }

    /**
     * Returns 0 on failure, which the caller treats as not WWAN because it accepts only transport
     * type 1.
     */
    private int getTransportType(Object networkRegistrationInfo){
        int val = 0;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getTransportType");
            method.setAccessible(true);
            val = (int) method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get transport type from NetworkRegistrationInfo:\n" + e.toString());
        }
        return val;
    }


    /**
     * Unlike the other helpers, this lets reflection errors propagate, so the caller can fall back
     * to parsing the entry's text.
     */
    private boolean isInService(Object networkRegistrationInfo) throws Exception {
        Method method = networkRegistrationInfo.getClass().getDeclaredMethod("isInService");
        method.setAccessible(true);
        return (boolean) method.invoke(networkRegistrationInfo);
    }

    /**
     * Returns null on failure; handleCellIdentity then records an empty cell MCC/MNC.
     */
    private CellIdentity getCellIdentity(Object networkRegistrationInfo){
        CellIdentity cellIdentity = null;
        try {
            Method method = networkRegistrationInfo.getClass().getDeclaredMethod("getCellIdentity");
            method.setAccessible(true);
            cellIdentity = (CellIdentity) method.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get cell identity from NetworkRegistrationInfo:\n" + e.toString());
        }
        return cellIdentity;
    }

    /**
     * Sets the 5G and carrier aggregation fields to unknown when no registration entry provided
     * them.
     */
    private void set5GAndCarrierAggregationInfoToUnknown() {
        nrAvailable = -1;
        enDcAvailable = -1;
        carrierAggregation = -1;
        nrState = "";
    }

    /*
        Tries to get 5G and carrier aggregation info from the registration info.
        Returns true if info was set successfully, returns false if any error occurred
     */
    private boolean set5GAndCarrierAggregationInfo(Object networkRegistrationInfo) {
        try {
            Method getDataSpecificInfoMethod = networkRegistrationInfo.getClass().getDeclaredMethod("getDataSpecificInfo");
            getDataSpecificInfoMethod.setAccessible(true);
            Object dataSpecificInfo = getDataSpecificInfoMethod.invoke(networkRegistrationInfo);
            String dataSpecificInfoString = null;
            if(dataSpecificInfo != null)
                dataSpecificInfoString = dataSpecificInfo.toString();
            String nriString = networkRegistrationInfo.toString();
            // Carrier aggregation is looked up in the data-specific info text first, and in the
            // registration entry text if absent there. A null data-specific info makes getState
            // return -1 for the first lookup and for both 5G availability flags.
            carrierAggregation = getState(dataSpecificInfoString, "mIsUsingCarrierAggregation = ", "true");
            if(carrierAggregation == -1)
                carrierAggregation = getState(nriString, "isUsingCarrierAggregation=", "true");
            nrAvailable = getState(dataSpecificInfoString, "isNrAvailable = ", "true");
            enDcAvailable = getState(dataSpecificInfoString, "isEnDcAvailable = ", "true");
            nrState = getNrState(nriString);
            Log.d(TAG, "NR_STATE: " + nrState);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to set carrier aggregation and 5G info:\n" + e.toString());
        }
        return false;
    }

    /**
     * Extracts the cell's MCC+MNC for each identity type that has one; CDMA and null give an empty
     * string. The value is stored with the PLMN for the data or the voice service, and other
     * service types are ignored. dataCellMCCMNC is what isActiveDataRadio compares against.
     */
    private void handleCellIdentity(CellIdentity cellIdentity, int type, String plmn) {
        String cellMCCMNC = "";

        if (cellIdentity == null || cellIdentity instanceof CellIdentityCdma) {
            cellMCCMNC = "";
        } else if (cellIdentity instanceof CellIdentityGsm) {
            CellIdentityGsm ci = (CellIdentityGsm) cellIdentity;
            cellMCCMNC = ci.getMccString() + ci.getMncString();
        } else if (cellIdentity instanceof CellIdentityWcdma) {
            CellIdentityWcdma ci = (CellIdentityWcdma) cellIdentity;
            cellMCCMNC = ci.getMccString() + ci.getMncString();
        } else if (cellIdentity instanceof CellIdentityLte) {
            CellIdentityLte ci = (CellIdentityLte) cellIdentity;
            cellMCCMNC = ci.getMccString() + ci.getMncString();
        } else if (cellIdentity instanceof CellIdentityNr) {
            CellIdentityNr ci = (CellIdentityNr) cellIdentity;
            cellMCCMNC = ci.getMccString() + ci.getMncString();
        } else if (cellIdentity instanceof CellIdentityTdscdma) {
            CellIdentityTdscdma ci = (CellIdentityTdscdma) cellIdentity;
            cellMCCMNC = ci.getMccString() + ci.getMncString();
        }

        if (type == NetworkRegistrationInfo.SERVICE_TYPE_DATA) {
            dataMCCMNC = plmn;
            dataCellMCCMNC = cellMCCMNC;
        }
        else if (type == NetworkRegistrationInfo.SERVICE_TYPE_VOICE) {
            voiceMCCMNC = plmn;
            voiceCellMCCMNC = cellMCCMNC;
        }
    }

    /**
     * Scans the registration entries for in-service WWAN ones and records cell operator codes for
     * data and voice. 5G info is parsed only in the reflection branch, once per data entry, so the
     * last data entry decides nr. Any value not found in this pass is reset to empty or unknown at
     * the end.
     */
    private void handleServiceStateOnAndroid10(ServiceState serviceState) {
        // Get list of NetworkRegistrationInfo using reflection
        List<Object> nris = getNetworkRegistrationInfoList(serviceState);
        boolean data = false;
        boolean voice = false;
        boolean nr = false;
        if (nris != null) {
            for (Object nri : nris) {
                if(nri == null)
                    continue;
                boolean inService = false;
                boolean inServiceFailed = false;
                try {
                    inService = isInService(nri);
                } catch(Exception ex) {
                    Log.w(TAG, "Failed to get isInService info with reflection:\n" + ex.toString());
                    inServiceFailed = true;
                }
                // Fallback when isInService cannot be called. The entry's text must show a WWAN
                // transport, and the text from "availableServices=" to the first "]" is searched.
                // For example, "...availableServices=[VOICE, DATA]..." is cut to
                // "availableServices=[VOICE, DATA", which matches both; in-service state is not
                // checked here.
                if(inServiceFailed) {
                    String nriInfo = nri.toString();
                    if(!nriInfo.contains("transportType=WWAN")) {
                        Log.d(TAG, "Not WWAN");
                        continue;
                    }
                    else {
                        Log.d(TAG, "WWAN");
                    }
                    CellIdentity ci = getCellIdentity(nri);
                    int servicesIndex = nriInfo.indexOf("availableServices=");
                    if(servicesIndex <= 0)
                        continue;
                    nriInfo = nriInfo.substring(servicesIndex);
                    int bracketIndex = nriInfo.indexOf("]");
                    if(bracketIndex <= 0)
                        continue;
                    nriInfo = nriInfo.substring(0, bracketIndex);
                    if(nriInfo.contains("DATA")) {
                        handleCellIdentity(ci, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                        data = true;
                    }
                    if(nriInfo.contains("VOICE")) {
                        handleCellIdentity(ci, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                        voice = true;
                    }
                } else {
                    List<Integer> availableServices;
                    int transport;
                    CellIdentity ci;

                    availableServices = getAvailableServices(nri);

                    transport = getTransportType(nri);

                    ci = getCellIdentity(nri);
                    Log.d(TAG, "Is in service: " + inService + ", transport type: " + transport);
                    // We just want WWAN registration info
                    if(!inService || transport != 1)
                        continue;

                    if(availableServices != null) {
                        if (availableServices.contains(2)) { // SERVICE_TYPE_DATA = 2
                            // Each data entry overwrites the 5G fields and nr, so a later failed
                            // parse sets nr false even after an earlier success.
                            nr = set5GAndCarrierAggregationInfo(nri);
                            handleCellIdentity(ci, 2, "");
                            data = true;
                        }

                        if (availableServices.contains(1)) { // SERVICE_TYPE_VOICE = 1
                            handleCellIdentity(ci, 1, "");
                            voice = true;
                        }
                    }
                }
            }
        }
        if(!nr) {
            set5GAndCarrierAggregationInfoToUnknown();
        }
        if(!voice) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if(!data) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }
        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Same scan through the public API: only registered WWAN entries count, and handleCellIdentity
     * also gets the registered PLMN. 5G info is kept from the first data entry whose parse
     * succeeds. Values not found are reset at the end.
     */
    void handleServiceStateOnAndroid11(ServiceState serviceState) {
        List<NetworkRegistrationInfo> nris = serviceState.getNetworkRegistrationInfoList();
        boolean data = false;
        boolean voice = false;
        boolean nr = false;
        if(nris != null) {
            for (NetworkRegistrationInfo nri : nris) {
                Log.d(TAG, nri.toString());
                boolean inService = nri.isRegistered();
                int transport = nri.getTransportType();
                // We just want WWAN registration info
                if(!inService || transport != 1) {
                    continue;
                }

                int accessNetworkTechnology = nri.getAccessNetworkTechnology();
                String plmn = nri.getRegisteredPlmn();
                Log.d(TAG, "NetworkRegistrationInfo{ registered:" + inService + ", transportType:" + transport + ", accessNetworkTechnology:" + accessNetworkTechnology + ", registeredPlmn:" + plmn);

                List<Integer> availableServices = nri.getAvailableServices();
                CellIdentity ci = nri.getCellIdentity();

                if(availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                    handleCellIdentity(ci, NetworkRegistrationInfo.SERVICE_TYPE_DATA, plmn);
                    if(!nr) {
                        if (set5GAndCarrierAggregationInfo(nri))
                            nr = true;
                    }
                    data = true;
                }

                if(availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                    handleCellIdentity(ci, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, plmn);
                    voice = true;
                }
            }
        }

        if(!nr) {
            set5GAndCarrierAggregationInfoToUnknown();
        }
        if(!voice) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if(!data) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }

        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC + ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Reports the given cells on the radio handler thread.
     * @param cellInfoList          A list of cell information from the cellular stack
     * @param cellSignalStrengthNr  Latest NR signal strength, reported if no NR cell is detected
     * @param onRegistered          Not used
     */
    void reportRadios(List<CellInfo> cellInfoList, CellSignalStrengthNr cellSignalStrengthNr, boolean onRegistered) {
        // The caller returns at once; all work below runs on the radio thread, one pass at a time,
        // in posting order.
        Log.d(TAG, "reportRadios, cell info count " + (cellInfoList != null ? cellInfoList.size() : "null"));

        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Per-pass reset of the current radio objects, the connection info, and
                    // NetInfo's operator codes that the records copy.
                    resetRadios();
                    int netType = getNetType();
                    connectionInfoList.clear();
                    List<CellInfo> infoList;
                    if (cellInfoList != null)
                        infoList = cellInfoList;
                    else
                        infoList = new ArrayList<>();
                    updateNetInfo();

                    // shouldReport decides only whether records go to the reporter; records,
                    // session slots and NetInfo are still updated. For example, with
                    // radioSamplingFrequency 10,000 and the last report at 50,000 ms, a pass at
                    // 58,000 ms builds records but reports none, and a pass at 61,000 ms reports
                    // them.
                    long time = Time.getMonotonicTimeInMillis();
                    long delta = Time.getMonotonicTimeInMillis() - radioReportedOn;
                    boolean shouldReport = delta > InternalSettings.radioSamplingFrequency;
                    Log.d(TAG, "mTime: " + time + ", radioReportedOn: " + radioReportedOn + ", difference: " + (time - radioReportedOn) + ", shouldReportRadios: " + shouldReport + ", radioSamplingFrequency: " + InternalSettings.radioSamplingFrequency);

                    // Microsecond wall clock shared by the age check and by every record built in
                    // this pass.
                    long systemTime = Time.getWallClockTimeInMicros();
                    List<Radio> newRadios = new ArrayList<>();
                    List<Radio> sessionRadios = new ArrayList<>();
                    List<Integer> wcdmaArfcn = new ArrayList<>();
                    List<Integer> gsmArfcn = new ArrayList<>();
                    List<Integer> lteEaarfcn = new ArrayList<>();
                    List<Integer> nrArfcn = new ArrayList<>();

                    // Every cell report overload returns true, so previouslyReported is false only
                    // for the first reported cell. That cell alone takes the first-cell branches
                    // that add connection info and notify listeners.
                    boolean previouslyReported = false;
                    boolean nrUpdated = false;
                    boolean lteUpdated = false;
                    try {
                        int index = 0;
                        boolean timeExceeded = false;
                        boolean nrDetected = false;
                        for (CellInfo cellInfo : infoList) {
                            // For example, a cell stamped 150 s before systemTime differs by
                            // 150,000,000 µs, more than the 120,000,000 µs threshold, and is
                            // skipped.
                            timeExceeded = (Math.abs(systemTime - Time.getCellInfoWallClockTimeInMicros(cellInfo)) > GOOD_CELL_INFO_TIME_THRESHOLD);
                            if (timeExceeded) {
                                continue;
                            }
                            boolean registered = cellInfo.isRegistered();
                            if (!registered && !InternalSettings.reportUnregisteredCells)
                                continue;
                            if (cellInfo instanceof CellInfoGsm) {
                                // index counts reported cells of these four technologies in list
                                // order, giving each record a 1-based connection number; skipped
                                // cells do not advance it.
                                previouslyReported = report((CellInfoGsm) cellInfo, registered, newRadios, sessionRadios, gsmArfcn, previouslyReported, ++index, netType, systemTime, shouldReport) || previouslyReported;
                            }
                            if (cellInfo instanceof CellInfoWcdma) {
                                previouslyReported = report((CellInfoWcdma) cellInfo, registered, newRadios, sessionRadios, wcdmaArfcn, previouslyReported, ++index, netType, systemTime, shouldReport) || previouslyReported;
                            }
                            if (cellInfo instanceof CellInfoNr) {
                                ++index ;
                                nrDetected = true;
                                if (report((CellInfoNr) cellInfo, registered, newRadios, sessionRadios, previouslyReported, index, netType, systemTime, shouldReport)) {
                                    previouslyReported = true;
                                    nrUpdated = true;
                                }
                            }
                            if (cellInfo instanceof CellInfoLte) {
                                ++index;
                                if (report((CellInfoLte) cellInfo, registered, newRadios, sessionRadios, cellSignalStrengthNr, previouslyReported, index, netType, systemTime, shouldReport)) {
                                    previouslyReported = true;
                                    lteUpdated = true;
                                }
                            }
                            // CDMA and TD-SCDMA cells are only logged.
                            if (cellInfo instanceof CellInfoCdma) {
                                Log.d(TAG, "Cdma");
                            }
                            if (cellInfo instanceof CellInfoTdscdma) {
                                Log.d(TAG, "Tdscdma");
                            }
                        }
                        Log.d(TAG, "NR detected: " + nrDetected + ", NR signal strength not null: " + (cellSignalStrengthNr != null));
                        // With no NR cell in the list, an NR reading from signal strength still
                        // produces an NR record.
                        if (!nrDetected && cellSignalStrengthNr != null) {
                            Log.d(TAG, "Reporting NR signal strength");
                            report(cellSignalStrengthNr, newRadios, sessionRadios, systemTime, signalStrengthTime, shouldReport);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, ex.toString());
                    }

                    // Below Android 12, NetInfo's NR state is derived from its earlier value and
                    // from which technologies were seen; for example, NR cells without LTE cells
                    // give SA. From Android 12 on, setNrStateOnAndroid12AndUp decides it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if(!lteUpdated && NetInfo.nrState != null && NetInfo.nrState.equals("CONNECTED")) {
                            NetInfo.nrState = "";
                        }
                        if(!nrUpdated && NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
                            NetInfo.nrState = "";
                        }
                        if(nrUpdated && !lteUpdated) {
                            NetInfo.nrState = "SA";
                        }
                    }
                    else
                        setNrStateOnAndroid12AndUp(netType, lteUpdated ? 1 : 0, nrUpdated ? 1 : 0);

                    // Registered LTE records get the final NR state before reporting; session LTE
                    // slots always get it.
                    for (Radio radio : newRadios) {
                        if (radio instanceof RadioLte && radio.registered) {
                            RadioLte rl = (RadioLte) radio;
                            rl.nrState = NetInfo.nrState;
                        }
                        createReport(radio);
                    }

                    for (Radio radio : sessionRadios) {
                        if(radio instanceof RadioLte) {
                            RadioLte rl = (RadioLte) radio;
                            rl.nrState = NetInfo.nrState;
                        }
                    }

                    // Choosing primary and secondary: an entry flagged primary takes the primary
                    // place. Unflagged entries fill the primary place first, then the secondary
                    // place if it is still empty. For example, [A unflagged, B primary] ends with
                    // B primary and A secondary.
                    if(previouslyReported) {
                        lastRadioUpdateTime = systemTime;
                        ConnectionInfo primaryRadio = null;
                        ConnectionInfo secondaryRadio = null;
                        for (ConnectionInfo info: connectionInfoList) {
                            if(info.primaryCell) {
                                // a previously selected cell becomes the secondary one
                                if(primaryRadio != null)
                                    secondaryRadio = primaryRadio;
                                primaryRadio = info;
                            } else if(primaryRadio == null) {
                                primaryRadio = info;
                            } else if(secondaryRadio == null) {
                                secondaryRadio = info;
                            }
                        }
                        try {
                            NetInfo.setCellInfo(primaryRadio.areaCode, primaryRadio.cellId, primaryRadio.netType, primaryRadio.arfcn, primaryRadio.asu, primaryRadio.mcc, primaryRadio.mnc,
                                    secondaryRadio != null ? secondaryRadio.cellId : -1);
                        } catch (Exception ex) {
                            // Any failure while publishing falls back to unknown cell info.
                            Log.w(TAG, ex.toString());
                            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        }
                    }
                    else {
                        // With no cell reported, cell info is cleared, and without Wi-Fi the
                        // listener gets an empty network name.
                        NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        if (!NetInfo.isWifiConnected()) {
                            sdkInternalListener.onNetworkInfoUpdated("", 1);
                        }
                    }

                    Log.d(TAG, "NR STATE: " + NetInfo.nrState);
                }
            });
        }catch (Exception ex) {
            // Posting can fail, for example while radioHandler is still null; cell info and NR
            // state are then cleared on the caller's thread.
            Log.w(TAG, ex.toString());
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if(NetInfo.nrState != null && NetInfo.nrState.equals("SA"))
                    NetInfo.nrState = "";
            }
            else
                setNrStateOnAndroid12AndUp();
        }
    }

    /**
     * Variant without cell knowledge: with -1 for both cell flags, only the display-info branch or
     * the empty state can apply.
     */
    private void setNrStateOnAndroid12AndUp() {
        setNrStateOnAndroid12AndUp(getNetType(), -1, -1);
    }

    /**
     * Branches are checked in order. NR seen without LTE while the type is LTE gives NR_NO_LTE; NR
     * seen with type NR gives SA; LTE seen with an NR reading or NR cell gives CONNECTED; an NSA
     * display override gives UNKNOWN; otherwise the state is empty. For example, an LTE cell plus
     * an NR reading with type LTE gives CONNECTED.
     */
    private void setNrStateOnAndroid12AndUp(int netType, int registeredLTE, int registeredNR) {
        Log.d("RadioLogicQ", "Setting nr_state, netType: " + netType + ", lteConnected: " + registeredLTE + ", nrConnected: " + registeredNR + ", cellSignalStrengthNr is not null: " + (cellSignalStrengthNr != null));

        if (registeredLTE == 0 && registeredNR == 1 && netType == TelephonyManager.NETWORK_TYPE_LTE) {
            NetInfo.nrState = "NR_NO_LTE";
        }
        else if (netType == TelephonyManager.NETWORK_TYPE_NR && registeredNR == 1) {
            NetInfo.nrState = "SA";
        }
        else if (registeredLTE == 1 && (cellSignalStrengthNr != null || registeredNR == 1)) {
            NetInfo.nrState = "CONNECTED";
        }
        else if (overrideDisplayInfo == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
            NetInfo.nrState = "UNKNOWN";
        }
        else {
            NetInfo.nrState = "";
        }
        Log.d("RadioLogicQ", "nr_state: " + NetInfo.nrState);
    }

    /**
     * Runs on the telephony callback thread. It stores the latest valid reading per technology,
     * clears those with no valid reading this time, and requests fresh cell info; the cell info
     * callback then runs reportRadios with the NR reading captured here.
     */
    void onSignalStrengthsChanged(SignalStrength strength) {
        Log.d(TAG, "Signal strength changed (Signal strength will be updated): " + strength.getGsmSignalStrength());
        boolean nrUpdated = false;
        boolean lteUpdated = false;
        boolean gsmUpdated = false;
        boolean wcdmaUpdated = false;
        // Operator codes are filled the first time they are empty, so records built soon after
        // already have them.
        if(NetInfo.netMcc.isEmpty()) {
            updateNetInfo();
        }
        lastSignalStrengthUpdateReceivedOn = Time.getDeviceWallClockTimeInMicros();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            this.signalStrengthTime = Time.getSignalStrengthWallClockTimeInMicros(strength);

        for (CellSignalStrength signalStrength: strength.getCellSignalStrengths()) {
            if(signalStrength instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr) signalStrength;
                // Only accept NR readings that contain at least one valid value
                if(signalStrengthNr.getSsRsrp() < Integer.MAX_VALUE
                        || signalStrengthNr.getSsRsrq() < Integer.MAX_VALUE
                        || signalStrengthNr.getSsSinr() < Integer.MAX_VALUE) {
                    this.cellSignalStrengthNr = signalStrengthNr;
                    nrUpdated = true;
                }
            }
            if(signalStrength instanceof CellSignalStrengthLte) {
                CellSignalStrengthLte signalStrengthLte = (CellSignalStrengthLte) signalStrength;
                // A reading counts as valid when its dBm is not Integer.MAX_VALUE, the platform's
                // unavailable marker; NR instead accepts any one of SS-RSRP, SS-RSRQ or SS-SINR.
                if(signalStrengthLte.getDbm() < Integer.MAX_VALUE) {
                    this.cellSignalStrengthLte = signalStrengthLte;
                    lteUpdated = true;
                }
            }
            if(signalStrength instanceof CellSignalStrengthGsm) {
                CellSignalStrengthGsm signalStrengthGsm = (CellSignalStrengthGsm) signalStrength;
                if(signalStrengthGsm.getDbm() < Integer.MAX_VALUE) {
                    this.cellSignalStrengthGsm = signalStrengthGsm;
                    gsmUpdated = true;
                }
            }
            if(signalStrength instanceof CellSignalStrengthWcdma) {
                CellSignalStrengthWcdma signalStrengthWcdma = (CellSignalStrengthWcdma) signalStrength;
                if(signalStrengthWcdma.getDbm() < Integer.MAX_VALUE) {
                    this.cellSignalStrengthWcdma = signalStrengthWcdma;
                    this.cellSignalStrengthWcdmaUpdatedOn = Time.getWallClockTimeInMillis();
                    wcdmaUpdated = true;
                }
            }
        }
        if(!nrUpdated) {
            cellSignalStrengthNr = null;
        }
        if(!lteUpdated) {
            cellSignalStrengthLte = null;
        }
        if(!gsmUpdated) {
            cellSignalStrengthGsm = null;
        }
        if(!wcdmaUpdated) {
            cellSignalStrengthWcdma = null;
        }
        // Request a cell info update so the cells are reported together with the latest NR signal strength
        try {
            // The NR reading is stored in the callback before the request, so the resulting pass
            // can report it when no NR cell is listed.
            myCellInfoCallBack.setNRSignalStrength(cellSignalStrengthNr, signalStrengthTime);
            Log.d(TAG, "Requesting cellinfo update");
            // Without the needed permission this throws SecurityException, which is swallowed, so
            // no cell update follows.
            activeTelephonyManager.requestCellInfoUpdate(executor, myCellInfoCallBack);
        } catch (SecurityException ex) {

        }
    }

    /**
     * Receives requested cell info on the executor and forwards it to reportRadios with the NR
     * reading stored by setNRSignalStrength; that reading stays until the next request replaces
     * it.
     */
    private class MyCellInfoCallBack extends TelephonyManager.CellInfoCallback {
        CellSignalStrengthNr signalStrength;
        long signalStrengthTimestamp;

        public void onCellInfo(List<CellInfo> cellInfo)
        {
            Log.d(TAG, "onCellInfo: " + cellInfo.size());
            for (CellInfo cellInf: cellInfo
                 ) {
                Log.d(TAG, "onCellInfo:\n" + cellInf.toString());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.d(TAG, "onCellInfo:\n" + cellInf.getCellIdentity());
                }
            }
            // Cells are logged even before start, but nothing is stored or reported until started.
            if(!started) return;
            lastDetectedCells = cellInfo;
            Log.d(TAG, "cellinfo update: " + cellInfo.size());
            reportRadios(cellInfo, signalStrength, false);
            long mTime = Time.getWallClockTimeInMillis();
            // Missing coverage is checked with the same cell list after the reporting pass is
            // queued.
            missingCoverageLogic.reportMissingCoverageIfShould(cellInfo);
        }

        public void setNRSignalStrength(CellSignalStrengthNr signalStrength, long signalStrengthTimestamp) {
            this.signalStrength = signalStrength;
            this.signalStrengthTimestamp = signalStrengthTimestamp;
        }

        /**
         * On error, a pass with no cells runs, which clears NetInfo's cell info.
         */
        public void onError(int errCode, Throwable detail) {
            reportRadios(null, null, false);
        }
    }

    /**
     * Snapshot of one cell for NetInfo. arfcn holds the channel number of whichever technology the
     * cell uses, and cellId is a long so NR cell identities fit.
     */
    private class ConnectionInfo {
        int areaCode;
        int asu;
        int arfcn;
        int netType;
        long cellId;
        String mcc;
        String mnc;
        boolean updated;
        boolean primaryCell;

        ConnectionInfo(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primary) {
            update(areaCode, cellId, netType, arfcn, asu, mcc, mnc, primary);
        }

        void update(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primary) {
            updated = true;
            this.areaCode = areaCode;
            this.cellId = cellId;
            this.netType = netType;
            this.arfcn = arfcn;
            this.asu = asu;
            this.mcc = mcc;
            this.mnc = mnc;
            primaryCell = primary;
        }

        void reset() {
            this.updated = false;
            areaCode = Integer.MAX_VALUE;
            cellId = Long.MAX_VALUE;
            netType = 0;
            arfcn = Integer.MAX_VALUE;
            asu = Integer.MAX_VALUE;
            mcc = "";
            mnc = "";
            primaryCell = false;
        }
    }

    /**
     * Copies each known first-detection date into the record; technologies not yet seen leave the
     * record's field unchanged.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        if(firstGSMRadioDetected > 0) {
            radio.first2G = firstGSMRadioDetectedDateString;
        }

        if(firstWCDMARadioDetected > 0) {
            radio.first3G = firstWCDMARadioDetectedDateString;
        }

        if(firstLTERadioDetected > 0) {
            radio.first4G = firstLTERadioDetectedDateString;
        }

        if(firstNRRadioDetected > 0) {
            radio.firstNR = firstNRRadioDetectedDateString;
        }

        if(firstNRSARadioDetected > 0) {
            radio.firstNRSA = firstNRSARadioDetectedDateString;
        }
    }

    /**
     * Android 12 callback used without precise location permission. It forwards data connection,
     * display info, service state and signal strength events to RadioLogicQ and only logs or
     * ignores the rest. It is static and reaches RadioLogicQ through the reference given to its
     * constructor.
     */
    private static class NoLocationTelephonyCallback extends TelephonyCallback
            implements TelephonyCallback.DataActivationStateListener,
            TelephonyCallback.DataActivityListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.UserMobileDataStateListener {
        RadioLogicQ radioLogic;
        public final String instanceId = UUID.randomUUID().toString();

        NoLocationTelephonyCallback(RadioLogicQ radio) {
            this.radioLogic = radio;
        }

        @Override
        public void onDataActivationStateChanged(int activationState) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDataActivationStateChanged: " + activationState);
        }

        @Override
        public void onDataActivity(int activity) {
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDataConnectionStateChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Log.d(TAG, "NoLocationTelephonyCallback.onServiceStateChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "NoLocationTelephonyCallback.onSignalStrengthsChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            Log.d(TAG, "NoLocationTelephonyCallback.onUserMobileDataStateChanged: " + enabled);
        }
    }

    /**
     * Same as NoLocationTelephonyCallback plus CellLocationListener, which requires location
     * permission; it is registered only while precise location is granted.
     */
    private static class LocationTelephonyCallback extends TelephonyCallback
            implements TelephonyCallback.CellLocationListener,
                TelephonyCallback.DataActivationStateListener,
                TelephonyCallback.DataActivityListener,
                TelephonyCallback.DataConnectionStateListener,
                TelephonyCallback.DisplayInfoListener,
                TelephonyCallback.ServiceStateListener,
                TelephonyCallback.SignalStrengthsListener,
                TelephonyCallback.UserMobileDataStateListener {
        RadioLogicQ radioLogic;
        public final String instanceId = UUID.randomUUID().toString();

        LocationTelephonyCallback(RadioLogicQ radio) {
            this.radioLogic = radio;
        }
        @Override
        public void onCellLocationChanged(CellLocation location) {
            Log.d(TAG, "LocationTelephonyCallback.onCellLocationChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            // RadioLogicQ.onCellLocationChanged has an empty body, so this event only produces the
            // log line.
            radioLogic.onCellLocationChanged(location);
        }

        @Override
        public void onDataActivationStateChanged(int activationState) {
            Log.d(TAG, "LocationTelephonyCallback.onDataActivationStateChanged: " + activationState);
        }

        @Override
        public void onDataActivity(int activity) {
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Log.d(TAG, "LocationTelephonyCallback.onDataConnectionStateChanged");
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            Log.d(TAG, "LocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Log.d(TAG, "LocationTelephonyCallback.onServiceStateChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "LocationTelephonyCallback.onSignalStrengthsChanged, instanceId: " + this.instanceId + ", RadioLogic instanceId: " + radioLogic.instanceId);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean enabled) {
            Log.d(TAG, "LocationTelephonyCallback.onUserMobileDataStateChanged");
        }
    }

    /**
     * Pre-Android 12 listener that calls the superclass and then forwards each event. Unlike the
     * Android 12 callbacks, it also forwards call state and cell info changes.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        RadioLogicQ radioLogic;
        MyPhoneStateListener(RadioLogicQ radio) {
            this.radioLogic = radio;
        }
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            radioLogic.onServiceStateChanged(serviceState);
        }
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            radioLogic.onCallStateChanged(state, phoneNumber);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            radioLogic.onCellInfoChanged(cellInfo);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            radioLogic.onCellLocationChanged(location);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo);
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.d(TAG, "PhoneStateListener: onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }
    }

    /**
     * Maps data connection states 0 to 3 to names and appends the number; for example, 2 gives
     * "Connected (2)" and 7 gives "Unknown (7)".
     */
    private String getDataStateString(int state) {
        String stateString;
        switch(state) {
            case 0:
                stateString = "Disconnected";
                break;
            case 1:
                stateString = "Connecting";
                break;
            case 2:
                stateString = "Connected";
                break;
            case 3:
                stateString = "Suspended";
                break;
            default:
                stateString = "Unknown";
        }
        stateString += " (" + state + ")";
        return stateString;
    }

    /**
     * Logs at most once per second per technology unless shouldLogRadio's aggressive-mode
     * condition holds.
     */
    private void logRadio(RadioLte radio, Location location) {
        String rsrpString = Integer.toString(radio.rsrp);
        String cellId = Integer.toString(radio.cellId);
        String eNBID = Integer.toString(radio.baseStationId);
        long millis = Time.getWallClockTimeInMillis();
        if(shouldLogRadio(lastLTERadioLogTime)) {
            lastLTERadioLogTime = millis;
            logRadio("4G", rsrpString, cellId, eNBID, location);
        }
    }

    private void logRadio(RadioNr radio, Location location) {
        String rsrpString = Integer.toString(radio.ssRsrp);
        // An unavailable NCI (Long.MAX_VALUE) is logged as an empty cell ID; NR records carry no
        // base station ID.
        String cellId = radio.nci < Long.MAX_VALUE ? Long.toString(radio.nci) : "";
        String eNBID = "";
        long millis = Time.getWallClockTimeInMillis();
        if(shouldLogRadio(lastNRRadioLogTime)) {
            lastNRRadioLogTime = millis;
            logRadio("5G", rsrpString, cellId, eNBID, location);
        }
    }

    /**
     * Writes one semicolon-separated line under the "RadioLogSDK" tag; latitude and longitude stay
     * empty without a location.
     */
    private void logRadio(String technology, String rsrp, String cellId, String eNBID, Location location) {
        String latitude = "";
        String longitude = "";
        if(location != null) {
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        }
        Log.i(
                "RadioLogSDK",
                "RSRP:" + rsrp + ";Cell-ID:" + cellId + ";eNB-ID:" + eNBID + ";Latitude:" + latitude + ";Longitude:" + longitude
        );
    }

    /**
     * && binds tighter than ||, so this is true when radio logging is on in aggressive mode with
     * unlimited duration, or when more than 1000 ms have passed since lastLogTime. For example, a
     * last log at 10,000 ms and a current time of 10,500 ms give false unless the first condition
     * holds.
     */
    private boolean shouldLogRadio(long lastLogTime) {
        return InternalSettings.shouldLogRadios() && InternalSettings.aggressiveMode && InternalSettings.aggressiveModeDuration == Long.MAX_VALUE || Time.getWallClockTimeInMillis() - lastLogTime > 1000;
    }

    /**
     * Passes the state to missing coverage handling at once and does the rest on the radio thread;
     * the final log reads cellNetType before that posted work runs.
     */
    void onDataConnectionStateChanged(final int state, final int networkType) {
        Log.d(TAG, "onDataConnectionStateChanged, state: " + state + " networkType: " + networkType);
        missingCoverageLogic.setDataConnectionState(state, networkType);
        Log.d(TAG, "onDataConnectionStateChanged: " + getDataStateString(state) + " " + networkType);
        try {
            radioHandler.post((new Runnable() {
                @Override
                public void run() {
                    // Connecting (1) and connected (2) adopt the reported network type; other
                    // states set 0, TelephonyManager.NETWORK_TYPE_UNKNOWN.
                    if (state == 1 || state == 2) {
                        cellNetType = networkType;
                        dataConnected = true;
                    } else {
                        dataConnected = false;
                        cellNetType = 0;
                    }

                    refreshLastNetworkType(cellNetType);
                    // The subscription is re-checked without forcing, so listeners move only when
                    // the data subscription changed.
                    setActiveTelephonyManager(false);
                    updateNetInfo();
                    if (dataConnected) {
                        NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
                    } else {
                        NotificationLogic.updateOperator("");
                        // With neither mobile data nor Wi-Fi, the notification shows no network.
                        if(!NetInfo.isWifiConnected()) {
                            NotificationLogic.updateWifiInfo(false, "");
                            NotificationLogic.updateNetworkInfo("", 1);
                        }
                    }
                }
            }));
        } catch(Exception ex) {
            Log.w(TAG, ex.toString());
        }
        Log.d(TAG, "cellNetType: " + cellNetType);
    }

    /**
     * Updates missing coverage state and clears operator codes when out of service or powered off.
     * It stores cell bandwidths for the next report and parses registration entries on the radio
     * thread. From Android 12 on, NR state comes from setNrStateOnAndroid12AndUp; below Android
     * 12, nrState is copied to NetInfo after parsing.
     */
    void onServiceStateChanged(final ServiceState serviceState) {
        Log.d(TAG, "Service state changed");
        missingCoverageLogic.setServiceState(serviceState.getState());
        if(serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
            // When not in service from Android 12 on, NR state is recomputed with no cell
            // knowledge, leaving UNKNOWN or empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setNrStateOnAndroid12AndUp();
            }
        }
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            voiceCellMCCMNC= "";
            voiceMCCMNC = "";
            dataCellMCCMNC = "";
            dataMCCMNC = "";

            Log.d(TAG, "out of service");
            serviceState.getState();
            missingCoverageLogic.radioOutOfService = true;
        } else {
            missingCoverageLogic.radioOutOfService = false;
        }


        // Read before the posted parsing, so the next reportRadios pass uses these bandwidths.
        bandwidths = serviceState.getCellBandwidths();
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    setActiveTelephonyManager(false);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        handleServiceStateOnAndroid10(serviceState);
                    }
                    else {
                        handleServiceStateOnAndroid11(serviceState);
                    }

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        NetInfo.nrState = nrState;
                    }
                }
            });
        }
        catch (Exception ex) {
            // If posting fails, the 5G fields are reset to unknown here.
            Log.w(TAG, ex.toString());
            carrierAggregation = -1;
            nrAvailable = -1;
            enDcAvailable = -1;
            nrState = "";

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NetInfo.nrState = nrState;
            }
        }
        // Runs before the posted parsing, so it shows the previous values.
        Log.d(TAG, "SERVICE STATE CHANGED - nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable + ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);

    }

    /**
     * Only logs; cell records come from the cell info request made in onSignalStrengthsChanged.
     */
    void onCellInfoChanged(List<CellInfo> cellInfo) {
        Log.d(TAG, "onCellInfoChanged (signal strength will be updated): " + (cellInfo != null ? cellInfo.size() : "null"));
        for (CellInfo info : cellInfo) {
            Log.d(TAG, "onCellInfoChanged: " + info.toString());
        }
    }

    void onCellLocationChanged(CellLocation cellLocation) {
    }

    /**
     * Stores the state that voiceCallOn reads.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        callState = state;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "Call state: idle");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "Call state: offhook");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d(TAG, "Call state: ringing");
                break;
            default:
                Log.d(TAG, "Call state: unknown (" + state + ")");
        }
    }

    /**
     * Stores the network type and override type. They are read by the report overloads'
     * display-info fallback, by setDisplayInfo and by the UNKNOWN branch of the NR state.
     */
    void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        Log.d(TAG, "onDisplayInfoChanged, override net type: " + telephonyDisplayInfo.getOverrideNetworkType());
        this.displayInfo = telephonyDisplayInfo.getNetworkType();
        this.overrideDisplayInfo = telephonyDisplayInfo.getOverrideNetworkType();
    }
}
