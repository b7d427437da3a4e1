package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Telephony listener that turns signal-strength, service-state and data-connection callbacks into
 * a current Radio snapshot. A self-rescheduling runnable reports that snapshot every
 * reportInterval ms outside sessions. Radios sampled during a session are buffered and sent when
 * the session ends.
 */
class RadioLogicLegacy extends PhoneStateListener implements IRadioLogic {

    private static final String TAG = "RadioLogicLegacy";

    /**
     * These fields are static and shared by every instance; each constructor call overwrites them.
     */
    private static boolean rapidSendingEnabled;
    private static ILocationLogic locationLogic;
    private static Reporter reporter;

    private boolean started = false;
    private boolean listening = false;
    private String instanceId = UUID.randomUUID().toString();
    private Context context;
    private TelephonyManager telephonyManager;
    private SimCardLogic simCardLogic;

    private int events;
    private static Radio radio;
    private Radio lastRadio;
    private static RadioWifi radioWifi;
    private static NetInfo netInfo;
    private long lastRadioUpdate;
    private boolean wifUpdatedOnSessionStart = false; // Set when wifi info was updated at session start; wifi is then reported at session end instead of cell radios.

    private RadioGsm[] radioGsms;
    private RadioWcdma[] radioWcdmas;
    private RadioLte[] radioLtes;
    /**
     * -1 means no session is running. onSessionStart sets it and onSessionEnd restores it.
     */
    private int sessionNumber = -1;
    private int radioWcdmaIndex;
    private int radioGsmIndex;
    private int radioLteIndex;

    /**
     * Start at -1 so the first radio seen by requestLocationUpdateIfShould always differs and
     * triggers a location request.
     */
    private int lastAreaCode = -1;
    private int lastCellId = -1;

    private long firstGSMRadioDetected = 0;
    private long firstWCDMARadioDetected = 0;
    private long firstLTERadioDetected = 0;

    private String firstGSMRadioDetectedDateString;
    private String firstWCDMARadioDetectedDateString;
    private String firstLTERadioDetectedDateString;

    private static Location previousLocation;
    private static long previousTileId;

    private String lastSSID = "";
    private String lastBSSID = "";

    private static long lastRadioReport;
    private long reportInterval;
    private Handler reportHandler;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;
    private Handler mainHandler;
    private boolean reportAllChanges;

    /**
     * Runs every reportInterval ms. It only reports while no session is active, because during a
     * session cell samples are buffered by addReportIfSessionIsRunning instead.
     */
    private Runnable reportRadio = new Runnable() {
        @Override
        public void run() {
            // try to start if not listening
            if (!listening) {
                // A listener registration that failed earlier is retried here on every tick, so
                // losing registration once does not stop updates for good.
                tryToStartListener();
            }
            if (started) {
                if (sessionNumber == -1) { // Not in session
                    setLocation();
                    lastRadioReport = Time.getMonotonicTimeInMillis();
                    // A RadioUnknown is only sent when rapid sending is on; in normal mode,
                    // periods with no identified cell produce no cell report.
                    if (rapidSendingEnabled || !(radio instanceof RadioUnknown)) {
                        // -1 marks the report as taken outside any session.
                        radio.sessionNumber = -1;
                        reporter.report(radio);
                    }
                    if (updateWifiRadio()) {
                        reporter.report(radioWifi);
                    }
                }
            }
            // Reschedules unconditionally, so the loop keeps running whether or not the listener
            // is started.
            handleRadioReports();
        }
    };

    RadioLogicLegacy(Context context, InternalSettings settings, Reporter reporter, ILocationLogic locationLogic, NetInfo netInfo, PelnevelSDKInternalListener pelnevelSDKInternalListener, Handler mainHandler) {
        initializeRadioArrays();

        this.context = context;
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        NetInfo.setTelephonyManager(telephonyManager);
        this.netInfo = netInfo;
        this.simCardLogic = new SimCardLogic(context, this.netInfo, reporter);
        simCardLogic.reportSimChange(telephonyManager);

        this.events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;
        // Only Android API level 17 or more.
        this.events |= PhoneStateListener.LISTEN_CELL_INFO;

        this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;

        reportHandler = new Handler();
        this.mainHandler = mainHandler;

        this.reportAllChanges = settings.shouldReportAllRadios();
        this.rapidSendingEnabled = settings.isRapidSendingEnabled();

        this.locationLogic = locationLogic;
        this.reporter = reporter;

        // Start with a RadioUnknown so getLatestRadio and the report loop never see a null radio
        // before the first callback.
        this.radio = new RadioUnknown(NetInfo.isWifiConnected());

        if (rapidSendingEnabled) {
            reportInterval = settings.getRapidSendingInterval();
        } else {
            // Without rapid sending, the loop ticks once per second.
            reportInterval = 1000;
        }
        initializeRadioDetectedFields(context);
        // Starts the report loop right away; the first tick runs after one reportInterval, even
        // before start() is called.
        handleRadioReports();
    }

