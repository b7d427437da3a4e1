/*
 * Holds one snapshot of cellular radio state as public mutable fields: cell identity, operator
 * codes, signal, location and carrier-aggregation values. Subclasses and callers fill these fields
 * directly or through the setters. Absence is encoded with sentinels: -1 for most numbers,
 * Integer.MAX_VALUE for signal values and empty strings for codes. The boxed getters turn those
 * sentinels back into null, so a missing reading comes out as absent rather than as a number, and
 * location getters are additionally gated by hasLocation. The constructor stamps installation,
 * device and host-application ids, setTimeStampAndSessionNumber adds time and session, and reset
 * returns the per-reading fields to their defaults.
 */
package com.pelnevel.appanalyzer;

abstract class Radio implements Report {
    /**
     * Starts at -1 and is overwritten by the no-argument constructor, which both constructors
     * reach.
     */
    public int installationNumber = -1;
    public int sessionNumber = -1;
    /**
     * Stays 0 until setTimeStampAndSessionNumber stores the wall-clock time in microseconds; reset
     * sets it to -1, and its getter returns the raw value with no null mapping.
     */
    public long timeStamp;
    public long cellInfoTimestamp = -1;
    public long signalStrengthTimestamp = -1;

    public int cellId = -1;
    public int areaCode = -1;
    public int baseStationId = -1;
    public int netType = -1;
    /**
     * Integer.MAX_VALUE marks no reading; getSignalStrength also treats -1 as missing, so a
     * reading of exactly -1 is reported as null.
     */
    public int signalStrength = Integer.MAX_VALUE;
    /**
     * Operator codes are strings where empty means unknown; their getters return the stored string
     * unchanged, so callers get an empty string unless a caller passed null to setCellInfo.
     */
    public String cellMNC = "";
    public String cellMCC = "";
    public String networkMCC = "";
    public String networkMNC = "";

    public String subscriberMCC = "";
    public String subscriberMNC = "";

    /**
     * Location values count only while hasLocation is true; every location getter returns null
     * otherwise, so the 0 or -1 left here by the initializer, reset or resetLocation never leaks
     * out through a getter.
     */
    public double latitude = 0;
    public double longitude = 0;
    public float locationAccuracy = -1;
    public long locationTime = -1;
    public float locationSpeed = -1;
    public double altitude = -1;
    public float altitudeAccuracy = -1;
    public long tileId = -1;
    public long locationRequestTime = -1;

    /**
     * Integer.MAX_VALUE means unset; getAsu also rejects any negative value.
     */
    public int asu = Integer.MAX_VALUE;

    public String first2G = "";
    public String first3G = "";
    public String first4G = "";
    public String firstNR = "";
    public String firstNRSA = "";

    /**
     * -1 marks each of these as unset, and the matching getter returns null for it.
     */
    public int connectionNumber = -1;
    public int bandwidth1 = -1;
    public int bandwidth2 = -1;
    public int bandwidth3 = -1;
    public int bandwidth4 = -1;
    public int bandwidth5 = -1;
    public int bandwidthSum = -1;
    public int bandwidthCount = -1;
    public int cellBand1 = -1;
    public int cellBand2 = -1;
    public int cellBand3 = -1;
    public int cellBand4 = -1;
    public int cellBand5 = -1;
    public int primaryCell = -1;
    public int displayInfo = -1;
    public int overrideDisplayInfo = -1;
    /**
     * deviceId and hostApplicationId are filled by the constructor, and reset leaves them alone.
     */
    public int deviceId;
    public int hostApplicationId;

    public boolean wifi = false;
    /**
     * Has no initializer, so it is false until a caller sets it; reset does not touch it and no
     * getter exposes it, only toString.
     */
    public boolean registered;
    public boolean reported = false;
    public boolean hasLocation = false;

    /**
     * Both constructors end up here, so every instance carries the current installation, device
     * and host-application ids before any reading is stored.
     */
    public Radio() {
        installationNumber = Util.getInstallationNumber();
        deviceId = DeviceLogic.getDeviceId();
        hostApplicationId = HostApplicationLogic.getHostApplicationId();
    }

    /**
     * report seeds the reported flag; reset clears it back to false.
     */
    public Radio(boolean report) {
        this();
        reported = report;
    }

