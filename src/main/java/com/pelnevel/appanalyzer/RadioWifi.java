/*
 * Holds one Wi-Fi radio measurement with an optional location fix. Its public fields start at
 * sentinel values (-1, 0 or Integer.MAX_VALUE), and most getters turn those sentinels into null so
 * an unset value reads as absent. Every location getter is gated by hasLocation, which
 * setLocationInfo turns on and resetLocation turns off, so location values show only between those
 * calls. The installation number is taken once at construction, and getType tags the report as the
 * Wi-Fi radio kind.
 */
package com.pelnevel.appanalyzer;

class RadioWifi implements Report {
    public int installationNumber = -1;

    public int getInstallationNumber() {
        return installationNumber;
    }

    /**
     * Null while sessionNumber keeps its -1 default; 0 and above pass through.
     */
    public Integer getSessionNumber() {
        return sessionNumber > -1 ? sessionNumber : null;
    }

    /**
     * timeStamp has no initializer, so it starts at 0 and reads as null until a positive time is
     * set.
     */
    public Long getTimeStamp() {
        return timeStamp > 0 ? timeStamp : null;
    }

    /**
     * Unlike the other getters, the -1 default is returned as a number, not null.
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Both the -1 default and Integer.MAX_VALUE give null; for example, 54 returns 54 and -1
     * returns null.
     */
    public Integer getLinkSpeed() {
        return (linkSpeed > -1 && linkSpeed < Integer.MAX_VALUE) ? linkSpeed : null;
    }

    public Double getLatitude() {
        return hasLocation ? latitude : null;
    }

    public Double getLongitude() {
        return hasLocation ? longitude : null;
    }

    /**
     * A stored accuracy of exactly -1 also reads as absent, even when a location is present.
     */
    public Float getLocationAccuracy() {
        return (hasLocation && locationAccuracy != -1) ? locationAccuracy : null;
    }

    public Long getLocationTime() {
        return (hasLocation && locationTime > 0) ? locationTime : null;
    }

    public Float getLocationSpeed() {
        return (hasLocation && locationSpeed != -1) ? locationSpeed : null;
    }

    public Double getAltitude() {
        return (hasLocation && altitude != -1) ? altitude : null;
    }

    public Float getAltitudeAccuracy() {
        return (hasLocation && altitudeAccuracy != -1) ? altitudeAccuracy : null;
    }

    /**
     * Returns tileId whenever a location is set, even if -1 was passed in.
     */
    public Long getTileId() {
        return hasLocation ? tileId : null;
    }

    public Long getLocationRequestTime() {
        return (hasLocation && locationRequestTime > 0) ? locationRequestTime : null;
    }

    /**
     * The initial values here must match those restored in resetLocation, or the getters treat a
     * reset report differently from a new one.
     */
    public int sessionNumber = -1;
    public long timeStamp;
    public double maxSpeed = -1;
    public int linkSpeed = -1;
    public double latitude = -1;
    public double longitude = -1;
    public float locationAccuracy = -1;
    public long locationTime = -1;
    public float locationSpeed = -1;
    public double altitude = -1;
    public float altitudeAccuracy = -1;
    public long locationRequestTime = -1;
    public long tileId = -1;

    public Integer getSignalStrength() {
        return (signalStrength > -1 && signalStrength < Integer.MAX_VALUE) ? signalStrength : null;
    }

    public Integer getFrequency() {
        return (frequency > -1 && frequency < Integer.MAX_VALUE) ? frequency : null;
    }

    /**
     * These start at Integer.MAX_VALUE, so their getters return null until a value is assigned;
     * negative values also give null.
     */
    public int signalStrength = Integer.MAX_VALUE;
    public int frequency = Integer.MAX_VALUE;

    public String getSSID() {
        return SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String SSID;
    public String BSSID;

    RadioWifi() {
        installationNumber = Util.getInstallationNumber();
    }

    /**
     * Package-private flag that every location getter checks before returning a value.
     */
    boolean hasLocation = false;

    public boolean isHasLocation() {
        return hasLocation;
    }

    /**
     * The parameter order puts locationRequestTime before tileId, unlike the field order;
     * hasLocation is set last, after all values are stored.
     */
    public void setLocationInfo(double latitude, double longitude, float accuracy, long locationTime, float speed, double altitude, float altitudeAccuracy, long locationRequestTime, long tileId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationAccuracy = accuracy;
        this.locationTime = locationTime;
        this.locationSpeed = speed;
        this.altitude = altitude;
        this.altitudeAccuracy = altitudeAccuracy;
        this.tileId = tileId;
        this.locationRequestTime = locationRequestTime;
        hasLocation = true;
    }

    /**
     * Restores the field initializers' sentinels, so every location getter returns null
     * afterwards.
     */
    public void resetLocation() {
        hasLocation = false;
        locationRequestTime = -1;
        latitude = -1;
        longitude = -1;
        locationAccuracy = -1;
        locationTime = -1;
        locationSpeed = -1;
        altitude = -1;
        altitudeAccuracy = -1;
        tileId = -1;
    }

    @Override
    public String toString() {
        // Location time, speed, altitude and request time are left out of this text.
        return "RadioWifi{" +
                "installationNumber=" + installationNumber +
                ", sessionNumber=" + sessionNumber +
                ", timeStamp=" + timeStamp +
                ", maxSpeed=" + maxSpeed +
                ", linkSpeed=" + linkSpeed +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationAccuracy=" + locationAccuracy +
                ", tileId=" + tileId +
                ", signalStrength=" + signalStrength +
                ", frequency=" + frequency +
                ", SSID='" + SSID + '\'' +
                ", BSSID='" + BSSID + '\'' +
                '}';
    }

    @Override
    public String getType() {
        return Type.RADIO_WIFI;
    }
}
