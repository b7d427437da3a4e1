/*
 * Turns telephony callbacks into single-cell measurement reports for a MeasurementReporter. On
 * each signal-strength change, onSignalStrengthsChanged first copies SIM and network operator
 * codes into static fields of RadioLogic. Then reportSignalStrength picks a path: the registered
 * CellInfo when the device has the telephony feature, otherwise the GsmCellLocation plus the raw
 * SignalStrength. Each path fills the shared instance fields (MCC, MNC, cell id, area code, ARFCN,
 * RSRP, RSRQ, receive power), and reportCellStatus snapshots them into a CellStatus and then
 * resets them to their "no value" defaults. Leaving service sends null to the reporter.
 */
package org.pelnevel.pelnevel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * The class is its own PhoneStateListener; the deprecation suppression covers older telephony
 * calls such as getCellLocation that the fallback path still uses.
 */
@SuppressWarnings("deprecation")
class RadioLogicLegacy extends PhoneStateListener {

    private final static String TAG = "RadioLogic";

    /**
     * Working values for the measurement being assembled: the empty string and Integer.MAX_VALUE
     * mean "not available", and reportCellStatus restores exactly these defaults after every call,
     * reported or not.
     */
    private String mcc = "";
    private String mnc = "";
    private int receivePower = Integer.MAX_VALUE;
    private int cellId = Integer.MAX_VALUE;
    private int areaCode = Integer.MAX_VALUE;
    private int arfcn = Integer.MAX_VALUE;
    private int rsrp = Integer.MAX_VALUE;
    private int rsrq = Integer.MAX_VALUE;

    /**
     * Bitmask combining the signal-strength, data-connection and service-state listen flags, built
     * once in the constructor.
     */
    private int events;
    private int netType;
    private Context context;
    private MeasurementReporter measurementReporter;
    private PhoneStateListener phoneStateListener;
    TelephonyManager telephonyManager;

    RadioLogicLegacy(Context context, MeasurementReporter measurementReporter) {
        this.context = context;
        this.measurementReporter = measurementReporter;
        // Looked up from the application context; every telephony query in this class goes through
        // this one manager.
        this.telephonyManager = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.phoneStateListener = this;

        events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                PhoneStateListener.LISTEN_SERVICE_STATE;
    }

