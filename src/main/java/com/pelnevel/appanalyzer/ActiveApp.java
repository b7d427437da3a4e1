/*
 * Accumulates one app's transmit and receive queue values over a session, then turns those sums
 * into percentages of totals the caller supplies. Call addValues for every sample before
 * setTxAndRxPercents, because the percentages read the sums only at the moment they are computed.
 */
package com.pelnevel.appanalyzer;

public class ActiveApp implements Report {
    int installationNumber;
    int sessionNumber;
    int uid;
    String name;
    String packageName;
    long startedWallclock;
    int txQueueSum;
    int rxQueueSum;
    int txPercent;
    int rxPercent;
    boolean txMax;
    boolean rxMax;
    int sampleCount;
    private static String TAG = "ActiveApp";
    ActiveApp(int installationNumber, int sessionNumber, long startedWallclock, int uid, String packageName) {
        this.startedWallclock = startedWallclock;
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.uid = uid;
        this.packageName = packageName;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPackageName(String packageName) { this.packageName = packageName; }

    /**
     * Adds each value with no sign or overflow check. sampleCount is not touched here.
     */
    void addValues(int txQueueValue, int rxQueueValue) {
        txQueueSum += txQueueValue;
        rxQueueSum += rxQueueValue;
    }

    /**
     * Multiplying by 1.0 forces floating-point division, so a share below the total does not
     * truncate to 0. For example, a sum of 30 over a total of 120 gives 25.0, which rounds to 25.
     * A zero total with a nonzero sum gives infinity, which Math.round turns into Long.MAX_VALUE
     * and the int cast into -1. Zero over zero gives NaN, which becomes 0.
     */
    void setTxAndRxPercents(int txSum, int rxSum) {
        txPercent = (int) Math.round(txQueueSum / (txSum*1.0) * 100);
        rxPercent = (int) Math.round(rxQueueSum / (rxSum*1.0) * 100);
    }

    @Override
    public String toString() {
        return "ActiveApp{" +
                "name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", startedWallclock=" + startedWallclock +
                ", uid=" + uid +
                ", txQueueSum=" + txQueueSum +
                ", rxQueueSum=" + rxQueueSum +
                ", txMax=" + txMax +
                ", rxMax=" + rxMax +
                ", txPercent= " + txPercent +
                ", rxPercent= " + rxPercent +
                ", sampleCount=" + sampleCount +
                '}';
    }

    @Override
    public String getType() {
        return "active_app";
    }
}