    /**
     * Reads SessionLogic.currentSessionNumber at call time; a later session change does not update
     * this object.
     */
    public void setTimeStampAndSessionNumber() {
        timeStamp = Time.getWallClockTimeInMicros();
        sessionNumber = SessionLogic.currentSessionNumber;
    }

    /**
     * Parameter names differ from field names. nMCC and nMNC go to cellMCC and cellMNC, simCC and
     * simNC go to subscriberMCC and subscriberMNC, sCC and sNC go to networkMCC and networkMNC,
     * and las becomes areaCode, so argument order matters.
     */
    public void setCellInfo(int bsId, int cellId, int las, String nMCC, String nMNC,
                            String simCC, String simNC, String sCC, String sNC, int type) {
        baseStationId = bsId;
        this.cellId = cellId;
        areaCode = las;
        cellMCC = nMCC;
        cellMNC = nMNC;
        subscriberMCC = simCC;
        subscriberMNC = simNC;
        networkMCC = sCC;
        networkMNC = sNC;
        netType = type;
    }

    /**
     * Stores the fix and sets hasLocation, which unlocks the location getters; note that
     * locationRequestTime comes before tileId in the parameter list, the reverse of the assignment
     * order.
     */
    public void setLocationInfo(double lat, double lng, float accuracy, long time, float speed,
                                double altitude, float altitudeAccuracy, long locationRequestTime, long tileId) {
        latitude = lat;
        longitude = lng;
        locationAccuracy = accuracy;
        locationTime = time;
        locationSpeed = speed;
        this.altitude = altitude;
        this.altitudeAccuracy = altitudeAccuracy;
        this.tileId = tileId;
        this.locationRequestTime = locationRequestTime;
        hasLocation = true;
    }

    public void setDisplayInfo(int di, int odi) {
        displayInfo = di;
        overrideDisplayInfo = odi;
    }

    /**
     * Clears the fix by setting hasLocation to false; the -1.0 coordinates stored here differ from
     * the 0.0 that reset uses, but no getter exposes them while hasLocation is false.
     */
    public void resetLocation() {
        hasLocation = false;
        latitude = -1.0;
        longitude = -1.0;
        locationAccuracy = -1.0f;
        locationTime = -1;
        locationSpeed = -1.0f;
        altitude = -1.0;
        altitudeAccuracy = -1.0f;
        locationRequestTime = -1;
        tileId = -1;
    }

    // common function for classes derived from radio
    void reset() {
        // Returns per-reading fields to their defaults but keeps installationNumber, deviceId,
        // hostApplicationId and registered; RadioGsm overrides this method without calling it.
        sessionNumber = -1;
        timeStamp = -1;
        cellInfoTimestamp = -1;

        signalStrengthTimestamp = -1;

        cellId = -1;
        areaCode = -1;
        baseStationId = -1;
        netType = -1;
        signalStrength = Integer.MAX_VALUE;
        cellMNC = "";
        cellMCC = "";
        networkMCC = "";
        networkMNC = "";
        subscriberMCC = "";
        subscriberMNC = "";
        hasLocation = false;
        // Unlike resetLocation, coordinates go back to 0.0 here; hasLocation being false hides
        // them either way.
        latitude = 0.0;
        longitude = 0.0;
        locationAccuracy = -1.0f;
        locationTime = -1;
        locationSpeed = -1.0f;
        altitude = -1.0;
        altitudeAccuracy = -1.0f;
        tileId = -1;
        locationRequestTime = -1;

        asu = Integer.MAX_VALUE;

        first2G = "";
        first3G = "";
        first4G = "";
        firstNR = "";
        firstNRSA = "";
        connectionNumber = -1;
        bandwidth1 = -1;
        bandwidth2 = -1;
        bandwidth3 = -1;
        bandwidth4 = -1;
        bandwidth5 = -1;
        bandwidthSum = -1;
        bandwidthCount = -1;
        cellBand1 = -1;
        cellBand2 = -1;
        cellBand3 = -1;
        cellBand4 = -1;
        cellBand5 = -1;
        primaryCell = -1;
        displayInfo = -1;
        overrideDisplayInfo = -1;

        wifi = false;
        // reported is cleared too, so an instance built with report=true loses that flag after
        // reset.
        reported = false;
    }

