/*
 * Samples the device's serving cells and connected Wi-Fi, attaches a matching location to each
 * sample and passes it to a Reporter. Telephony events come from a PhoneStateListener below
 * Android 12 or a TelephonyCallback from Android 12 on; each signal-strength event requests fresh
 * cell info, and the result is processed by reportRadios on a dedicated radio thread.
 * Service-state events supply the registered data and voice PLMNs, carrier bandwidths and 5G and
 * carrier-aggregation flags that filter and enrich those samples. A periodic task reports Wi-Fi
 * outside sessions and re-registers the listener when cell data goes stale, and session samples
 * are buffered in fixed arrays until onSessionEnd.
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work is spread over three places: telephony callbacks arrive on the single-thread executor (or
 * the listener's own thread below Android 12), cell-info and state processing is posted to
 * radioHandler, and the periodic task runs on periodicalReportHandler. Derived network state is
 * pushed out to NetInfo and NotificationLogic as a side effect of that processing. The constructor
 * ends by calling start() and scheduling the periodic task, so an instance is already listening
 * once it is built.
 */
public class RadioLogicR implements IRadioLogic {

    private static final String TAG = "RadioLogicR";
    private static final String TECH_GSM = "gsm";
    private static final String TECH_WCDMA = "wcdma";
    private static final String TECH_LTE = "lte";
    private static final String TECH_NR = "nr";
    /**
     * Compared as an absolute difference in reportRadios, so a registered CellInfo stamped up to
     * 120,000,000 µs before or after the batch time is accepted; the product still fits in an int.
     */
    private static int GOOD_CELL_INFO_TIME_THRESHOLD = 2 * 60 * 1000*1000; // 2 minutes in microseconds
    /**
     * Capacity of each per-technology session array; once a technology's counter reaches 30,
     * further samples in that session only update the live radio object.
     */
    private static final int MAX_SESSION_RADIOS = 30;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private Context context;
    private Handler radioHandler;
    private HandlerThread radioHandlerThread;
    private Handler mainHandler;
    private MyPhoneStateListener myPhoneStateListener;
    private TelephonyCallback activeTelephonyCallback;
    private Reporter reporter;
    private RadioGsm radioGsm;
    private RadioWcdma radioWcdma;
    private RadioLte radioLte;
    private RadioNr radioNr;
    private RadioWifi radioWifi;
    /**
     * Last GSM, WCDMA, LTE or NR radio built from a CellInfo; the NR path that works from signal
     * strength alone does not update it.
     */
    private Radio latestRadio;
    private Runnable periodicalReporter = null;
    private HandlerThread periodicalReportThread;
    private Handler periodicalReportHandler;
    /**
     * Wall-clock microseconds of the last accepted cell sample; getLastRadioUpdateTime and the
     * periodic task divide it by 1000 to compare in milliseconds.
     */
    private long lastRadioUpdateTime;
    private long missingCoverageReportedOn;
    /**
     * Monotonic milliseconds of the last createReport call; reportRadios and the periodic task
     * compare it with InternalSettings.radioSamplingFrequency to throttle reporting.
     */
    private long radioReportedOn = 0;
    /**
     * Wall-clock milliseconds of the last periodic Wi-Fi attempt, stamped before the connection
     * check, so a disconnected attempt still waits a full interval.
     */
    private long wifiReportedOn = 0;
    private long missingCoverageReportInterval;
    /**
     * Period of the periodic task and the minimum age of lastRadioUpdateTime before the listener
     * is re-registered, in milliseconds.
     */
    private long reportInterval;
    /**
     * 5 * 60 * 1000 = 300,000 ms between periodic Wi-Fi reports.
     */
    private long wifiReportInterval;
    private ILocationLogic locationLogic;
    /**
     * Holds -1 until the first call-state event; voiceCallOn compares it with CALL_STATE_OFFHOOK.
     */
    private int callState = -1;
    /**
     * Last location written by setLocation, shared by cell and Wi-Fi samples, together with the
     * tile id computed for it.
     */
    private Location previousLocation = null;
    private long previousTileId;
    /**
     * The first-detected fields hold wall-clock microseconds loaded from preferences, 0 meaning
     * that technology was never seen, plus the matching UTC date strings copied onto every radio.
     */
    private long firstGSMRadioDetected = 0L;
    private String firstGSMRadioDetectedDateString = "";
    private long firstWCDMARadioDetected = 0L;
    private String firstWCDMARadioDetectedDateString = "";
    private long firstLTERadioDetected = 0L;
    private String firstLTERadioDetectedDateString = "";
    private long firstNRRadioDetected = 0L;
    private String firstNRRadioDetectedDateString = "";
    private long firstNRSARadioDetected = 0L;
    private String firstNRSARadioDetectedDateString = "";
    /**
     * Set on the radio thread from data-connection events: true while connected or connecting.
     */
    private boolean dataConnected;
    private boolean starting = false;
    /**
     * Network type from the last data-connection event, NETWORK_TYPE_UNKNOWN while disconnected;
     * getNetType falls back to it.
     */
    private int cellNetType;
    /**
     * Becomes true only inside the registration task posted by start(), and false again in stop().
     */
    private boolean started;
    /**
     * Each counter is both the next free slot in its session array and the number of samples
     * stored there this session; onSessionEnd resets them to 0.
     */
    int sessionNrRadioCount = 0;
    int sessionLteRadioCount = 0;
    int sessionGsmRadioCount = 0;
    int sessionWcdmaRadioCount = 0;
    /**
     * False on devices without the telephony feature; then no listener is registered and the
     * periodic re-registration is skipped.
     */
    private boolean hasCellularRadio;
    /**
     * Held around the unregister/register pair in the periodic task.
     */
    private ReentrantLock telephonyManagerMutex;
    /**
     * The manager from the application context; activeTelephonyManager is either this one or one
     * created from it for the default data subscription.
     */
    TelephonyManager defaultTelephonyManager;
    TelephonyManager activeTelephonyManager;
    /**
     * Starts at 0, the int default, so the first setActiveTelephonyManager call treats any nonzero
     * default data subscription as a change.
     */
    int currentDataSubscriptionId;
    /**
     * Cell bandwidths from the latest ServiceState, written on the callback thread and copied into
     * LTE and NR samples on the radio thread.
     */
    int[] bandwidths;
    /**
     * nrAvailable, enDcAvailable and carrierAggregation use -1 for unknown, 1 when the parsed
     * value starts with true and 0 otherwise.
     */
    private int nrAvailable = -1;
    private int enDcAvailable = -1;
    private int carrierAggregation = -1;
    /**
     * Parsed nrState label from the registration info, or an empty string when unknown.
     */
    private String nrState = "";
    /**
     * Network type and override type from the last TelephonyDisplayInfo, -1 until one arrives.
     */
    private int displayInfo = -1;
    private int overrideDisplayInfo = -1;
    private int radioSamplingFrequency;
    private MissingCoverageLogic missingCoverageLogic;
    private SimCardLogic simCardLogic;
    private TicketLogic ticketLogic;
    /**
     * Preallocated session buffers, one per technology, filled in order while sessionId is not -1.
     */
    private RadioGsm[] sessionRadioGsmArray;
    private RadioWcdma[] sessionRadioWcdmaArray;
    private RadioLte[] sessionRadioLteArray;
    private RadioNr[] sessionRadioNrArray;
    /**
     * Session number set by onSessionStart on the radio thread; -1 means no session is running.
     */
    private int sessionId = -1;
    /**
     * True when Wi-Fi was connected at session start; onSessionEnd then reports the Wi-Fi sample
     * instead of the cell arrays, and the NR signal-only path skips session storage unless data
     * runs over IWLAN.
     */
    private boolean wifiUpdatedOnSessionStart;
    private MyCellInfoCallBack myCellInfoCallBack;
    /**
     * Wall-clock microseconds of the last SignalStrength, set only on Android 11 and up and
     * otherwise left at 0.
     */
    long signalStrengthTime;

    /**
     * NR strength from the last SignalStrength holding any valid SS value, else null; on Android
     * 12 and up its presence marks LTE samples and NetInfo as NR CONNECTED. The three fields below
     * are set to null whenever the latest event lacks a valid value of their type.
     */
    CellSignalStrengthNr cellSignalStrengthNr = null;
    CellSignalStrengthLte cellSignalStrengthLte = null;
    CellSignalStrengthGsm cellSignalStrengthGsm = null;
    CellSignalStrengthWcdma cellSignalStrengthWcdma = null;

    /**
     * Filled during one reportRadios batch with the first accepted serving cell, cleared at the
     * start of the next batch.
     */
    private List<ConnectionInfo> connectionInfoList;
    /**
     * PLMN strings from the latest service state; dataCellMCCMNC is built from the data
     * registration's cell identity and is one of the values shouldReport accepts.
     */
    String dataMCCMNC = "";
    String dataCellMCCMNC = "";
    String voiceMCCMNC = "";
    String voiceCellMCCMNC = "";

    int nrFrequencyRange = -1;
    private boolean radioHandlerThreadStarted = false;
    private Executor executor;

