/*
 * Holds one traffic measurement for a session in one direction, which toString prints and getType
 * tags as traffic_sample for the Report interface. The constructor fixes the installation number,
 * direction label, session number and session start. setTraffic fills the counters for one sample
 * and marks it for reporting, and reset clears that mark so the same object can be filled again.
 */
package com.pelnevel.appanalyzer;

class TrafficSample implements Report {

    /**
     * 0 means download and 1 upload; any other value gives an empty label.
     */
    int direction;
    int sample;
    long duration;
    long bytes;
    long packets;
    long totalBytes;
    long totalPackets;
    long totalCellBytes;
    long totalCellPackets;
    long totalWifiBytes;
    long totalWifiPackets;
    long totalAllBytes;
    long totalAllPackets;

    int installationNumber;
    String directionString;
    int sessionNumber;
    long startedWallclock;
    long startedMonotonic;

    /**
     * True after setTraffic and false after reset.
     */
    boolean report;

    TrafficSample(int direction, int sessionNumber, long startedWallclock) {
        this.startedWallclock = startedWallclock;
        this.installationNumber = Util.getInstallationNumber();
        this.direction = direction;
        // Computed once from the constructor's direction; toString prints this stored label.
        this.directionString = getDirectionString();
        this.sessionNumber = sessionNumber;
    }

    void setTraffic(int sample,  long startedMonotonic, long duration, long bytes, long packets, long totalBytes, long totalPackets,
                    long totalCellBytes, long totalCellPackets, long totalWifiBytes, long totalWifiPackets, long totalAllBytes,
                    long totalAllPackets) {
        this.startedMonotonic = startedMonotonic;
        report = true;
        this.sample = sample;
        this.duration = duration;
        this.bytes = bytes;
        this.packets = packets;
        this.totalBytes = totalBytes;
        this.totalPackets = totalPackets;
        this.totalCellBytes = totalCellBytes;
        this.totalCellPackets = totalCellPackets;
        this.totalWifiBytes = totalWifiBytes;
        this.totalWifiPackets = totalWifiPackets;
        this.totalAllBytes = totalAllBytes;
        this.totalAllPackets = totalAllPackets;
    }

    long firstSampleDuration = 0;

    public String getDirectionString() {
        switch (direction) {
            case 0: return "down";
            case 1: return "up";
            default: return "";
        }
    }

    /**
     * Changes only the session number and direction; counters and the report flag keep their
     * values.
     */
    void init(int sessionNumber, int direction) {
        this.sessionNumber = sessionNumber;
        this.direction = direction;
    }

    void reset() {
        report = false;
    }

    @Override
    public String toString() {
        return "TrafficSample{" +
                "installationNumber=" + installationNumber +
                ", direction=" + directionString +
                ", sessionNumber=" + sessionNumber +
                ", startedWallclock=" + startedWallclock +
                ", sample=" + sample +
                ", duration=" + duration +
                ", startedMonotonic=" + startedMonotonic +
                ", bytes=" + bytes +
                ", packets=" + packets +
                ", totalBytes=" + totalBytes +
                ", totalPackets=" + totalPackets +
                ", totalCellBytes=" + totalCellBytes +
                ", totalCellPackets=" + totalCellPackets +
                ", totalWifiBytes=" + totalWifiBytes +
                ", totalWifiPackets=" + totalWifiPackets +
                ", totalAllBytes=" + totalAllBytes +
                ", totalAllPackets=" + totalAllPackets +
                '}';
    }

    @Override
    public String getType() {
        return "traffic_sample";
    }
}
