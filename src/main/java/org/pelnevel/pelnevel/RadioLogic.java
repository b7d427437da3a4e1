/*
 * Holds the latest cellular connection readings as shared static state and, while a speed test
 * runs, gathers samples of them for a summary. Each per-technology setter fills the metrics its
 * technology lacks with Integer.MAX_VALUE (Long.MAX_VALUE for the NR cell id, null for bands, -1
 * for NR state) and passes everything to setConnectionInfo, which overwrites every field on each
 * call. Between onSpeedTestStart and onSpeedTestEnd, each such call also records the available
 * values, counts the technology label, ORs carrier aggregation and keeps the highest NR state. The
 * getSpeedTest getters reduce those samples to one value each. Two helpers turn NR state codes and
 * TelephonyManager network types into display strings.
 */
package org.pelnevel.pelnevel;

import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

abstract class RadioLogic {

    private static final String TAG = "RadioLogic";

    /**
     * Labels stored in cellTech by the setters and used as keys in speedTestCellTechs, so
     * getSpeedTestCellTech returns one of these or the empty string.
     */
    final static String TECH_2G = "2G";
    final static String TECH_3G = "3G";
    final static String TECH_4G = "4G";
    final static String TECH_5G_NSA = "4G+5G";
    final static String TECH_5G_SA = "5G";

    public abstract static class Tech {
        public static final String TWO_G = "2G";
        public static final String THREE_G = "3G";
        public static final String LTE = "4G";
        public static final String LTENR = "4G+5G";
        public static final String NRNSA = "5G NSA";
        public static final String NR = "5G SA";
    }
    /**
     * Last reported cell values; each is replaced on every setConnectionInfo call, so a metric the
     * current technology lacks reads as Integer.MAX_VALUE rather than keeping an older reading.
     */
    static String cellTech = "";
    static int netType;
    static String cellMCC= "";
    static String cellMNC = "";
    static String cellOperatorName = "";
    static int areaCode = Integer.MAX_VALUE;
    static int cellId = Integer.MAX_VALUE;
    static int rsrp = Integer.MAX_VALUE;
    static int rsrq = Integer.MAX_VALUE;
    static int rssi = Integer.MAX_VALUE;
    static int rssnr = Integer.MAX_VALUE;
    static int cqi = Integer.MAX_VALUE;
    static int timingAdvance = Integer.MAX_VALUE;
    static int arfcn = Integer.MAX_VALUE;
    static boolean carrierAggregation = false;
    /**
     * Null whenever the call that wrote it gave no band list, as the 2G, 3G and reset paths always
     * do.
     */
    static int[] bands;
    /**
     * -1 means no NR state was reported, which is kept apart from NR_STATE_NONE (0).
     */
    static int nrState = -1;
    static long nrCellId = Long.MAX_VALUE;
    static int ssRsrp = Integer.MAX_VALUE;
    static int ssRsrq = Integer.MAX_VALUE;
    static int ssSinr = Integer.MAX_VALUE;
    static int csiRsrp = Integer.MAX_VALUE;
    static int csiRsrq = Integer.MAX_VALUE;
    static int csiSinr = Integer.MAX_VALUE;

    static String networkMCC = "";
    static String networkMNC = "";
    static String subscriberMCC = "";
    static String subscriberMNC = "";
    static String operatorName = "";

    /**
     * Ordered so that a larger code is a stronger NR state; the speed test keeps the largest one
     * seen, so CONNECTED (3) outranks NOT_RESTRICTED (2), which outranks RESTRICTED (1).
     */
    static final int NR_STATE_NONE = 0;
    static final int NR_STATE_RESTRICTED = 1;
    static final int NR_STATE_NOT_RESTRICTED = 2;
    static final int NR_STATE_CONNECTED = 3;

    /**
     * Gates sample collection in setConnectionInfo; only onSpeedTestStart sets it and only
     * onSpeedTestEnd clears it.
     */
    private static boolean speedTestRunning = false;
    /**
     * Samples for the running or most recent speed test, one list per metric; only values below
     * Integer.MAX_VALUE are added, so a list can be shorter than the number of updates or empty.
     */
    static List<Integer> speedTestRsrp = new ArrayList<>();
    static List<Integer> speedTestRsrq = new ArrayList<>();
    static List<Integer> speedTestRssi = new ArrayList<>();
    static List<Integer> speedTestRssnr = new ArrayList<>();
    static List<Integer> speedTestCqi = new ArrayList<>();
    static List<Integer> speedTestArfcn = new ArrayList<>();
    static List<Integer> speedTestTimingAdvance = new ArrayList<>();
    static List<Integer> speedTestSsRsrp = new ArrayList<>();
    static List<Integer> speedTestSsRsrq = new ArrayList<>();
    static List<Integer> speedTestSsSinr = new ArrayList<>();
    static List<Integer> speedTestCsiRsrp = new ArrayList<>();
    static List<Integer> speedTestCsiRsrq = new ArrayList<>();
    static List<Integer> speedTestCsiSinr = new ArrayList<>();
    /**
     * Counts how many updates reported each technology label during the test.
     */
    static HashMap<String, Integer> speedTestCellTechs = new HashMap<>();
    static int speedTestNrState = -1;
    static boolean speedTestCarrierAggregation = false;