    @Override
    public String toString() {
        // Concatenates most fields in declaration order, but signalStrengthTimestamp,
        // bandwidthSum, bandwidthCount and primaryCell do not appear, and displayInfo values are
        // quoted as if they were strings; RadioGsm wraps this text in its own braces.
        return "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", timeStamp=" + timeStamp +
                ", cellInfoTimestamp=" + cellInfoTimestamp +
                ", cellId=" + cellId +
                ", areaCode=" + areaCode +
                ", baseStationId=" + baseStationId +
                ", netType=" + netType +
                ", signalStrength=" + signalStrength +
                ", cellMNC='" + cellMNC + '\'' +
                ", cellMCC='" + cellMCC + '\'' +
                ", networkMCC='" + networkMCC + '\'' +
                ", networkMNC='" + networkMNC + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationAccuracy=" + locationAccuracy +
                ", locationTime=" + locationTime +
                ", locationSpeed=" + locationSpeed +
                ", altitude=" + altitude +
                ", altitudeAccuracy=" + altitudeAccuracy +
                ", tileId=" + tileId +
                ", locationRequestTime=" + locationRequestTime +
                ", asu=" + asu +
                ", first2G='" + first2G + '\'' +
                ", first3G='" + first3G + '\'' +
                ", first4G='" + first4G + '\'' +
                ", firstNR='" + firstNR + '\'' +
                ", firstNRSA='" + firstNRSA + '\'' +
                ", connectionNumber=" + connectionNumber +
                ", bandwidth1=" + bandwidth1 +
                ", bandwidth2=" + bandwidth2 +
                ", bandwidth3=" + bandwidth3 +
                ", bandwidth4=" + bandwidth4 +
                ", bandwidth5=" + bandwidth5 +
                ", cellBand1=" + cellBand1 +
                ", cellBand2=" + cellBand2 +
                ", cellBand3=" + cellBand3 +
                ", cellBand4=" + cellBand4 +
                ", cellBand5=" + cellBand5 +
                ", displayInfo='" + displayInfo + '\'' +
                ", overrideDisplayInfo='" + overrideDisplayInfo + '\'' +
                ", deviceId=" + deviceId +
                ", hostApplicationId=" + hostApplicationId +
                ", wifi=" + wifi +
                ", registered=" + registered +
                ", reported=" + reported +
                ", hasLocation=" + hasLocation;
    }


    public int getInstallationNumber() {
        return installationNumber;
    }

