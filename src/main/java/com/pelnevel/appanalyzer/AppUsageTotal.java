package com.pelnevel.appanalyzer;

/**
 * Traffic of one uid on one network type over one collection period. timestamp is the wall-clock
 * time and timestampMonotonic the time since boot, both in microseconds, at which the period
 * ended.
 */
class AppUsageTotal implements Report {
    int installationNumber;
    int uid;
    String appName;
    String packageName;
    long timestamp;
    long timestampMonotonic;
    /**
     * Network type name as used for session tech types, "cell" or "wlan".
     */
    String networkType;
    long rxBytes;
    long rxPackets;
    long txBytes;
    long txPackets;

    /**
     * The counters start at 0 and grow through addTraffic. The names start empty, so no CSV field
     * is ever null.
     */
    AppUsageTotal(int installationNumber, long timestamp, long timestampMonotonic, int uid,
                  String networkType) {
        this.installationNumber = installationNumber;
        this.timestamp = timestamp;
        this.timestampMonotonic = timestampMonotonic;
        this.uid = uid;
        this.networkType = networkType;
        this.appName = "";
        this.packageName = "";
    }

    void setNames(String appName, String packageName) {
        this.appName = appName != null ? appName : "";
        this.packageName = packageName != null ? packageName : "";
    }

    void addTraffic(long rxBytes, long rxPackets, long txBytes, long txPackets) {
        this.rxBytes += rxBytes;
        this.rxPackets += rxPackets;
        this.txBytes += txBytes;
        this.txPackets += txPackets;
    }

    boolean hasTraffic() {
        return rxBytes + rxPackets + txBytes + txPackets > 0;
    }

    @Override
    public String toString() {
        return "AppUsageTotal{" +
                "installationNumber=" + installationNumber +
                ", uid=" + uid +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", timestamp=" + timestamp +
                ", timestampMonotonic=" + timestampMonotonic +
                ", networkType='" + networkType + '\'' +
                ", rxBytes=" + rxBytes +
                ", rxPackets=" + rxPackets +
                ", txBytes=" + txBytes +
                ", txPackets=" + txPackets +
                '}';
    }

    @Override
    public String getType() {
        return Type.APP_USAGE_TOTAL;
    }
}