    /**
     * Single sink for all setters, so the argument order here is what each wrapper must match
     * position by position. Every field is assigned before sampling, so the current values reflect
     * this call whether or not a test is running.
     */
    static void setConnectionInfo(String mTech, int mNetType, String mCellMCC, String mCellMNC,
                                  String mCellOperatorName, int mAreaCode, int mCellId,
                                  int mRsrp, int mRsrq, int mRssi, int mRssnr,
                                  int mCqi, int mTimingAdvance, int mArfcn, int[] mBands,
                                  boolean mCarrierAggregation, int mNrState, int mSsRsrp,
                                  int mSsRsrq, int mSsSinr, long mNrCellId,
                                  int mCsiRsrp, int mCsiRsrq, int mCsiSinr) {
        cellTech = mTech;
        netType = mNetType;
        cellMCC = mCellMCC;
        cellMNC = mCellMNC;
        cellOperatorName = mCellOperatorName;
        areaCode = mAreaCode;
        cellId = mCellId;
        rsrp = mRsrp;
        rsrq = mRsrq;
        rssi = mRssi;
        rssnr = mRssnr;
        cqi = mCqi;
        timingAdvance = mTimingAdvance;
        arfcn = mArfcn;
        bands = mBands;
        carrierAggregation = mCarrierAggregation;
        nrState = mNrState;
        nrCellId = mNrCellId;
        ssRsrp = mSsRsrp;
        ssRsrq = mSsRsrq;
        ssSinr = mSsSinr;
        csiRsrp = mCsiRsrp;
        csiRsrq = mCsiRsrq;
        csiSinr = mCsiSinr;

        if (speedTestRunning) {
            // A label seen for the first time gets count 1. A reset during a test passes "" and is
            // counted under that key like any other label.
            Integer count = speedTestCellTechs.get(mTech);
            speedTestCellTechs.put(mTech, count == null ? 1 : count+1);
            // Integer.MAX_VALUE marks an unavailable value
            if (mRsrp < Integer.MAX_VALUE) {
                speedTestRsrp.add(mRsrp);
            }
            if (mRsrq < Integer.MAX_VALUE) {
                speedTestRsrq.add(mRsrq);
            }
            if (mRssi < Integer.MAX_VALUE) {
                speedTestRssi.add(mRssi);
            }
            if (mRssnr < Integer.MAX_VALUE) {
                speedTestRssnr.add(mRssnr);
            }
            if (mCqi < Integer.MAX_VALUE) {
                speedTestCqi.add(mCqi);
            }
            if (mArfcn < Integer.MAX_VALUE) {
                speedTestArfcn.add(mArfcn);
            }
            if (mTimingAdvance < Integer.MAX_VALUE) {
                speedTestTimingAdvance.add(mTimingAdvance);
            }
            if (mSsRsrp < Integer.MAX_VALUE) {
                speedTestSsRsrp.add(mSsRsrp);
            }
            if (mSsRsrq < Integer.MAX_VALUE) {
                speedTestSsRsrq.add(mSsRsrq);
            }
            if (mSsSinr < Integer.MAX_VALUE) {
                speedTestSsSinr.add(mSsSinr);
            }
            if (mCsiRsrp < Integer.MAX_VALUE) {
                speedTestCsiRsrp.add(mCsiRsrp);
            }
            if (mCsiRsrq < Integer.MAX_VALUE) {
                speedTestCsiRsrq.add(mCsiRsrq);
            }
            if (mCsiSinr < Integer.MAX_VALUE) {
                speedTestCsiSinr.add(mCsiSinr);
            }
            // Carrier aggregation only ever turns on during a test, so one update reporting it is
            // enough to mark the whole test.
            if (mCarrierAggregation) {
                speedTestCarrierAggregation = true;
            }
            // Keeps the maximum code: states 1, then 3, then 2 leave 3. The -1 from reset or the
            // 2G/3G paths never exceeds the starting -1.
            if (mNrState > speedTestNrState) {
                speedTestNrState = mNrState;
            }
        }
    }

