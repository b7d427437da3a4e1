package com.pelnevel.appanalyzer;

import com.pelnevel.appanalyzer.constants.Tech;

/**
 * Device-wide traffic of one access technology (cell or Wi-Fi) over one collection period. The
 * byte and packet values are the growth of the interface counters during the period, not the raw
 * counter values.
 */
class DataUsage implements Report {

    private final int installationNumber;
    /**
     * Wall-clock time in microseconds at which the period ended.
     */
    private final long timestamp;
    /**
     * One of the {@link Tech} codes.
     */
    private final short tech;
    private final long dlBytes;
    private final long dlPackets;
    private final long ulBytes;
    private final long ulPackets;

    DataUsage(int installationNumber, long timestamp, short tech, long dlBytes, long dlPackets,
              long ulBytes, long ulPackets) {
        this.installationNumber = installationNumber;
        this.timestamp = timestamp;
        this.tech = tech;
        this.dlBytes = dlBytes;
        this.dlPackets = dlPackets;
        this.ulBytes = ulBytes;
        this.ulPackets = ulPackets;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    /**
     * @return Wall-clock time in microseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Uses the same names as session tech types: "cell" for {@link Tech#CELL}, "wlan" for
     * {@link Tech#WLAN}.
     */
    public String getTechString() {
        return tech == Tech.WLAN ? InterfaceStats.getModeString(InterfaceStats.Mode.WIFI)
                : InterfaceStats.getModeString(InterfaceStats.Mode.CELL);
    }

    public long getDlBytes() {
        return dlBytes;
    }

    public long getDlPackets() {
        return dlPackets;
    }

    public long getUlBytes() {
        return ulBytes;
    }

    public long getUlPackets() {
        return ulPackets;
    }

    @Override
    public String toString() {
        return "DataUsage{" +
                "installationNumber=" + installationNumber +
                ", timestamp=" + timestamp +
                ", tech='" + getTechString() + '\'' +
                ", dlBytes=" + dlBytes +
                ", dlPackets=" + dlPackets +
                ", ulBytes=" + ulBytes +
                ", ulPackets=" + ulPackets +
                '}';
    }

    @Override
    public String getType() {
        return Type.DATA_USAGE;
    }
}
