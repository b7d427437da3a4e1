/*
 * Mutable holder for one speed test outcome: speeds, ping, transferred amounts, address, error
 * flag, start and end timestamps and technology. It has plain getters and setters and a toString
 * for logging. The fields are package-private, so classes in this package can also write them
 * directly without the setters.
 */
package com.pelnevel.speedtest;

public class SpeedTestTicketData {
    /**
     * Speeds are stored as doubles, unlike the long transfer counts below.
     */
    double dlBps;
    double ulBps;
    double ping;
    long dlTransferred;
    long ulTransferred;
    String ipAddress;
    /**
     * Defaults to false until set, and is read through hasError rather than a get-style accessor.
     */
    boolean error;
    /**
     * timestampEnd and timestampStart default to 0, so an unset pair cannot be told apart from
     * real zero values.
     */
    long timestampEnd;
    long timestampStart;
    String tech;

    public double getDlBps() {
        return dlBps;
    }

    public void setDlBps(double dlBps) {
        this.dlBps = dlBps;
    }

    public double getUlBps() {
        return ulBps;
    }

    public void setUlBps(double ulBps) {
        this.ulBps = ulBps;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public long getDlTransferred() {
        return dlTransferred;
    }

    public void setDlTransferred(long dlTransferred) {
        this.dlTransferred = dlTransferred;
    }

    public long getUlTransferred() {
        return ulTransferred;
    }

    public void setUlTransferred(long ulTransferred) {
        this.ulTransferred = ulTransferred;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean hasError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public void setTimestampEnd(long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    public void setTimestampStart(long timestampStart) {
        this.timestampStart = timestampStart;
    }

    public String getTech() {
        return tech;
    }

    public void setTech(String tech) {
        this.tech = tech;
    }

    @Override
    public String toString() {
        // String fields are printed between single quotes, so a null prints as 'null' and can be
        // distinguished from an empty string, which prints as ''.
        return "SpeedTestTicketData{" +
                "dlBps=" + dlBps +
                ", ulBps=" + ulBps +
                ", ping=" + ping +
                ", dlTransferred=" + dlTransferred +
                ", ulTransferred=" + ulTransferred +
                ", ipAddress='" + ipAddress + '\'' +
                ", error=" + error +
                ", timestampEnd=" + timestampEnd +
                ", timestampStart=" + timestampStart +
                ", tech='" + tech + '\'' +
                '}';
    }
}