    private void initializeRadioDetectedFields(Context context) {
        SharedPreferences radioInfoPref = Util.getRadioInfoPref(context);

        firstGSMRadioDetected = radioInfoPref.getLong("GSM", 0);
        firstWCDMARadioDetected = radioInfoPref.getLong("WCDMA", 0);
        firstLTERadioDetected = radioInfoPref.getLong("LTE", 0);
    }

    /**
     * Each technology gets a fixed pool of 20 reusable slots for samples taken during a session.
     * reported = true marks a slot as holding nothing to send. Slots fill from index 0, so
     * onSessionEnd can test slot 0 alone to know whether anything was buffered.
     */
    private void initializeRadioArrays() {
        radioGsmIndex = 0;
        radioGsms = new RadioGsm[20];
        for (int i = 0; i < 20; i++) {
            radioGsms[i] = new RadioGsm();
            radioGsms[i].reported = true;
        }
        radioWcdmaIndex = 0;
        radioWcdmas = new RadioWcdma[20];
        for (int i = 0; i < 20; i++) {
            radioWcdmas[i] = new RadioWcdma();
            radioWcdmas[i].reported = true;
        }
        radioLteIndex = 0;
        radioLtes = new RadioLte[20];
        for (int i = 0; i < 20; i++) {
            radioLtes[i] = new RadioLte();
            radioLtes[i].reported = true;
        }
    }

    /**
     * While wifi is connected, -1 is stored instead of the cellular network type.
     */
    private void refreshLastNetworkType(int currentNetworkType) {
        netInfo.refresh(false);
        if (NetInfo.isWifiConnected()) {
            currentNetworkType = -1;
        }
        NetInfo.setLastNetworkType(currentNetworkType);
    }

    private boolean starting = false;

    /**
     * The starting flag makes a re-entrant call return true while a start is still in progress,
     * instead of registering twice.
     */
    public boolean start() {
        if (started || starting) {
            return true;
        } else {
            starting = true;
            updateNetInfo();
            refreshLastNetworkType(telephonyManager.getNetworkType());
            started = tryToStartListener();
            starting = false;
            return started;
        }
    }

    public void stop() {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        started = false;
    }

    @Override
    public Radio getLatestRadio() {
        return radio;
    }

    @Override
    public long getLastRadioUpdateTime() {
        return lastRadioUpdate;
    }

    /**
     * If wifi is connected when a session starts, a wifi snapshot with location is taken.
     * wifUpdatedOnSessionStart then stops cell samples from being buffered, and at session end the
     * wifi record is sent instead of cell radios.
     */
    @Override
    public void onSessionStart(int sessionNumber) {
        this.sessionNumber = sessionNumber;
        netInfo.refresh(false);
        wifUpdatedOnSessionStart = false;
        if (updateWifiRadio()) {
            wifUpdatedOnSessionStart = true;
            setLocation(radioWifi);
        }
    }

    @Override
    public void onSessionEnd(boolean sendingEnabled) {
        if (sendingEnabled) {
            if (wifUpdatedOnSessionStart) {
                radioWifi.sessionNumber = sessionNumber;
                setLocation(radioWifi);
                reporter.report(radioWifi);
            } else {
                // Slot 0 unreported means at least one sample of this technology was buffered,
                // because slots are filled in order.
                if (!radioWcdmas[0].reported) {
                    reporter.report(radioWcdmas);
                }
                if (!radioLtes[0].reported) {
                    reporter.report(radioLtes);
                }
                if (!radioGsms[0].reported) {
                    reporter.report(radioGsms);
                }
            }
        }
        // set radio reports "reported"
        for (RadioWcdma r: radioWcdmas) {
            r.reported = true;
        }
        for (RadioLte r: radioLtes) {
            r.reported = true;
        }
        for (RadioGsm r: radioGsms) {
            r.reported = true;
        }
        wifUpdatedOnSessionStart = false;
        radioWcdmaIndex = 0;
        radioLteIndex = 0;
        radioGsmIndex = 0;
        // Back to -1, so the report loop resumes background reports.
        this.sessionNumber = -1;
    }

