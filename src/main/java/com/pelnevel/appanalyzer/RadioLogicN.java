package com.pelnevel.appanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.List;

public class RadioLogicN extends PhoneStateListener implements IRadioLogic {

    private final static String TAG = "RadioLogicN";
    /**
     * Single event mask used whenever this listener registers, both in start() and after a change
     * of data SIM, so both registrations always ask for the same three callbacks.
     */
    private final static int EVENTS_TO_LISTEN = LISTEN_SERVICE_STATE
        | LISTEN_DATA_CONNECTION_STATE
        | LISTEN_SIGNAL_STRENGTHS;

    /**
     * Slots per technology for one session; once a technology has filled all 30, later readings in
     * that session still update its registered record but are not kept for the end-of-session
     * report.
     */
    private static final int MAX_SESSION_RADIO_REPORTS = 30;

    private TelephonyManager telephonyManager;
    /**
     * The manager obtained from the application context; refreshTelephonyManager falls back to it
     * whenever there is at most one active SIM.
     */
    private TelephonyManager defaultTelephonyManager;
    /**
     * Manager every query and listen() call goes through; it is swapped for a per-subscription
     * manager when more than one SIM is active, so NetInfo must be told about each swap.
     */
    private TelephonyManager activeTelephonyManager;
    private SimCardLogic simCardLogic;
    private Context context;
    private Reporter reporter;
    private NetInfo netInfo;

    // Properties needed for measuring and reporting carrier aggregation.
    private int carrierAggregation = -1;

    // Session state
    private int sessionNumber;
    /**
     * Default data subscription last seen; -1 makes the first SIM check always take the refresh
     * path.
     */
    private int subscriptionId;
    /**
     * Monotonic millis of the last single-record send, compared against the sampling frequency in
     * reportRadioIfShould.
     */
    private long lastRadioReportTime;
    /**
     * Wall-clock millis of the last reportRadio call; the periodic runnable forces a scan when
     * this is more than 5000 ms old.
     */
    private long lastRadioUpdateTime;
    /**
     * Monotonic millis of the last Wi-Fi report made while no session was open.
     */
    private long lastWifiUpdateTime;
    /**
     * Tile id and location of the last setLocation call; the id is reused when the next fix has
     * the same coordinates, skipping the tile calculation.
     */
    private long previousTileId;
    private Location previousLocation;
    /**
     * Registered-cell records, one per technology, overwritten by every reading and sent
     * individually; this class never gives them a session number.
     */
    private RadioLte radioLte;
    private RadioGsm radioGsm;
    private RadioWcdma radioWcdma;
    private RadioNr radioNr;
    /**
     * Session slot arrays filled in order from index 0 by the matching index below, and reset by
     * onSessionEnd.
     */
    private RadioLte[] radioLtes;
    private RadioGsm[] radioGsms;
    private RadioWcdma[] radioWcdmas;
    private RadioNr[] radioNrs;
    private RadioUnknown radioUnknown;
    private int radioWcdmaIndex;
    private int radioLteIndex;
    private int radioGsmIndex;
    private int radioNrIndex;
    private Radio latestRadio = null;
    private RadioWifi radioWifi = null;
    /**
     * Minimum gap in ms between Wi-Fi reports outside a session.
     */
    private long reportInterval;
    private Runnable periodicalReporter = null;
    private boolean reportUnknownRadios = false;
    /**
     * True when Wi-Fi was connected as the session started; while it holds, cellular readings fill
     * no session slots and only the Wi-Fi record is sent at session end.
     */
    private boolean wifiUpdatedOnSessionStart;
    /**
     * Created with the no-argument Handler constructor, so it runs the periodic task on the Looper
     * of the thread that builds this object.
     */
    private Handler periodicalReportHandler;
    /**
     * Set only after listen() has succeeded on the radio thread, or at once on a device without
     * telephony.
     */
    private boolean started;

    // Reused fields
    private int lastAreaCode = -1;
    private int lastCellId  = -1;
    private String lastSSID  = "";
    private String lastBSSID = "";

    private Handler mainHandler;

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private boolean hasCellularRadio;
    private TicketLogic ticketLogic;

    /**
     * -1 until the first data-connection callback; after that getAndRefreshNetType may fall back
     * to NetInfo's last stored type.
     */
    private int lastDetectedNetType = -1;

    private HandlerThread radioHandlerThread;
    private Handler radioHandler;
    private ILocationLogic locationLogic;
    /**
     * Microsecond wall-clock time each technology was first seen on this device, persisted in
     * preferences; 0 means not yet seen, and the date strings are only copied into records when
     * the time is above 0.
     */
    private long firstGSMRadioDetected = 0;
    private String firstGSMRadioDetectedDateString = "";
    private long firstWCDMARadioDetected = 0;
    private String firstWCDMARadioDetectedDateString = "";
    private long firstLTERadioDetected = 0;
    private String firstLTERadioDetectedDateString = "";
    private boolean radioHandlerThreadStarted;
    private RadioUpdateRunnable radioUpdateRunnable;
    /**
     * Guards start() between posting the registration task and that task finishing, so a second
     * call in that window does not post a second registration.
     */
    private boolean starting;
    private boolean isNrSupported;

    /**
     * Order matters here: fields and radio lists are set up before start(), because start() and
     * the periodic task read them. start() skips the timer because periodicalReporter is still
     * null at that point, so the timer is armed by the last two calls.
     */
    RadioLogicN(Context context, ILocationLogic locationLogic,
            NetInfo netInfo, Reporter reporter,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler mainHandler) {
        radioHandlerThreadStarted = false;
        radioUpdateRunnable = new RadioUpdateRunnable(this);
        starting = false;
        this.locationLogic = null;
        // The application context's service is used, so the manager is not tied to the passed
        // context's lifetime.
        this.telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.radioLte = null;
        this.radioGsm = null;
        this.radioWcdma = null;
        this.radioNr = null;
        this.firstGSMRadioDetected = 0;
        this.firstGSMRadioDetectedDateString = "";
        this.firstWCDMARadioDetected = 0;
        this.firstWCDMARadioDetectedDateString = "";
        this.firstLTERadioDetected = 0;
        this.firstLTERadioDetectedDateString = "";
        this.radioUnknown = null;
        this.latestRadio = null;
        this.wifiUpdatedOnSessionStart = false;
        this.sessionNumber = -1;
        this.subscriptionId = -1;
        this.lastAreaCode = -1;
        this.lastCellId  = -1;
        this.lastSSID  = "";
        this.lastBSSID = "";
        this.lastDetectedNetType = -1;
        this.radioWifi = null;
        this.periodicalReporter = null;
        this.reportUnknownRadios = false;
        this.carrierAggregation = -1;

        this.defaultTelephonyManager = telephonyManager;
        this.activeTelephonyManager = defaultTelephonyManager;
        this.context = context;
        simCardLogic = new SimCardLogic(context, netInfo, reporter);
        this.locationLogic = locationLogic;
        this.reporter = reporter;
        this.netInfo = netInfo;

        reportInterval = 1000;
        initializeRadioLists();
        periodicalReportHandler = new Handler();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.mainHandler = mainHandler;
        PackageManager pm = context.getPackageManager();
        // False on Wi-Fi-only devices; start() then never registers for telephony events and
        // updateNetInfo skips the MCC/MNC queries.
        hasCellularRadio = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        ticketLogic = TicketLogic.getInstance(context, locationLogic);
        isNrSupported = isNrSupported();
        Log.d(TAG, "NR supported: " + isNrSupported);
        initializeRadioDetectedFields(context);

        start();
        updateNetInfo();
        createPeriodicalReporter();
        handlePeriodicalReports();
    }