    /**
     *
     * Reporter for android SDK 16 and previous ones.
     *
     * @param signalStrength SignalStrengths parameters provided by
     * PhoneStateListener.onSignalStrengthChanged callback.
     */
    void reportSignalStrength(SignalStrength signalStrength) {
        // NOTE: This is the only way I support reporting signal strength prior to API level 17 (4.2)
        Log.d(TAG, Build.VERSION.SDK_INT + "");
        // The branch is chosen by the telephony feature, not by Build.VERSION.SDK_INT, which is
        // only logged: devices that declare FEATURE_TELEPHONY take the CellInfo path, and only the
        // rest fall back to the GsmCellLocation path below.
        boolean hasPhoneFeature = (context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        if (hasPhoneFeature) {
            reportSignalStrengthOnApi17AndLater(signalStrength);
        } else {
            Log.d(TAG, "Reporting on " + Build.VERSION.SDK_INT +
                    ", TELEPHONY_SERVICE: " + hasPhoneFeature);
            // We only care about signal strength from GSM though cell info changed messages, if there are none, we don't bother
            try {
                // The cast assumes a GSM-style location; any other location type throws
                // ClassCastException, which the generic catch turns into a reset without a report.
                // A null location sends nothing and leaves the fields as they are.
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    cellId = location.getCid();
                    areaCode = location.getLac();
                    // Defaults to NETWORK_TYPE_UNKNOWN if the query throws, so the branch choice
                    // below still runs.
                    int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    try {
                        networkType = telephonyManager.getNetworkType();
                    } catch (Exception ignore) {
                    }
                    mcc = "";
                    mnc = "";
                    // The operator string is split as three MCC digits followed by the MNC, e.g.
                    // "310260" gives MCC "310" and MNC "260"; a non-empty string shorter than
                    // three characters makes substring throw, which the outer catch handles as a
                    // failed reading.
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (!networkOperator.isEmpty()) {
                        mcc = networkOperator.substring(0, 3);
                        mnc = networkOperator.substring(3);
                    }
                    // The reflective LTE read runs before the branch choice, and on success it has
                    // already stored rsrp, rsrq and receivePower.
                    boolean isLte = setOrUpdateLteRadio(signalStrength);
                    // 4G needs both an LTE network type and a successful LTE read; otherwise a GSM
                    // ASU of 0..31 together with the 2G or 3G class from Util.getNetType decides
                    // the technology.
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE && isLte) {
                        // Unlikely to be true, but adding for completeness
                        Log.d(TAG, "LTE, " + networkType + ", signal strength: " + signalStrength.getGsmSignalStrength());
                        reportCellStatus("4G");
                    } else if (signalStrength.getGsmSignalStrength() <= 31 && Util.getNetType(networkType).equals("2G")) {
                        Log.d(TAG, "2G, " + networkType + ", signal strength: " + signalStrength.getGsmSignalStrength());
                        arfcn = Integer.MAX_VALUE;
                        int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                        int gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
                        // GSM ASU maps to dBm as 2 * ASU - 113, e.g. ASU 20 gives 40 - 113 = -73
                        // dBm; the <= 31 guards keep larger ASU values out of this conversion.
                        receivePower = (gsmSignalStrength * 2) - 113;
                        int signalStrengthDb = signalStrength.getGsmSignalStrength() * 2 - 113;
                        reportCellStatus("2G");
                    } else if (signalStrength.getGsmSignalStrength() <= 31 && (Util.getNetType(networkType).equals("3G"))) {
                        Log.d(TAG, "3G, " + networkType + ", signal strength: " + signalStrength.getGsmSignalStrength());
                        arfcn = Integer.MAX_VALUE;
                        receivePower = signalStrength.getGsmSignalStrength() * 2 - 113;
                        reportCellStatus("3G");
                    } else {
                        Log.d(TAG, "Unknown, " + networkType + ", signal strength: " + signalStrength.getGsmSignalStrength());
                        // No usable technology: nothing is sent, but the fields are still reset.
                        reportCellStatus(null);
                    }
                }
            } catch (SecurityException se) {
                // Any failure, including a missing permission, ends in a reset without a report.
                Log.w(TAG, se.toString());
                reportCellStatus(null);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                reportCellStatus(null);
            }
        }
    }

    /**
     *
     * Reporter for android SDK >= 17.
     *
     * @param signalStrength SignalStrengths parameters provided by
     * PhoneStateListener.onSignalStrengthChanged callback.
     */
    private void reportSignalStrengthOnApi17AndLater(SignalStrength signalStrength) {
        Log.d(TAG, "Reporting on SDK level " + Build.VERSION.SDK_INT);
        CellInfo info = getCurrentCellInfo();
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (Exception ignore) {
        }
        // getCurrentCellInfo yields null without permission, without cells or without a registered
        // cell; each case resets the fields and sends nothing.
        if (info == null) {
            Log.d(TAG, "Couldn't get cell info");
            reportCellStatus(null);
            return;
        }
        if (info instanceof CellInfoLte) {
            Log.d(TAG, "Lte");
            // The CellInfoLte values are tried first; if their ASU is out of range or the
            // reflective read fails, the SignalStrength reflection is tried as a fallback before
            // giving up.
            boolean isLte = setOrUpdateLteRadio(info);
            if (!isLte) isLte = setOrUpdateLteRadio(signalStrength);
            if (isLte) {
                CellIdentityLte cell = ((CellInfoLte) info).getCellIdentity();
                cellId = cell.getCi();
                areaCode = cell.getTac();
                arfcn = Integer.MAX_VALUE;
                // getEarfcn exists only from SDK 24, so earlier versions report ARFCN as
                // Integer.MAX_VALUE.
                if (Build.VERSION.SDK_INT >= 24) arfcn = cell.getEarfcn();
                mcc = "";
                mnc = "";
                String networkOperator = telephonyManager.getNetworkOperator();
                // Operator strings of three characters or fewer leave MCC and MNC empty; e.g.
                // "26201" splits into "262" and "01".
                if (networkOperator.length() > 3) {
                    mcc = networkOperator.substring(0, 3);
                    mnc = networkOperator.substring(3);
                }
                reportCellStatus("4G");
            } else {
                reportCellStatus(null);
            }
        } else if (info instanceof CellInfoGsm) {
            Log.d(TAG, "Gsm");
            // A GSM ASU above 31 returns without reporting and without resetting the fields.
            if (signalStrength.getGsmSignalStrength() > 31) return;
            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) info).getCellIdentity();
            CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) info).getCellSignalStrength();
            int bsic = 0;
            if (Build.VERSION.SDK_INT >= 24) bsic = cellIdentityGsm.getBsic();
            cellId = cellIdentityGsm.getCid();
            areaCode = cellIdentityGsm.getLac();
            arfcn = Integer.MAX_VALUE;
            int level = cellSignalStrengthGsm.getAsuLevel();
            int ebr = signalStrength.getGsmBitErrorRate();
            // Receive power here comes from CellSignalStrengthGsm.getDbm, not from the 2 * ASU -
            // 113 formula of the fallback path.
            receivePower = cellSignalStrengthGsm.getDbm();
            mcc = "";
            mnc = "";
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator.length() > 3) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
            // Where available, the GSM ARFCN replaces the Integer.MAX_VALUE set above.
            if (Build.VERSION.SDK_INT >= 24) {
                arfcn = cellIdentityGsm.getArfcn();
            }
            int signalStrengthDb = (int) (2 * signalStrength.getGsmSignalStrength() - 113);
            reportCellStatus("2G");
        } else if (info instanceof CellInfoWcdma) {
            Log.d(TAG, "Wcdma");
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
            // A WCDMA ASU above 31 returns without a report; this path does not set receivePower.
            if (cellSignalStrengthWcdma.getAsuLevel() > 31) return;
            int signalStrengthDbx = cellSignalStrengthWcdma.getDbm();
            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
            arfcn = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= 24) arfcn = cellIdentityWcdma.getUarfcn();
            cellId = cellIdentityWcdma.getCid();
            areaCode = cellIdentityWcdma.getLac();
            mcc = "";
            mnc = "";
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator.length() > 3) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }
            reportCellStatus("3G");
        } else if (info instanceof CellInfoCdma) {
            Log.d(TAG, "cdma");
            reportCellStatus(null);
        } else {
            reportCellStatus(null);
        }
    }

    /**
     * Reads LTE values from a CellInfo; the cast means callers must pass a CellInfoLte, as the LTE
     * branch does. Returns true only after storing RSRP and RSRQ, with RSRP copied into
     * receivePower.
     */
    private boolean setOrUpdateLteRadio(CellInfo info) {
        CellInfoLte cellInfoLte = (CellInfoLte) info;
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        int asuLevel = cellSignalStrengthLte.getAsuLevel();
        int signalStrength = cellSignalStrengthLte.getDbm();
        // ASU outside 0..97 counts as no LTE reading and returns false without touching any field.
        if (asuLevel >= 0 && asuLevel <= 97) {
            // From SDK 26 the public RSRP and RSRQ getters are used directly.
            if (Build.VERSION.SDK_INT >= 26) {
                rsrp = cellSignalStrengthLte.getRsrp();
                rsrq = cellSignalStrengthLte.getRsrq();
                int cqi = cellSignalStrengthLte.getCqi();
                int rssnr = cellSignalStrengthLte.getRssnr();
                receivePower = rsrp;
                return true;
            } else {
                // Before SDK 26 the LTE values are only reachable through reflection
                try {
                    // All four private fields are looked up before any value is stored, so a
                    // missing or inaccessible field is logged and leaves rsrp and rsrq untouched,
                    // returning false.
                    Field mRsrp = cellSignalStrengthLte.getClass().getDeclaredField("mRsrp");
                    Field mRsrq = cellSignalStrengthLte.getClass().getDeclaredField("mRsrq");
                    Field mCqi = cellSignalStrengthLte.getClass().getDeclaredField("mCqi");
                    Field mRssnr = cellSignalStrengthLte.getClass().getDeclaredField("mRssnr");
                    mRsrp.setAccessible(true);
                    mRsrq.setAccessible(true);
                    mCqi.setAccessible(true);
                    mRssnr.setAccessible(true);
                    rsrq = mRsrq.getInt(cellSignalStrengthLte);
                    rsrp = mRsrp.getInt(cellSignalStrengthLte);
                    Integer cqi = mCqi.getInt(cellSignalStrengthLte);
                    Integer ssnr = mRssnr.getInt(cellSignalStrengthLte);
                    receivePower = rsrp;
                    return true;
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
        return false;
    }

    // FIXME: When available, take successful reflection calls into one single method to avoid code repetition
    private boolean setOrUpdateLteRadio(SignalStrength signalStrength) {
        // Fallback that reads LTE values from a SignalStrength through hidden methods and fields
        // looked up by name. It returns true after storing RSRP, RSRQ and receivePower; a missing
        // member, an access failure or an exception thrown by the invoked method returns false.
        Method method = null;
        Integer asuLevel = null;
        Integer signalStrengthDb = null;
        try {
            method = signalStrength.getClass().getDeclaredMethod("getLteAsuLevel");
            method.setAccessible(true);
            asuLevel = (Integer) method.invoke(signalStrength);
            signalStrengthDb = Integer.MAX_VALUE;
            // A missing getLteDbm is tolerated and only logged, while a missing getLteAsuLevel
            // aborts the whole read through the outer catch.
            try {
                method = signalStrength.getClass().getDeclaredMethod("getLteDbm");
                method.setAccessible(true);
                signalStrengthDb = (Integer) method.invoke(signalStrength);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, e.toString());
            }
            if (asuLevel >= 0 && asuLevel <= 97) {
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
                Integer lteSignalStrength = mLteSignalStrength.getInt(signalStrength);
                Integer lteRsrp = mLteRsrp.getInt(signalStrength);
                Integer lteRsrq = mLteRsrq.getInt(signalStrength);
                Integer lteCqi = mLteCqi.getInt(signalStrength);
                Integer lteSsnr = mLteRssnr.getInt(signalStrength);
                // Rejects placeholder readings: all four values -1, all four Integer.MAX_VALUE, or
                // a signal strength of 99; RSSNR is not checked. Mixed values, e.g. RSRP -95 with
                // CQI -1, are accepted.
                if ((lteSignalStrength == -1 && lteRsrp == -1 && lteRsrq == -1 && lteCqi == -1) ||
                        (lteSignalStrength == Integer.MAX_VALUE && lteRsrp == Integer.MAX_VALUE &&
                                lteRsrq == Integer.MAX_VALUE && lteCqi == Integer.MAX_VALUE) ||
                        lteSignalStrength == 99) {
                    return false;
                } else {
                    int lteDbm = asuLevel;
                    rsrp = lteRsrp;
                    rsrq = lteRsrq;
                    receivePower = rsrp;
                    return true;
                }
            } else {
                return false;
            }
        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException |
                InvocationTargetException e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Returns the first registered cell from getAllCellInfo, or null when coarse location
     * permission is missing, the list is null or empty, or no cell is registered; any later
     * registered cells are ignored.
     */
    private CellInfo getCurrentCellInfo() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<CellInfo> infos = telephonyManager.getAllCellInfo();
        if (infos == null || infos.size() == 0) {
            Log.d(TAG, "no cellinfos returned from TelephonyManager");
            return null;
        }
        for (CellInfo info : infos) {
            if (info.isRegistered()) {
                return info;
            }
        }
        Log.d(TAG, "no cellinfos are registered");
        return null;
    }

    private int getMxCIntegerFromMxCString(String MxC) {
        if (MxC != null) {
            return Integer.parseInt(MxC);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * When technology is set, the current field values are sent as a one-element list, together
     * with the SIM operator name. The fields are then reset in every case, so a null technology
     * clears partial data from a failed or unsupported reading; the snapshot must be taken before
     * this reset.
     */
    private void reportCellStatus(String technology) {
        if (technology != null) {
            CellStatus cellStatus = new CellStatus(mcc, mnc,
                    cellId,
                    areaCode,
                    receivePower, arfcn, rsrp, rsrq, technology,
                    telephonyManager.getSimOperatorName());
            measurementReporter.reportCellStatus(Collections.singletonList(cellStatus));
        }
        mcc = "";
        mnc = "";
        receivePower = Integer.MAX_VALUE;
        cellId = Integer.MAX_VALUE;
        areaCode = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        rsrq = Integer.MAX_VALUE;
    }

    /**
     * Publishes SIM and network operator codes into RadioLogic's static fields, which are shared
     * beyond this instance. A string of three characters or fewer leaves the previous static
     * values in place rather than clearing them.
     */
    private void setOperatorInfo(){
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator.length() > 3) {
            RadioLogic.subscriberMCC = simOperator.substring(0, 3);
            RadioLogic.subscriberMNC = simOperator.substring(3);
        }

        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator.length() > 3) {
            RadioLogic.networkMCC = networkOperator.substring(0, 3);
            RadioLogic.networkMNC = networkOperator.substring(3);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Operator codes are refreshed before the measurement, so RadioLogic's static values match
        // the report that follows.
        this.setOperatorInfo();
        Log.d(TAG, "Signal strength changed: " + signalStrength.describeContents());
        reportSignalStrength(signalStrength);
    }

    /**
     * The data-connection, cell-location and cell-info callbacks only call the superclass
     * implementation.
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        // Only states other than in-service and emergency-only trigger an action: the reporter
        // receives null instead of a cell list.
        if (serviceState.getState() == ServiceState.STATE_IN_SERVICE ||
                serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
        } else {
            measurementReporter.reportCellStatus(null);
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
    }
}
