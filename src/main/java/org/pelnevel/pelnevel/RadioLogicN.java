/*
 * Collects measurements of the cells the device is registered on from the Android telephony APIs,
 * turns each into a CellStatus, publishes details through RadioLogic's static setters and hands
 * the list to MeasurementReporter. Input arrives by three routes: a PhoneStateListener below API
 * 31, a TelephonyCallback plus CellInfoCallback from API 31, and a HandlerThread poll every five
 * seconds that reports only when no report has succeeded recently. Shared state links these
 * routes: updateNetInfo sets the network MCC/MNC that every cell is filtered against,
 * onSignalStrengthsChanged caches per-technology strengths, and onServiceStateChanged sets the NR
 * and carrier-aggregation flags that decide how LTE is reported. The constructor prepares state
 * and starts polling, but start() must be called to receive telephony events.
 */
package org.pelnevel.pelnevel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *
 * This class implements Pelnevel radio measurements.
 *
 */
public class RadioLogicN {

    private static final String TAG="RadioLogicN";
    /**
     * Network type codes accepted by the matching shouldReport overload. Every overload also
     * accepts 18, and the LTE overload also accepts 20, so an LTE cell can be reported while the
     * type is 20.
     */
    private static final List<Integer> GSM_NET_TYPES = Arrays.asList(1, 2, 4, 7, 11, 16);
    private static final List<Integer> WCDMA_NET_TYPES = Arrays.asList(3, 5, 6, 8, 9, 10, 12, 14, 15, 17);
    private static final List<Integer> LTE_NET_TYPES = Arrays.asList(13, 19);
    private static final List<Integer> NR_NET_TYPES = Arrays.asList(20);

    /**
     * -1 when unknown; otherwise the 0..3 value from getNrState. onServiceStateChanged resets it
     * to -1 before each parse.
     */
    private int nrState = -1;
    private TelephonyManager telephonyManager;
    private MeasurementReporter measurementReporter;
    /**
     * Wall-clock milliseconds of the last reportRadio call that produced at least one cell. The
     * poller skips reporting while this is 5000 ms old or less.
     */
    private long lastSuccessfulUpdate;
    /**
     * Reset to false on every service state change, then read from ServiceState again.
     */
    private boolean carrierAggregation=false;
    /**
     * True only when isNrConnected found an nrState of CONNECTED. It decides whether an LTE cell
     * is published as 5G NSA.
     */
    private boolean nrConnected=false;
    private int subscriptionId = Integer.MAX_VALUE;
    /**
     * The manager passed to the constructor. Per-subscription managers are derived from it, and it
     * is restored when fewer than two SIMs are active.
     */
    private TelephonyManager baseTelephonyManager;
    private Context context;

    private HandlerThread radioHandlerThread;
    /**
     * Self-reference through which the inner callback classes forward events to this instance.
     */
    private RadioLogicN radioLogic;

    /**
     * Runs periodicalUpdater on RadioHandlerThread, so polled reports run there and not on the
     * constructing thread.
     */
    private Handler radioHandler;
    private Runnable periodicalUpdater;
    /*
	 * Network information
	 */

    private String networkMccMnc = "";
    /**
     * Parsed from the network operator string and compared against every cell's MCC/MNC in
     * shouldReport. Set to -1 when parsing fails.
     */
    private int networkMccInteger = -1;
    private int networkMncInteger = -1;
    /**
     * Last SIM operator string seen, kept only to detect a change.
     */
    private String subscriberMccMnc = "";
    private String operator = "";

    /*
     * Cell data format
     */

    private int receivePower = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE marks "not available" here and in the neighbouring cell fields;
     * createCellStatus puts them back to it.
     */
    private int cellId = Integer.MAX_VALUE; // aka. ci
    private int areaCode = Integer.MAX_VALUE; // aka. tac
    private int arfcn = Integer.MAX_VALUE;
    private int rsrp = Integer.MAX_VALUE;
    private int rsrq = Integer.MAX_VALUE;

    /**
     * Latest NR SS-RSRP seen during an LTE report. reportLte clears it to Integer.MAX_VALUE after
     * more than three reports in a row without one, or at once below API 31 when NR is not
     * connected.
     */
    private int nrRsrp = Integer.MAX_VALUE;
    private int nrRsrq = Integer.MAX_VALUE;
    private int nrSinr = Integer.MAX_VALUE;

    private MyPhoneStateListener myPhoneStateListener;
    private MyCellInfoCallBack myCellInfoCallBack;
    private MyTelephonyCallback myTelephonyCallback;
    private Executor executor;
    /**
     * Network type from the last data connection or display info callback. The report methods fall
     * back to it when tryToGetNetType returns 0, which it always does from API 30.
     */
    private int lastDetectedNetType = 0;
    private boolean nrSignalStrengthSupported = false;
    /**
     * Counts consecutive LTE reports that carried no NR RSRP, and is reset to 0 when one does.
     */
    private int nrRsrpNotDetectedCount = 0;

    /**
     * Cached from the latest onSignalStrengthsChanged on API 29+, or null when that update had no
     * entry of the type. reportGsm and reportWcdma prefer these over the CellInfo's own strength,
     * and reportRadio uses the NR one for the NSA entry.
     */
    private CellSignalStrengthNr cellSignalStrengthNr;
    private CellSignalStrengthWcdma cellSignalStrengthWcdma;
    private CellSignalStrengthGsm cellSignalStrengthGsm;

    /**
     * Static and changed by the constructor. The OR below API 31 only adds a bit, so constructing
     * several instances leaves the same mask.
     */
    private static int EVENTS_TO_LISTEN = PhoneStateListener.LISTEN_SERVICE_STATE
            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