    /**
     * Routes through setConnectionInfo so every field returns to its unavailable marker; during a
     * test this adds no samples but does count one "" tech.
     */
    static void resetConnectionInfo() {
        setConnectionInfo("", 0, "", "", "",
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, null, false, -1, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Only area code, cell id, the single signal value and ARFCN are kept. The signal value lands
     * in rsrp and so also joins speedTestRsrp, where getSpeedTestRsrp averages it together with
     * any LTE readings from the same test.
     */
    static void set2GConnectionInfo(int mNetType, String mCellMCC, String mCellMNC, String mCellOperatorName,
                                    int mAreaCode, int mCellId, int mRsrp, int mArfcn) {
        setConnectionInfo(TECH_2G, mNetType, mCellMCC, mCellMNC, mCellOperatorName,
                mAreaCode, mCellId, mRsrp, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, mArfcn, null, false,
                -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    static void set3GConnectionInfo(int mNetType, String mCellMCC, String mCellMNC, String mCellOperatorName,
                                    int mAreaCode, int mCellId, int mRsrp, int mArfcn) {
        setConnectionInfo(TECH_3G, mNetType, mCellMCC, mCellMNC, mCellOperatorName,
                mAreaCode, mCellId, mRsrp, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, mArfcn, null, false,
                -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Supplies all LTE metrics plus NR state; the SS and CSI fields and the NR cell id are set to
     * their unavailable markers.
     */
    static void set4GConnectionInfo(int mNetType, String mCellMCC, String mCellMNC,
                                    String mCellOperatorName, int mAreaCode, int mCellId,
                                    int mRsrp, int mRsrq, int mRssi, int mRssnr,
                                    int mCqi, int mTimingAdvance, int mArfcn, int[] mBands,
                                    boolean mCarrierAggregation, int mNrState) {
        setConnectionInfo(TECH_4G, mNetType, mCellMCC, mCellMNC, mCellOperatorName,
                mAreaCode, mCellId, mRsrp, mRsrq, mRssi,
                mRssnr, mCqi, mTimingAdvance, mArfcn, mBands, mCarrierAggregation, mNrState,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Adds SS-based NR metrics on top of the LTE ones; mSsrp goes into the ssRsrp slot while the
     * CSI metrics and the NR cell id stay unavailable.
     */
    static void set5GNSAConnectionInfo(int mNetType, String mCellMCC, String mCellMNC,
                                       String mCellOperatorName, int mAreaCode, int mCellId,
                                       int mRsrp, int mRsrq, int mRssi, int mRssnr,
                                       int mCqi, int mTimingAdvance, int mArfcn, int[] mBands,
                                       boolean mCarrierAggregation, int mNrState,
                                       int mSsrp, int mSsRsrq, int mSsSinr) {
        setConnectionInfo(TECH_5G_NSA, mNetType, mCellMCC, mCellMNC, mCellOperatorName,
                mAreaCode, mCellId, mRsrp, mRsrq, mRssi,
                mRssnr, mCqi, mTimingAdvance, mArfcn, mBands, mCarrierAggregation, mNrState,
                mSsrp, mSsRsrq, mSsSinr, Long.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE);
    }

    /**
     * Takes no LTE metrics and no int cell id: cellId and the LTE signal fields become
     * Integer.MAX_VALUE, and the cell is identified by the long mNrCellId instead.
     */
    static void set5GSAConnectionInfo(int mNetType, String mCellMCC, String mCellMNC,
                                       String mCellOperatorName, int mAreaCode, int mArfcn, int[] mBands,
                                       boolean mCarrierAggregation, int mNrState, int mSsrp, int mSsRsrq, int mSsSinr,
                                       long mNrCellId, int mCsiRsrp, int mCsiRsrq, int mCsiSinr) {
        setConnectionInfo(TECH_5G_SA, mNetType, mCellMCC, mCellMNC, mCellOperatorName,
                mAreaCode, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, mArfcn, mBands,
                mCarrierAggregation, mNrState,
                mSsrp, mSsRsrq, mSsSinr, mNrCellId, mCsiRsrp, mCsiRsrq, mCsiSinr);
    }

    /**
     * Clears every sample list and counter before setting the running flag, so a test's results
     * cover only its own updates; leftovers from the previous test would otherwise skew the
     * averages and the tech count.
     */
    static void onSpeedTestStart() {
        speedTestRsrp.clear();
        speedTestRsrq.clear();
        speedTestRssi.clear();
        speedTestRssnr.clear();
        speedTestCqi.clear();
        speedTestArfcn.clear();
        speedTestTimingAdvance.clear();
        speedTestSsRsrp.clear();
        speedTestSsRsrq.clear();
        speedTestSsSinr.clear();
        speedTestCsiRsrp.clear();
        speedTestCsiRsrq.clear();
        speedTestCsiSinr.clear();
        speedTestNrState = -1;
        speedTestCellTechs.clear();
        speedTestCarrierAggregation = false;
        speedTestRunning = true;
    }

    /**
     * Only stops collection; the samples stay, so the getters still return this test's results
     * until the next onSpeedTestStart.
     */
    static void onSpeedTestEnd() {
        speedTestRunning = false;
    }

    /**
     * Each getter returns Integer.MAX_VALUE when its list is empty, the same marker used for an
     * unavailable live reading.
     */
    static int getSpeedTestRsrp() { return getAverage(speedTestRsrp); }
    static int getSpeedTestRsrq() { return getAverage(speedTestRsrq); }
    static int getSpeedTestRssi() { return getAverage(speedTestRssi); }
    static int getSpeedTestRssnr() { return getAverage(speedTestRssnr); }
    /**
     * CQI uses the most common value rather than the mean, so the result is always a value that
     * was actually reported.
     */
    static int getSpeedTestCqi() { return getMostCommonValue(speedTestCqi); }
    static int getSpeedTestTimingAdvance() { return getAverage(speedTestTimingAdvance); }
    static boolean getSpeedTestCarrierAggregation() { return speedTestCarrierAggregation; }
    static int getSpeedTestSsRsrp() { return getAverage(speedTestSsRsrp); }
    static int getSpeedTestSsRsrq() { return getAverage(speedTestSsRsrq); }
    static int getSpeedTestSsSinr() { return getAverage(speedTestSsSinr); }
    static int getSpeedTestCsiRsrp() { return getAverage(speedTestCsiRsrp); }
    static int getSpeedTestCsiRsrq() { return getAverage(speedTestCsiRsrq); }
    static int getSpeedTestCsiSinr() { return getAverage(speedTestCsiSinr); }
    /**
     * Returns the label with the highest count, e.g. {"4G": 5, "4G+5G": 2} gives "4G". An empty
     * map gives "". With equal counts the strict comparison keeps whichever key the HashMap
     * iterates first.
     */
    static String getSpeedTestCellTech() {
        int max = 0;
        String tech = "";
        for (String key : speedTestCellTechs.keySet()) {
            int value = speedTestCellTechs.get(key);
            if (value > max) {
                max = value;
                tech = key;
            }
        }
        return tech;
    }

    /**
     * Builds a value-to-count map, then picks the key with the largest count. For [7, 7, 9] the
     * counts are {7: 2, 9: 1}, so 7 is returned. Ties go to the first key in HashMap iteration
     * order.
     */
    private static int getMostCommonValue(List<Integer> list) {
        if (list.size() == 0) return Integer.MAX_VALUE;

        HashMap<Integer, Integer> map = new HashMap<>();

        for (Integer num : list) {
            if (map.containsKey(num)) {
                map.put(num, map.get(num) + 1);
            } else {
                map.put(num, 1);
            }
        }

        int mostCommonCount = 0;
        int mostCommonValue = Integer.MAX_VALUE;

        for (Integer num : (Set<Integer>) map.keySet()) {
            int count = map.get(num);

            if (count > mostCommonCount) {
                mostCommonCount = count;
                mostCommonValue = num;
            }
        }

        return mostCommonValue;
    }

    /**
     * Sums as int, divides as double and rounds with Math.round, which rounds halves toward
     * positive infinity: [-100, -101] gives -201 / 2.0 = -100.5, which rounds to -100.
     */
    private static int getAverage(List<Integer> list) {
        if (list.size() == 0) return Integer.MAX_VALUE;
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);
        }
        return (int) Math.round(sum / (list.size()*1.0));
    }

    /**
     * Any code outside 0 to 3, including the -1 used for "not reported", yields an empty string.
     */
    public static String getNRStateString(int state) {
        switch (state) {
            case NR_STATE_NONE: return "none";
            case NR_STATE_NOT_RESTRICTED: return "not restricted";
            case NR_STATE_RESTRICTED: return "restricted";
            case NR_STATE_CONNECTED: return "connected";
        }
        return "";
    }

    /**
     * Maps TelephonyManager network-type constants to labels; any other value, including
     * NETWORK_TYPE_UNKNOWN, falls to "unknown".
     */
    public static String getNetTypeString(int mNetworkType) {
        switch (mNetworkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO revision 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO revision A";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO revision B";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR (New Radio) 5G";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            default:
                return "unknown";
        }
    }

}