    @Override
    public SimCardLogic getSimCardLogic() {
        return simCardLogic;
    }

    /**
     * Any exception from registration is logged and reported as false. The report loop then
     * retries on its next tick.
     */
    boolean tryToStartListener() {
        try {
            telephonyManager.listen(this, events);
            listening = true;
        } catch (Exception e) {
            listening = false;
            Log.w(TAG, e.toString());
            return false;
        }
        return true;
    }

    private void handleRadioReports() {
        requestLocationUpdate();
        reportHandler.postDelayed(reportRadio, reportInterval);
    }

    /**
     * Refreshes the shared wifi record from NetInfo only while wifi is connected. Location is
     * reset to 0/0 with accuracy -1 so a stale fix is not carried over; callers attach a fresh
     * location afterwards. Returns false and leaves the record untouched when wifi is off.
     */
    private boolean updateWifiRadio() {
        if (NetInfo.isWifiConnected()) {
            if (radioWifi == null) {
                radioWifi = new RadioWifi();
            }
            radioWifi.sessionNumber = -1;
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

    private void updateNetInfo() {
        NetInfo.setNetworkMccMnc(telephonyManager.getNetworkOperator());
        NetInfo.setSubscriberMccMnc(telephonyManager.getSimOperator());
    }

    void reportSignalStrength(SignalStrength signalStrength, long timeStampMicros) {
        Log.d(TAG, "" + Build.VERSION.SDK_INT);

        lastRadioUpdate = Time.getMonotonicTimeInMillis();   // set the signal strength update time
        Time.getWallClockTimeInMicros();
        reportSignalStrengthOnApi17AndLater(signalStrength, timeStampMicros);
    }

    /**
     *  Reports radio information from the registered cell.
     */
    private void reportSignalStrengthOnApi17AndLater(SignalStrength signalStrength, long timeStampMicros) {

        Log.d(TAG, "Reporting on SDK level " + Build.VERSION.SDK_INT);

        // Only the registered serving cell is used. A null result (no permission, no cells)
        // becomes RadioUnknown with the sentinel cell info below.
        CellInfo cellInfo = getCurrentCellInfo();
        int netType = telephonyManager.getNetworkType();

        if (cellInfo == null) {
            radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
            // Sentinel cell info for "no cell": area and cell id -1, network type 0, channel and
            // asu Integer.MAX_VALUE, empty MCC/MNC.
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            return;
        }
        if (cellInfo instanceof CellInfoLte) {
            Log.d(TAG, "Lte");
            // Try the cell info first, then fall back to the signal strength object.
            boolean success = setOrUpdateLteRadio(cellInfo, timeStampMicros);
            // If the CellInfoLte reading is unusable, the values are read through reflection from
            // the SignalStrength object instead.
            if (!success) {
                success = setOrUpdateLteRadio(signalStrength, timeStampMicros, Time.getCellInfoWallClockTimeInMicros(cellInfo));
            }
            if (success) {
                if (firstLTERadioDetected == 0) {
                    firstLTERadioDetected = timeStampMicros;
                    Util.setRadioInfoPref("LTE", timeStampMicros);
                }
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                int earfcn = Integer.MAX_VALUE;
                // Channel numbers are only read from API 24 on; below that, Integer.MAX_VALUE
                // stands for unavailable.
                if (Build.VERSION.SDK_INT >= 24) {
                    earfcn = cellIdentity.getEarfcn();
                }
                String cellMcc = Integer.toString(cellIdentity.getMcc());
                String cellMnc = Integer.toString(cellIdentity.getMnc());

                String networkOperator = telephonyManager.getNetworkOperator();
                String networkMnc = null, networkMcc = null;
                // The operator string is a 3-digit MCC followed by the MNC, e.g. "24491" gives MCC
                // "244" and MNC "91". substring(0, 3) assumes any non-empty value has at least
                // three characters.
                if (networkOperator != null && !networkOperator.isEmpty()) {
                    networkMcc = networkOperator.substring(0, 3);
                    networkMnc = networkOperator.substring(3);
                }
                String simOperator = telephonyManager.getSimOperator();
                String simMnc = null, simMcc = null;
                if (simOperator != null && !simOperator.isEmpty()) {
                    simMcc = simOperator.substring(0, 3);
                    simMnc = simOperator.substring(3);
                }
                int ci = cellIdentity.getCi();
                int cid = Integer.MAX_VALUE;
                int areaCode = Integer.MAX_VALUE;
                // Integer.MAX_VALUE means the cell identity is unavailable, so area code and cid
                // keep that value. Otherwise the upper bits form the area code and the low 8 bits
                // the cid. For example, ci 27440068 gives areaCode 107187 and cid 196.
                if (ci < Integer.MAX_VALUE) {
                    areaCode = ci >> 8;
                    cid = ci & 255;
                }
                ((RadioLte) radio).setLteCellInfo(areaCode, cid, ci, cellIdentity.getTac(), cellMcc, cellMnc, simMcc, simMnc, networkMcc, networkMnc, netType);
                setLocation(radio);
                addReportIfSessionIsRunning(radio);
                NetInfo.setCellInfo(((Radio) radio).areaCode, ((Radio) radio).cellId, ((Radio) radio).netType, earfcn, ((Radio) radio).asu, cellMcc, cellMnc);
            } else {
                radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
                NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            }
            return;
        }
        if (cellInfo instanceof CellInfoGsm) {
            int asu = signalStrength.getGsmSignalStrength();
            // GSM asu is valid in 0..31 (99 means unknown). Out-of-range readings skip the whole
            // update and leave the previous radio in place.
            if (asu > 31) {
                return;
            }
            if (firstGSMRadioDetected == 0) {
                firstGSMRadioDetected = timeStampMicros;
                Util.setRadioInfoPref("GSM", timeStampMicros);
            }
            CellInfoGsm gsm = (CellInfoGsm) cellInfo;
            CellIdentityGsm cellIdentity = gsm.getCellIdentity();
            CellSignalStrengthGsm gsmSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();

            int bsic = -1;
            // BSIC is only available from API 24; -1 otherwise.
            if (Build.VERSION.SDK_INT >= 24) {
                bsic = cellIdentity.getBsic();
            }

            int cid = cellIdentity.getCid();
            int areaCode = cellIdentity.getLac();
            int ber = signalStrength.getGsmBitErrorRate();
            int dbm = gsmSignalStrength.getDbm();

            int SSAsu = gsmSignalStrength.getAsuLevel();
            String cellMcc = Integer.toString(cellIdentity.getMcc());
            String cellMnc = Integer.toString(cellIdentity.getMnc());

            String networkOperator = telephonyManager.getNetworkOperator();
            String networkMnc = null, networkMcc = null;
            if (networkOperator != null && !networkOperator.isEmpty()) {
                networkMcc = networkOperator.substring(0, 3);
                networkMnc = networkOperator.substring(3);
            }
            String simOperator = telephonyManager.getSimOperator();
            String simMnc = null, simMcc = null;
            if (simOperator != null && !simOperator.isEmpty()) {
                simMcc = simOperator.substring(0, 3);
                simMnc = simOperator.substring(3);
            }
            int arfcn = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= 24) {
                arfcn = cellIdentity.getArfcn();
            }

            setOrCreateGsmRadio(signalStrength.getLevel(), bsic, cid, areaCode,
                    cellMcc, cellMnc, simMcc, simMnc, networkMcc, networkMnc,
                    arfcn, Integer.MAX_VALUE, ber, dbm, netType, SSAsu, timeStampMicros);

            NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, arfcn, ((Radio) radio).asu, cellMcc, cellMnc);
            setLocation(radio);
            addReportIfSessionIsRunning(radio);
            return;
        }
        if (cellInfo instanceof CellInfoWcdma) {
            CellSignalStrengthWcdma wcdmaSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
            int asu = wcdmaSignalStrength.getAsuLevel();
            // Same rule as GSM: asu above 31 is treated as no reading and the update is skipped.
            if (asu > 31) {
                return;
            }
            int dbm = wcdmaSignalStrength.getDbm();

            CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
            CellIdentityWcdma cellIdentity = wcdma.getCellIdentity();
            int uarfcn = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= 24) { // from Nougat (API24) we have UARFCN
                uarfcn = cellIdentity.getUarfcn();
            }
            int cid = cellIdentity.getCid();
            int areaCode = cellIdentity.getLac();
            String cellMcc = Integer.toString(cellIdentity.getMcc());
            String cellMnc = Integer.toString(cellIdentity.getMnc());

            String networkOperator = telephonyManager.getNetworkOperator();
            String networkMnc = null, networkMcc = null;
            if (networkOperator != null && !networkOperator.isEmpty()) {
                networkMcc = networkOperator.substring(0, 3);
                networkMnc = networkOperator.substring(3);
            }
            String simOperator = telephonyManager.getSimOperator();
            String simMnc = null, simMcc = null;
            if (simOperator != null && !simOperator.isEmpty()) {
                simMcc = simOperator.substring(0, 3);
                simMnc = simOperator.substring(3);
            }
            setOrCreateWcdmaRadio(wcdmaSignalStrength.getLevel(), -1, cid, areaCode,
                    cellMcc, cellMnc, simMcc, simMnc, networkMcc, networkMnc,
                    asu, dbm, uarfcn, netType, timeStampMicros, Time.getCellInfoWallClockTimeInMicros(cellInfo));
            NetInfo.setCellInfo(radio.areaCode, radio.cellId, radio.netType, uarfcn, ((Radio) radio).asu, cellMcc, cellMnc);

            setLocation(radio);
            addReportIfSessionIsRunning(radio);
            return;
        }

