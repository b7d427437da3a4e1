/*
 * Records an event with location, network and start data, then measures its duration and its
 * downloaded and uploaded bytes against the start counters. isExpired updates the duration until
 * it exceeds timeoutTime, then latches timeout and freezes the duration; setEndValues runs that
 * check and then computes the byte deltas.
 */
package com.pelnevel.appanalyzer;

class Event implements Report {
    int installationNumber;
    int hostApplicationId;
    int deviceId;
    String name;
    int id;

    double latitude;
    double longitude;
    long tileId;
    String networkMcc;
    int techType;

    long startTime;
    /**
     * Both stay -1 until set; firstSession is set through setSession, and lastSession has no
     * setter.
     */
    int firstSession = -1;
    int lastSession = -1;

    /**
     * Stays -1 until isExpired is first called.
     */
    long duration = -1;
    long timeoutTime;

    boolean timeout;

    /**
     * -1 means not computed yet; setEndBytes fills each value only while it is negative.
     */
    long dlBytes = -1;
    long ulBytes = -1;
    private long startDlBytes;
    private long startUlBytes;

    boolean orphaned = false;

    public Event(int installationNumber, int hostApplicationId, int deviceId, String name, int id,
                 long timeoutTime,
                 double latitude, double longitude, long tileId,
                 String networkMcc, int techType, long startTime,
                 long startDlBytes, long startUlBytes) {
        this.timeoutTime = timeoutTime;
        this.startDlBytes = startDlBytes;
        this.startUlBytes = startUlBytes;

        this.installationNumber = installationNumber;
        this.hostApplicationId = hostApplicationId;
        this.deviceId = deviceId;
        this.name = name;
        this.id = id;

        this.latitude = latitude;
        this.longitude = longitude;
        this.tileId = tileId;
        this.networkMcc = networkMcc;
        this.techType = techType;

        this.startTime = startTime;
        timeout = false;
    }

    public void setSession(int session) {
        firstSession = session;
    }

    public void setEndValues(long endTime, long endDlBytes, long endUlBytes) {
        isExpired(endTime);
        setEndBytes(endDlBytes, endUlBytes);
    }

    /**
     * A delta is kept once it is non-negative; a negative result, where the end counter is below
     * the start, stays negative and is recomputed on the next call.
     */
    public void setEndBytes(long endDlBytes, long endUlBytes) {
        if (dlBytes < 0) {
            dlBytes = endDlBytes - startDlBytes;
        }
        if (ulBytes < 0) {
            ulBytes = endUlBytes - startUlBytes;
        }
    }

    /**
     * Example: with startTime 1000 and timeoutTime 500, isExpired(1400) gives duration 400 and
     * false, and isExpired(1600) gives 600 and true; later calls return true and keep 600.
     */
    public boolean isExpired(long currentTime) {
        if (!timeout) {
            duration = currentTime - startTime;
            timeout = (duration > timeoutTime);
        }
        return timeout;
    }

    @Override
    public String getType() {
        return "event";
    }
}
