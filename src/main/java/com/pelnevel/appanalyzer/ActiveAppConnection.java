/*
 * Keeps counters for one connection of an app within a session: queue sums and peaks, plus the
 * largest retransmit timeout, congestion window and slow-start threshold seen. Both setValues
 * overloads only add to sums or raise peaks, so the results depend on which samples arrive but not
 * on their order. The constructor passes the address through Util.obscureIP and stores only that
 * result.
 */
package com.pelnevel.appanalyzer;

public class ActiveAppConnection implements Report {
    int installationNumber;
    int sessionNumber;
    int connectionNumber;
    long startedWallclock;
    int uid;
    String type;
    String address;
    int port;
    int txQueueMax;
    int rxQueueMax;
    int txQueueSum;
    int rxQueueSum;
    /**
     * -1 marks that nothing has been recorded yet, and any sample of 0 or more replaces it.
     */
    int retransmitTimeout = -1;
    int congestionWindow = -1;
    int slowStartThreshold = -1;
    String state;
    int sampleCount;
    ActiveAppConnection(int installationNumber, int sessionNumber, long startedWallclock, int uid, String type, String address, int port) {
        this.installationNumber = installationNumber;
        this.sessionNumber = sessionNumber;
        // Starts at -1, and no method shown here changes it.
        this.connectionNumber = -1;
        this.startedWallclock = startedWallclock;
        this.type = type;
        this.uid = uid;
        this.address = Util.obscureIP(address);
        this.port = port;
    }

    void setValues(int txQueueValue, int rxQueueValue) {
        txQueueSum += txQueueValue;
        rxQueueSum += rxQueueValue;
        // Peaks start at 0, so negative samples never lower them. For example, tx samples 5, 3 and
        // 8 leave a peak of 8 and a sum of 16.
        if (txQueueValue>txQueueMax) {
            txQueueMax = txQueueValue;
        }
        if (rxQueueValue>rxQueueMax) {
            rxQueueMax = rxQueueValue;
        }
    }

    void setValues(int retransmitTimeout, int congestionWindow, int slowStartThreshold) {
        if (retransmitTimeout > this.retransmitTimeout) {
            this.retransmitTimeout = retransmitTimeout;
        }

        if (congestionWindow > this.congestionWindow) {
            this.congestionWindow = congestionWindow;
        }

        if (slowStartThreshold > this.slowStartThreshold) {
            this.slowStartThreshold = slowStartThreshold;
        }
    }

    void setState(String state) {
        this.state = state;
    }

    /**
     * The sample count is supplied by the caller; setValues does not count samples itself.
     */
    void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    @Override
    public String toString() {
        return "ActiveAppConnection{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", connectionNumber=" + connectionNumber +
                ", startedWallclock=" + startedWallclock +
                ", uid=" + uid +
                ", type='" + type + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", txQueueMax=" + txQueueMax +
                ", rxQueueMax=" + rxQueueMax +
                ", txQueueSum=" + txQueueSum +
                ", rxQueueSum=" + rxQueueSum +
                ", retransmitTimeout=" + retransmitTimeout +
                ", congestionWindow=" + congestionWindow +
                ", slowStartThreshold=" + slowStartThreshold +
                ", state=" + state +
                ", sampleCount=" + sampleCount +
                '}';
    }

    @Override
    public String getType() {
        return "active_app_connection";
    }
}
