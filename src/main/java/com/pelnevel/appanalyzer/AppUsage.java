package com.pelnevel.appanalyzer;

/**
 * Traffic of one uid in a session, either built directly or as end-minus-initial counter values.
 */
class AppUsage implements Report{
    int sessionNumber;
    int uid;
    int installationNumber;
    long timeStamp;
    boolean hasUid;
    String appName;
    String packageName;
    long txPackets;
    long txBytes;
    long rxPackets;
    long rxBytes;
    int txPercent; //tells the percentage of traffic in tx direction
    int rxPercent; //tells the percentage of traffic in rx direction
    boolean txMax; //tells whether this application has the most tx traffic
    boolean rxMax; //tells whether this application has the most rx traffic

    private long endRxBytes;
    private long endTxBytes;
    private long endRxPackets;
    private long endTxPackets;
    private long initialRxBytes;
    private long initialTxBytes;
    private long initialRxPackets;
    private long initialTxPackets;


    /**
     * The given counters also become the initial baseline, and the end values start at 0.
     * calculateTraffic will overwrite the traffic fields unless addEndTraffic is used first.
     */
    public AppUsage (int installationNumber, int sessionNumber, long timeStamp, int uid, long txPackets, long txBytes, long rxPackets, long rxBytes){
        hasUid = true;
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.timeStamp = timeStamp;
        this.appName = "";
        this.uid = uid;
        this.packageName="";
        this.txBytes = txBytes;
        this.txPackets = txPackets;
        this.rxBytes = rxBytes;
        this.rxPackets = rxPackets;
        endRxBytes = 0;
        endTxBytes = 0;
        endRxPackets = 0;
        endTxPackets = 0;
        initialRxBytes = rxBytes;
        initialTxBytes = txBytes;
        initialRxPackets = rxPackets;
        initialTxPackets = txPackets;
    }

    /**
     * This entry is for when per-uid data is unavailable. The -1 counters and percents with
     * packageName "NO_PERMISSION" mark it, and hasUid is false.
     */
    public AppUsage(int installationNumber, int sessionNumber, long timeStamp){
        hasUid = false;
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        this.timeStamp = timeStamp;
        this.appName = "";
        this.packageName = "NO_PERMISSION";
        this.txBytes = -1;
        this.txPackets = -1;
        this.rxBytes = -1;
        this.rxPackets = -1;
        this.txPercent = -1;
        this.rxPercent = -1;
    }
    /**
     * Adds interval data to the entry.
     */
    void addTraffic (long txPackets, long txBytes, long rxPackets, long rxBytes){
        this.rxBytes+=rxBytes;
        this.txBytes+=txBytes;
        this.rxPackets+=rxPackets;
        this.txPackets+=txPackets;
    }

    /**
     * Adds this value to the initial values of entry.
     */
    void addInitialTraffic (long txPackets, long txBytes, long rxPackets, long rxBytes){
        initialRxBytes+=rxBytes;
        initialTxBytes+=txBytes;
        initialRxPackets+=rxPackets;
        initialTxPackets+=txPackets;
    }

    /**
     * Adds this value to end values of the entry.
     */
    void addEndTraffic (long txPackets, long txBytes, long rxPackets, long rxBytes){
        endTxBytes+=txBytes;
        endRxBytes+=rxBytes;
        endTxPackets+=txPackets;
        endRxPackets +=rxPackets;
    }

    /**
     * This can be used to calculate traffic between the initial and end values of the entry.
     * Checks the traffic is not negative and returns false if there is.
     * @return if traffic is positive, return true
     */
    boolean calculateTraffic(){
        // These overwrite anything accumulated by addTraffic. Example: initialTxBytes 1000 and
        // endTxBytes 4500 give txBytes 3500.
        txBytes = endTxBytes-initialTxBytes;
        rxBytes = endRxBytes-initialRxBytes;
        txPackets = endTxPackets-initialTxPackets;
        rxPackets = endRxPackets-initialRxPackets;
        //Check that traffic is positive:
        return txBytes>=0 && rxBytes>=0 && txPackets>=0 && rxPackets>=0 && txBytes+rxBytes+rxPackets+txPackets>0;
    }

    @Override
    public String toString() {
        return "AppUsage{" +
                "uid=" + uid +
                ", sessionNumber=" + sessionNumber +
                ", installationNumber=" + installationNumber +
                ", timeStamp=" + timeStamp +
                ", appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", txPackets=" + txPackets +
                ", txBytes=" + String.format("%.2f", txBytes/1000000.0)+"MBps" +
                ", rxPackets=" + rxPackets +
                ", rxBytes=" + String.format("%.2f", rxBytes/1000000.0)+"MBps" +
                ", txMax=" + txMax +
                ", rxMax=" + rxMax +
                ", txPercent=" + txPercent +
                ", rxPercent=" + rxPercent +
                '}';
    }

    @Override
    public String getType() {
        return "app_usage";
    }
}