    /**
     * Boxed getters map sentinels to null: a session number of 5 returns 5, while the -1 default
     * returns null.
     */
    public Integer getSessionNumber() {
        return sessionNumber != -1 ? Integer.valueOf(sessionNumber) : null;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Uses > 0 rather than != -1, so both the -1 default and a zero timestamp read as missing.
     */
    public Long getCellInfoTimestamp() {
        return cellInfoTimestamp > 0 ? Long.valueOf(cellInfoTimestamp) : null;
    }

    public Long getSignalStrengthTimestamp() {
        return signalStrengthTimestamp > 0 ? Long.valueOf(signalStrengthTimestamp) : null;
    }

    /**
     * Both -1 and Integer.MAX_VALUE count as missing: cellId 12345 returns 12345, while
     * Integer.MAX_VALUE returns null.
     */
    public Integer getCellId() {
        return (cellId == -1 || cellId == Integer.MAX_VALUE) ? null : Integer.valueOf(cellId);
    }

    public Integer getAreaCode() {
        return (areaCode == -1 || areaCode == Integer.MAX_VALUE) ? null : Integer.valueOf(areaCode);
    }

    public Integer getBaseStationId() {
        return (baseStationId == -1 || baseStationId == Integer.MAX_VALUE) ? null : Integer.valueOf(baseStationId);
    }

    public int getNetType() {
        return netType;
    }

    public Integer getSignalStrength() {
        return (signalStrength == -1 || signalStrength == Integer.MAX_VALUE) ? null : Integer.valueOf(signalStrength);
    }

    public String getCellMNC() {
        return cellMNC;
    }

    public String getCellMCC() {
        return cellMCC;
    }

    public String getNetworkMCC() {
        return networkMCC;
    }

    public String getNetworkMNC() {
        return networkMNC;
    }

    public String getSubscriberMCC() {
        return subscriberMCC;
    }

    public String getSubscriberMNC() {
        return subscriberMNC;
    }

    /**
     * hasLocation alone decides, so a real fix at latitude 0.0 still returns 0.0.
     */
    public Double getLatitude() {
        return hasLocation ? Double.valueOf(latitude) : null;
    }

    public Double getLongitude() {
        return hasLocation ? Double.valueOf(longitude) : null;
    }

    public Float getLocationAccuracy() {
        return (hasLocation && locationAccuracy != -1f) ? Float.valueOf(locationAccuracy) : null;
    }

    public Long getLocationTime() {
        return (hasLocation && locationTime > 0) ? Long.valueOf(locationTime) : null;
    }

    public Float getLocationSpeed() {
        return (hasLocation && locationSpeed != -1f) ? Float.valueOf(locationSpeed) : null;
    }

    public Double getAltitude() {
        return (hasLocation && altitude != -1.0) ? Double.valueOf(altitude) : null;
    }

    public Float getAltitudeAccuracy() {
        return (hasLocation && altitudeAccuracy != -1f) ? Float.valueOf(altitudeAccuracy) : null;
    }

    /**
     * Unlike the other location getters, tileId is not checked for -1, so a fix stored with tileId
     * -1 returns -1.
     */
    public Long getTileId() {
        return hasLocation ? Long.valueOf(tileId) : null;
    }

    public Long getLocationRequestTime() {
        return (hasLocation && locationRequestTime > 0) ? Long.valueOf(locationRequestTime) : null;
    }

    /**
     * Accepts 0 up to, but not including, Integer.MAX_VALUE: asu 31 returns 31, while -1 or
     * Integer.MAX_VALUE return null.
     */
    public Integer getAsu() {
        return (asu > -1 && asu != Integer.MAX_VALUE) ? Integer.valueOf(asu) : null;
    }

    public String getFirst2G() {
        return first2G;
    }

    public String getFirst3G() {
        return first3G;
    }

    public String getFirst4G() {
        return first4G;
    }

    public String getFirstNR() {
        return firstNR;
    }

    public String getFirstNRSA() {
        return firstNRSA;
    }

    public Integer getConnectionNumber() {
        return connectionNumber != -1 ? Integer.valueOf(connectionNumber) : null;
    }

    public Integer getBandwidth1() {
        return bandwidth1 != -1 ? Integer.valueOf(bandwidth1) : null;
    }

    public Integer getBandwidth2() {
        return bandwidth2 != -1 ? Integer.valueOf(bandwidth2) : null;
    }

    public Integer getBandwidth3() {
        return bandwidth3 != -1 ? Integer.valueOf(bandwidth3) : null;
    }

    public Integer getBandwidth4() {
        return bandwidth4 != -1 ? Integer.valueOf(bandwidth4) : null;
    }

    public Integer getBandwidth5() {
        return bandwidth5 != -1 ? Integer.valueOf(bandwidth5) : null;
    }

    public Integer getBandwidthSum() {
        return bandwidthSum != -1 ? Integer.valueOf(bandwidthSum) : null;
    }

    public Integer getBandwidthCount() {
        return bandwidthCount != -1 ? Integer.valueOf(bandwidthCount) : null;
    }

    public Integer getCellBand1() {
        return cellBand1 != -1 ? Integer.valueOf(cellBand1) : null;
    }

    public Integer getCellBand2() {
        return cellBand2 != -1 ? Integer.valueOf(cellBand2) : null;
    }

    public Integer getCellBand3() {
        return cellBand3 != -1 ? Integer.valueOf(cellBand3) : null;
    }

    public Integer getCellBand4() {
        return cellBand4 != -1 ? Integer.valueOf(cellBand4) : null;
    }

    public Integer getCellBand5() {
        return cellBand5 != -1 ? Integer.valueOf(cellBand5) : null;
    }

    public Integer getPrimaryCell() {
        return primaryCell != -1 ? Integer.valueOf(primaryCell) : null;
    }

    public Integer getDisplayInfo() {
        return displayInfo != -1 ? Integer.valueOf(displayInfo) : null;
    }

    public Integer getOverrideDisplayInfo() {
        return overrideDisplayInfo != -1 ? Integer.valueOf(overrideDisplayInfo) : null;
    }

    public boolean isWifi() {
        return wifi;
    }

    public boolean isReported() {
        return reported;
    }

    public boolean isHasLocation() {
        return hasLocation;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getHostApplicationId() {
        return hostApplicationId;
    }

    /**
     * Takes a Radio parameter, so it overloads rather than overrides Object.equals; it returns
     * false for every argument, and callers of equals(Object) do not reach it.
     */
    public boolean equals(Radio r) {
        return false;
    }

}