    /**
     * The order matters: the listener objects exist before start() can register them, and the
     * data-SIM manager is chosen before updateNetInfo reads MCC/MNC. The handler must exist before
     * handlePeriodicalUpdates posts the first poll with zero delay.
     */
    @SuppressLint("ObsoleteSdkInt")
    RadioLogicN(Context context, TelephonyManager telephonyManager, MeasurementReporter measurementReporter) {
        // Cell info changes are listened to only before API 31
        if (Build.VERSION.SDK_INT < 31) {
            EVENTS_TO_LISTEN |= PhoneStateListener.LISTEN_CELL_INFO;
        }
        radioLogic = this;
        if (Build.VERSION.SDK_INT < 31) {
            // Below API 31 a single PhoneStateListener carries every event; from API 31 a
            // TelephonyCallback is used, and cell info is fetched on request through
            // MyCellInfoCallBack on a single-thread executor.
            myPhoneStateListener = new MyPhoneStateListener();
        } else {
            myTelephonyCallback = new MyTelephonyCallback();
            myCellInfoCallBack = new MyCellInfoCallBack();
            executor = Executors.newSingleThreadExecutor();
        }
        this.subscriptionId = Integer.MIN_VALUE;
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.baseTelephonyManager = telephonyManager;
        this.measurementReporter = measurementReporter;
        // false because no listeners are registered yet, so there is nothing to stop and restart.
        refreshTelephonyManagerIfSimIsChanged(false);

        // Fills networkMccInteger/networkMncInteger before any cell can be filtered by
        // shouldReport.
        updateNetInfo();

        // Initialize Handlers
        initializeHandler();

        // init the runnable
        createPeriodicalUpdater();

        // Kick things off
        handlePeriodicalUpdates(0);
    }

    /**
     * The runnable calls reportRadio(null, null), which makes reportRadio fetch getAllCellInfo
     * itself, only when the last successful update is over 5000 ms old. It reschedules itself
     * every five seconds either way, so a report 3 s ago skips this round and one 6 s ago triggers
     * a poll.
     */
    private void createPeriodicalUpdater() {
        this.periodicalUpdater = new Runnable() {
            public void run() {
                if (telephonyManager != null) {
                    if (System.currentTimeMillis()-lastSuccessfulUpdate > 5000) {
                        Log.d(TAG, "Periodic update");
                        reportRadio(null, null);
                    }
                }
                handlePeriodicalUpdates(5);
            }
        };
    }

    private void handlePeriodicalUpdates(int runEvery) {
        // runEvery is in seconds and is converted to milliseconds; 0 runs as soon as the handler
        // thread picks it up.
        radioHandler.postDelayed(periodicalUpdater, runEvery*1000);
    }

    private void initializeHandler() {
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        radioHandlerThread = new HandlerThread("RadioHandlerThread");
        radioHandlerThread.start();
        Looper mServiceLooper = radioHandlerThread.getLooper();
        radioHandler = new Handler(mServiceLooper);
    }

    /**
     * The first three characters of the numeric operator string become the MCC and the rest the
     * MNC, in RadioLogic's static fields and as integers here. For example "31026" gives "310" and
     * "26", then 310 and 26. The SIM operator string is split the same way. A value is rewritten
     * only when it is at least four characters and differs from the stored one.
     */
    private void updateNetInfo() {
        String mccmnc = telephonyManager.getNetworkOperator();
        // Refreshed on every call, whether or not the operator codes changed.
        RadioLogic.operatorName = telephonyManager.getSimOperatorName();

        // Network MCCMNC changed, or initialized
        if (mccmnc!=null && mccmnc.length()>3 && !mccmnc.equals(this.networkMccMnc)) {
            // Stored first so the next call with the same string skips this branch.
            this.networkMccMnc = mccmnc;

            RadioLogic.networkMCC = mccmnc.substring(0, 3);
            RadioLogic.networkMNC = mccmnc.substring(3);
            // Try to parse even though MCC and MNC are strings
            try {
                // Any parse failure, such as non-digit characters, sets both integers to -1.
                this.networkMccInteger = Integer.parseInt(RadioLogic.networkMCC);
                this.networkMncInteger = Integer.parseInt(RadioLogic.networkMNC);
            } catch (Exception e) {
                this.networkMccInteger = -1;
                this.networkMncInteger = -1;
            }
            // The operator name comes from the network when the numeric operator is non-empty,
            // otherwise from the MccMnc lookup of the split codes.
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() > 0) {
                operator = telephonyManager.getNetworkOperatorName();
            }
            else {
                operator = MccMnc.getOperatorName(context, RadioLogic.networkMCC, RadioLogic.networkMNC);
            }

        } else if(mccmnc==null || !mccmnc.equals(this.networkMccMnc)) {
            // Network MCCMNC was initialized to unknown or invalidated
            this.operator = "";
            // Reached when the string is null or too short and differs from the stored value. The
            // stored string and RadioLogic's codes become empty.
            this.networkMccMnc = "";
            RadioLogic.networkMCC = "";
            RadioLogic.networkMNC = "";
        }