        if (cellInfo instanceof CellInfoCdma) {
            radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
            NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
            return;
        }
        radio = new RadioUnknown(InterfaceStats.mode == InterfaceStats.Mode.WIFI);
        NetInfo.setCellInfo(-1, -1, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, "", "");
    }

    /**
     * Sets the signal strength information of RadioLte from the LTE cell info if its ASU level is valid.
     */
    private boolean setOrUpdateLteRadio(CellInfo cellInfo, long timeStampMicros) {
        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        int asu = cellSignalStrengthLte.getAsuLevel();
        int dbm = cellSignalStrengthLte.getDbm();
        // LTE asu is valid in 0..97. Anything outside, including 99 for unknown, returns false so
        // the caller can try the SignalStrength fallback.
        if (!(asu < 0 || asu > 97)) {
            // Only readable from SDK level 26 or more.
            if (Build.VERSION.SDK_INT >= 26) {
                int sigStr = cellSignalStrengthLte.getRsrp();
                int rsrq = cellSignalStrengthLte.getRsrq();
                int cqi = cellSignalStrengthLte.getCqi();
                int rssnr = cellSignalStrengthLte.getRssnr();
                setOrCreateLteRadio(cellSignalStrengthLte.getLevel(), asu, rsrq, sigStr, cqi, rssnr, dbm, timeStampMicros, Time.getCellInfoWallClockTimeInMicros(cellInfoLte));
                return true;
            } else {
                // Below API 26 the RSRP/RSRQ/CQI/RSSNR getters do not exist, so the platform's
                // private fields are read directly. If a field is missing, this returns false.
                try {

                    // Get the private fields in a class CellSignalStrengthLte when the device SDK level is below 26.
                    Field rsrpField = cellSignalStrengthLte.getClass().getDeclaredField("mRsrp");
                    Field rsrqField = cellSignalStrengthLte.getClass().getDeclaredField("mRsrq");
                    Field cqiField = cellSignalStrengthLte.getClass().getDeclaredField("mCqi");
                    Field rssnrField = cellSignalStrengthLte.getClass().getDeclaredField("mRssnr");

                    // Make the private field accessible.
                    rsrpField.setAccessible(true);
                    rsrqField.setAccessible(true);
                    cqiField.setAccessible(true);
                    rssnrField.setAccessible(true);

                    // Get the values stored in the fields from the object.
                    Integer rsrq = rsrqField.getInt(cellSignalStrengthLte);
                    Integer sigStr = rsrpField.getInt(cellSignalStrengthLte);
                    Integer cqi = cqiField.getInt(cellSignalStrengthLte);
                    Integer rssnr = rssnrField.getInt(cellSignalStrengthLte);

                    // Set the Radio with the values supplied by the fields.
                    setOrCreateLteRadio(cellSignalStrengthLte.getLevel(), asu, rsrq, sigStr, cqi, rssnr, dbm, timeStampMicros, Time.getCellInfoWallClockTimeInMicros(cellInfoLte));
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.w(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
        return false;
    }

    /**
     * Reads LTE values from hidden SignalStrength methods and fields through reflection. Any
     * missing method or field, access error or exception inside the invoked method returns false.
     */
    private boolean setOrUpdateLteRadio(SignalStrength signalStrength, long timeStampMicros, long cellInfoTimeStampMicros) {
        try {
            Method getLteAsuLevel = signalStrength.getClass().getDeclaredMethod("getLteAsuLevel");
            getLteAsuLevel.setAccessible(true);
            Integer asu = (Integer) getLteAsuLevel.invoke(signalStrength);
            Method getLteDbm = null;
            // If getLteDbm is missing, dbm stays Integer.MAX_VALUE and the other values are still
            // used.
            Integer dbm = Integer.MAX_VALUE;
            try {
                getLteDbm = signalStrength.getClass().getDeclaredMethod("getLteDbm");
                getLteDbm.setAccessible(true);
                dbm = (Integer) getLteDbm.invoke(signalStrength);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, e.toString());
            }
            if (asu >= 0 && asu <= 97) {
                Field mLteSignalStrength = signalStrength.getClass().getDeclaredField("mLteSignalStrength");
                Field mLteRsrp = signalStrength.getClass().getDeclaredField("mLteRsrp");
                Field mLteRsrq = signalStrength.getClass().getDeclaredField("mLteRsrq");
                Field mLteCqi = signalStrength.getClass().getDeclaredField("mLteCqi");
                Field mLteRssnr = signalStrength.getClass().getDeclaredField("mLteRssnr");
                mLteSignalStrength.setAccessible(true);
                mLteRsrp.setAccessible(true);
                mLteRsrq.setAccessible(true);
                mLteCqi.setAccessible(true);
                mLteRssnr.setAccessible(true);
                Integer sigStr = mLteSignalStrength.getInt(signalStrength);
                Integer rsrp = mLteRsrp.getInt(signalStrength);
                Integer rsrq = mLteRsrq.getInt(signalStrength);
                Integer cqi = mLteCqi.getInt(signalStrength);
                Integer rssnr = mLteRssnr.getInt(signalStrength);

                // All -1 or all Integer.MAX_VALUE means no LTE measurement is present, and a
                // signal strength of 99 means unknown; none of these create a radio.
                if (sigStr == -1 && rsrp == -1 && rsrq == -1 && cqi == -1 ||
                        sigStr == Integer.MAX_VALUE && rsrp == Integer.MAX_VALUE && rsrq == Integer.MAX_VALUE && cqi == Integer.MAX_VALUE ||
                        sigStr == 99) {
                    return false;
                }
                // rsrq goes in the quality slot and rsrp in the signal-strength slot of
                // setOrCreateLteRadio.
                setOrCreateLteRadio(signalStrength.getLevel(), asu, rsrq, rsrp, cqi, rssnr, dbm, timeStampMicros, cellInfoTimeStampMicros);
                return true;
            }
        }  catch (NoSuchMethodException e) {
            Log.w(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.toString());
        }
        return false;
    }

    private CellInfo getCurrentCellInfo() {
        // getAllCellInfo needs location permission, so without coarse location the cell is treated
        // as unknown.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<CellInfo> list = telephonyManager.getAllCellInfo();
        if (list == null || list.size() == 0) {
            return null;
        } else {
            for (CellInfo info : list) {
                // The first registered entry is taken; neighbour cells are ignored.
                if (info.isRegistered()) {
                    return info;
                }
            }
        }
        return null;
    }


    // location is automatically requested if either areaCode or cellId is different from the latest
    void requestLocationUpdateIfShould(Radio latest) {
        if (latest == null || lastAreaCode != latest.areaCode || lastCellId != latest.cellId) {
            requestLocationUpdate();
        }
        if (latest != null) {
            lastAreaCode = latest.areaCode;
            lastCellId = latest.cellId;
        }
    }

    /**
     * Request location update from the location logic
     */
    private void requestLocationUpdate(){
        // The location request is posted to mainHandler, so it runs on that handler's thread, not
        // on the caller's.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestLocationUpdate();
            }
        });
    }

    private void setLocation(Radio radio) {
        setLocation(radio, null);
    }
    private void setLocation(RadioWifi radio) {
        setLocation(null, radio);
    }
    /**
     * Either argument may be null. With no good location, the location is cleared on the
     * instance's radio and wifi records (not on the arguments), and a new fix is requested.
     */
    private void setLocation(Radio radio, RadioWifi radioWifi) {
        Location location = locationLogic.getGoodLocation();
        if (location == null) {
            if (this.radio != null) this.radio.resetLocation();
            if (this.radioWifi != null ) this.radioWifi.resetLocation();
            requestLocationUpdate();
            return;
        }
        long locationTime = locationLogic.getLocationRequestTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = (location.hasAccuracy() ? location.getAccuracy() : -1f);
        // The location time is in milliseconds and is multiplied by 1000 to match the microsecond
        // timestamps.
        long locationTimeMicros = Time.getLocationWallClockTimeInMillis(location) * 1000L;
        float speed = (location.hasSpeed() ? location.getSpeed() : -1f);
        double altitude = (location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY);
        // Vertical accuracy exists only from API 26 (O); -1 otherwise.
        float verticalAccuracy = (location.hasAltitude() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? location.getVerticalAccuracyMeters() : -1f;

        long tileId;
        // The tile id is cached for an unchanged latitude/longitude so it is not recomputed on
        // every report. The cache is static and shared by all instances.
        if (previousLocation != null && (previousLocation.getLatitude() == latitude && previousLocation.getLongitude() == longitude)) {
            tileId = previousTileId;
        } else {
            tileId = Tile.calculateTileId(latitude, longitude, 17.5);
            previousTileId = tileId;
        }
        previousLocation = location;
        if (radio != null) radio.setLocationInfo(latitude, longitude, accuracy, locationTimeMicros, speed, altitude, verticalAccuracy, locationTime, tileId);
        if (radioWifi != null) radioWifi.setLocationInfo(latitude, longitude, accuracy, locationTimeMicros, speed, altitude, verticalAccuracy, locationTime, tileId);
    }

    private void setLocation() {
        setLocation(radio, radioWifi);
    }


    private int getMxCIntegerFromMxCString(String MxCStringValue) {
        if (MxCStringValue != null) {
            return Integer.parseInt(MxCStringValue);
        }
        return Integer.MAX_VALUE;
    }

    private void setRadio(Radio radio) {
        this.radio = radio;
    }

    private void reportRadio() {
        setLocation();
        radio.timeStamp = Time.getWallClockTimeInMicros();
        radio.sessionNumber = sessionNumber;
        reporter.report(radio);
    }


    /**
     * Buffers a copy, not the live object, because radio is updated in place by later callbacks.
     * Once a technology's 20 slots are used, further samples in that session are dropped.
     */
    private void addReportIfSessionIsRunning(Radio radio) {
        if (sessionNumber >= 0 && !wifUpdatedOnSessionStart) {
            if (radio instanceof RadioGsm && radioGsmIndex < radioGsms.length) {
                RadioGsm gsm = radioGsms[radioGsmIndex];
                gsm.copyValues((RadioGsm) radio);
                gsm.sessionNumber = sessionNumber;
                gsm.reported = false;
                radioGsmIndex++;
                return;
            }
            if (radio instanceof RadioWcdma && radioWcdmaIndex < radioWcdmas.length) {
                RadioWcdma wcdma = radioWcdmas[radioWcdmaIndex];
                wcdma.copyValues((RadioWcdma) radio);
                wcdma.reported = false;
                wcdma.sessionNumber = sessionNumber;
                radioWcdmaIndex++;
                return;
            }
            if (radio instanceof RadioLte && radioLteIndex < radioLtes.length) {
                RadioLte lte = radioLtes[radioLteIndex];
                lte.copyValues((RadioLte) radio);
                lte.reported = false;
                lte.sessionNumber = sessionNumber;
                radioLteIndex++;
                return;
            }
        }
    }

    private void setFirstRadioDetectedInfo(Radio r) {
        if (firstGSMRadioDetected > 0) {
            r.first2G = firstGSMRadioDetectedDateString;
        }
        if (firstWCDMARadioDetected > 0) {
            r.first3G = firstWCDMARadioDetectedDateString;
        }
        if (firstLTERadioDetected > 0) {
            r.first4G = firstLTERadioDetectedDateString;
        }
    }

    /**
     * Set or create LTE radio if not already present.
     */
    private void setOrCreateLteRadio(int level, int asu, int quality, int sigStrength, int cqi, int sigNoise, int dbm, long timeStampMicros, long cellInfoTimeStampMicros) {
        // An existing RadioLte is updated in place. A new object is created only when the radio
        // technology changes.
        if (radio instanceof RadioLte) {
            ((RadioLte) radio).setRadioInfo(level, asu, quality, sigStrength, cqi, sigNoise, dbm);
        } else {
            radio = new RadioLte(level, asu, quality, sigStrength, cqi, sigNoise, dbm);
        }
        radio.timeStamp = timeStampMicros;
        radio.cellInfoTimestamp = cellInfoTimeStampMicros;
        // 0 means never detected. The first detection time is stored once, both in memory and in
        // preferences.
        if (firstLTERadioDetected == 0) {
            firstLTERadioDetected = Time.getWallClockTimeInMicros();
            firstLTERadioDetectedDateString = Util.getUTCDateStringFromMicros(firstLTERadioDetected);
            Util.setRadioInfoPref("LTE", firstLTERadioDetected);
        }
        setFirstRadioDetectedInfo(radio);
    }

    private void setOrCreateWcdmaRadio(int level, int psc, int cid, int lac, String mcc, String mnc, String simMcc, String simMnc, String networkCountryIso, String networkOperator, int asu, int dbm, int uarfcn, int netType, long timeStampMicros, long cellInfoTimestampMicros) {
        if (radio instanceof RadioWcdma) {
            ((RadioWcdma) radio).setRadioInfo(level, asu, dbm, uarfcn);
            ((RadioWcdma) radio).setCellInfo(psc, cid, lac, mcc, mnc, simMcc, simMnc, networkCountryIso, networkOperator, netType);
        } else {
            radio = new RadioWcdma(level,psc, cid, lac, mcc, mnc,simMcc, simMnc, networkCountryIso, networkOperator, asu, dbm, uarfcn, netType);
        }
        if (firstWCDMARadioDetected == 0) {
            firstWCDMARadioDetected = Time.getWallClockTimeInMicros();
            firstWCDMARadioDetectedDateString = Util.getUTCDateStringFromMicros(firstWCDMARadioDetected);
            Util.setRadioInfoPref("WCDMA", firstWCDMARadioDetected);
        }
        radio.timeStamp = timeStampMicros;
        radio.cellInfoTimestamp = cellInfoTimestampMicros;
        setFirstRadioDetectedInfo(radio);
    }

    private void setOrCreateGsmRadio(int level, int bsic, int cid, int lac, String mcc, String mnc, String simMcc, String simMnc, String networkCountryIso, String networkOperator, int arfcn, int baseStationId, int ber, int dbm, int netType, int asu, long timeStampMicros) {
        if (radio instanceof RadioGsm) {
            ((RadioGsm) radio).setSignalInfo(level, arfcn, baseStationId, ber, dbm, asu);
            ((RadioGsm) radio).setCellInfo(bsic, cid, lac, mcc, mnc, simMcc, simMnc, networkCountryIso, networkOperator, netType);
        } else {
            this.radio = new RadioGsm(level, bsic, cid, lac, mcc, mnc, simMcc, simMnc, networkCountryIso, networkOperator, arfcn, baseStationId, ber, dbm, netType, asu);
        }
        if (firstGSMRadioDetected == 0) {
            firstGSMRadioDetected = Time.getWallClockTimeInMicros();
            firstGSMRadioDetectedDateString = Util.getUTCDateStringFromMicros(firstGSMRadioDetected);
            Util.setRadioInfoPref("GSM", firstGSMRadioDetected);
        }
        radio.timeStamp = timeStampMicros;
        setFirstRadioDetectedInfo(radio);
    }


    /**
     * Operator codes are refreshed before the radio is rebuilt, since the rebuild reads them.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        updateNetInfo();
        reportSignalStrength(signalStrength, Time.getWallClockTimeInMicros());
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        refreshLastNetworkType(networkType);
        updateNetInfo();
        simCardLogic.reportSimChange(telephonyManager);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        // Out of service or powered off: switch to RadioUnknown. The update time changes only on
        // that transition, but the wifi flag is refreshed on every such callback.
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE ||
            serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            if (!(radio instanceof RadioUnknown)) {
                radio = new RadioUnknown(NetInfo.isWifiConnected());
                lastRadioUpdate = Time.getMonotonicTimeInMillis();
            }
            radio.wifi = NetInfo.isWifiConnected();
        }
    }

    @Override
    public void onCellInfoChanged(final List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
    }

    @Override
    public boolean voiceCallOn() {
        return false;
    }
}