    /**
     * Reads the persisted first-detection times under the keys "GSM", "WCDMA" and "LTE",
     * defaulting to 0 when a key is absent; reportGsm, reportWcdma and reportLte write the same
     * keys the first time they see their technology.
     */
    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences pref = Util.getRadioInfoPref(context);
        firstGSMRadioDetected = pref.getLong("GSM", 0);
        firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);

        firstWCDMARadioDetected = pref.getLong("WCDMA", 0);
        firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);

        firstLTERadioDetected = pref.getLong("LTE", 0);
        firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
    }

    /**
     * Probes for the three NR telephony classes in turn with Class.forName; the first one that
     * cannot be loaded logs a warning and returns false, and true is returned only when all three
     * load.
     */
    private boolean isNrSupported() {
        try {
            // Ensure that the library includes NR feature.
            Class.forName("android.telephony.CellInfoNr");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "android.telephony.CellInfoNr not found, NR support disabled.");
            return false;
        }

        try {
            // Ensure that the library includes NR feature.
            Class.forName("android.telephony.CellIdentityNr");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "android.telephony.CellIdentityNr not found, NR support disabled.");
            return false;
        }

        try {
            // Ensure that the library includes NR feature.
            Class.forName("android.telephony.CellSignalStrengthNr");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "android.telephony.CellSignalStrengthNr not found, NR support disabled.");
            return false;
        }

    }

    /**
     * Allocates the registered records and all session slots once; later sessions reuse these
     * objects instead of allocating new ones. onSessionEnd only checks slot 0's flag, so an
     * untouched array is never sent.
     */
    private void initializeRadioLists() {
        radioNr = new RadioNr();
        radioNrs = new RadioNr[MAX_SESSION_RADIO_REPORTS];
        for (int i=0; i<MAX_SESSION_RADIO_REPORTS; ++i) {
            radioNrs[i] = new RadioNr();
            radioNrs[i].reported = true; // Set these to true in order to skip non-filled initial values
        }
        radioNrIndex = 0;

        radioLte = new RadioLte();
        radioLtes = new RadioLte[MAX_SESSION_RADIO_REPORTS];
        for (int i=0; i<MAX_SESSION_RADIO_REPORTS; ++i) {
            radioLtes[i] = new RadioLte();
            radioLtes[i].reported = true; // Set these to true in order to skip non-filled initial values
        }
        radioLteIndex = 0;

        radioGsm = new RadioGsm();
        radioGsms = new RadioGsm[MAX_SESSION_RADIO_REPORTS];
        for (int i=0; i<MAX_SESSION_RADIO_REPORTS; ++i) {
            radioGsms[i] = new RadioGsm();
            radioGsms[i].reported = true; // Set these to true in order to skip non-filled initial values
        }
        radioGsmIndex = 0;

        radioWcdma = new RadioWcdma();
        radioWcdmas = new RadioWcdma[MAX_SESSION_RADIO_REPORTS];
        for (int i=0; i<MAX_SESSION_RADIO_REPORTS; ++i) {
            radioWcdmas[i] = new RadioWcdma();
            radioWcdmas[i].reported = true; // Set these to true in order to skip non-filled initial values
        }
        radioWcdmaIndex = 0;
    }

    /**
     * Pushes the active manager and its operator codes into NetInfo, which the fill methods read
     * back as subscriber and network MCC/MNC, so it runs before each scan.
     */
    private void updateNetInfo() {
        netInfo.setTelephonyManager(activeTelephonyManager);
        if (hasCellularRadio) {
            netInfo.setNetworkMccMnc(activeTelephonyManager.getNetworkOperator());
            netInfo.setSubscriberMccMnc(activeTelephonyManager.getSimOperator());
        }
    }

    /**
     * Built once and reused; handlePeriodicalReports re-posts this same instance, which is what
     * removeCallbacks relies on to cancel it.
     */
    private void createPeriodicalReporter() {
        if (periodicalReporter == null)
            periodicalReporter = new Runnable() {
                public void run() {
                    // Retries registration when an earlier start() failed or stop() cleared the
                    // started flag.
                    if (!started) {
                        start();
                    }
                    if (sessionNumber == -1) { // Session is inactive
                        // Outside a session Wi-Fi is sampled here on a timer, with a refresh of
                        // NetInfo's Wi-Fi data first; inside a session the Wi-Fi record is handled
                        // by onSessionStart and onSessionEnd.
                        if (Time.getMonotonicTimeInMillis() - lastWifiUpdateTime
                            > reportInterval) {

                            if (updateWifiRadio(true)) {
                                lastWifiUpdateTime = Time.getMonotonicTimeInMillis();
                                report(radioWifi);
                            }
                        }
                   }
                    long currentWallClockMillis = Time.getWallClockTimeInMillis();
                    // If no scan has run for 5 s, for example because signal-strength callbacks
                    // stopped, a scan is queued on the radio thread with no SignalStrength, so GSM
                    // bit error rate becomes Integer.MAX_VALUE and LTE uses only per-cell values.
                    if (currentWallClockMillis - lastRadioUpdateTime > 5000
                        && radioHandler != null) {
                        radioHandler.post(new Runnable() {
                            public void run() {
                                reportRadio(null);
                            }
                        });
                    }
                    handlePeriodicalReports();
                }
            };
    }

    /**
     * Removing before posting keeps at most one pending run, so calls from both start() and the
     * runnable do not stack timers; each cycle also asks for a fresh location for the next
     * records.
     */
    private void handlePeriodicalReports() {
        requestLocationUpdate();
        periodicalReportHandler.removeCallbacks(periodicalReporter);
        periodicalReportHandler.postDelayed(periodicalReporter, 5000);
    }

    /**
     * Copies the first-seen date of each technology already detected onto the record; technologies
     * never seen leave the record's fields as they are.
     */
    private void setFirstRadioDetectedInfo(Radio radio) {
        if (firstGSMRadioDetected > 0) {
            radio.first2G = firstGSMRadioDetectedDateString;
        }
        if (firstWCDMARadioDetected > 0) {
            radio.first3G = firstWCDMARadioDetectedDateString;
        }
        if (firstLTERadioDetected > 0) {
            radio.first4G = firstLTERadioDetectedDateString;
        }
    }

    /**
     * Only records with session number -1 are sent here; session slots and a radioUnknown taken
     * during a session wait for onSessionEnd. The time check throttles sends: if the setting were
     * 10000, a send at 0 ms would block readings at 5000 ms and allow one at 10001 ms.
     */
    private void reportRadioIfShould(Radio radio) {
        Log.d(TAG, "Aggressive mode: " + InternalSettings.aggressiveMode +
            ", radioSamplingFrequency: " + InternalSettings.radioSamplingFrequency);
        long currentMonotonicMillis = Time.getMonotonicTimeInMillis();
        if (radio.sessionNumber == -1 &&
            currentMonotonicMillis - lastRadioReportTime > InternalSettings.radioSamplingFrequency) {
            reporter.report(radio);
            radio.reported = true;
            lastRadioReportTime = currentMonotonicMillis;
            Log.d(TAG, "Creating radio report:\n" + radio.toString());
        }
    }

    /**
     * Attaches the current location before sending; a null record is ignored.
     */
    private void report(RadioWifi radio) {
        if (radio == null) return;
        setLocation(null, radio);
        reporter.report(radio);
    }

    private void setLocation(Radio radio) {
        setLocation(radio, null);
    }

    private void setLocation(RadioWifi radio) { setLocation(null, radio); }

    /**
     * Exactly one of the two records is expected to be non-null for the timestamp; the
     * one-argument overloads guarantee that. The location is looked up for the record's own
     * timestamp, not for now.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {

        long timestamp = radio == null ? radioWifi.timeStamp : radio.timeStamp;
        Location location = locationLogic.getGoodRadioLocation(timestamp);
        // With no usable fix the record's location fields are cleared rather than left from an
        // earlier reading, and a new fix is requested for the next sample.
        if (location == null) {
            if (radio != null) radio.resetLocation();
            if (radioWifi != null) radioWifi.resetLocation();
            requestLocationUpdate();
            return;
        }

        long locationRequestTime = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Missing optional values get sentinels: -1 for accuracy, speed and vertical accuracy, and
        // negative infinity for altitude.
        float accuracy = location.hasAccuracy()
                ? location.getAccuracy()
                : -1;
        // Location time in millis is scaled by 1000 to microseconds, matching the record
        // timestamps.
        long locationTimestamp = Time.getLocationWallClockTimeInMillis(location) * 1000;
        float speed = location.hasSpeed()
                ? location.getSpeed()
                : -1;
        double altitude = location.hasAltitude()
                ? location.getAltitude()
                : Double.NEGATIVE_INFINITY;
        // Vertical accuracy exists only from API 26, so older devices always store -1.
        float verticalAccuracy = Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()
                ? location.getVerticalAccuracyMeters()
                : -1;

        long tileId;
        // Only an exact coordinate match reuses the cached tile id; a fix that moved even
        // slightly, or the first fix, recalculates it.
        if (previousLocation == null ||
            previousLocation.getLatitude() != latitude ||
            previousLocation.getLongitude() != longitude) {
            tileId = Tile.calculateTileId(latitude, longitude, 17.5);
            previousTileId = tileId;
        } else { // If location was the same, no need to recalculate tileId
            tileId = previousTileId;
        }

        previousLocation = location;

        if (radio != null) {
            radio.setLocationInfo(
                latitude,
                longitude,
                accuracy,
                locationTimestamp,
                speed,
                altitude,
                verticalAccuracy,
                locationRequestTime,
                tileId);
        }
        if (radioWifi != null) {
            radioWifi.setLocationInfo(
                latitude,
                longitude,
                accuracy,
                locationTimestamp,
                speed,
                altitude,
                verticalAccuracy,
                locationRequestTime,
                tileId);
        }
    }

    /**
     * Fills one GSM record from the cell info. The timestamp is set before setLocation because
     * setLocation reads it, and reported is cleared so a session slot counts as filled.
     */
    private void setRadioValues(RadioGsm radio, long timeStamp, int netType,
        CellIdentityGsm cellIdentityGsm, CellInfoGsm cellInfo,
        SignalStrength signalStrength) {
        CellSignalStrengthGsm cellSignalStrength = cellInfo.getCellSignalStrength();
        radio.timeStamp = timeStamp;
        setLocation(radio);
        radio.reported = false;
        // Below API 28 the integer getters are used and turned into strings; from 28 the string
        // getters are used directly.
        radio.cellMCC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityGsm.getMcc())
            : cellIdentityGsm.getMccString();
        radio.cellMNC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityGsm.getMnc())
            : cellIdentityGsm.getMncString();

        radio.subscriberMCC = netInfo.getSubscriberMcc();
        radio.subscriberMNC = netInfo.getSubscriberMnc();
        radio.networkMCC = netInfo.getNetworkMcc();
        radio.networkMNC = netInfo.getNetworkMnc();
        radio.netType = netType;
        // The bit error rate comes from the callback's SignalStrength; scans started by the
        // periodic task pass null, which stores Integer.MAX_VALUE.
        radio.ber = (signalStrength != null
                ? signalStrength.getGsmBitErrorRate()
                : Integer.MAX_VALUE);
        radio.cellId = cellIdentityGsm.getCid();
        radio.areaCode = cellIdentityGsm.getLac();
        radio.arfcn = cellIdentityGsm.getArfcn();
        radio.receivePower = cellSignalStrength.getDbm();
        // No RSSI is read for GSM; Integer.MAX_VALUE is the class's marker for a value that is not
        // available.
        radio.rssi = Integer.MAX_VALUE;
        radio.asu = getValidAsu(cellSignalStrength.getAsuLevel());
        radio.signalStrength = cellSignalStrength.getLevel();

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * Handles one registered GSM cell: records the first detection, fills the registered record
     * and, during a non-Wi-Fi session with free slots, the next session slot. registeredReported
     * carries across the cells of one scan, so only the first registered cell updates NetInfo and
     * the notification, while later ones still overwrite the record. Always returns true.
     */
    private boolean reportGsm(CellInfoGsm cellInfoGsm,
        SignalStrength signalStrength, long timeStamp, boolean registeredReported) {
        Log.d(TAG, "GSM signal detected");
        // The first GSM sighting is kept in memory and in preferences, so later runs keep the
        // original date.
        if (firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = timeStamp;
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStamp);
            Util.setRadioInfoPref("GSM", timeStamp);
        }
        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
        int netType = getAndRefreshNetType();
        RadioGsm registeredCellRadio = radioGsm;
        RadioGsm sessionCellRadio = null;
        // A slot is taken and the index advanced before filling; with 30 slots used,
        // sessionCellRadio stays null and only the registered record is updated.
        if (sessionNumber > -1 && wifiUpdatedOnSessionStart == false
            && radioGsmIndex < MAX_SESSION_RADIO_REPORTS) {
            sessionCellRadio = radioGsms[radioGsmIndex];
            sessionCellRadio.sessionNumber = sessionNumber;
            ++radioGsmIndex;
        }

        setRadioValues(registeredCellRadio, timeStamp, netType, cellIdentityGsm, cellInfoGsm,
            signalStrength);
        if (sessionCellRadio != null) {
            setRadioValues(sessionCellRadio, timeStamp, netType, cellIdentityGsm, cellInfoGsm,
                signalStrength);
        }

        latestRadio = registeredCellRadio;

        if (registeredReported == false) {
            registeredReported = true;
            netInfo.setCellInfo(registeredCellRadio.areaCode,
                registeredCellRadio.cellId,
                registeredCellRadio.netType,
                registeredCellRadio.arfcn,
                registeredCellRadio.asu,
                registeredCellRadio.cellMCC,
                registeredCellRadio.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());

            // The 2G text and receive power are shown only when Wi-Fi is not connected.
            if (!netInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("2G", registeredCellRadio.receivePower);
            }
        }

        reportRadioIfShould(registeredCellRadio);
        return registeredReported;
    }

    /**
     * Same as the GSM fill, but power and level come from the cell's own WCDMA signal strength,
     * and no bit error rate or RSSI is set.
     */
    private void setRadioValues(RadioWcdma radio, long timeStamp, int netType,
        CellIdentityWcdma cellIdentityWcdma, CellInfoWcdma cellInfo,
        CellSignalStrengthWcdma cellSignalStrength) {
        radio.timeStamp = timeStamp;
        setLocation(radio);
        radio.reported = false;
        radio.cellMCC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityWcdma.getMcc())
            : cellIdentityWcdma.getMccString();
        radio.cellMNC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityWcdma.getMnc())
            : cellIdentityWcdma.getMncString();

        radio.subscriberMCC = netInfo.getSubscriberMcc();
        radio.subscriberMNC = netInfo.getSubscriberMnc();
        radio.networkMCC = netInfo.getNetworkMcc();
        radio.networkMNC = netInfo.getNetworkMnc();
        radio.netType = netType;
        radio.cellId = cellIdentityWcdma.getCid();
        radio.areaCode = cellIdentityWcdma.getLac();
        radio.uarfcn = cellIdentityWcdma.getUarfcn();
        radio.signalStrength = cellSignalStrength.getLevel();
        radio.receivePower = cellSignalStrength.getDbm();
        radio.asu = getValidAsu(cellSignalStrength.getAsuLevel());

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * WCDMA version of reportGsm, with the same slot, first-detection and registeredReported
     * rules.
     */
    private boolean reportWcdma(CellInfoWcdma cellInfoWcdma,
        SignalStrength signalStrength, long timeStamp, boolean registeredReported) {
        Log.d(TAG, "WCDMA signal detected");
        if (firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = timeStamp;
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStamp);
            Util.setRadioInfoPref("WCDMA", timeStamp);
        }
        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();
        int netType = getAndRefreshNetType();
        RadioWcdma registeredCellRadio = radioWcdma;
        RadioWcdma sessionCellRadio = null;

        if (sessionNumber > -1 && wifiUpdatedOnSessionStart == false
            && radioWcdmaIndex < MAX_SESSION_RADIO_REPORTS) {
            sessionCellRadio = radioWcdmas[radioWcdmaIndex];
            sessionCellRadio.sessionNumber = sessionNumber;
            ++radioWcdmaIndex;
        }

        setRadioValues(registeredCellRadio, timeStamp, netType,
            cellIdentityWcdma, cellInfoWcdma, cellSignalStrength);
        if (sessionCellRadio != null) {
            setRadioValues(sessionCellRadio, timeStamp, netType,
                cellIdentityWcdma, cellInfoWcdma, cellSignalStrength);
        }

        latestRadio = registeredCellRadio;
        if (registeredReported == false) {
            registeredReported = true;
            // The UARFCN goes in the same setCellInfo position as the GSM ARFCN.
            netInfo.setCellInfo(registeredCellRadio.areaCode,
                registeredCellRadio.cellId,
                registeredCellRadio.netType,
                registeredCellRadio.uarfcn,
                registeredCellRadio.asu,
                registeredCellRadio.cellMCC,
                registeredCellRadio.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());

            if (!netInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("3G", registeredCellRadio.receivePower);
            }
        }
        reportRadioIfShould(registeredCellRadio);
        return registeredReported;
    }

    /**
     * Fills one LTE record. On API 29+ the callback's SignalStrength is scanned and the last LTE
     * entry kept, and that is used only where the per-cell value reads as Integer.MAX_VALUE.
     */
    private void setRadioValues(RadioLte radio, long timeStamp, int netType,
        CellIdentityLte cellIdentityLte, CellInfoLte cellInfo, SignalStrength signalStrength) {
        radio.timeStamp = timeStamp;
        setLocation(radio);
        radio.reported = false;

        CellSignalStrengthLte cellSignalStrength = cellInfo.getCellSignalStrength();

        CellSignalStrengthLte cellSignalStrengthLte = null;
        // A missing method is logged and any other failure is ignored; both leave
        // cellSignalStrengthLte null, so only per-cell values are used.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (signalStrength != null) {
                    // Get signal strength of Lte connected cell
                    List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                    for (CellSignalStrength cellStrength : cellSignalStrengths) {
                        if (cellStrength instanceof CellSignalStrengthLte) {
                            cellSignalStrengthLte = (CellSignalStrengthLte) cellStrength;
                        }
                    }
                }
            }
        } catch (NoSuchMethodError e) {
            android.util.Log.d(TAG, e.toString());
        } catch (Exception e) {
        }


        radio.cellMCC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityLte.getMcc())
            : cellIdentityLte.getMccString();
        radio.cellMNC = Build.VERSION.SDK_INT < 28
            ? Integer.toString(cellIdentityLte.getMnc())
            : cellIdentityLte.getMncString();

        radio.subscriberMCC = netInfo.getSubscriberMcc();
        radio.subscriberMNC = netInfo.getSubscriberMnc();
        radio.networkMCC = netInfo.getNetworkMcc();
        radio.networkMNC = netInfo.getNetworkMnc();
        radio.netType = netType;
        radio.cellId = cellIdentityLte.getCi();
        // The cell identity is split into base station and the low 8 bits as sector: 0x1A2B3C
        // (1715004) gives base 0x1A2B (6699) and sector 0x3C (60). An unknown identity of
        // Integer.MAX_VALUE makes both parts Integer.MAX_VALUE.
        if (radio.cellId < Integer.MAX_VALUE) {
            radio.baseStationId = radio.cellId >> 8;
            radio.sectorId = radio.cellId & 0xff;
        } else {
            radio.baseStationId = Integer.MAX_VALUE;
            radio.sectorId = Integer.MAX_VALUE;
        }
        radio.areaCode = cellIdentityLte.getTac();
        radio.earfcn = cellIdentityLte.getEarfcn();
        radio.signalStrength = cellSignalStrength.getLevel();
        radio.asu = getValidAsu(cellSignalStrength.getAsuLevel());
        radio.dbm = cellSignalStrength.getDbm();
        // From API 26 the public getters are used; if the per-cell RSSNR is unknown and the
        // SignalStrength LTE entry exists, CQI, RSRP, RSRQ and RSSNR are all taken from that entry
        // together.
        if (Build.VERSION.SDK_INT >= 26) {
            radio.rssnr = cellSignalStrength.getRssnr();
            if (radio.rssnr == Integer.MAX_VALUE && cellSignalStrengthLte != null) {
                radio.cqi = cellSignalStrengthLte.getCqi();
                radio.rsrp = cellSignalStrengthLte.getRsrp();
                radio.rsrq = cellSignalStrengthLte.getRsrq();
                radio.rssnr = cellSignalStrengthLte.getRssnr();
            } else {
                radio.cqi = cellSignalStrength.getCqi();
                radio.rsrp = cellSignalStrength.getRsrp();
                radio.rsrq = cellSignalStrength.getRsrq();
            }
        } else {
            // Before API 26 the values are read from private fields by reflection, and each field
            // that cannot be read becomes Integer.MAX_VALUE.
            radio.rsrp = getIntValueOfReflectedField(cellSignalStrength, "mRsrp");
            radio.rsrq = getIntValueOfReflectedField(cellSignalStrength, "mRsrq");
            radio.cqi = getIntValueOfReflectedField(cellSignalStrength, "mCqi");
            radio.rssnr = getIntValueOfReflectedField(cellSignalStrength, "mRssnr");
        }
        // The RSSI getter exists from API 29; older versions read the private field instead.
        if (Build.VERSION.SDK_INT >= 29) {
            radio.rssi = cellSignalStrength.getRssi();
            if (radio.rssi == Integer.MAX_VALUE && cellSignalStrengthLte != null) {
                radio.rssi = cellSignalStrengthLte.getRssi();
            }
        } else {
            radio.rssi = getIntValueOfReflectedField(cellSignalStrength, "mRssi");
        }
        radio.carrierAggregation = this.carrierAggregation;

        setFirstRadioDetectedInfo(radio);
    }

    /**
     * LTE version of reportGsm; the notification shows RSRP rather than dBm, and latestRadio is
     * set after the NetInfo update.
     */
    private boolean reportLte(CellInfoLte cellInfoLte,
        SignalStrength signalStrength, long timeStamp, boolean registeredReported) {
        Log.d(TAG, "LTE signal detected");
        if (firstLTERadioDetected == 0) {
            firstLTERadioDetected = timeStamp;
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(timeStamp);
            Util.setRadioInfoPref("LTE", timeStamp);
        }

        int netType = getAndRefreshNetType();
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
        Log.d(TAG, "RadioLte, should report: true");
        Log.d(TAG, "Radio lte should be reported: true");

        RadioLte shouldReportToDevboard = radioLte;
        RadioLte sessionCellRadio = null;
        Log.d(TAG, "Session number: " + sessionNumber
            + ", wifiUpdatedOnSessionStart: " + wifiUpdatedOnSessionStart
            + ", shouldReport: true"
            + " radioLteIndex: " + radioLteIndex);
        if (sessionNumber > -1 && wifiUpdatedOnSessionStart == false
            && radioLteIndex < MAX_SESSION_RADIO_REPORTS) {
            Log.d(TAG, "radioLteIndex: " + radioLteIndex);
            sessionCellRadio = radioLtes[radioLteIndex];
            sessionCellRadio.sessionNumber = sessionNumber;
            ++radioLteIndex;
        }

        setRadioValues(shouldReportToDevboard, timeStamp, netType,
            cellIdentityLte, cellInfoLte, signalStrength);
        if (sessionCellRadio != null) {
            setRadioValues(sessionCellRadio, timeStamp, netType,
                cellIdentityLte, cellInfoLte, signalStrength);
        }

        if (registeredReported == false) {
            registeredReported = true;
            netInfo.setCellInfo(shouldReportToDevboard.areaCode,
                shouldReportToDevboard.cellId,
                shouldReportToDevboard.netType,
                shouldReportToDevboard.earfcn,
                shouldReportToDevboard.asu,
                shouldReportToDevboard.cellMCC,
                shouldReportToDevboard.cellMNC);
            Log.d(TAG, "Operator:" + activeTelephonyManager.getNetworkOperatorName());
            NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());

            if (!netInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("4G", shouldReportToDevboard.rsrp);
            }
        }

        latestRadio = shouldReportToDevboard;
        reportRadioIfShould(shouldReportToDevboard);
        return registeredReported;
    }

    /**
     * True only when the net type is one of the GSM types and the cell's MCC/MNC matches the
     * network operator; the int overload is used below API 28.
     */
    boolean shouldReport(CellIdentityGsm cellIdentityGsm, int netType) {
        if (GSM_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= 28) {
                return shouldReport(cellIdentityGsm.getMccString(), cellIdentityGsm.getMncString());
            } else {
                return shouldReport(cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc());
            }
        }
        return false;
    }

    /**
     * WCDMA variant of the same check, with the WCDMA net type set.
     */
    boolean shouldReport(CellIdentityWcdma cellIdentityWcdma, int netType) {
        if (WCDMA_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= 28)
                return shouldReport(
                    cellIdentityWcdma.getMccString(),
                    cellIdentityWcdma.getMncString());
            else
                return shouldReport(
                    cellIdentityWcdma.getMcc(),
                    cellIdentityWcdma.getMnc());
        }
        return false;
    }

    /**
     * LTE variant of the same check, with the LTE net type set.
     */
    boolean shouldReport(CellIdentityLte cellIdentityLte, int netType) {
        if (LTE_NET_TYPES.contains(netType)) {
            if (Build.VERSION.SDK_INT >= 28)
                return shouldReport(
                    cellIdentityLte.getMccString(),
                    cellIdentityLte.getMncString());
            else
                return shouldReport(
                    cellIdentityLte.getMcc(),
                    cellIdentityLte.getMnc());
        }
        return false;
    }

    /**
     * NR variant; only the string getters are used, with no version branch.
     */
    boolean shouldReport(CellIdentityNr cellIdentityNr, int netType) {
        if (NR_NET_TYPES.contains(netType)) {
            return shouldReport(
                cellIdentityNr.getMccString(),
                cellIdentityNr.getMncString());
        }
        return false;
    }

    /**
     * Compares cell codes with the network's codes as strings, so "05" and "5" differ. A null code
     * returns false. One extra pair is accepted: network MCC "244" with MNC "45" or "46" matches a
     * cell with MCC "244" and MNC "05".
     */
    boolean shouldReport(String cellMcc, String cellMnc) {

        Log.d(TAG, cellMcc + ":" + netInfo.getNetworkMcc()
            + " - " + cellMnc + ":" + netInfo.getNetworkMnc());
        if (cellMcc == null || cellMnc == null) {
            return false;
        }

        if (netInfo.getNetworkMcc().equals(cellMcc)
            && netInfo.getNetworkMnc().equals(cellMnc)) {
            return true;
        } else if (netInfo.getNetworkMcc().equals("244") && cellMcc.equals("244")
            && (netInfo.getNetworkMnc().equals("45")
            || netInfo.getNetworkMnc().equals("46"))
            && cellMnc.equals("05")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Integer comparison used below API 28, where leading zeros of the MNC are already lost on
     * both sides.
     */
    boolean shouldReport(int cellMcc, int cellMnc) {
        Log.d(TAG, cellMcc + ":" + netInfo.getNetworkMccInteger()
            + " - " + cellMnc + ":" + netInfo.getNetworkMncInteger());
        return (netInfo.getNetworkMccInteger() == cellMcc
            && netInfo.getNetworkMncInteger() == cellMnc);
    }

    /**
     * Reads the current network type, falling back to 0 if the call throws. A 0 after any
     * data-connection callback returns NetInfo's last stored type without overwriting it; any
     * other value, or 0 before that callback, is stored. Example: after an LTE data connection, a
     * read of 0 still returns the LTE type.
     */
    private int getAndRefreshNetType() {
        int netType = 0;
        try {
            netType = activeTelephonyManager.getNetworkType();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        if (netType == 0 && lastDetectedNetType > -1) {
            netType = netInfo.getLastNetworkType();
        } else {
            refreshLastNetworkType(netType);
        }
        return netType;
    }

    /**
     * Fills the single Wi-Fi record from NetInfo when Wi-Fi is connected and returns true.
     * Coordinates are zeroed and accuracy set to -1, so callers attach a location afterward; when
     * Wi-Fi is not connected the old record is left as is and false is returned.
     */
    private boolean updateWifiRadio(boolean refresh) {
        if (refresh) {
            netInfo.refreshWifiInfo();
        }
        if (netInfo.isWifiConnected()) {
            if (radioWifi == null) radioWifi = new RadioWifi();
            radioWifi.sessionNumber = sessionNumber;
            radioWifi.timeStamp = Time.getWallClockTimeInMicros();
            radioWifi.BSSID = netInfo.getBSSID();
            radioWifi.SSID = netInfo.getSSID();
            radioWifi.linkSpeed = netInfo.getWifiLinkSpeed();
            radioWifi.signalStrength = netInfo.getWifiSignalStrength();
            radioWifi.frequency = netInfo.getWifiFrequency();
            radioWifi.latitude = 0;
            radioWifi.longitude = 0;
            radioWifi.locationAccuracy = -1;
            netInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * Scans every cell the active manager reports and routes each registered, recent one to the
     * matching report method. Runs on the radio thread, from the signal-strength runnable or the
     * periodic task.
     */
    private void reportRadio(SignalStrength rsignalStrength) {
        List<CellInfo> cellInfos = null;
        // Cell info is only requested with fine location permission; without it the list stays
        // null and the scan ends on the unknown-radio path.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            cellInfos = activeTelephonyManager.getAllCellInfo();
        }
        long currentTimeMicros = Time.getDeviceWallClockTimeInMicros();
        lastRadioUpdateTime = Time.getWallClockTimeInMillis();

        boolean registeredReported = false;

        if (cellInfos != null) {
            Log.d(TAG, "Got " + cellInfos.size() + " cell infos");
            for (CellInfo info : cellInfos) {
                if (info == null) continue;
                long cellInfoTimestampMicros = Time.getCellInfoWallClockTimeInMicros(info);
                boolean registered = info.isRegistered();
                // Age of the cell data in ms; readings older than 120000 ms are skipped. Example:
                // now 1,000,000,000 µs and cell time 870,000,000 µs gives 130,000 ms, so that cell
                // is ignored.
                long cellInfoAgeMillis = (currentTimeMicros - cellInfoTimestampMicros)/1000;

                Log.d(TAG, "Cell info registered: " + registered + ", time difference (s): " + (currentTimeMicros -cellInfoTimestampMicros)/1000000);
                if (info.isRegistered() && cellInfoAgeMillis <= 120000) {
                    // Each cell is handled in its own try, so one entry that throws does not stop
                    // the rest; the "|| registeredReported" keeps the flag true once any cell
                    // succeeded.
                    try {
                        if (info instanceof CellInfoGsm) {
                            registeredReported = reportGsm((CellInfoGsm)info, rsignalStrength,
                                currentTimeMicros, registeredReported) || registeredReported;
                        } else if (info instanceof CellInfoWcdma) {
                            registeredReported = reportWcdma((CellInfoWcdma)info, rsignalStrength,
                                currentTimeMicros, registeredReported) || registeredReported;
                        } else if (info instanceof CellInfoLte) {
                            registeredReported = reportLte((CellInfoLte)info, rsignalStrength,
                                currentTimeMicros, registeredReported) || registeredReported;
                        } else if (info instanceof CellInfoCdma) {
                            // CDMA cells are not reported
                        } else {
                            // Not supported.
                            Log.d(TAG, "Couldn't recognize cell info type");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
        else
        {
            Log.w(TAG, "Unable to get cell infos");
        }

        // No registered GSM, WCDMA or LTE cell was used: the unknown record becomes latestRadio
        // and NetInfo gets empty sentinel cell values. It is sent only when reportUnknownRadios is
        // set, which this class initialises to false.
        if(!registeredReported) {
            if (radioUnknown == null) {
                radioUnknown = new RadioUnknown(netInfo.isWifiConnected());
            } else {
                radioUnknown.wifi = netInfo.isWifiConnected();
            }
            radioUnknown.sessionNumber = sessionNumber;
            latestRadio = radioUnknown;
            netInfo.setCellInfo(-1, -1,0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");

            if (!netInfo.isWifiConnected()) {
                NotificationLogic.updateNetworkInfo("", 1);
            }
            if (reportUnknownRadios) {
                reportRadioIfShould(radioUnknown);
            }
        }
    }

    /**
     * One shared instance posted on every signal-strength callback; it refreshes the SIM and
     * NetInfo before scanning so operator codes match the current subscription. If it is posted
     * again before running, each run uses the latest stored strength.
     */
    private class RadioUpdateRunnable implements Runnable {
        private SignalStrength signalStrength;
        private RadioLogicN radioLogic;

        RadioUpdateRunnable(RadioLogicN logic) {
            radioLogic = logic;
        }

        void setSignalStrength(SignalStrength value) {
            signalStrength = value;
        };

        public void run() {
            radioLogic.refreshTelephonyManagerIfSimIsChanged();
            radioLogic.updateNetInfo();
            radioLogic.reportRadio(signalStrength);
        }
    }

    /**
     * Reads a private int field of the LTE signal object; any failure, such as a missing field,
     * gives Integer.MAX_VALUE, the same marker as an unavailable value.
     */
    private int getIntValueOfReflectedField(CellSignalStrengthLte cellSignalStrength, String fieldName) {
        try {
            Field f = cellSignalStrength.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.getInt(cellSignalStrength);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    private void refreshTelephonyManagerIfSimIsChanged() {
        refreshTelephonyManagerIfSimIsChanged(true);
    }

    /**
     * Acts on the first call or when the default data subscription changes. On change the listener
     * is removed from the old manager, the manager is replaced, and it re-registers only when
     * updateOnSimChange is true; start() passes false because it registers itself next. The
     * operator and the SIM change are reported in both cases.
     */
    private void refreshTelephonyManagerIfSimIsChanged(boolean updateOnSimChange) {
        int currentSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        boolean simChanged = subscriptionId != currentSubscriptionId;
        if (subscriptionId == -1 || simChanged) {
            if (simChanged && this.activeTelephonyManager != null) {
                this.activeTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
            subscriptionId = currentSubscriptionId;
            refreshTelephonyManager();
            if (simChanged && updateOnSimChange) {
                this.activeTelephonyManager.listen(this, EVENTS_TO_LISTEN);
            }
            NotificationLogic.updateOperator(this.activeTelephonyManager.getNetworkOperatorName());
            simCardLogic.reportSimChange(context, subscriptionId);
        }
    }

    /**
     * With more than one active SIM a manager bound to the current subscription is created;
     * otherwise the default one is used.
     */
    private void refreshTelephonyManager() {
        if (Util.getActiveSimCount(this.defaultTelephonyManager) > 1) {
            this.activeTelephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
        } else {
            this.activeTelephonyManager = this.defaultTelephonyManager;
        }
        netInfo.setTelephonyManager(activeTelephonyManager);
    }

    private void refreshLastNetworkType(int currentNetworkType) {
        netInfo.setLastNetworkType(currentNetworkType);
    }

    /**
     * The location request always runs on mainHandler's thread, whichever thread asks.
     */
    private void requestLocationUpdate() {
        mainHandler.post(new Runnable() {
            public void run() {
                locationLogic.requestLocationUpdate();
            }
        });
    }

    /**
     * Idempotent while started or starting, and always returns true; success or failure shows
     * later through the started flag. The thread and handler are created once and reused across
     * restarts until stop() drops them.
     */
    public boolean start() {
        if (!started && !starting) {
            starting = true;
            if (periodicalReporter != null)
                handlePeriodicalReports();
            if (radioHandlerThread == null) {
                radioHandlerThread = new HandlerThread("RadioHandlerThread");
                radioHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            }
            try {
                if (!radioHandlerThreadStarted) {
                    radioHandlerThread.start();
                    radioHandlerThreadStarted = true;
                }
                if (radioHandler == null) {
                    radioHandler = new Handler(radioHandlerThread.getLooper());
                }

                // Wi-Fi-only devices are marked started without any telephony registration.
                if (!hasCellularRadio) { // WLANonly device, does not have cellular radio.
                    started = true;
                    starting = false;
                    return true;
                }

                final RadioLogicN radioLogic = this;
                // Registration runs on the radio thread so the callbacks and all scans share one
                // thread. A failure here resets both flags, which lets the periodic task try
                // again.
                radioHandler.post(new Runnable() {
                    public void run() {
                        refreshTelephonyManagerIfSimIsChanged(false);
                        int currentNetType = 0;
                        try {
                            currentNetType = activeTelephonyManager.getNetworkType();
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                        }
                        refreshLastNetworkType(currentNetType);
                        try {
                            activeTelephonyManager.listen(radioLogic, EVENTS_TO_LISTEN);
                            starting = false;
                            started = true;
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                            starting = false;
                            started = false;
                        }
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                starting = false;
                started = false;
            }
        }
        return true;
    }

    /**
     * The unregister is posted to the radio thread so it runs after work already queued there, and
     * quitSafely still lets that message run before the looper exits. When removeHandlerThread is
     * true the handler is dropped, so later callbacks that post to it fail and are caught.
     */
    private void stopListening(final boolean removeHandlerThread) {
        if (!started) return;
        try {
            if (hasCellularRadio) {
                if (radioHandler != null) {
                    final RadioLogicN radioLogic = this;
                    radioHandler.post(new Runnable() {
                        public void run() {
                            activeTelephonyManager.listen(radioLogic, PhoneStateListener.LISTEN_NONE);
                        }
                    });
                }
            }
            if (removeHandlerThread && radioHandlerThread != null) {
                radioHandlerThread.quitSafely();
                // A HandlerThread can be started only once, so start() builds a new one.
                radioHandlerThread = null;
                radioHandlerThreadStarted = false;
                radioHandler = null;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        started = false;
    }

    /**
     * The timer is cancelled first so it cannot restart listening after the stop.
     */
    public void stop() {
        periodicalReportHandler.removeCallbacks(periodicalReporter);
        stopListening(true);
    }

    public Radio getLatestRadio() {
        return latestRadio;
    }

    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdateTime;
    }

    /**
     * Ignored when not started. The session fields are set on the radio thread, in the same queue
     * as scans, so no scan sees a half-set session. Wi-Fi is checked without a refresh, and when
     * connected the Wi-Fi record gets a location at once.
     */
    @Override
    public void onSessionStart(final int newSessionNumber) {
        if (!started) {
            return;
        }
        try {
            radioHandler.post(new Runnable() {
                public void run() {
                    updateNetInfo();
                    sessionNumber = newSessionNumber;
                    wifiUpdatedOnSessionStart = updateWifiRadio(false);
                    if (wifiUpdatedOnSessionStart) {
                        setLocation(radioWifi);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Runs on the radio thread when it can take the work, else on the caller's thread. If the
     * bearer is not supported, nothing is sent, but all session state is still cleared.
     */
    @Override
    public void onSessionEnd(final boolean supportedBearer) {
        // Called from another thread, the method re-posts itself to the radio thread and returns.
        // If there is no handler, or the post fails because the looper has quit, it runs directly
        // on the caller's thread.
        if (radioHandler != null && Looper.myLooper() != radioHandler.getLooper()
            && radioHandler.post(new Runnable() {
                public void run() {
                    onSessionEnd(supportedBearer);
                }
            })) {
            return;
        }
        Log.d(TAG, "Session ended: " + supportedBearer);
        if (supportedBearer) {
            // The Wi-Fi record is re-stamped with the session number and a current location before
            // it is sent.
            if (wifiUpdatedOnSessionStart) {
                // Session was closed and wifi has active connection -> set wifi info for the last returned radioWifi
                radioWifi.sessionNumber = sessionNumber;
                setLocation(radioWifi);
                reporter.report(radioWifi);
            } else {
                // Wifi was not active when session was opened > Send all stored cellular info objects

                if (!radioWcdmas[0].reported) {
                    Log.d(TAG, "Reporting session radio wcdmas");
                    reporter.report(radioWcdmas);
                }

                if (!radioGsms[0].reported) {
                    Log.d(TAG, "Reporting session radio gsms");
                    reporter.report(radioGsms);
                }

                if (!radioLtes[0].reported) {
                    Log.d(TAG, "Reporting session radio ltes");
                    reporter.report(radioLtes);
                }

                if (!radioNrs[0].reported) {
                    Log.d(TAG, "Reporting session radio nrs");
                    reporter.report(radioNrs);
                }
            }
        }
        // Every slot is marked reported whether or not it was sent, so a later session never sends
        // stale readings, and the indexes and session number go back to their idle values.
        int index = 0;
        for (RadioWcdma radioWcdma : radioWcdmas) {
            radioWcdmas[index++].reported = true;
        }
        index = 0;
        for (RadioNr radioNr : radioNrs) {
            radioNrs[index++].reported = true;
        }
        index = 0;
        for (RadioLte radioLte : radioLtes) {
            radioLtes[index++].reported = true;
        }
        index = 0;
        for (RadioGsm radioGsm : radioGsms) {
            radioGsms[index++].reported = true;
        }
        wifiUpdatedOnSessionStart = false;
        radioWcdmaIndex = 0;
        radioLteIndex = 0;
        radioGsmIndex = 0;
        radioNrIndex = 0;
        sessionNumber = -1;
    }

    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    @Override
    public boolean voiceCallOn() {
        return false;
    }

    /**
     * Called by the telephony framework. Bandwidths are only logged here. The remaining work runs
     * on the radio thread; if radioHandler is still null the post throws and carrier aggregation
     * is set to unknown.
     */
    @Override
    public void onServiceStateChanged(final ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);

        Log.d(TAG, serviceState.toString());

        if (Build.VERSION.SDK_INT >= 28) {
            int[] bandwidths = serviceState.getCellBandwidths();
            if (bandwidths != null) { // Log cell bandwidths into debug view.
                for (int i=0; i<bandwidths.length; ++i) {
                    Log.d(TAG, Integer.toString(bandwidths[i]));
                }
            }
        }

        final RadioLogicN radioLogic = this;
        try {
            radioHandler.post(new Runnable() {
                public void run() {

                    if (serviceState.getState() != ServiceState.STATE_OUT_OF_SERVICE
                        && serviceState.getState() != ServiceState.STATE_POWER_OFF) {
                        // From API 25 carrier aggregation is read from a private field; if that
                        // fails the state's text form is searched, and a value found in neither
                        // place becomes -1.
                        if (Build.VERSION.SDK_INT >= 25) {
                            try {
                                // Read carrier aggregation usage through reflection.
                                Field carrierAggregationField = serviceState.getClass()
                                    .getDeclaredField("mIsUsingCarrierAggregation");
                                carrierAggregationField.setAccessible(true);
                                if (carrierAggregationField.getBoolean(serviceState)) {
                                    radioLogic.carrierAggregation = 1;
                                } else {
                                    radioLogic.carrierAggregation = 0;
                                }
                            } catch (Exception e) {
                                // Attempt to parse if the value is included in the string presentation of serviceState
                                String serviceStateText = serviceState.toString();

                                if (serviceStateText.contains("UsingCarrierAggregation=true")) {
                                    radioLogic.carrierAggregation = 1;
                                } else if (serviceStateText.contains("UsingCarrierAggregation=false")) {
                                    radioLogic.carrierAggregation = 0;
                                } else {
                                    radioLogic.carrierAggregation = -1;
                                }
                            }
                        }

                        // While in service the SIM and NetInfo are refreshed, but no cell scan is
                        // started here.
                        refreshTelephonyManagerIfSimIsChanged();
                        updateNetInfo();
                    } else {
                        // Out of service or powered off, mark radio as unknown
                        if (radioUnknown == null) {
                            radioUnknown = new RadioUnknown(netInfo.isWifiConnected());
                        } else {
                            radioUnknown.wifi = netInfo.isWifiConnected();
                        }
                        latestRadio = radioUnknown;
                    }
                }
            });
        } catch (Exception e) {
            this.carrierAggregation = -1;
        }
    }

    /**
     * Only connecting or connected states keep the reported network type; any other state stores
     * 0. Because lastDetectedNetType is now at least 0, getAndRefreshNetType can fall back to the
     * stored type afterwards.
     */
    @Override
    public void onDataConnectionStateChanged(final int state, final int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        try {
            radioHandler.post(new Runnable() {
                public void run() {
                    int dataNetworkType = 0;
                    boolean connected = false;
                    if (state == TelephonyManager.DATA_CONNECTING
                        || state == TelephonyManager.DATA_CONNECTED) {
                        dataNetworkType = networkType;
                        connected = true;

                    }
                    lastDetectedNetType = dataNetworkType;
                    refreshLastNetworkType(dataNetworkType);
                    refreshTelephonyManagerIfSimIsChanged();
                    updateNetInfo();
                    if (connected) {
                        NotificationLogic.updateOperator(activeTelephonyManager.getNetworkOperatorName());
                    } else {
                        NotificationLogic.updateOperator("");
                    }
                    // Without Wi-Fi the notification's Wi-Fi and network text are cleared on every
                    // data-connection change.
                    if (!netInfo.isWifiConnected()) {
                        NotificationLogic.updateWifiInfo(false, "");
                        NotificationLogic.updateNetworkInfo("", 1);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * The main trigger for cell scans: the new strength is stored in the shared runnable, which is
     * then queued on the radio thread. If the thread is not running the post fails and is only
     * logged.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        radioUpdateRunnable.setSignalStrength(signalStrength);
        try {
            radioHandler.post(radioUpdateRunnable);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Keeps ASU values from 0 to 31 and the value 99 as they are; anything else, for example 40 or
     * -1, becomes Integer.MAX_VALUE.
     */
    private int getValidAsu(int rawAsuLevel) {
        if ((rawAsuLevel >= 0 && rawAsuLevel <= 31) || rawAsuLevel == 99) {
            return rawAsuLevel;
        } else {
            return Integer.MAX_VALUE;
        }
    }
}
