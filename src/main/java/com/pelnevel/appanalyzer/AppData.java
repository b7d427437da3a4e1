/*
 * A mutable record of one radio or session measurement, holding network identity, location, speed
 * and constraint values with a timestamp. Both constructors run reset, which gives the fields
 * sentinel values, and the two-argument constructor then sets type and techType.
 */
package com.pelnevel.appanalyzer;

class AppData {
    final static String TYPE_RADIO = "radio";
    final static String TYPE_SESSION = "session";
    final static String TECH_2G = "cell_2g";
    final static String TECH_3G = "cell_3g";
    final static String TECH_4G = "cell_4g";
    final static String TECH_5G = "cell_5g";
    final static String TECH_WIFI = "wifi";

    String type;
    String techType;
    String networkMCC;
    String networkMNC;
    String SSID;
    long tileId;
    double latitude;
    double longitude;
    long dlUnconstrainedSpeed;
    long ulUnconstrainedSpeed;
    int dlConstrained;
    int ulConstrained;
    int signalStrength;
    long timestamp;

    AppData(String type, String techType) {
        // Must run before the assignments below, because reset sets type and techType to null.
        this();
        this.type = type;
        this.techType = techType;
    }

    AppData() {
        reset();
    }

    /**
     * Puts the object back to sentinel values so that it can be reused for another measurement.
     */
    void reset() {
        this.type = null;
        this.techType = null;
        this.networkMCC = null;
        this.networkMNC = null;
        this.SSID = null;
        this.tileId = Long.MIN_VALUE;
        this.latitude = Double.NEGATIVE_INFINITY;
        this.longitude = Double.NEGATIVE_INFINITY;
        this.dlUnconstrainedSpeed = Long.MIN_VALUE;
        this.ulUnconstrainedSpeed = Long.MIN_VALUE;
        this.dlConstrained = -1;
        this.ulConstrained = -1;
        this.timestamp = 0;
    }
}
