/*
 * Holds one WCDMA radio sample, adding asu, receive power and channel number to the shared Radio
 * fields. These are set through the full constructor or setRadioInfo, copied by copyValues, and
 * read through getters that turn Integer.MAX_VALUE into null.
 */
package com.pelnevel.appanalyzer;

class RadioWcdma extends Radio implements Report {
    /**
     * These three start at Java's default 0, not at a marker. asu hides the inherited field of
     * that name, so getAsu is overridden below.
     */
    public int asu;
    public int receivePower;
    public int uarfcn;

    RadioWcdma() {}

    RadioWcdma(boolean wifi) {
        super(wifi);
    }

    /**
     * Sets cell identity through Radio.setCellInfo first, then the signal values; rp is stored as
     * receivePower.
     */
    public RadioWcdma(int signalSTrength, int cellid, int areaCode, int baseStationId, String cellMNC, String cellMCC, String subscriberMnc, String subscriberMcc, String networkMnc, String networkMcc, int asu, int rp, int uarfcn,int netType) {
        super.setCellInfo(cellid, areaCode, baseStationId, cellMNC, cellMCC, subscriberMnc, subscriberMcc, networkMnc, networkMcc, netType);
        this.signalStrength = signalSTrength;
        this.asu = asu;
        this.uarfcn = uarfcn;
        this.receivePower = rp;
    }

    public void setRadioInfo(int signalSTrength, int asu, int rp, int uarfcn) {
        this.signalStrength = signalSTrength;
        this.asu = asu;
        this.uarfcn = uarfcn;
        this.receivePower = rp;
    }

    @Override
    void reset() {
    }

    /**
     * Copies Radio's fields and the three WCDMA fields from r by assignment, so object fields
     * become shared with r.
     */
    void copyValues(RadioWcdma r) {
        installationNumber = r.installationNumber;
        sessionNumber = r.sessionNumber;
        timeStamp = r.timeStamp;
        cellId = r.cellId;
        areaCode = r.areaCode;
        baseStationId = r.baseStationId;
        netType = r.netType;
        signalStrength = r.signalStrength;
        cellInfoTimestamp = r.cellInfoTimestamp;
        cellMNC = r.cellMNC;
        cellMCC = r.cellMCC;
        subscriberMNC = r.subscriberMNC;
        subscriberMCC = r.subscriberMCC;
        networkMNC = r.networkMNC;
        networkMCC = r.networkMCC;
        latitude = r.latitude;
        longitude = r.longitude;
        locationAccuracy = r.locationAccuracy;
        locationTime = r.locationTime;
        locationSpeed = r.locationSpeed;
        altitude = r.altitude;
        altitudeAccuracy = r.altitudeAccuracy;
        tileId = r.tileId;
        wifi = r.wifi;
        reported = r.reported;
        hasLocation = r.hasLocation;
        first2G = r.first2G;
        first3G = r.first3G;
        first4G = r.first4G;
        firstNR = r.firstNR;
        firstNRSA = r.firstNRSA;
        asu = r.asu;
        receivePower = r.receivePower;
        uarfcn = r.uarfcn;
    }

    @Override
    public Integer getAsu() {
        return asu == Integer.MAX_VALUE ? null : asu;
    }

    public Integer getReceivePower() {
        return receivePower == Integer.MAX_VALUE ? null : receivePower;
    }

    public Integer getUarfcn() {
        return uarfcn == Integer.MAX_VALUE ? null : uarfcn;
    }

    @Override
    public String toString () {
        return "RadioWcdma{" +
                super.toString() +
                ", asu=" + asu +
                ", receivePower=" + receivePower +
                ", uarfcn=" + uarfcn +
                '}';
    }

    @Override
    public String getType() {
        return "radio_wcdma";
    }
}