        // Subscriber MCCMNC changed or initialized
        mccmnc = telephonyManager.getSimOperator();
        // Same change check as for the network codes, applied to the SIM operator.
        if (mccmnc!=null && mccmnc.length()>3 && !mccmnc.equals(this.subscriberMccMnc)) {
            this.subscriberMccMnc = mccmnc;
            RadioLogic.subscriberMCC = mccmnc.substring(0, 3);
            RadioLogic.subscriberMNC = mccmnc.substring(3);

        } else if(mccmnc==null || !mccmnc.equals(this.subscriberMccMnc)) {
            // Subscriber MCCMNC was initialized to unknown or invalidated
            this.subscriberMccMnc = "";
            RadioLogic.subscriberMCC = "";
            RadioLogic.subscriberMNC = "";
        }
    }

    /**
     * Gates the GSM cell on network type and on the MCC/MNC match, publishes its details through
     * set2GConnectionInfo, and returns a "2G" status. The status uses the network MCC/MNC from
     * RadioLogic, not the cell's own.
     */
    private CellStatus reportGsm(CellInfoGsm info, SignalStrength signalStrength) {
        Log.d(TAG, "GSM");

        CellIdentityGsm identity = info.getCellIdentity();

        // Below API 30 this is the live network type; otherwise it is 0, and the last type seen in
        // a callback is used.
        int netTypeGsm = tryToGetNetType();
        if (netTypeGsm == 0) {
            // Let's try our luck with last detected net type
            netTypeGsm = lastDetectedNetType;
        }

        if (!shouldReport(identity, netTypeGsm)) {
            return null;
        }

        // From API 28 the string getters are used, which keep leading zeros: an MNC of "05" stays
        // "05", while Integer.toString on the int getter gives "5".
        String mcc = android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMccString() : Integer.toString(identity.getMcc());
        String mnc = android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMncString() : Integer.toString(identity.getMnc());
        String operatorName = (android.os.Build.VERSION.SDK_INT < 28 || identity.getOperatorAlphaLong() == null) ? "" : identity.getOperatorAlphaLong().toString();
        int cellId = identity.getCid();
        int lac = identity.getLac();


        CellSignalStrengthGsm css = null;
        // A strength cached from the latest signal strength callback wins over the one inside the
        // CellInfo.
        if (android.os.Build.VERSION.SDK_INT >= 29 && this.cellSignalStrengthGsm != null) {
            css = this.cellSignalStrengthGsm;
        } else {
            css = info.getCellSignalStrength();
        }
        int cRsrp = css.getDbm();
        // ARFCN is read only on API 24+, otherwise it stays Integer.MAX_VALUE.
        int arfcn = android.os.Build.VERSION.SDK_INT >= 24 ? identity.getArfcn() : Integer.MAX_VALUE;

        RadioLogic.set2GConnectionInfo(netTypeGsm,mcc, mnc, operatorName, lac, cellId, cRsrp, arfcn);

        // The RSRP and RSRQ slots are Integer.MAX_VALUE for a 2G status.
        return new CellStatus(
                RadioLogic.networkMCC, RadioLogic.networkMNC, cellId, lac, cRsrp, arfcn, Integer.MAX_VALUE, Integer.MAX_VALUE, "2G", operator);
    }


    /**
     * Same flow as reportGsm for a WCDMA cell; the UARFCN fills the ARFCN slot and the status is
     * labelled "3G".
     */
    private CellStatus reportWcdma(CellInfoWcdma info, SignalStrength signalStrength) {
        Log.d(TAG, "WCDMA");

        CellIdentityWcdma identity = info.getCellIdentity();
        int netTypeWcdma = tryToGetNetType();
        if (netTypeWcdma == 0) {
            netTypeWcdma = lastDetectedNetType;
        }

        if (!shouldReport(identity, netTypeWcdma)) {
            return null;
        }

        CellSignalStrengthWcdma css = null;
        if (android.os.Build.VERSION.SDK_INT >= 29 && this.cellSignalStrengthWcdma != null) {
            css = this.cellSignalStrengthWcdma;
        } else {
            css = info.getCellSignalStrength();
        }
        int cellId = identity.getCid();
        int lac = identity.getLac();
        int arfcn = identity.getUarfcn();
        int cRsrp = css.getDbm();

        RadioLogic.set3GConnectionInfo(netTypeWcdma, android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMccString() : Integer.toString(identity.getMcc()),
                android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMncString() : Integer.toString(identity.getMnc()),
                android.os.Build.VERSION.SDK_INT < 28 || identity.getOperatorAlphaLong()==null ? "" : identity.getOperatorAlphaLong().toString(),
                lac, cellId, cRsrp, arfcn);

        return new CellStatus(
                RadioLogic.networkMCC, RadioLogic.networkMNC, cellId, lac, cRsrp, arfcn, Integer.MAX_VALUE, Integer.MAX_VALUE, "3G", operator);
    }

    /**
     * Gates the LTE cell, tracks whether an NR RSRP is still being seen, and then publishes the
     * cell through one of three setters. Type 20 goes to the 5G SA setter; an NR connection or a
     * retained NR RSRP goes to the 5G NSA setter; anything else goes to the 4G setter. The
     * returned status is labelled "4G" in every case.
     */
    private CellStatus reportLte(CellInfoLte info, SignalStrength signalStrength) {
        Log.d(TAG, "LTE");
        CellIdentityLte identity = info.getCellIdentity();
        int netTypeLTE = tryToGetNetType();
        Log.d(TAG, "Net type: " + netTypeLTE);
        if (netTypeLTE == 0) {
            netTypeLTE = lastDetectedNetType;
        }

        if (!shouldReport(identity, netTypeLTE)) {
            Log.d(TAG, "Not reporting");
            return null;
        }

        // Only the signal strength passed in is scanned, and if several NR entries appear the last
        // one wins. It is null when reportRadio comes from onCellInfoChanged or from the poller,
        // so those calls count as a miss.
        int nrRsrpDuringLte = Integer.MAX_VALUE;
        if (android.os.Build.VERSION.SDK_INT >= 29 && signalStrength != null) {
            List<CellSignalStrength> css = signalStrength.getCellSignalStrengths();
            for (CellSignalStrength cellSignalStrength : css) {
                if (cellSignalStrength instanceof  CellSignalStrengthNr) {
                    CellSignalStrengthNr cssNr = (CellSignalStrengthNr) cellSignalStrength;
                    nrRsrpDuringLte = cssNr.getSsRsrp();
                    if (nrRsrpDuringLte < Integer.MAX_VALUE) {
                        nrSignalStrengthSupported = true;
                    }
                }
            }
        }
        // For example, three misses in a row keep the last nrRsrp; the fourth makes the count 4,
        // which is above 3, and clears it below.
        if (nrRsrpDuringLte == Integer.MAX_VALUE) {
            this.nrRsrpNotDetectedCount++;
        } else {
            this.nrRsrp = nrRsrpDuringLte;
            this.nrRsrpNotDetectedCount = 0;
        }

        // Below API 31, nrRsrp survives only while service state reports NR as connected.
        if (this.nrRsrpNotDetectedCount > 3 || (!nrConnected && android.os.Build.VERSION.SDK_INT < 31)) {
            this.nrRsrp = Integer.MAX_VALUE;
        }
        Log.d(TAG, "nr rsrp not detected: " + this.nrRsrpNotDetectedCount);
        int cellId = identity.getCi();
        int areaCode = identity.getTac();
        int earfcn = identity.getEarfcn();

        CellSignalStrengthLte css = info.getCellSignalStrength();
        int timingAdvance = css.getTimingAdvance();
        int cqi = Integer.MAX_VALUE;
        int rssnr = Integer.MAX_VALUE;
        int rsrp;
        int rsrq;


        // From API 26 public getters are used. Older releases read the private fields by
        // reflection, which yields Integer.MAX_VALUE if a field cannot be read.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            cqi = css.getCqi();
            rssnr = css.getRssnr();
            rsrp = css.getRsrp();
            rsrq = css.getRsrq();
        } else {
            rsrp = getIntValueOfReflectedField(css, "mRsrp");
            rsrq = getIntValueOfReflectedField(css, "mRsrq");
        }
        Log.d(TAG, "LTE rsrp: " + rsrp + ", rsrq: " + rsrq + ", rssnr: " + rssnr);

        String mcc = android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMccString() : Integer.toString(identity.getMcc());
        String mnc = android.os.Build.VERSION.SDK_INT >= 28 ? identity.getMncString() : Integer.toString(identity.getMnc());
        String operatorName = (android.os.Build.VERSION.SDK_INT < 28 || identity.getOperatorAlphaLong() == null) ? "" : identity.getOperatorAlphaLong().toString();
        int rssi = Integer.MAX_VALUE;
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            rssi = css.getRssi();
        }

        int[] bands = null;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            bands = identity.getBands();
        }


        Log.d(TAG, "CellId: "+cellId + ", areaCode: "+areaCode+", "+rsrp);
        // For type 20 the SA setter gets the stored NR values, Integer.MAX_VALUE for area code and
        // ARFCN, null bands and Long.MAX_VALUE for the cell id, because no NR cell identity exists
        // here.
        if (netTypeLTE == 20) {
            int nSARsrp = nrRsrp;
            int nSARsrq = nrRsrq;
            int nSASinr = nrSinr;
            long nCellId = Long.MAX_VALUE;
            int nCsiRsrp = Integer.MAX_VALUE;
            int nCsiRsrq = Integer.MAX_VALUE;
            int nCsiSinr = Integer.MAX_VALUE;

            RadioLogic.set5GSAConnectionInfo(
                    netTypeLTE, mcc, mnc, operatorName, Integer.MAX_VALUE, Integer.MAX_VALUE, null, carrierAggregation, nrState,
                    nSARsrp, nSARsrq, nSASinr, nCellId, nCsiRsrp, nCsiRsrq, nCsiSinr
                    );
        }else if (this.nrConnected && this.nrRsrp == Integer.MAX_VALUE){
            // Reached with NR connected but no NR RSRP retained. nrRsrpDuringLte is then
            // Integer.MAX_VALUE, because a measured value would have been stored in nrRsrp just
            // above.
            RadioLogic.set5GNSAConnectionInfo(netTypeLTE, mcc, mnc, operatorName, areaCode, cellId, rsrp, rsrq, rssi, rssnr,
                    cqi, timingAdvance, earfcn, bands, carrierAggregation, nrState, nrRsrpDuringLte,
                    nrRsrq, nrSinr);
        } else {
            Log.d(TAG, "nrConnected: " + nrConnected + " Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + " this.nrRsrp: " + this.nrRsrp);
            // On API 31+ a retained NR RSRP alone is enough. For example, with nrConnected false,
            // an RSRP of -95 seen two reports ago gives a count of 2, keeps nrRsrp at -95 and
            // selects NSA.
            if ((this.nrConnected || (android.os.Build.VERSION.SDK_INT >= 31 && this.nrRsrp < Integer.MAX_VALUE))) {
                RadioLogic.set5GNSAConnectionInfo(netTypeLTE, mcc, mnc, operatorName, areaCode, cellId, rsrp, rsrq, rssi, rssnr,
                        cqi, timingAdvance, earfcn, bands, carrierAggregation, nrState, nrRsrpDuringLte,
                        nrRsrq, nrSinr);
            } else {
                RadioLogic.set4GConnectionInfo(netTypeLTE, mcc, mnc, operatorName, areaCode, cellId, rsrp, rsrq, rssi, rssnr,
                        cqi, timingAdvance, earfcn, bands, carrierAggregation, nrState);
            }
        }

        // rsrp fills both the receive power slot and the RSRP slot.
        return new CellStatus(
                RadioLogic.networkMCC,
                RadioLogic.networkMNC,
                cellId,
                areaCode,
                rsrp,
                earfcn,
                rsrp,
                rsrq,
                "4G",
                operator);
    }

    /**
     * Builds a "5G NSA" status from a cached NR strength alone. Cell id and TAC come from the LTE
     * status when one is given, and stay at their MAX_VALUE sentinels when it is null, as
     * reportRadio passes. SS-RSRP fills both the receive power and RSRP slots.
     */
    private CellStatus reportNrSignalStrength(CellSignalStrengthNr css, CellStatus cellStatusLTE) {

        long cellId = cellStatusLTE != null ? cellStatusLTE.cellId : Long.MAX_VALUE;
        int tac = cellStatusLTE != null ? cellStatusLTE.areaCode : Integer.MAX_VALUE;

        int nrRsrp =  css.getSsRsrp();
        int rsrp = css.getSsRsrp();
        int rsrq = css.getSsRsrq();
        return new CellStatus(RadioLogic.networkMCC,
                RadioLogic.networkMNC,
                cellId,
                tac,
                rsrp,
                Integer.MAX_VALUE,
                nrRsrp,
                rsrq,
                "5G NSA", operator);
    }

    /**
     * Gates an NR cell, reads SS and CSI measurements where the strength is a
     * CellSignalStrengthNr, publishes them through set5GSAConnectionInfo, and returns a "5G SA"
     * status keyed by the NCI.
     */
    private CellStatus reportNr(CellInfoNr info, SignalStrength signalStrength) {
        Log.d(TAG, "NR");
        CellIdentity identity = info.getCellIdentity();
        CellIdentityNr cellIdentityNr = null;
        if (identity instanceof CellIdentityNr) {
            cellIdentityNr = (CellIdentityNr) identity;
        }

        int netType = tryToGetNetType();
        if (netType == 0) {
            netType = lastDetectedNetType;
        }

        if (!shouldReport(cellIdentityNr, netType)) {
            return null;
        }

        CellSignalStrength css = info.getCellSignalStrength();
        long nrCellId = cellIdentityNr.getNci();
        long nci = cellIdentityNr.getNci();
        int areaCode = cellIdentityNr.getTac();
        // getDbm supplies the receive power even when the NR-specific getters below cannot be
        // used.
        int nRsrp = css.getDbm();
        int rsrp = Integer.MAX_VALUE;
        int rsrq = Integer.MAX_VALUE;
        int nrArfcn = cellIdentityNr.getNrarfcn();

        int[] bands = null;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            bands = cellIdentityNr.getBands();
        }

        int nSARsrp = Integer.MAX_VALUE;
        int nSARsrq = Integer.MAX_VALUE;
        int nSASinr = Integer.MAX_VALUE;
        int nCsiRsrp = Integer.MAX_VALUE;
        int nCsiRsrq = Integer.MAX_VALUE;
        int nCsiSinr = Integer.MAX_VALUE;

        // The cast sits inside the try, so a strength that is not NR-specific leaves every SS and
        // CSI value at Integer.MAX_VALUE and only logs a warning.
        try {
            CellSignalStrengthNr cssnr = (CellSignalStrengthNr) css;

            nSARsrp = cssnr.getSsRsrp();
            rsrp = nSARsrp;
            nSARsrq = cssnr.getSsRsrq();
            rsrq = nSARsrq;
            nSASinr = cssnr.getSsSinr();

            nCsiRsrp = cssnr.getCsiRsrp();
            nCsiRsrq = cssnr.getCsiRsrq();
            nCsiSinr = cssnr.getCsiSinr();
            if (nSARsrp < Integer.MAX_VALUE) {
                nrSignalStrengthSupported = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Couldn't get NR rsrp/rsrq:\n" + e.toString());
        }

        // Published whether or not the NR measurements were obtained.
        RadioLogic.set5GSAConnectionInfo(
                netType, cellIdentityNr.getMccString(), cellIdentityNr.getMncString(), cellIdentityNr.getOperatorAlphaLong() != null ? cellIdentityNr.getOperatorAlphaLong().toString() : "", areaCode, nrArfcn,
                bands, carrierAggregation, nrState, nSARsrp, nSARsrq, nSASinr, nci, nCsiRsrp, nCsiRsrq, nCsiSinr
        );
        return new CellStatus(RadioLogic.networkMCC,
                RadioLogic.networkMNC,
                nrCellId,
                areaCode,
                nRsrp,
                nrArfcn,
                rsrp,
                rsrq,
                "5G SA",
                operator);
    }

    /**
     * Asks for the live network type only below API 30. Any exception is logged and 0 is returned,
     * which callers replace with lastDetectedNetType.
     */
    private int tryToGetNetType() {
        int netType = 0;
        if (Build.VERSION.SDK_INT < 30) {
            try {
                netType = telephonyManager.getNetworkType();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }
        return netType;
    }

    /**
     * Each overload first checks the network type against its technology's list, then requires the
     * cell's MCC/MNC to equal the network's. For example, type 1 with cell 310/26 and stored
     * 310/26 passes, while type 0 fails whatever the codes.
     */
    boolean shouldReport(CellIdentityGsm identity, int netType) {
        Log.d(TAG, "Should report GSM: "+netType);
        if (!GSM_NET_TYPES.contains(netType) && netType != 18) {
            return false;
        }
        int mcc = identity.getMcc();
        int mnc = identity.getMnc();

        return shouldReport(mcc, mnc);
    }

    /**
     * NR identities give MCC/MNC only as strings, so they go through the String comparison.
     */
    boolean shouldReport(CellIdentityNr identity, int netType) {
        if (!NR_NET_TYPES.contains(netType) && netType != 18) {
            return false;
        }
        String mcc = identity.getMccString();
        String mnc = identity.getMncString();


        return shouldReport(mcc, mnc);
    }

    boolean shouldReport(CellIdentityWcdma identity, int netType) {
        Log.d(TAG, "Should report WCDMA: "+netType);
        if (!WCDMA_NET_TYPES.contains(netType) && netType != 18) {
            return false;
        }
        int mcc = identity.getMcc();
        int mnc = identity.getMnc();

        return shouldReport(mcc, mnc);
    }

    boolean shouldReport(CellIdentityLte identity, int netType) {
        Log.d(TAG, identity.getMcc()+" "+identity.getMnc()+" "+netType);
        // 20 is also accepted so an LTE cell can still be reported when the type is 20, which
        // reportLte then publishes as SA.
        if (!LTE_NET_TYPES.contains(netType) && netType != 20 && netType != 18) {
            return false;
        }
        int mcc = identity.getMcc();
        int mnc = identity.getMnc();

        return shouldReport(mcc, mnc);
    }

    boolean shouldReport(int mcc, int mnc) {
        // An identity whose codes do not match the parsed network codes, including while those are
        // -1 after a parse failure, is not reported.
        return this.networkMccInteger == mcc && this.networkMncInteger == mnc;
    }

    boolean shouldReport(String mcc, String mnc) {
        try {
            // Integer.parseInt throws on null or non-digit text, giving false. Leading zeros are
            // dropped, so "05" matches a stored 5.
            return Integer.parseInt(mcc)==this.networkMccInteger && Integer.parseInt(mnc)==this.networkMncInteger;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Entry point for every report path, and it can run on the handler thread and on callback
     * threads. It returns silently without coarse location permission. Otherwise it turns each
     * registered, non-CDMA cell into a status through the matching report method, chooses one
     * primary, and passes the list, possibly empty, to the reporter.
     */
    void reportRadio(List<CellInfo> cellInfos, SignalStrength signalStrength) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (cellInfos == null) {
            // A null list, from the poller or from signal strength callbacks, means fetch the
            // cells now; if that is null too the connection info is reset and nothing is reported.
            cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos == null) {
                RadioLogic.resetConnectionInfo();
                return;
            }
        }

        List<CellStatus> cellStatusList = new ArrayList<>();
        CellStatus primaryCellStatus = null;
        CellStatus cellStatus = null;
        CellStatus cellStatusLTE = null;
        CellStatus cellStatusWcdma = null;
        CellStatus cellStatusGsm = null;
        for (CellInfo info : cellInfos) {
            // Only cells the device is registered on are reported; neighbour cells are skipped.
            if (!info.isRegistered()) {
                continue;
            }
            Log.d(TAG, info.toString());
            if (info instanceof CellInfoGsm) {
                cellStatus = reportGsm((CellInfoGsm) info, signalStrength);
                if (cellStatus != null) {
                    cellStatusList.add(cellStatus);
                    cellStatusGsm = cellStatus;
                }
            } else if (info instanceof CellInfoWcdma) {
                cellStatus = reportWcdma((CellInfoWcdma) info, signalStrength);
                if (cellStatus != null) {
                    Log.d(TAG, cellStatus.toString());
                    cellStatusList.add(cellStatus);
                    cellStatusWcdma = cellStatus;
                }
            } else if (info instanceof CellInfoLte) {
                cellStatus = reportLte((CellInfoLte) info, signalStrength);
                if (cellStatus != null) {
                    Log.d(TAG, "cellStatusLTE 1: "+cellStatus);
                    cellStatusList.add(cellStatus);
                    cellStatusLTE = cellStatus;
                }
            } else if (info instanceof CellInfoCdma) {
                continue;
            } else if (android.os.Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoNr) {

                cellStatus = reportNr((CellInfoNr) info, signalStrength);
                if (cellStatus != null) {
                    cellStatusList.add(cellStatus);
                    // An NR cell always becomes the primary candidate. For the other types the
                    // last accepted cell of each kind is kept as that kind's candidate.
                    primaryCellStatus = cellStatus;
                }
            }
        }
        Log.d(TAG, "cellStatusLTE 2: "+cellStatusLTE);
        /* Report also the NR-part of an NSA cell */
        if (android.os.Build.VERSION.SDK_INT >= 29 && primaryCellStatus == null && cellStatusLTE != null) {
            CellSignalStrengthNr css = this.cellSignalStrengthNr;
            if (css != null) {
                primaryCellStatus = reportNrSignalStrength(css, null);
                cellStatusList.add(primaryCellStatus);
            }
        }
        if (cellStatusList.isEmpty()) {
            RadioLogic.resetConnectionInfo();
        } else {
            Log.d(TAG, "cellStatusLTE 3: "+cellStatusLTE);
            // Priority of the primary: NR (SA or NSA), then LTE, then WCDMA, then GSM.
            if (primaryCellStatus != null) {
                primaryCellStatus.primary = true;
            } else if (cellStatusLTE != null) {
                cellStatusLTE.primary = true;
            } else if (cellStatusWcdma != null) {
                cellStatusWcdma.primary = true;
            } else if (cellStatusGsm != null) {
                cellStatusGsm.primary = true;
            }
            Log.d(TAG, cellStatusList.toString());
            // Only a non-empty list counts as a success, so an empty result lets the poller retry
            // five seconds later.
            this.lastSuccessfulUpdate = System.currentTimeMillis();
        }

        Log.d(TAG, cellStatusList.toString());
        // Reached with an empty list too, after the connection info was reset.
        measurementReporter.reportCellStatus(cellStatusList);
    }

    /**
     * Reads a private int field by reflection; any failure, such as a missing field, returns
     * Integer.MAX_VALUE.
     */
    private int getIntValueOfReflectedField(CellSignalStrengthLte clazz, String field) {
        try {
            Field f = clazz.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(clazz);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * With fewer than two active SIMs the base manager is used; otherwise a manager bound to the
     * default data subscription is used, and a subscription id of -1 falls back to the base
     * manager. With restartListeners, stop runs on the old manager before the swap and start on
     * the new one afterwards; both use the current telephonyManager field, so this order keeps
     * registration and unregistration on the same manager.
     */
    private void refreshTelephonyManagerIfSimIsChanged(boolean restartListeners) {
        if (Util.getActiveSimCount(baseTelephonyManager) < 2) {
            if (telephonyManager != baseTelephonyManager) {
                if (restartListeners) {
                    this.stop();
                }
                this.telephonyManager = baseTelephonyManager;
                NetInfo.setTelephonyManager(baseTelephonyManager);
                if (restartListeners) {
                    this.start();
                }
            }
        } else if (subscriptionId == Integer.MAX_VALUE || subscriptionId != SubscriptionManager.getDefaultDataSubscriptionId()) {
            subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (restartListeners) {
                this.stop();
            }
            this.telephonyManager = subscriptionId == -1 ? baseTelephonyManager : baseTelephonyManager.createForSubscriptionId(subscriptionId);
            NetInfo.setTelephonyManager(this.telephonyManager);
            if (restartListeners) {
                this.start();
            }
        }
    }

    /**
     * Puts the cached cell fields back to their Integer.MAX_VALUE "not available" sentinel.
     */
    private void createCellStatus(String networkType) {
        /*
         * Reset all cell data variables
         */

        receivePower = Integer.MAX_VALUE;
        cellId = Integer.MAX_VALUE; // aka. ci
        areaCode = Integer.MAX_VALUE; // aka. tac
        arfcn = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        rsrq = Integer.MAX_VALUE;

    }

    /**
     * Registers on the current telephonyManager; any exception is logged and makes this return
     * false.
     */
    public boolean start() {
        boolean success = false;
        try {
            if (android.os.Build.VERSION.SDK_INT < 31) {
                telephonyManager.listen(myPhoneStateListener, EVENTS_TO_LISTEN);
            } else {
                telephonyManager.registerTelephonyCallback(executor, myTelephonyCallback);
            }
            success = true;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return success;
    }

    /**
     * Must unregister on the same manager that start used, which
     * refreshTelephonyManagerIfSimIsChanged keeps true by stopping before a swap.
     */
    public void stop() {
        if (android.os.Build.VERSION.SDK_INT < 31) {
            telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            telephonyManager.unregisterTelephonyCallback(this.myTelephonyCallback);
        }
    }

    /**
     * Returns -1 when the text is null or lacks the search key, 1 when the text right after the
     * key starts with checkState, and 0 otherwise; "isNrAvailable = true" with key "isNrAvailable
     * = " gives 1.
     */
    private int getState(String stringToParse, String search, String checkState) {
        if (stringToParse == null) {
            return -1;
        }
        int index = stringToParse.indexOf(search);
        if (index == -1) {
            return -1;
        } else {
            if (stringToParse.substring(index + search.length()).startsWith(checkState)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Maps the word after "nrState=" to 0..3, and returns -1 when it is absent or unrecognised. 8
     * is the length of "nrState=", so "...nrState=CONNECTED..." gives 3. "NOT_RESTRICTED" does not
     * start with "NONE" or "RESTRICTED", so the order of checks keeps it distinct.
     */
    int getNrState(String stringToParse) {
        if (stringToParse == null) {
            return -1;
        }
        int index = stringToParse.indexOf("nrState=");
        if (index == -1) {
            return -1;
        } else {
            String substring = stringToParse.substring(index + 8);
            if (substring.startsWith("NONE")) {
                return 0;
            } else if (substring.startsWith("RESTRICTED")) {
                return 1;
            } else if (substring.startsWith("NOT_RESTRICTED")) {
                return 2;
            } else if (substring.startsWith("CONNECTED")) {
                return 3;
            }
            return -1;
        }
    }

    /**
     * Uses reflection to reach ServiceState's registration info list. The first entry whose
     * available services contain 2 and whose transport type is 1 decides the result: its text is
     * parsed by getNrState, stored in nrState, and true is returned only for 3. With no such entry
     * or on any reflection failure it returns false, and nrState keeps the -1 the caller set.
     */
    @TargetApi(29)
    private boolean isNrConnected(ServiceState serviceState) {
        boolean nrConnected = false;
        try {
            Method getNetworkRegistrationInfoList = serviceState.getClass().getDeclaredMethod("getNetworkRegistrationInfoList", null);
            getNetworkRegistrationInfoList.setAccessible(true);
            List<?> invoke = (List<?>) getNetworkRegistrationInfoList.invoke(serviceState, null);
            if (invoke == null) {
                return false;
            }
            for (Object next : invoke) {
                Method getAvailableServices = next.getClass().getDeclaredMethod("getAvailableServices", null);
                getAvailableServices.setAccessible(true);
                List<?> services = (List<?>) getAvailableServices.invoke(next, null);

                Method getTransportType = next.getClass().getDeclaredMethod("getTransportType", null);
                getTransportType.setAccessible(true);
                int transportType = (Integer) getTransportType.invoke(next, null);
                // The unboxing cast above throws if the invoked method returns null, which the
                // catch turns into false.
                if (services != null && services.contains(2) && transportType == 1) {
                    Method m = next.getClass().getDeclaredMethod("getDataSpecificInfo", null);
                    m.setAccessible(true);
                    Object o = m.invoke(next, null);
                    String dataSpecificInfo = o == null ? null : o.toString();
                    String registrationInfo = next.toString();
                    getState(dataSpecificInfo, "isNrAvailable = ", "true");
                    getState(dataSpecificInfo, "isEnDcAvailable = ", "true");
                    Log.d(TAG, registrationInfo);
                    int nrState = getNrState(registrationInfo);
                    Log.d(TAG, "NR STATE: " + nrState);
                    this.nrState = nrState;

                    return nrState == 3;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
            nrConnected = false;
        }
        return nrConnected;
    }


    public void onDataConnectionStateChanged(int state, int networkType) {
        // Stored for the report methods, which use it whenever tryToGetNetType yields 0.
        this.lastDetectedNetType = networkType;
        Log.d(TAG, "Data connection state changed: "+state+" "+networkType);
        // A data connection change may come from a data SIM switch, so the manager and listeners
        // are refreshed before the operator codes are re-read.
        refreshTelephonyManagerIfSimIsChanged(true);
        updateNetInfo();
    }

    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        reportRadio(cellInfo, null);
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // The listener path reports at once from the cached cell info; the API 31 path passes
        // false and requests fresh cell info instead.
        onSignalStrengthsChanged(signalStrength, true);
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength, boolean doReport) {
        updateNetInfo();
        // Caches are cleared first, so a technology missing from this update does not leave a
        // stale strength behind. If several entries of one type appear, the last one wins.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            this.cellSignalStrengthGsm = null;
            this.cellSignalStrengthWcdma = null;
            this.cellSignalStrengthNr = null;

            for (CellSignalStrength cellSignalStrength : signalStrength.getCellSignalStrengths()) {
                if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                    this.cellSignalStrengthWcdma = (CellSignalStrengthWcdma)cellSignalStrength;
                }
                if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                    this.cellSignalStrengthGsm = (CellSignalStrengthGsm)cellSignalStrength;
                }
                if (cellSignalStrength instanceof CellSignalStrengthNr) {
                    this.cellSignalStrengthNr = (CellSignalStrengthNr) cellSignalStrength;
                }
            }
        }

        if (doReport) {
            reportRadio(null, signalStrength);
        }
    }

    public void onServiceStateChanged(ServiceState serviceState) {
        Log.d(TAG, "Service state changed");
        Log.d(TAG, serviceState.toString());
        // The three flags are reset before each evaluation, so a failed reflection read leaves
        // them at false and -1.
        carrierAggregation = false;
        nrState = -1;
        nrConnected = false;
        Log.d(TAG, "Operator numeric: " + serviceState.getOperatorNumeric());

        // With no service the reporter gets null, and the SIM and operator refresh is skipped.
        if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_POWER_OFF) {
            // No service: report that there is no cell status
            measurementReporter.reportCellStatus(null);

        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= 25) {
                try {
                    // The private field is tried first; if that fails, the ServiceState text is
                    // searched instead.
                    Field declaredField = serviceState.getClass().getDeclaredField("mIsUsingCarrierAggregation");
                    declaredField.setAccessible(true);
                    carrierAggregation = declaredField.getBoolean(serviceState);
                } catch (Exception e) {
                    carrierAggregation = serviceState.toString().contains("UsingCarrierAggregation=true");
                }
            }
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                nrConnected = isNrConnected(serviceState);

            }
            // Done after the flags are set, so a listener restart works from the current NR and
            // aggregation state.
            refreshTelephonyManagerIfSimIsChanged(true);
            updateNetInfo();
        }

    }


    /**
     * Event sink from API 31. Each method forwards to the outer instance; signal strength updates
     * trigger a fresh cell info request instead of an immediate report.
     */
    @SuppressLint("NewApi")
    private class MyTelephonyCallback extends TelephonyCallback
            implements TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.SignalStrengthsListener,
            TelephonyCallback.DisplayInfoListener {

        public MyTelephonyCallback() {
            super();
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            radioLogic.onDataConnectionStateChanged(state, networkType);
            Log.d(TAG, "MTC onDataConnectionStateChanged: "+state+":"+networkType);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            radioLogic.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // doReport is false because the report follows from requestCellInfoUpdate. The
            // strength is stashed first so onCellInfo can pass it to reportRadio, which lets
            // reportLte scan it for NR.
            radioLogic.onSignalStrengthsChanged(signalStrength, false);
            myCellInfoCallBack.setSignalStrength(signalStrength);
            telephonyManager.requestCellInfoUpdate(executor, myCellInfoCallBack);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            Log.d(TAG, "MTC onDisplayInfoChanged: "+telephonyDisplayInfo);
            // A display info change is treated as a data connection in the connected state, which
            // records its network type and refreshes the SIM and operator data.
            radioLogic.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, telephonyDisplayInfo.getNetworkType());
        }
    }

    /**
     * Listener for releases below API 31. Each override calls the base method and forwards to the
     * outer instance, where signal strength changes report at once.
     */
    @SuppressWarnings("deprecation")
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            radioLogic.onSignalStrengthsChanged(signalStrength);
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            radioLogic.onCellInfoChanged(cellInfo);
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

    }

    /**
     * Receives the cell list requested after a signal strength update and reports it together with
     * the last strength given through setSignalStrength.
     */
    @TargetApi(31)
    private class MyCellInfoCallBack extends TelephonyManager.CellInfoCallback {

        /**
         * Overwritten before every request, so each result is paired with the strength that
         * triggered it unless a newer update arrives first.
         */
        SignalStrength signalStrength = null;

        MyCellInfoCallBack() {
            super();
        }

        void setSignalStrength(SignalStrength signalStrength) {
            this.signalStrength = signalStrength;
        }

        @Override
        public void onCellInfo(List<CellInfo> cellInfo) {
            reportRadio(cellInfo, signalStrength);
        }

        @Override
        public void onError(int errorCode, Throwable detail) {
            // Errors are only logged; no report is made, and the poller covers the gap.
            Log.w(TAG, "Error getting cell info!\n"+"Error code: "+errorCode+"\nMessage: "+detail);
        }
    }



}