    /**
     * Order matters: simCardLogic must exist before start() picks a telephony manager, radio
     * objects must exist before events can be processed, and createPeriodicalReporter runs after
     * start(), so start() skips scheduling and the explicit handlePeriodicalReports(0) then queues
     * the first run immediately.
     */
    public RadioLogicR(Context context, Handler mainHandler, Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                     Reporter reporter, NetInfo netInfo, ILocationLogic locationLogic)
    {
        this.context = context;
        this.reporter = reporter;
        this.mainHandler = mainHandler;
        // Taken from the application context so the manager does not depend on the passed
        // context's lifetime.
        this.defaultTelephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.locationLogic = locationLogic;
        this.simCardLogic = new SimCardLogic(context, netInfo, reporter);
        // Checked once here; every later cellular step is gated on this value.
        this.hasCellularRadio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        this.telephonyManagerMutex = new ReentrantLock();
        // The periodic task gets its own looper thread, separate from the radio thread that
        // start() creates and stop() quits, so stopping radio processing does not remove this
        // handler.
        this.periodicalReportThread = new HandlerThread("PeriodicalReportThread");
        this.periodicalReportThread.start();
        this.periodicalReportThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        this.periodicalReportHandler = new Handler(this.periodicalReportThread.getLooper());
        // 1 s task period, 30 s missing-coverage interval and 5 min Wi-Fi interval, all in
        // milliseconds.
        this.reportInterval = 1000;
        this.missingCoverageReportInterval = 30 * 1000;
        this.wifiReportInterval = 5 * 60 * 1000;

        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.ticketLogic = TicketLogic.getInstance(context, locationLogic);
        this.missingCoverageLogic = new MissingCoverageLogic(context, locationLogic, reporter);
        connectionInfoList = new ArrayList<>();
        Log.d(TAG, "Has precise location: " + Util.hasPreciseLocationPermission(this.context));
        // Below Android 12 a single PhoneStateListener is used with an event mask; from Android 12
        // on two callback objects are built, and the active one is chosen by the precise-location
        // permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.myPhoneStateListener = new MyPhoneStateListener(this);
        } else {
            locationTelephonyCallback = new LocationTelephonyCallback(this);
            noLocationTelephonyCallback = new NoLocationTelephonyCallback(this);
            // The choice is made again in start(), in the periodic task and on subscription
            // change, so a permission granted or revoked later is picked up at the next
            // registration.
            activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ?
                    locationTelephonyCallback : noLocationTelephonyCallback;
        }
        myCellInfoCallBack = new MyCellInfoCallBack();
        mySignalStrengthCellInfoCallBack = new MyCellInfoCallBack();
        // One worker thread, so telephony callbacks and cell-info results are delivered one at a
        // time and in order.
        executor = Executors.newSingleThreadExecutor();
        initializeRadioDetectedFields(context);
        initializeRadioObjects();
        this.start();
        createPeriodicalReporter();
        handlePeriodicalReports(0);
        Log.d(TAG, "Using RadioLogicR");
    }

    /**
     * Returns 0 when the key was never stored, which later code reads as "not yet detected".
     */
    private long initializeRadioDetectedField(String key, SharedPreferences pref) {
        return pref.getLong(key, 0);
    }

    /**
     * Loads persisted first-detection times for the five technologies; a date string is built even
     * for 0, but setFirstRadioDetectedInfo copies it only when the time is nonzero.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences pref = Util.getRadioInfoPref(context);
        firstGSMRadioDetected = initializeRadioDetectedField("GSM", pref);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
        firstWCDMARadioDetected = initializeRadioDetectedField("WCDMA", pref);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
        firstLTERadioDetected = initializeRadioDetectedField("LTE", pref);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
        firstNRRadioDetected = initializeRadioDetectedField("NR", pref);
        firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRRadioDetected);
        firstNRSARadioDetected = initializeRadioDetectedField("NRSA", pref);
        firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstNRSARadioDetected);
    }

    /**
     * Builds the repeating task once; each run reschedules itself through handlePeriodicalReports,
     * giving one run per reportInterval.
     */
    private void createPeriodicalReporter() {
        if (periodicalReporter == null) {
            periodicalReporter = new Runnable() {
                @Override
                public void run() {
                    // Retries start() while a previous attempt failed or has not finished; start()
                    // itself returns early while one is pending.
                    if (!started) {
                        start();
                    }
                    long unixTime = Time.getDeviceWallClockTimeInMillis();

                    // After 3,600,000 ms of wall-clock time since it was enabled, aggressive mode
                    // is switched off.
                    if (InternalSettings.aggressiveMode && unixTime - InternalSettings.aggressiveModeEnabledOn > 1000 * 60 * 60) // disable aggressive mode after 1 hour
                        InternalSettings.disableAggressiveMode(null);
                    // Wi-Fi is reported only outside sessions; for example, with the last attempt
                    // at 1,000,000 ms, the next one happens after 1,300,000 ms.
                    if (sessionId == -1 && unixTime - wifiReportedOn > wifiReportInterval) {
                        wifiReportedOn = unixTime;
                        if (updateWifiRadio(true)) {
                            setLocationAndReport(radioWifi);
                        }
                    }
                    // lastRadioUpdateTime is in microseconds
                    if (hasCellularRadio && Time.getWallClockTimeInMillis() - lastRadioUpdateTime/1000 >= reportInterval && (sessionId > 0 || Time.getMonotonicTimeInMillis() - radioReportedOn > InternalSettings.radioSamplingFrequency)) {
                        // re-register the listener
                        try {
                            // Reached only with cellular hardware, when no cell sample arrived for
                            // at least reportInterval, and either a session with a positive id
                            // runs or the sampling period passed since the last report; the
                            // registration on the active manager is then removed and added again.
                            telephonyManagerMutex.lock();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                //noinspection deprecation
                                activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                                //noinspection deprecation
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                // The currently registered object must be the one unregistered, so
                                // the reference is swapped only after this call.
                                activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                                activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ?
                                        locationTelephonyCallback : noLocationTelephonyCallback;
                                activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                            }
                            telephonyManagerMutex.unlock();
                        } catch (SecurityException e) {
                        }
                    }

                    // Rescheduling at the end keeps the task repeating; stop() breaks the chain by
                    // removing the pending run.
                    handlePeriodicalReports(reportInterval);
                }
            };
        }
    }

    /**
     * Called at the start of each reportRadios batch so the four live radio objects are reset
     * before new values are written.
     */
    private void resetRadios() {
        if (radioGsm != null) radioGsm.reset();
        if (radioWcdma != null) radioWcdma.reset();
        if (radioLte != null) radioLte.reset();
        if (radioNr != null) radioNr.reset();
    }

    /**
     * Removing before posting keeps at most one pending run, so repeated calls do not multiply the
     * task; 0 runs it as soon as the looper is free.
     */
    private void handlePeriodicalReports(long afterMillis) {
        periodicalReportHandler.removeCallbacks(periodicalReporter);
        periodicalReportHandler.postDelayed(periodicalReporter, afterMillis);
    }

    /**
     * Returns true and fills radioWifi only when NetInfo reports Wi-Fi as connected, otherwise
     * leaves it untouched and returns false; the cached NetInfo values are refreshed first only
     * when asked, which the session-start call does not do.
     */
    private boolean updateWifiRadio(boolean updateWifiInfo) {
        if (updateWifiInfo)
            NetInfo.refreshWifiInfo();
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null)
                radioWifi = new RadioWifi();
            // Outside a session this stores -1.
            radioWifi.sessionNumber = sessionId;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = NetInfo.getBSSID();
            radioWifi.SSID = NetInfo.getSSID();
            radioWifi.linkSpeed = NetInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = NetInfo.getWifiSignalStrength();
            radioWifi.frequency = NetInfo.getWifiFrequency();
            radioWifi.latitude = 0.0; // Use unknown location, location will be collected when radios are reported.
            radioWifi.longitude = 0.0;
            radioWifi.locationAccuracy = -1;
            // Records the update in wall-clock milliseconds, while the sample's own timestamp is
            // in microseconds.
            NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        } else return false;
    }

    /**
     * Runs the location request on the main handler's thread; updateLocationAgain is passed
     * through unchanged.
     */
    private void requestLocationUpdate(boolean updateLocationAgain) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate(updateLocationAgain);
            }
        });
    }

    /**
     * Pushes the active manager to NetInfo and, with cellular hardware, the network and SIM
     * operator codes used for MCC and MNC fields on samples.
     */
    private void updateNetInfo() {
        NetInfo.setTelephonyManager(activeTelephonyManager);
        if (hasCellularRadio) {
            NetInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            NetInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
    }

    /**
     * Returns whether the default data subscription changed. The active manager is rebuilt when
     * forced, when the subscription changed or when none exists yet, but listener registration is
     * moved only on a real subscription change.
     */
    private boolean setActiveTelephonyManager(boolean forceSet) {
        boolean subscriptionChanged = false;
        // First call example: currentDataSubscriptionId is still 0, so a default id of 1 counts as
        // a change.
        int defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (defaultDataSubscriptionId != currentDataSubscriptionId)
            subscriptionChanged = true;
        Log.d(TAG, "Subscription ID changed: " + subscriptionChanged);
        if (forceSet || subscriptionChanged || activeTelephonyManager == null) {

            // The old manager stops delivering events before the reference is replaced, otherwise
            // the registration on it could no longer be removed.
            if (subscriptionChanged && activeTelephonyManager != null) {
                // Do not listen for changes in the old active telephony manager
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    //noinspection deprecation
                    activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                } else {
                    activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                }
            }

            // With more than one active SIM the manager is bound to the data subscription; with
            // one SIM the default manager already refers to it.
            if (Util.getActiveSimCount(defaultTelephonyManager) > 1) {
                activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(defaultDataSubscriptionId);
            } else
                activeTelephonyManager = defaultTelephonyManager;
            SubscriptionManager.getDefaultVoiceSubscriptionId();
            // Remembered so the next call only reports a change when the default data subscription
            // really moves.
            currentDataSubscriptionId = defaultDataSubscriptionId;
            simCardLogic.reportSimChange(activeTelephonyManager);

            // Forced calls with the same subscription do not register here; start() posts its own
            // registration after calling this method.
            if (subscriptionChanged) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    //noinspection deprecation
                    activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                } else {
                    activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ?
                            locationTelephonyCallback : noLocationTelephonyCallback;
                    activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                }
            }
            updateNetInfo();
        }
        return subscriptionChanged;
    }

    /**
     * Session slots are allocated once here and reused across sessions; onSessionEnd resets them
     * instead of reallocating.
     */
    private void initializeRadioObjects() {
        radioGsm = new RadioGsm();
        radioWcdma = new RadioWcdma();
        radioLte = new RadioLte();
        radioNr = new RadioNr();
        radioWifi = new RadioWifi();
        sessionRadioGsmArray = new RadioGsm[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++)
            sessionRadioGsmArray[i] = new RadioGsm(true);
        sessionRadioWcdmaArray = new RadioWcdma[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++)
            sessionRadioWcdmaArray[i] = new RadioWcdma(true);
        sessionRadioLteArray = new RadioLte[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++)
            sessionRadioLteArray[i] = new RadioLte(true);
        sessionRadioNrArray = new RadioNr[MAX_SESSION_RADIOS];
        for (int i = 0; i < MAX_SESSION_RADIOS; i++)
            sessionRadioNrArray[i] = new RadioNr(true);
    }

    /**
     * Returns -1 for null text or a missing key, 1 when the text right after the key starts with
     * match, else 0. Example: key "isNrAvailable = " in "... isNrAvailable = false ..." gives 0.
     */
    private int getState(String dataSpecificInfo, String key, String match) {
        if (dataSpecificInfo == null) return -1;
        int start = dataSpecificInfo.indexOf(key);
        if (start == -1) return -1;
        String temp = dataSpecificInfo.substring(start + key.length());
        if (temp.startsWith(match))
            return 1;
        return 0;
    }

    /**
     * Returns the label following "nrState=", or an empty string for null text, a missing key or
     * an unknown label. Example: "... nrState=NOT_RESTRICTED ..." gives NOT_RESTRICTED; none of
     * the five labels is a prefix of another, so check order does not change the result.
     */
    private String getNrState(String registrationInfo) {
        if (registrationInfo == null) return "";
        int start = registrationInfo.indexOf("nrState=");
        if (start == -1) return "";
        String temp = registrationInfo.substring(start + 8);//length of the key
        if (temp.startsWith("NONE"))
            return "NONE";
        if (temp.startsWith("RESTRICTED"))
            return "RESTRICTED";
        if (temp.startsWith("NOT_RESTRICTED"))
            return "NOT_RESTRICTED";
        if (temp.startsWith("CONNECTED"))
            return "CONNECTED";
        if (temp.startsWith("*"))
            return "*";
        return "";
    }

    /**
     * -1 in every slot marks bandwidth data as unknown until the service-state array is copied in.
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
     * Copies the CSI and SS measurements plus ASU, level and dBm into the radio and returns the
     * same object.
     */
    private RadioNr setValuesFromSignalStrength(RadioNr radioNr, CellSignalStrengthNr cellSignalStrengthNr) {
        radioNr.csiRsrp = cellSignalStrengthNr.getCsiRsrp();
        radioNr.csiRsrq = cellSignalStrengthNr.getCsiRsrq();
        radioNr.csiSinr = cellSignalStrengthNr.getCsiSinr();
        radioNr.ssRsrp = cellSignalStrengthNr.getSsRsrp();
        radioNr.ssRsrq = cellSignalStrengthNr.getSsRsrq();
        radioNr.ssSinr = cellSignalStrengthNr.getSsSinr();
        radioNr.asu = cellSignalStrengthNr.getAsuLevel();
        radioNr.signalStrength = cellSignalStrengthNr.getLevel();
        radioNr.dbm = cellSignalStrengthNr.getDbm();
        return radioNr;
    }

    /**
     * Fills an NR sample that has no cell identity: cell MCC and MNC stay empty, and the cell-info
     * time is copied only when positive, so below Android 11, where signalStrengthTime stays 0,
     * the old value is kept.
     */
    private void setRadioValues(RadioNr radio, int netType, long unixTime, CellSignalStrengthNr cellSignalStrengthNr,long cellInfoWallClock) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = unixTime;
        setLocation(radio, null);
        setValuesFromSignalStrength(radio, cellSignalStrengthNr);
        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;
        if (cellInfoWallClock > 0) {
            radio.cellInfoTimestamp = cellInfoWallClock;
        }
        radio.displayInfo = displayInfo;
        radio.overrideDisplayInfo = overrideDisplayInfo;
        radio.cellMCC = "";
        radio.cellMNC = "";
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports NR known only from signal strength, used by reportRadios when no NR CellInfo was
     * seen. Always returns true and never updates latestRadio, lastRadioUpdateTime or
     * connectionInfoList.
     */
    private boolean report(CellSignalStrengthNr cellSignalStrengthNr, long unixTime, long cellInfoWallClock, boolean doReport) {
        RadioNr radio = null, sessionRadio = null;
        // First NR sighting ever: stored in memory and persisted under "NR", so it survives
        // restarts.
        if (firstNRRadioDetected == 0L) {
            firstNRRadioDetected = unixTime;
            firstNRRadioDetectedDateString = Util.getUTCDateStringFromMicros(unixTime);
            Util.setRadioInfoPref("NR", unixTime);
        }
        int netType = getNetType();
        // -1 marks this sample as not tied to a position in the cell list.
        this.radioNr.connectionNumber = -1;
        // A session slot is used only during a session, only when Wi-Fi was not connected at
        // session start or data runs over IWLAN, and only while slots remain.
        if (sessionId > -1 && (!wifiUpdatedOnSessionStart || cellNetType == TelephonyManager.NETWORK_TYPE_IWLAN) && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadio.sessionNumber = sessionId;
        }
        radio = radioNr;
        setRadioValues(radio, netType, unixTime, cellSignalStrengthNr,cellInfoWallClock);
        if (sessionRadio!=null) {
            setRadioValues(sessionRadio, netType, unixTime, cellSignalStrengthNr,cellInfoWallClock);

            // an unchanged sample is not stored twice
            if (sessionNrRadioCount > 0 && sessionRadioNrArray[sessionNrRadioCount - 1].equals(sessionRadio)) {
                // The slot stays marked reported and the counter does not move, so the next sample
                // overwrites this same slot.
                sessionRadio.reported = true;
            } else
                sessionNrRadioCount++;
        }
        // doReport is the caller's sampling decision; without it the sample only updates the live
        // object.
        if (doReport)
            createReport(radio);
        return true;
    }

    /**
     * Copies up to five band numbers into the radio, -1 for the rest; null leaves all five at -1.
     * Example: [3, 7] gives cellBand1 = 3, cellBand2 = 7 and -1 for bands three to five.
     */
    private void setBands(int[] bands, Radio radio) {
        radio.cellBand1 = -1;
        radio.cellBand2 = -1;
        radio.cellBand3 = -1;
        radio.cellBand4 = -1;
        radio.cellBand5 = -1;
        if (bands == null) {
            return;
        }
        if (bands.length >= 1) {
            radio.cellBand1 = bands[0];
        }
        if (bands.length >= 2) {
            radio.cellBand2 = bands[1];
        }
        if (bands.length >= 3) {
            radio.cellBand3 = bands[2];
        }
        if (bands.length >= 4) {
            radio.cellBand4 = bands[3];
        }
        if (bands.length >= 5) {
            radio.cellBand5 = bands[4];
        }
    }

    /**
     * Below Android 11 nothing is written, so the band fields keep whatever they held before.
     */
    private void setBands(CellIdentityNr cellIdentityNr, Radio radio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        setBands(cellIdentityNr.getBands(), radio);
    }

    private void setBands(CellIdentityLte cellIdentityLte, Radio radio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        setBands(cellIdentityLte.getBands(), radio);
    }

    /**
     * The generic setter receives the PCI in its cellId slot and the TAC as areaCode; the NR cell
     * identity itself is kept in nci. The cell-info time is taken from the CellInfo.
     */
    private void setRadioValues(RadioNr radio, int netType, long unixTime, String cellMCC, String cellMNC, CellIdentityNr cellIdentityNr, CellInfoNr cellInfoNr, int connectionNumber, boolean registered) {
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
        setValuesFromSignalStrength(radio, cellSignalStrengthNr);
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityNr.getPci(), cellIdentityNr.getTac(), connectionNumber);
        radio.nci = cellIdentityNr.getNci();
        radio.nrarfcn = cellIdentityNr.getNrarfcn();
        radio.pci = cellIdentityNr.getPci();
        setBands(cellIdentityNr, radio);

        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoNr);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports one registered NR CellInfo and returns whether it passed shouldReport;
     * nrRegistrationFound is the caller's flag for an earlier accepted cell in this batch.
     */
    private boolean report(CellInfoNr cellInfoNr, boolean nrRegistrationFound, int connectionNumber, long unixTime, boolean doReport) {
        Log.d(TAG, "Reporting Radio NR");
        Log.d(TAG, cellInfoNr.toString());
        RadioNr radio = null, sessionRadio = null;
        int netType = getNetType();
        // First NR cell-info sighting is recorded separately under "NRSA", independent of the
        // signal-only NR time.
        if (firstNRSARadioDetected == 0L) {
            firstNRSARadioDetected = unixTime;
            firstNRSARadioDetectedDateString = Util.getUTCDateStringFromMicros(unixTime);
            Util.setRadioInfoPref("NRSA", unixTime);
        }
        CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
        String cellMCC = cellIdentityNr.getMccString();
        String cellMNC = cellIdentityNr.getMncString();
        // Accepted only when the current net type belongs to the NR set and the cell's PLMN
        // matches the registered operator.
        boolean nrNsaRegistered = shouldReport(cellMCC, cellMNC, netType, TECH_NR);

        radio = radioNr;
        // The slot is claimed and the counter advanced before the values are written, with no
        // duplicate check as on the signal-only path.
        if (sessionId > -1 && nrNsaRegistered && sessionNrRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioNrArray[sessionNrRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionNrRadioCount++;
        }

        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityNr, cellInfoNr, connectionNumber, nrNsaRegistered);
        if (sessionRadio != null)
            setRadioValues(sessionRadio, netType, unixTime, cellMCC, cellMNC, cellIdentityNr, cellInfoNr, connectionNumber, nrNsaRegistered);

        // Every accepted or rejected NR cell becomes the latest radio and moves the update time
        // forward.
        latestRadio = radio;
        lastRadioUpdateTime = unixTime;

        // Bandwidths come from the last ServiceState, not from this cell. Example: [20000, 10000]
        // gives bandwidth1 = 20000, bandwidth2 = 10000 and bandwidthSum = 30000; these fields are
        // written only to the live radio, not to the session copy.
        resetBandwidthInfo(radio);
        if (bandwidths != null) {
            if (bandwidths.length > 0) {
                radio.bandwidth1 = bandwidths[0];
                radio.bandwidthSum = radio.bandwidth1;
            }
            if (bandwidths.length > 1) {
                radio.bandwidth2 = bandwidths[1];
                radio.bandwidthSum += radio.bandwidth2;
            }
            if (bandwidths.length > 2) {
                radio.bandwidth3 = bandwidths[2];
                radio.bandwidthSum += radio.bandwidth3;
            }
            if (bandwidths.length > 3) {
                radio.bandwidth4 = bandwidths[3];
                radio.bandwidthSum += radio.bandwidth4;
            }
            if (bandwidths.length > 4) {
                radio.bandwidth5 = bandwidths[4];
                radio.bandwidthSum += radio.bandwidth5;
            }
        }
        // The count is the full array length, so an array of six gives count 6 while the slots and
        // sum cover only the first five.
        radio.bandwidthCount = bandwidths!=null ? bandwidths.length : -1;
        // 1 for the primary serving cell, 0 for a secondary one, -1 for any other status.
        switch (cellInfoNr.getCellConnectionStatus()) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radio.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radio.primaryCell = 0;
                break;
            default:
                radio.primaryCell = -1;
        }

        // Only the first accepted registration in the batch is recorded; an NR cell in that
        // position is treated as standalone, so NetInfo and the notification show SA.
        if (nrNsaRegistered && !nrRegistrationFound) {
            connectionInfoList.add(new ConnectionInfo(radio.areaCode, radio.nci, radio.netType, radio.nrarfcn, radio.asu, cellMCC, cellMNC, false));
            NetInfo.nrState = "SA";
            // radioNr is the same object as radio here, so this is the SS-RSRP just copied in.
            NotificationLogic.updateNetworkInfo("5G-SA", this.radioNr.ssRsrp);
        }
        if (doReport)
            createReport(radio);
        return nrNsaRegistered;
    }

    /**
     * Fills an LTE sample: CI becomes cellId and TAC areaCode, then signal, 5G flags, bandwidths,
     * bands, serving status and PCI are added.
     */
    private void setRadioValues(RadioLte radio, int netType, long unixTime, String cellMCC, String cellMNC, CellIdentityLte cellIdentityLte, CellInfoLte cellInfoLte, int connectionNumber, boolean registered) {
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityLte.getCi(), cellIdentityLte.getTac(), connectionNumber);
        radio.earfcn = cellIdentityLte.getEarfcn();
        setLocation(radio, null);
        // Splits the CI into base station and sector. Example: 1,715,004 (0x1A2B3C) gives
        // baseStationId 6699 (0x1A2B) and sectorId 60 (0x3C); an unavailable CI of
        // Integer.MAX_VALUE sets both to Integer.MAX_VALUE.
        if (radio.cellId < Integer.MAX_VALUE) {
            radio.baseStationId = (radio.cellId >> 8);
            radio.sectorId = (radio.cellId & 0xFF);
        } else {
            radio.baseStationId = Integer.MAX_VALUE;
            radio.sectorId = Integer.MAX_VALUE;
        }
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthLte.getLevel();
        radio.dbm = cellSignalStrengthLte.getDbm();
        radio.asu = cellSignalStrengthLte.getAsuLevel();
        radio.timingAdvance = cellSignalStrengthLte.getTimingAdvance();
        radio.rsrp = cellSignalStrengthLte.getRsrp();
        radio.rsrq = cellSignalStrengthLte.getRsrq();
        radio.rssnr = cellSignalStrengthLte.getRssnr();
        radio.cqi = cellSignalStrengthLte.getCqi();
        radio.rssi = cellSignalStrengthLte.getRssi();

        radio.netType = netType;
        radio.endcAvailable = enDcAvailable;
        radio.nrAvailable = nrAvailable;
        // On Android 12 and up a current NR signal strength, read from the field, marks the sample
        // CONNECTED; otherwise the label parsed from the service state is used.
        radio.nrState = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cellSignalStrengthNr != null) ? "CONNECTED" : nrState;
        radio.carrierAggregation = carrierAggregation;
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoLte);

        // The cell's own bandwidth is stored apart from the per-carrier values taken from the last
        // ServiceState.
        radio.bandwidth = cellIdentityLte.getBandwidth();
        resetBandwidthInfo(radio);
        if (bandwidths != null) {
            if (bandwidths.length > 0) {
                radio.bandwidth1 = bandwidths[0];
                radio.bandwidthSum = radio.bandwidth1;
            }
            if (bandwidths.length > 1) {
                radio.bandwidth2 = bandwidths[1];
                radio.bandwidthSum += radio.bandwidth2;
            }
            if (bandwidths.length > 2) {
                radio.bandwidth3 = bandwidths[2];
                radio.bandwidthSum += radio.bandwidth3;
            }
            if (bandwidths.length > 3) {
                radio.bandwidth4 = bandwidths[3];
                radio.bandwidthSum += radio.bandwidth4;
            }
            if (bandwidths.length > 4) {
                radio.bandwidth5 = bandwidths[4];
                radio.bandwidthSum += radio.bandwidth5;
            }
        }
        // -1 when no service-state array is available, else the array length.
        radio.bandwidthCount = bandwidths!=null ? bandwidths.length : -1;

        setBands(cellIdentityLte, radio);

        switch (cellInfoLte.getCellConnectionStatus()) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                radio.primaryCell = 1;
                break;
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                radio.primaryCell = 0;
                break;
            default:
                radio.primaryCell = -1;
        }

        // Set last, after the shared setters, so the LTE PCI is in place before the first-detected
        // dates are stamped.
        radio.pci = cellIdentityLte.getPci();
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports one registered LTE CellInfo and returns whether it passed shouldReport. The
     * cellSignalStrengthNr parameter is the snapshot taken with the cell-info request and shadows
     * the field of the same name.
     */
    private boolean report(CellInfoLte cellInfoLte, CellSignalStrengthNr cellSignalStrengthNr, boolean nrCellRegistrationFound, int connectionNumber, long unixTime, boolean doReport) {
        Log.d(TAG, "Reporting Radio LTE");
        RadioLte radio = null, sessionRadio = null;

        if (firstLTERadioDetected == 0L) {
            firstLTERadioDetected = unixTime;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(unixTime);
            Util.setRadioInfoPref("LTE", unixTime);
        }
        int netType = getNetType();
        long cellTimestamp;
        if (Build.VERSION.SDK_INT < 30)
            cellTimestamp = cellInfoLte.getTimeStamp() / 1000000;
        else
            cellTimestamp = cellInfoLte.getTimestampMillis();
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
        String cellMCC = cellIdentityLte.getMccString();
        String cellMNC = cellIdentityLte.getMncString();
        // Accepted only when the net type belongs to the LTE set and the cell's PLMN matches the
        // registered operator.
        boolean lteRegistered = shouldReport(cellMCC, cellMNC, netType, TECH_LTE);
        radio = radioLte;
        if (sessionId > -1 && lteRegistered && sessionLteRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioLteArray[sessionLteRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionLteRadioCount++;
        }
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityLte, cellInfoLte, connectionNumber, lteRegistered);
        if (sessionRadio != null)
            setRadioValues(sessionRadio, netType, unixTime, cellMCC, cellMNC, cellIdentityLte, cellInfoLte, connectionNumber, lteRegistered);

        latestRadio = radio;
        lastRadioUpdateTime = unixTime;
        // Only the first accepted registration in the batch is recorded, with the primary flag
        // taken from the serving status set above.
        if (lteRegistered && !nrCellRegistrationFound) {
            ConnectionInfo info = new ConnectionInfo(radio.areaCode, radio.cellId, radio.netType, radio.earfcn, radio.asu, cellMCC, cellMNC, radio.primaryCell==1);
            connectionInfoList.add(info);

            String operator;
            int signalStrength;
            // Picks the notification label: nrState CONNECTED without an NR snapshot shows 4G(5G)
            // with RSRP, a present NR snapshot shows 5G-NSA with its SS-RSRP, and anything else
            // shows 4G with RSRP.
            if (radio.nrState.equals("CONNECTED") && cellSignalStrengthNr == null) {
                operator = "4G(5G)";
                signalStrength = radio.rsrp;
            } else if (cellSignalStrengthNr != null) {
                operator = "5G-NSA";
                signalStrength = cellSignalStrengthNr.getSsRsrp();

            } else {
                operator = "4G";
                signalStrength = radio.rsrp;

            }
            NotificationLogic.updateNetworkInfo(operator, signalStrength, nrState);
        }
        if (doReport)
            createReport(radio);
        return lteRegistered;
    }

    /**
     * Common fields for every technology. reported is cleared so onSessionEnd and the duplicate
     * check see fresh data, and setLocation runs last because it looks up a location by the
     * timeStamp set just before.
     */
    private void setRadioValues(Radio radio, int netType, long unixTime, String cellMCC, String cellMNC, int cellId, int areaCode, int connectionNumber) {
        radio.reported = false;
        radio.netType = netType;
        radio.timeStamp = unixTime;
        radio.cellMCC = cellMCC;
        radio.cellMNC = cellMNC;
        radio.networkMCC = NetInfo.netMcc;
        radio.networkMNC = NetInfo.netMnc;
        radio.subscriberMCC = NetInfo.subMcc;
        radio.subscriberMNC = NetInfo.subMnc;
        radio.cellId = cellId;
        radio.areaCode = areaCode;
        radio.connectionNumber = connectionNumber;
        // Display info is copied only on Android 11 and up.
        if (Build.VERSION.SDK_INT >= 30) {
            radio.setDisplayInfo(displayInfo, overrideDisplayInfo);
        }
        setLocation(radio, null);
    }

    /**
     * Fills a WCDMA sample: CID and LAC go to cellId and areaCode, and dBm is stored as
     * receivePower.
     */
    private void setRadioValues(RadioWcdma radio, int netType, long unixTime, String cellMCC, String cellMNC, CellIdentityWcdma cellIdentityWcdma, CellInfoWcdma cellInfoWcdma, int connectionNumber, boolean registered) {
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityWcdma.getCid(), cellIdentityWcdma.getLac(), connectionNumber);
        radio.uarfcn = cellIdentityWcdma.getUarfcn();
        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthWcdma.getLevel();
        radio.asu = cellSignalStrengthWcdma.getAsuLevel();
        radio.receivePower = cellSignalStrengthWcdma.getDbm();
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoWcdma);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports one registered WCDMA CellInfo; lteRegistered is the caller's flag for any accepted
     * cell earlier in this batch, not only LTE.
     */
    private boolean report(CellInfoWcdma cellInfoWcdma, boolean lteRegistered, int connectionNumber, long unixTime,  boolean doReport) {
        Log.d(TAG, "Reporting Radio WCDMA");
        RadioWcdma radio = null, sessionRadio = null;
        if (firstWCDMARadioDetected == 0L) {
            firstWCDMARadioDetected = unixTime;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(unixTime);
            Util.setRadioInfoPref("WCDMA", unixTime);
        }
        int netType = getNetType();
        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        String cellMCC = cellIdentityWcdma.getMccString();
        String cellMNC = cellIdentityWcdma.getMncString();
        boolean wcdmaRegistered = shouldReport(cellMCC, cellMNC, netType, TECH_WCDMA);

        radio = radioWcdma;
        if (sessionId > -1 && wcdmaRegistered && sessionWcdmaRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioWcdmaArray[sessionWcdmaRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionWcdmaRadioCount++;
        }
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityWcdma, cellInfoWcdma, connectionNumber, wcdmaRegistered);
        if (sessionRadio != null)
            setRadioValues(sessionRadio, netType, unixTime, cellMCC, cellMNC, cellIdentityWcdma, cellInfoWcdma, connectionNumber, wcdmaRegistered);

        latestRadio = radio;
        lastRadioUpdateTime = unixTime;
        // Only the first accepted cell of the batch feeds connectionInfoList and the 3G
        // notification.
        if (wcdmaRegistered && !lteRegistered) {
            connectionInfoList.add(new ConnectionInfo(radio.areaCode, radio.cellId, radio.netType, radio.uarfcn, radio.asu, cellMCC, cellMNC, false));
            NotificationLogic.updateNetworkInfo("3G", radio.receivePower);
        }
        if (doReport)
            createReport(radio);
        return wcdmaRegistered;
    }

    /**
     * Fills a GSM sample; rssi is set to Integer.MAX_VALUE, the unavailable marker, and dBm goes
     * to receivePower.
     */
    private void setRadioValues(RadioGsm radio, int netType, long unixTime, String cellMCC, String cellMNC, CellIdentityGsm cellIdentityGsm, CellInfoGsm cellInfoGsm, int connectionNumber, boolean registered) {
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityGsm.getCid(), cellIdentityGsm.getLac(), connectionNumber);
        radio.arfcn = cellIdentityGsm.getArfcn();
        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        radio.signalStrength = cellSignalStrengthGsm.getLevel();
        radio.receivePower = cellSignalStrengthGsm.getDbm();
        radio.rssi = Integer.MAX_VALUE;
        radio.asu = cellSignalStrengthGsm.getAsuLevel();
        radio.cellInfoTimestamp = Time.getCellInfoWallClockTimeInMicros(cellInfoGsm);
        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Reports one registered GSM CellInfo; umtsRegistered is the caller's flag for any accepted
     * cell earlier in this batch.
     */
    private boolean report(CellInfoGsm cellInfoGsm, boolean umtsRegistered, int connectionNumber, long unixTime, boolean doReport) {
        Log.d(TAG, "Reporting Radio GSM");
        RadioGsm radio = null, sessionRadio = null;
        if (firstGSMRadioDetected == 0L) {
            firstGSMRadioDetected = unixTime;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(unixTime);
            Util.setRadioInfoPref("GSM", unixTime);
        }
        int netType = getNetType();
        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
        String cellMCC = cellIdentityGsm.getMccString();
        String cellMNC = cellIdentityGsm.getMncString();
        boolean gsmRegistered = shouldReport(cellMCC, cellMNC, netType, TECH_GSM);

        radio = radioGsm;
        if (sessionId > -1 && gsmRegistered && sessionGsmRadioCount < MAX_SESSION_RADIOS) {
            sessionRadio = sessionRadioGsmArray[sessionGsmRadioCount];
            sessionRadio.sessionNumber = sessionId;
            sessionGsmRadioCount++;
        }
        setRadioValues(radio, netType, unixTime, cellMCC, cellMNC, cellIdentityGsm, cellInfoGsm, connectionNumber, gsmRegistered);
        if (sessionRadio != null)
            setRadioValues(sessionRadio, netType, unixTime, cellMCC, cellMNC, cellIdentityGsm, cellInfoGsm, connectionNumber, gsmRegistered);

        latestRadio = radio;
        lastRadioUpdateTime = unixTime;
        // Only the first accepted cell of the batch feeds connectionInfoList and the 2G
        // notification.
        if (gsmRegistered && !umtsRegistered) {
            connectionInfoList.add(new ConnectionInfo(radio.areaCode, radio.cellId, radio.netType, radio.arfcn, radio.asu, cellMCC, cellMNC, false));
            NotificationLogic.updateNetworkInfo("2G", radio.receivePower);
        }
        if (doReport)
            createReport(radio);
        return gsmRegistered;
    }

    /**
     * Below Android 11 the active manager is asked first; on Android 11 and up, or when that
     * answers 0 or throws, cellNetType from the data-connection event is used, so every cell in a
     * batch gets the same type.
     */
    private int getNetType() {
        int netType = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                netType = activeTelephonyManager.getNetworkType();
            } catch (Exception e) {
                netType = 0;
            }
        }
        if (netType == 0) {
            netType = cellNetType;
        }
        return netType;
    }

    /**
     * Two tests: the net type must be in the set for the technology, and the concatenated cell MCC
     * and MNC must equal the active network operator, the data cell PLMN from service state, or
     * one of the listed operator pairs. Example: MCC "001" and MNC "01" give "00101", accepted
     * when getNetworkOperator returns "00101".
     */
    private boolean shouldReport(String cellMCC, String cellMNC, int netType, String technology) {
        boolean result = true;

        switch (technology) {
            case TECH_GSM:
                if (!GSM_NET_TYPES.contains(netType)) return false;
                break;
            case TECH_LTE:
                if (!LTE_NET_TYPES.contains(netType)) return false;
                break;
            case TECH_WCDMA:
                if (!WCDMA_NET_TYPES.contains(netType)) return false;
                break;
            case TECH_NR:
                if (!NR_NET_TYPES.contains(netType)) return false;
                break;
            default:
                return false;
        }

        String cellMCCMNC = cellMCC + cellMNC;
        String networkOperator = activeTelephonyManager.getNetworkOperator();
        // The listed pairs accept those two cell codes while the network operator is one of those
        // two other codes.
        if (cellMCCMNC.equals(networkOperator) || cellMCCMNC.equals(dataCellMCCMNC) ||
                ((networkOperator.equals("24445") || networkOperator.equals("24446")) && (cellMCCMNC.equals("24405") || cellMCCMNC.equals("24414")))) // operator-specific exception
            result = true;
        else
            result =  false;

        return result;
    }


    /**
     * Marks the radio reported and stamps radioReportedOn, which drives the sampling throttle in
     * reportRadios and the periodic task.
     */
    private void createReport(Radio radio) {
        long monotonic = Time.getMonotonicTimeInMillis();
        reporter.report(radio);
        radio.reported = true;
        radioReportedOn = monotonic;
    }

    /**
     * Fills in location at report time, since updateWifiRadio leaves it at zero and -1.
     */
    private void setLocationAndReport(RadioWifi radioWifi) {
        if (radioWifi == null) return;
        setLocation(null, radioWifi);
        reporter.report(radioWifi);
    }

    /**
     * Looks up a location for the sample's timestamp (microseconds) and writes it to whichever of
     * the two objects is non-null; exactly one of them is expected to be passed.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        long radioTimeStamp;
        if (radio == null)
            radioTimeStamp = radioWifi.timeStamp;
        else
            radioTimeStamp = radio.timeStamp;
        Location location = locationLogic.getGoodRadioLocation(radioTimeStamp);
        long unixTime = Time.getWallClockTimeInMillis();
        // A new fix is requested when none matched, or in aggressive mode when the fix is older
        // than locationUpdateFrequency. Example: a fix 40,000 ms old with a frequency of 30,000 ms
        // triggers a request; updateLocationAgain is true only for cell samples in aggressive
        // mode.
        if (location == null || (InternalSettings.aggressiveMode && (unixTime - Time.getLocationWallClockTimeInMillis(location)) > InternalSettings.locationUpdateFrequency))
            requestLocationUpdate(InternalSettings.aggressiveMode && radioWifi == null); // get another location update
        // Without a fix the sample's location fields are reset instead of keeping coordinates from
        // an earlier sample.
        if (location == null) {
            if (radio != null) radio.resetLocation();
            if (radioWifi != null) radioWifi.resetLocation();
            return;
        }
        long locationRequestTimeNano = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Missing values are marked: -1 for accuracy, speed and vertical accuracy, negative
        // infinity for altitude; vertical accuracy needs Android 8.
        float accuracy = -1;
        if (location.hasAccuracy()) accuracy = location.getAccuracy();
        long locationTimeStamp = Time.getLocationWallClockTimeInMillis(location)*1000; // location timestamp is in milliseconds
        float speed = -1;
        if (location.hasSpeed()) speed = location.getSpeed();
        double altitude = Double.NEGATIVE_INFINITY;
        if (location.hasAltitude()) altitude = location.getAltitude();
        float verticalAccuracy = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (location.hasVerticalAccuracy()) verticalAccuracy = location.getVerticalAccuracyMeters();
        }
        // The tile id is recomputed only when latitude or longitude differ from the previous
        // location.
        long fastTileId = 0;
        // reuse the previous tile id while the location stays the same
        if (previousLocation != null && (previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude)) {
            fastTileId = previousTileId;
        } else {
            fastTileId = Tile.calculateTileId(latitude, longitude, 17.5);
            previousTileId = fastTileId;
        }
        // Replaced on every call, cell and Wi-Fi alike.
        previousLocation = location;
        if (radio != null)
            radio.setLocationInfo(latitude, longitude, accuracy, locationTimeStamp, speed, altitude, verticalAccuracy, locationRequestTimeNano, fastTileId);
        if (radioWifi != null)
            radioWifi.setLocationInfo(latitude, longitude, accuracy, locationTimeStamp, speed, altitude, verticalAccuracy, locationRequestTimeNano, fastTileId);
    }

    /**
     * Ignored until start() has finished registering. The session id and Wi-Fi check are applied
     * on the radio thread, so samples already queued there still see the old session state.
     */
    @Override
    public void onSessionStart(int sessionNumber) {
        Log.d(TAG, "Session started: " + sessionNumber);
        if (!started)
            return;
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    sessionId = sessionNumber;
                    // Uses the cached Wi-Fi state without a refresh; the result decides whether
                    // the session is reported as Wi-Fi or cellular.
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Runs on the caller's thread. With doReport, the Wi-Fi sample is sent when Wi-Fi was
     * connected at start, otherwise each cell array whose first slot holds a fresh sample; then
     * every slot and counter is reset and sessionId returns to -1.
     */
    @Override
    public void onSessionEnd(boolean doReport) {
        Log.d(TAG, "Session ended, report: " + doReport);
        if (doReport) {
            if (wifiUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionId;
                setLocation(null, radioWifi);
                reporter.report(radioWifi);
            } else {
                // setRadioValues clears reported when a slot is filled, and the reset below sets
                // it again, so an unfilled first slot means the technology had no session samples.
                if (!sessionRadioWcdmaArray[0].reported)
                    reporter.report(sessionRadioWcdmaArray);
                if (!sessionRadioGsmArray[0].reported)
                    reporter.report(sessionRadioGsmArray);
                if (!sessionRadioLteArray[0].reported)
                    reporter.report(sessionRadioLteArray);
                if (!sessionRadioNrArray[0].reported)
                    reporter.report(sessionRadioNrArray);
            }
        }
        // All 30 slots of each array are reset and marked reported, so no stale slot looks fresh
        // in the next session.
        for (RadioWcdma radio : sessionRadioWcdmaArray) {
            radio.reset();
            radio.reported = true;
        }
        for (RadioNr radio : sessionRadioNrArray) {
            radio.reset();
            radio.reported = true;
        }
        for (RadioLte radio : sessionRadioLteArray) {
            radio.reset();
            radio.reported = true;
        }
        for (RadioGsm radio : sessionRadioGsmArray) {
            radio.reset();
            radio.reported = true;
        }
        wifiUpdatedOnSessionStart = false;
        sessionNrRadioCount = 0;
        sessionLteRadioCount = 0;
        sessionWcdmaRadioCount = 0;
        sessionGsmRadioCount = 0;
        sessionId = -1;
    }

    /**
     * Stores the state for voiceCallOn; only MyPhoneStateListener forwards call state, as neither
     * TelephonyCallback class here listens for it.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        this.callState = state;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "Call state: idle");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d(TAG, "Call state: ringing");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "Call state: offhook");
                break;
            default:
                Log.d(TAG, "Call state: unknown (" + state + ")");
        }
    }

    /**
     * Logs only; cell info is processed through requestCellInfoUpdate instead.
     */
    void onCellInfoChanged(List<CellInfo> cellInfo) {
        Log.d(TAG, "Cell info changed (signal strength will be updated): " + (cellInfo != null ? cellInfo.size() : "null"));
    }

    /**
     * Both values are read later by setRadioValues and setNrStateOnAndroid12AndUp.
     */
    void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        Log.d(TAG, "onDisplayInfoChanged, override net type: " + telephonyDisplayInfo.getOverrideNetworkType());
        displayInfo = telephonyDisplayInfo.getNetworkType();
        overrideDisplayInfo = telephonyDisplayInfo.getOverrideNetworkType();
    }

    /**
     * Missing-coverage logic is updated right away on the callback thread; the rest is posted to
     * the radio thread so it is ordered with reportRadios work.
     */
    void onDataConnectionStateChanged(int state, int networkType) {
        Log.d(TAG, "Data connection state changed, state: " + state + " networkType: " + networkType);
        missingCoverageLogic.setDataConnectionState(state, networkType);
        Log.d(TAG, "Data connection state changed: " + getDataStateString(state) + " " + networkType);
        try {
            radioHandler.post(() -> {
                // Connecting counts as connected, so cellNetType takes the announced type early;
                // any other state resets it to NETWORK_TYPE_UNKNOWN.
                if (state == TelephonyManager.DATA_CONNECTED || state == TelephonyManager.DATA_CONNECTING) {
                    cellNetType = networkType;
                    dataConnected = true;
                } else {
                    dataConnected = false;
                    cellNetType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
                refreshLastNetworkType(cellNetType);
                // A data-connection change can mean a new default data subscription, which moves
                // the listener registration.
                setActiveTelephonyManager(false);
                updateNetInfo();

                // Without data and without Wi-Fi, the notification's operator, Wi-Fi and network
                // fields are all cleared.
                if ( dataConnected) {
                    NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
                } else {
                    NotificationLogic.updateOperator("");
                    if (!NetInfo.isWifiConnected()) {
                        NotificationLogic.updateWifiInfo(false, "");
                        NotificationLogic.updateNetworkInfo("", 1);
                    }
                }

            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        Log.d(TAG, "cellNetType: " + cellNetType);
    }

    /**
     * Updates missing-coverage state and bandwidths on the callback thread, then posts
     * subscription checking and registration parsing to the radio thread.
     */
    void onServiceStateChanged(ServiceState serviceState) {
        Log.d(TAG, "Service state changed");
        missingCoverageLogic.setServiceState(serviceState.getState());
        // Out of service or powered off clears all four PLMN strings, so shouldReport can only
        // match cells against getNetworkOperator.
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            voiceCellMCCMNC = "";
            voiceMCCMNC = "";
            dataCellMCCMNC = "";
            dataMCCMNC = "";
            Log.d(TAG, "out of service");
            missingCoverageLogic.radioOutOfService = true;
        } else {
            missingCoverageLogic.radioOutOfService = false;
        }

        // Stored before posting, so the next LTE or NR samples use these bandwidths.
        bandwidths = serviceState.getCellBandwidths();
        try {
            radioHandler.post(() -> {
                setActiveTelephonyManager(false);

                // Below Android 11 the registration list is read through reflection, from Android
                // 11 on through the public API.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    handleServiceStateOnAndroid10(serviceState);
                } else {
                    handleServiceStateOnAndroid11(serviceState);
                }
                setNrStateOnAndroid12AndUp();
            });
        } catch (Exception e) {
            // Reached when posting throws, for example while radioHandler has not yet been created
            // by start(); the 5G and carrier-aggregation state then falls back to unknown.
            Log.w(TAG, e.toString());
            carrierAggregation = -1;
            nrAvailable = -1;
            enDcAvailable = -1;
            nrState = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                NetInfo.nrState = nrState;
            } else {
                setNrStateOnAndroid12AndUp();
            }
            Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable +
                    ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);
        }
    }

    /**
     * Keeps an SA label set by an NR cell report. Otherwise NetInfo shows CONNECTED when an NR
     * signal strength is present, UNKNOWN when the display override is NR NSA, and an empty string
     * for anything else.
     */
    private void setNrStateOnAndroid12AndUp() {
        Log.d(TAG, "Setting nr_state");
        if (NetInfo.nrState != null && NetInfo.nrState.equals("SA")) {
            return;
        }
        if (cellSignalStrengthNr != null) {
            NetInfo.nrState = "CONNECTED";
        } else if (overrideDisplayInfo == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
            NetInfo.nrState = "UNKNOWN";
        } else
            NetInfo.nrState = "";
        Log.d(TAG, "nr_state: " + NetInfo.nrState);
    }

    /**
     * Captures the NR strength snapshot and its time, then asks for fresh cell info; the answer
     * arrives on the executor in myCellInfoCallBack and continues in reportRadios.
     */
    void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // An empty network MCC means NetInfo was never filled, so it is filled before any sample
        // can copy it.
        if (NetInfo.netMcc.isEmpty())
            updateNetInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            signalStrengthTime = Time.getSignalStrengthWallClockTimeInMicros(signalStrength);

        boolean hasNrStrength = false;
        boolean hasLteStrength = false;
        boolean hasGsmStrength = false;
        boolean hasWcdmaStrength = false;
        for (CellSignalStrength signalStrengthType : signalStrength.getCellSignalStrengths()) {
            if (signalStrengthType instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr cssnr = (CellSignalStrengthNr) signalStrengthType;
                // An NR entry counts when any of SS-RSRP, SS-RSRQ or SS-SINR is below
                // Integer.MAX_VALUE, the unavailable marker; the last such entry wins.
                if (cssnr.getSsRsrp() < Integer.MAX_VALUE || cssnr.getSsRsrq() < Integer.MAX_VALUE || cssnr.getSsSinr() < Integer.MAX_VALUE) {
                    cellSignalStrengthNr = cssnr;
                    hasNrStrength = true;
                }
            }
            if (signalStrengthType instanceof CellSignalStrengthLte && ((CellSignalStrengthLte)signalStrengthType).getDbm() < Integer.MAX_VALUE)
                hasLteStrength = true;
            if (signalStrengthType instanceof CellSignalStrengthGsm && ((CellSignalStrengthGsm)signalStrengthType).getDbm() < Integer.MAX_VALUE)
                hasGsmStrength = true;
            if (signalStrengthType instanceof CellSignalStrengthWcdma && ((CellSignalStrengthWcdma)signalStrengthType).getDbm() < Integer.MAX_VALUE)
                hasWcdmaStrength = true;
        }

        // Types with no valid entry in this event are cleared so stale readings do not carry over.
        if (!hasNrStrength) cellSignalStrengthNr = null;
        if (!hasLteStrength) cellSignalStrengthLte = null;
        if (!hasGsmStrength) cellSignalStrengthGsm = null;
        if (!hasWcdmaStrength) cellSignalStrengthWcdma = null;

        try {
            // The snapshot is stored before the request, so the callback processes the strength
            // that triggered it; a SecurityException, for example without location permission,
            // skips the update.
            myCellInfoCallBack.setNRSignalStrength(cellSignalStrengthNr, signalStrengthTime);
            activeTelephonyManager.requestCellInfoUpdate(executor, myCellInfoCallBack);
        } catch (SecurityException ignored) {

        }
    }

    /**
     * Receives cell-location events from both listener variants and does nothing with them.
     */
    void onCellLocationChanged(CellLocation location) {
    }

    /**
     * Formats a data state for logs as a label with the raw number, for example "Connected (2)".
     */
    private String getDataStateString(int dataState) {
        switch (dataState) {
            case TelephonyManager.DATA_CONNECTED:
                return "Connected (" + dataState + ")";
            case TelephonyManager.DATA_DISCONNECTED:
                return "Disconnected (" + dataState + ")";
            case TelephonyManager.DATA_SUSPENDED:
                return "Suspended (" + dataState + ")";
            case android.telephony.TelephonyManager.DATA_CONNECTING:
                return "Connecting (" + dataState + ")";
                default:
                    return "Unknown (" + dataState + ")";
        }
    }

    /**
     * Publishes the current network type to NetInfo.
     */
    private void refreshLastNetworkType(int netType) {
        NetInfo.setLastNetworkType(netType);
    }

    /**
     * Calls the registration-list getter by reflection and returns null on any failure;
     * getDeclaredMethod searches only the object's own runtime class.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getNetworkRegistrationInfoList(ServiceState serviceState) { // getNetworkRegistrationInfoList available from API level 29
        List<Object> networkRegistrationInfoList = null;
        try {
            Method method_getNetworkRegistrationInfoList = serviceState.getClass().getDeclaredMethod("getNetworkRegistrationInfoList");
            method_getNetworkRegistrationInfoList.setAccessible(true);
            networkRegistrationInfoList = (List<Object>) method_getNetworkRegistrationInfoList.invoke(serviceState);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get NetworkRegistrationInfo list from ServiceState:\n" + e.toString());
        }
        return networkRegistrationInfoList;
    }

    /**
     * Returns the service types of one registration entry, or null when reflection fails.
     */
    @SuppressWarnings("unchecked")
    private List<Integer> getAvailableServices(Object networkRegistrationInfo) {
        List<Integer> availableServices = null;
        try {
            Method method_getAvailableServices = networkRegistrationInfo.getClass().getDeclaredMethod("getAvailableServices");
            method_getAvailableServices.setAccessible(true);
            availableServices = (List<Integer>) method_getAvailableServices.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get available services list from NetworkRegistrationInfo:\n" + e.toString());
        }
        return availableServices;
    }

    /**
     * Returns 0 when reflection fails, which never equals TRANSPORT_TYPE_WWAN, so the entry is
     * skipped.
     */
    private int getTransportType(Object networkRegistrationInfo) {
        int transportType = 0;
        try {
            Method method_getTransportType = networkRegistrationInfo.getClass().getDeclaredMethod("getTransportType");
            method_getTransportType.setAccessible(true);
            transportType = (int)method_getTransportType.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get transport type from NetworkRegistrationInfo:\n" + e.toString());
        }
        return transportType;
    }

    /**
     * Throws instead of returning a default, so the Android 10 loop can tell a reflection failure
     * apart from "not in service" and parse the text instead.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private boolean isInService(Object networkRegistrationInfo) throws Exception {
        Method method_isInService = networkRegistrationInfo.getClass().getDeclaredMethod("isInService");
        method_isInService.setAccessible(true);
        return (boolean)method_isInService.invoke(networkRegistrationInfo);
    }

    /**
     * Returns null when reflection fails; handleCellIdentity then records an empty PLMN.
     */
    private CellIdentity getCellIdentity(Object networkRegistrationInfo) {
        CellIdentity cellIdentity = null;
        try {
            Method method_getCellIdentity = networkRegistrationInfo.getClass().getDeclaredMethod("getCellIdentity");
            method_getCellIdentity.setAccessible(true);
            cellIdentity = (CellIdentity) method_getCellIdentity.invoke(networkRegistrationInfo);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get cell identity from NetworkRegistrationInfo:\n" + e.toString());
        }
        return cellIdentity;
    }

    /**
     * Marks 5G and carrier aggregation unknown; NetInfo.nrState is touched only below Android 12.
     */
    private void set5GAndCarrierAggregationInfoToUnknown() {
        carrierAggregation = -1;
        nrAvailable = -1;
        enDcAvailable = -1;
        nrState = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            NetInfo.nrState = nrState;
    }

    /**
     * Parses carrier-aggregation, NR and EN-DC flags and the NR state from the text of the
     * data-specific info and of the entry; returns false only when the reflective call throws.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private boolean set5GAndCarrierAggregationInfo(Object networkRegistrationInfo) {
        try {
            Method method_getDataSpecificInfo = networkRegistrationInfo.getClass().getDeclaredMethod("getDataSpecificInfo");
            method_getDataSpecificInfo.setAccessible(true);
            Object dataSpecificInfo = method_getDataSpecificInfo.invoke(networkRegistrationInfo);

            String dataSpecificInfoString = (dataSpecificInfo != null) ? dataSpecificInfo.toString() : null;
            String networkRegistrationInfoString = networkRegistrationInfo.toString();

            // The data-specific text uses "key = value", the entry text "key=value". Example: no
            // carrier-aggregation key in the first, "isUsingCarrierAggregation=true" in the second
            // gives 1.
            carrierAggregation = getState(dataSpecificInfoString, "mIsUsingCarrierAggregation = ", "true");
            if (carrierAggregation == -1)
                carrierAggregation = getState(networkRegistrationInfoString, "isUsingCarrierAggregation=", "true");

            nrAvailable = getState(dataSpecificInfoString, "isNrAvailable = ", "true");

            enDcAvailable = getState(dataSpecificInfoString, "isEnDcAvailable = ", "true");
            nrState = getNrState(networkRegistrationInfoString);
            // From Android 12 on NetInfo.nrState is set by setNrStateOnAndroid12AndUp and
            // reportRadios instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                NetInfo.nrState = nrState;

        } catch (Exception e) {
            Log.w(TAG, "Failed to set carrier aggregation and 5G info:\n" + e.toString());
            return false;
        }
        Log.d(TAG, "NR_STATE: " + nrState);
        return true;
    }

    /**
     * Builds the cell's PLMN by concatenating MCC and MNC strings, empty for CDMA or null
     * identities, and stores it with the operator under the data or voice fields; any other
     * service type is ignored.
     */
    private void handleCellIdentity(CellIdentity cellIdentity, int service, String networkOperator) {
        String cellNetworkMCCMNC = "";
        if (cellIdentity != null && !(cellIdentity instanceof CellIdentityCdma)) {
            if (cellIdentity instanceof CellIdentityGsm) {
                CellIdentityGsm gsmCellIdentity = (CellIdentityGsm)cellIdentity;
                cellNetworkMCCMNC = gsmCellIdentity.getMccString() + gsmCellIdentity.getMncString();
            }else if (cellIdentity instanceof CellIdentityWcdma) {
                CellIdentityWcdma wcdmaCellIdentity = (CellIdentityWcdma)cellIdentity;
                cellNetworkMCCMNC = wcdmaCellIdentity.getMccString() + wcdmaCellIdentity.getMncString();
            } else if (cellIdentity instanceof CellIdentityLte) {
                CellIdentityLte lteCellIdentity = (CellIdentityLte)cellIdentity;
                cellNetworkMCCMNC = lteCellIdentity.getMccString() + lteCellIdentity.getMncString();
            } else if (cellIdentity instanceof CellIdentityNr) {
                CellIdentityNr nrCellIdentity = (CellIdentityNr) cellIdentity;
                cellNetworkMCCMNC = nrCellIdentity.getMccString() + nrCellIdentity.getMncString();
            } else if (cellIdentity instanceof CellIdentityTdscdma) {
                CellIdentityTdscdma tdscdmaCellIdentity = (CellIdentityTdscdma)cellIdentity;
                cellNetworkMCCMNC = tdscdmaCellIdentity.getMccString() + tdscdmaCellIdentity.getMncString();
            }
        }

        if (service == NetworkRegistrationInfo.SERVICE_TYPE_DATA) {
            dataMCCMNC = networkOperator;
            dataCellMCCMNC = cellNetworkMCCMNC;
        } else if (service == NetworkRegistrationInfo.SERVICE_TYPE_VOICE) {
            voiceMCCMNC = networkOperator;
            voiceCellMCCMNC = cellNetworkMCCMNC;
        }
    }

    /**
     * Walks the registration list through reflection. Entries whose service check fails are parsed
     * from their text; successful ones use the getters. Fields for a service no entry covered are
     * cleared afterwards.
     */
    private void handleServiceStateOnAndroid10(ServiceState serviceState) {
        List<Object> networkRegistrationInfoList = getNetworkRegistrationInfoList(serviceState);
        boolean has5gInfo = false;
        boolean examinedDataSubscription = false;
        boolean examinedVoiceSubscription = false;
        if (networkRegistrationInfoList != null) {
            for (Object networkRegistrationInfo : networkRegistrationInfoList) {
                if (networkRegistrationInfo == null) continue;
                boolean inService = false;
                int transportType = 0;
                List<Integer> availableServices = null;
                boolean reflectionFailed = false;

                try {
                    inService = isInService(networkRegistrationInfo);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get isInService info with reflection:\n" + e.toString());
                    reflectionFailed = true;
                }
                CellIdentity cellIdentity = null;
                // Text fallback: the entry must mention WWAN transport, and its available-services
                // list, up to the first closing bracket, is searched for DATA and VOICE; 5G info
                // is never parsed on this path, so it ends up unknown.
                if (reflectionFailed) {
                    // parse the needed info from the string representation instead
                    String networkRegistrationInfoString = networkRegistrationInfo.toString();
                    if (!networkRegistrationInfoString.contains("transportType=WWAN")) {
                        Log.d(TAG, "Not WWAN");
                        continue;
                    }
                    Log.d(TAG, "WWAN");
                    // get cell identity
                    cellIdentity = getCellIdentity(networkRegistrationInfo);
                    // get available services
                    int availableServicesStart = networkRegistrationInfoString.indexOf("availableServices=");
                    // A key at index 0 or a missing bracket skips the service check for this
                    // entry.
                    if (availableServicesStart > 0) {
                        String tmp = networkRegistrationInfoString.substring(availableServicesStart);
                        int availableServicesEnd = tmp.indexOf("]");
                        if (availableServicesEnd > 0) {
                            String availableServicesString = tmp.substring(0, availableServicesEnd);
                            if (availableServicesString.contains("DATA")) {
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                                examinedDataSubscription = true;
                            }
                            if (availableServicesString.contains("VOICE")) {
                                handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                                examinedVoiceSubscription = true;
                            }
                        }
                    }
                } else {
                    availableServices = getAvailableServices(networkRegistrationInfo);
                    transportType = getTransportType(networkRegistrationInfo);
                    cellIdentity = getCellIdentity(networkRegistrationInfo);
                    Log.d(TAG, "Is in service: " + inService + ", transport type: " + transportType);
                    // Only in-service cellular (WWAN) entries count; has5gInfo takes the result of
                    // the last such data entry.
                    if (inService && transportType == android.telephony.AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                        if (availableServices != null && availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                            has5gInfo = set5GAndCarrierAggregationInfo(networkRegistrationInfo);
                            handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, "");
                            examinedDataSubscription = true;
                        }
                        if (availableServices != null && availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                            handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, "");
                            examinedVoiceSubscription = true;
                        }
                    }
                }
            }
        }

        // Fields not refreshed from any entry are reset so values from an earlier service state do
        // not remain.
        if (!has5gInfo)
            set5GAndCarrierAggregationInfoToUnknown();
        if (!examinedVoiceSubscription) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if (!examinedDataSubscription) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }

        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable +
                ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);

        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC +
                ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Same walk as the Android 10 variant using the public NetworkRegistrationInfo API, which also
     * provides the registered PLMN passed to handleCellIdentity.
     */
    void handleServiceStateOnAndroid11(ServiceState serviceState) {
        List<NetworkRegistrationInfo> networkRegistrationInfoList = serviceState.getNetworkRegistrationInfoList();
        boolean has5gInfo = false;
        boolean examinedDataSubscription = false;
        boolean examinedVoiceSubscription = false;
        if (networkRegistrationInfoList != null) {
            for (NetworkRegistrationInfo networkRegistrationInfo : networkRegistrationInfoList) {
                // Only registered cellular (WWAN) entries are examined; Wi-Fi transport entries
                // are skipped.
                boolean inService = networkRegistrationInfo.isRegistered();
                int transportType = networkRegistrationInfo.getTransportType();
                if (inService && transportType == android.telephony.AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                    int networkType = networkRegistrationInfo.getAccessNetworkTechnology();
                    String networkOperator = networkRegistrationInfo.getRegisteredPlmn();
                    List<Integer> availableServices = networkRegistrationInfo.getAvailableServices();
                    CellIdentity cellIdentity = networkRegistrationInfo.getCellIdentity();
                    if (availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_DATA, networkOperator);
                        // Short-circuit: once an entry has supplied 5G info, later data entries
                        // are not parsed, so the first successful one wins.
                        if (has5gInfo || set5GAndCarrierAggregationInfo(networkRegistrationInfo))
                            has5gInfo = true;
                        examinedDataSubscription = true;
                    }
                    if (availableServices.contains(NetworkRegistrationInfo.SERVICE_TYPE_VOICE)) {
                        handleCellIdentity(cellIdentity, NetworkRegistrationInfo.SERVICE_TYPE_VOICE, networkOperator);
                        examinedVoiceSubscription = true;
                    }
                }
            }
        }

        // Clears anything this service state did not confirm.
        if (!has5gInfo)
            set5GAndCarrierAggregationInfoToUnknown();
        if (!examinedVoiceSubscription) {
            voiceMCCMNC = "";
            voiceCellMCCMNC = "";
        }
        if (!examinedDataSubscription) {
            dataMCCMNC = "";
            dataCellMCCMNC = "";
        }

        Log.d(TAG, "nrAvailable: " + nrAvailable + ", enDcAvailable: " + enDcAvailable +
                ", carrierAggregation: " + carrierAggregation + ", nrState: " + nrState);

        Log.d(TAG, "dataMCCMNC: " + dataMCCMNC + ", dataCellMCCMNC: " + dataCellMCCMNC +
                ", voiceMCCMNC: " + voiceMCCMNC + ", voiceCellMCCMNC: " + voiceCellMCCMNC);
    }

    /**
     * Processes one cell-info batch on the radio thread: resets the live radios, reports each
     * fresh registered cell, falls back to NR signal strength when no NR cell appears, corrects
     * the NR label and publishes the chosen serving cell to NetInfo.
     */
    void reportRadios(List<CellInfo> cellInfos, CellSignalStrengthNr cellSignalStrengthNr, boolean doReport) {
        Log.d(TAG, "reportRadios, cell info count " + (cellInfos != null ? cellInfos.size() : "null"));
        try {
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Live radios and the connection list start empty for every batch.
                    resetRadios();
                    connectionInfoList.clear();
                    updateNetInfo();
                    List<CellInfo> cellInfoList = cellInfos;
                    if (cellInfoList == null)
                        cellInfoList = new ArrayList<>();
                    updateNetInfo();
                    // All samples in a batch are sent only when the sampling period has passed
                    // since the last createReport; otherwise they just update the live and session
                    // objects.
                    boolean doReportSample = Time.getMonotonicTimeInMillis() - radioReportedOn > InternalSettings.radioSamplingFrequency;
                    // One timestamp in microseconds is shared by every sample in the batch and
                    // used for the age check.
                    long radioTime = Time.getWallClockTimeInMicros();
                    boolean lteRegistrationFound = false;
                    boolean nrRegistrationFound = false, anyRegistrationFound = false;
                    try {
                        int connectionNumber = 0;
                        // Cells are taken in list order, which decides which accepted cell counts
                        // as the first registration.
                        for (CellInfo cellInfo : cellInfoList) {
                            long cellInfoTimeStamp = Time.getCellInfoWallClockTimeInMicros(cellInfo);
                            // Example: batch time 500,000,000 µs and cell time 350,000,000 µs
                            // differ by 150,000,000, more than the window, so that cell is
                            // skipped.
                            if (cellInfo.isRegistered() && Math.abs(radioTime - cellInfoTimeStamp) <= GOOD_CELL_INFO_TIME_THRESHOLD) { // older cell info is rejected
                                if (cellInfo instanceof CellInfoGsm) {
                                    // connectionNumber is 1 for the first registered fresh cell, 2
                                    // for the next, and so on, whatever its type.
                                    connectionNumber++;
                                    if (report((CellInfoGsm) cellInfo, anyRegistrationFound, connectionNumber, radioTime, doReportSample)) {
                                        anyRegistrationFound = true;
                                    }
                                }
                                if (cellInfo instanceof CellInfoWcdma) {
                                    connectionNumber++;
                                    if (report((CellInfoWcdma) cellInfo, anyRegistrationFound, connectionNumber, radioTime, doReportSample)) {
                                        anyRegistrationFound = true;
                                    }
                                }
                                if (cellInfo instanceof CellInfoNr) {
                                    connectionNumber++;
                                    // Set for any registered NR cell, even one shouldReport
                                    // rejects, which suppresses the signal-only NR report below.
                                    nrRegistrationFound = true;

                                    if (report((CellInfoNr) cellInfo, anyRegistrationFound, connectionNumber, radioTime, doReportSample)) {
                                        anyRegistrationFound = true;
                                    }
                                }
                                if (cellInfo instanceof CellInfoLte) {
                                    connectionNumber++;
                                    // The LTE path gets the callback's NR snapshot so it can
                                    // choose between the 4G and 5G-NSA labels.
                                    if (report((CellInfoLte) cellInfo, cellSignalStrengthNr, anyRegistrationFound, connectionNumber, radioTime, doReportSample)) {
                                        lteRegistrationFound = true;
                                        anyRegistrationFound = true;
                                    }
                                }

                                if (cellInfo instanceof CellInfoCdma) {
                                    Log.d(TAG, "Cdma");
                                }
                                if (cellInfo instanceof CellInfoTdscdma) {
                                    Log.d(TAG, "Tdscdma");
                                }
                            }
                        }
                        Log.d(TAG, "NR detected: " + nrRegistrationFound + ", NR signal strength not null: " + (cellSignalStrengthNr != null));
                        // NR strength with no NR cell in the list is reported from signal strength
                        // alone.
                        if (!nrRegistrationFound && cellSignalStrengthNr != null) {
                            Log.d(TAG, "Reporting NR signal strength");
                            report(cellSignalStrengthNr, radioTime, signalStrengthTime,doReportSample);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }

                    // SA applies only while an NR cell was seen in this batch.
                    if (!nrRegistrationFound && NetInfo.nrState != null && NetInfo.nrState.equals("SA"))
                        NetInfo.nrState = "";

                    // Without LTE a CONNECTED label is dropped; with LTE it is recomputed from the
                    // NR strength and display override.
                    if (!lteRegistrationFound) {
                        if (NetInfo.nrState != null && NetInfo.nrState.equals("CONNECTED"))
                            NetInfo.nrState = "";
                    } else {
                        setNrStateOnAndroid12AndUp();
                    }

                    // With at least one accepted cell the update time moves forward and a primary
                    // and secondary cell are chosen from connectionInfoList.
                    if (anyRegistrationFound) {
                        lastRadioUpdateTime = radioTime;
                        ConnectionInfo primaryConnection = null, secondaryConnection = null;
                        // A cell flagged primary always takes the primary slot and moves any
                        // earlier primary to secondary; an unflagged cell becomes primary if none
                        // exists yet, else the first such becomes secondary. Example: [A
                        // unflagged, B flagged] ends with B primary and A secondary.
                        for (ConnectionInfo connectionInfo : connectionInfoList) {
                            if (connectionInfo.primaryCell) {
                                if (primaryConnection != null)
                                    secondaryConnection = primaryConnection;
                                primaryConnection = connectionInfo;
                            } else {
                                if (primaryConnection != null) {
                                    if (secondaryConnection == null)
                                        secondaryConnection = connectionInfo;
                                } else
                                    primaryConnection = connectionInfo;
                            }
                        }
                        // When no primary was chosen the call throws and NetInfo falls back to the
                        // unknown values.
                        try {
                            NetInfo.setCellInfo(primaryConnection.areaCode, primaryConnection.cellId, primaryConnection.netType, primaryConnection.arfcn, primaryConnection.asu, primaryConnection.mcc, primaryConnection.mnc, secondaryConnection != null ? secondaryConnection.cellId : -1);
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        }
                    } else {
                        // No accepted cell: NetInfo gets the unknown cell values and, without
                        // Wi-Fi, the notification's network info is cleared.
                        NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
                        if (!NetInfo.isWifiConnected() )
                            NotificationLogic.updateNetworkInfo("", 1);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when posting throws, for example before radioHandler exists; cell info is
            // cleared right away and SA is dropped.
            Log.w(TAG, e.toString());
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "", -1);
            if (NetInfo.nrState != null && NetInfo.nrState.equals("SA"))
                NetInfo.nrState = "";
        }
    }

    /**
     * Copies the date string for each technology seen at least once onto the radio, leaving the
     * others as they are.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        if (firstGSMRadioDetected > 0L) {
            radio.first2G = firstGSMRadioDetectedDateString;
        }
        if (firstWCDMARadioDetected > 0L) {
            radio.first3G = firstWCDMARadioDetectedDateString;
        }
        if (firstLTERadioDetected > 0L) {
            radio.first4G = firstLTERadioDetectedDateString;
        }
        if (firstNRRadioDetected > 0L) {
            radio.firstNR = firstNRRadioDetectedDateString;
        }
        if (firstNRSARadioDetected > 0L) {
            radio.firstNRSA = firstNRSARadioDetectedDateString;
        }
    }

    @Override
    public Radio getLatestRadio() {
        return latestRadio;
    }

    /**
     * Converts the stored microseconds to milliseconds, for example 5,000,000 µs to 5,000 ms.
     */
    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime / 1000L;
    }

    /**
     * True only while CALL_STATE_OFFHOOK is the last recorded call state.
     */
    @Override
    public boolean voiceCallOn() {
        Log.d(TAG, "callState " + (this.callState == TelephonyManager.CALL_STATE_OFFHOOK));
        return this.callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * Returns true when already running, starting or without cellular hardware; with cellular
     * hardware the registration is posted to the radio thread and false is returned until that
     * task sets started.
     */
    @Override
    public boolean start() {
        if (started || starting)
            return true;
        Log.d(TAG, "Starting");

        starting = true;
        // Null during the constructor's call, so the constructor schedules the periodic task
        // itself afterwards.
        if (periodicalReporter != null)
            handlePeriodicalReports(0);
        // A missing or finished thread is replaced, and the flag is cleared so the new one is
        // started below.
        if (radioHandlerThread == null || !radioHandlerThread.isAlive()) {
            radioHandlerThread = new HandlerThread("RadioHandlerThread");
            radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            radioHandlerThreadStarted = false;
        }
        try {
            if (!radioHandlerThreadStarted) {
                radioHandlerThread.start();
                radioHandlerThreadStarted = true;
                // getLooper blocks until the new thread has prepared its looper, so the handler
                // can be built right away.
                Looper looper = radioHandlerThread.getLooper();
                radioHandler = new Handler(looper);
            }
            if (hasCellularRadio) {
                // Forced, so the active manager exists before the posted registration uses it.
                setActiveTelephonyManager(true);
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                //noinspection deprecation
                                activeTelephonyManager.listen(myPhoneStateListener, Util.hasPreciseLocationPermission(context) ? EVENTS_TO_LISTEN : EVENTS_TO_LISTEN_NO_LOCATION);
                            } else {
                                activeTelephonyCallback = Util.hasPreciseLocationPermission(context) ?
                                        locationTelephonyCallback : noLocationTelephonyCallback;
                                activeTelephonyManager.registerTelephonyCallback(executor, activeTelephonyCallback);
                            }
                            // Only set after a successful registration; on failure starting is
                            // cleared so the periodic task can try again.
                            started = true;
                            starting = false;

                        } catch (Exception e) {
                            starting = false;
                            e.printStackTrace();
                            Log.w(TAG, e.toString());
                        }
                    }
                });
                return false;
            } else {
                // Without cellular hardware nothing has to be registered, so starting completes
                // immediately.
                started = true;
                starting = false;
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            starting = false;
            return false;
        }
    }

    /**
     * Cancels the periodic task first, even when not started, then posts the unregistration to the
     * radio thread and quits that thread with quitSafely, which still runs messages already due,
     * including that unregistration.
     */
    @Override
    public void stop() {
        Log.d(TAG, "Stopping");
        periodicalReportHandler.removeCallbacks(periodicalReporter);
        if (!started)
            return;
        try {
            if (hasCellularRadio && radioHandler != null) {
                radioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            //noinspection deprecation
                            activeTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        } else {
                            activeTelephonyManager.unregisterTelephonyCallback(activeTelephonyCallback);
                        }
                    }
                });
            }
            if (radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                radioHandlerThreadStarted = false;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        // Cleared last; onSessionStart calls are ignored from here on.
        started = false;
    }

    private NoLocationTelephonyCallback noLocationTelephonyCallback;
    private LocationTelephonyCallback locationTelephonyCallback;
    private MyCellInfoCallBack mySignalStrengthCellInfoCallBack;

    /**
     * Callback used from Android 12 on without precise location permission; it forwards data
     * connection, display info, service state and signal strengths to the outer instance and does
     * not request cell location.
     */
    private class NoLocationTelephonyCallback extends TelephonyCallback implements
            TelephonyCallback.DataActivationStateListener,
            TelephonyCallback.DataActivityListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.UserMobileDataStateListener {

        RadioLogicR radioLogic;

        NoLocationTelephonyCallback(RadioLogicR radioLogic) {
            this.radioLogic =radioLogic;
        }

        @Override
        public void onDataActivationStateChanged(int i) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDataActivationStateChanged: " + i);
        }

        @Override
        public void onDataActivity(int i) {

        }

        @Override
        public void onDataConnectionStateChanged(int i, int i1) {
            Log.d(TAG, "LocationTelephonyCallback.onDataConnectionStateChanged");
            radioLogic.onDataConnectionStateChanged(i, i1);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            Log.d(TAG, "NoLocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Log.d(TAG, "NoLocationTelephonyCallback.onServiceStateChanged");
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "NoLocationTelephonyCallback.onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "NoLocationTelephonyCallback.onUserMobileDataStateChanged: " + b);
        }
    }

    /**
     * Callback used from Android 12 on with precise location permission; it differs from the other
     * variant only by also listening for cell location.
     */
    private class LocationTelephonyCallback extends TelephonyCallback
            implements TelephonyCallback.CellLocationListener,
            TelephonyCallback.DataActivationStateListener,
            TelephonyCallback.DataActivityListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.UserMobileDataStateListener {

        RadioLogicR radioLogic;

        LocationTelephonyCallback(RadioLogicR radioLogic) {
            this.radioLogic =radioLogic;
        }



        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            Log.d(TAG, "LocationTelephonyCallback.onCellLocationChanged");
            radioLogic.onCellLocationChanged(cellLocation);
        }

        @Override
        public void onDataActivationStateChanged(int i) {
            Log.d(TAG, "LocationTelephonyCallback.onDataActivationStateChanged: " + i);
        }

        @Override
        public void onDataActivity(int i) {

        }

        @Override
        public void onDataConnectionStateChanged(int i, int i1) {
            Log.d(TAG, "LocationTelephonyCallback.onDataConnectionStateChanged");
            radioLogic.onDataConnectionStateChanged(i, i1);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            Log.d(TAG, "LocationTelephonyCallback.onDisplayInfoChanged: " + telephonyDisplayInfo.toString());
            radioLogic.onDisplayInfoChanged(telephonyDisplayInfo);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Log.d(TAG, "LocationTelephonyCallback.onServiceStateChanged");
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(TAG, "LocationTelephonyCallback.onSignalStrengthsChanged");
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onUserMobileDataStateChanged(boolean b) {
            Log.d(TAG, "LocationTelephonyCallback.onUserMobileDataStateChanged");
        }
    }

    /**
     * Exposes the SIM logic created in the constructor, which setActiveTelephonyManager notifies
     * on each manager change.
     */
    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    /**
     * Snapshot of one accepted serving cell used to choose the primary and secondary cells passed
     * to NetInfo.setCellInfo; cellId is a long, which holds the NR NCI passed by
     * report(CellInfoNr).
     */
    private class ConnectionInfo {


        void update(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            updated = true;
            this.areaCode = areaCode;
            this.cellId = cellId;
            this.netType = netType;
            this.arfcn = arfcn;
            this.asu = asu;
            this.mcc = mcc;
            this.mnc = mnc;
            this.primaryCell = primaryCell;
        }

        /**
         * Sets the unknown markers: Integer.MAX_VALUE or Long.MAX_VALUE for numbers, 0 for net
         * type, empty codes and not primary.
         */
        void reset() {
            updated = false;
            areaCode = Integer.MAX_VALUE;
            cellId = Long.MAX_VALUE;
            netType = 0;
            arfcn = Integer.MAX_VALUE;
            asu = Integer.MAX_VALUE;
            mcc = "";
            mnc = "";
            primaryCell = false;
        }

        boolean updated;
        int areaCode;
        long cellId;
        int netType;
        int arfcn;
        int asu;
        String mcc;
        String mnc;
        boolean primaryCell;

        ConnectionInfo(int areaCode, long cellId, int netType, int arfcn, int asu, String mcc, String mnc, boolean primaryCell) {
            update(areaCode, cellId, netType, arfcn, asu, mcc, mnc, primaryCell);
        }

    }

    /**
     * Listener used below Android 12; it also forwards call state, and neither event mask includes
     * LISTEN_CELL_INFO, so onCellInfoChanged is not requested by this code.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        RadioLogicR radioLogic;

        MyPhoneStateListener(RadioLogicR radioLogic) {
            this.radioLogic =radioLogic;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            radioLogic.onCallStateChanged(state, incomingNumber);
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
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            radioLogic.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            radioLogic.onSignalStrengthsChanged(signalStrength);

        }
    }

    //if precise location listens to receive location via onCellLocationChanged
    private static final int EVENTS_TO_LISTEN = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION |
            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
            PhoneStateListener.LISTEN_CALL_STATE;

    /**
     * Same as the mask above without LISTEN_CELL_LOCATION, used when precise location permission
     * is missing.
     */
    private static final int EVENTS_TO_LISTEN_NO_LOCATION = PhoneStateListener.LISTEN_SERVICE_STATE |
            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
            PhoneStateListener.LISTEN_CALL_STATE;

    /**
     * Receives the result of requestCellInfoUpdate on the executor; the NR snapshot is set just
     * before each request.
     */
    private class MyCellInfoCallBack extends TelephonyManager.CellInfoCallback {
        @Override
        public void onCellInfo(List<CellInfo> cellInfo) {
            // Hands the list and snapshot to reportRadios, which continues on the radio thread,
            // then runs the missing-coverage check with the same list on this thread.
            reportRadios(cellInfo, signalStrengthNr, false);

            long unixTime = Time.getWallClockTimeInMillis();
            missingCoverageLogic.reportMissingCoverageIfShould(cellInfo);
        }

        /**
         * Snapshot written by setNRSignalStrength before each request and read when the result
         * arrives.
         */
        CellSignalStrengthNr signalStrengthNr;
        long signalStrengthTime;
        public void setNRSignalStrength(CellSignalStrengthNr cssnr, long time) {
            this.signalStrengthNr = cssnr;
            this.signalStrengthTime = time;
        }

        /**
         * A failed request is handled as an empty batch, which clears the NetInfo cell info and
         * the SA and CONNECTED NR labels.
         */
        @Override
        public void onError(int errorCode, Throwable detail) {
            reportRadios(null, null, false);
        }

    }

}
