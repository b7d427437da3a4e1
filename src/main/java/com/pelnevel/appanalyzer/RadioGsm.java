/*
 * Extends the common radio snapshot with GSM signal fields (rssi, ber, receivePower, arfcn), each
 * using Integer.MAX_VALUE as its unset sentinel and exposed through a getter that returns null for
 * it. An instance is either built empty and filled later, or built in one step by the full
 * constructor, which chains setCellInfo and setSignalInfo. copyValues copies a subset of another
 * GSM reading onto this one.
 */
package com.pelnevel.appanalyzer;

class RadioGsm extends Radio implements Report {

    /**
     * Integer.MAX_VALUE means no value; the matching GSM getters turn it into null.
     */
    int rssi = Integer.MAX_VALUE;
    int ber = Integer.MAX_VALUE;
    int receivePower = Integer.MAX_VALUE;
    int arfcn = Integer.MAX_VALUE;


    RadioGsm(boolean report) {
        super(report);
    }

    RadioGsm() {
        super();
    }

    /**
     * Implicitly runs Radio(), so the ids are stamped and reported is false; timeStamp and
     * sessionNumber stay unset until setTimeStampAndSessionNumber is called.
     */
    RadioGsm(int signal, int baseStationId, int cellId,
             int las, String nMCC, String nMNC, String simCC,
             String simNC, String sCC, String sNC, int arfcn, int rssi, int ber, int rp, int type, int asu) {
        super.setCellInfo(baseStationId, cellId, las, nMCC, nMNC, simCC, simNC, sCC, sNC, type);
        setSignalInfo(signal, arfcn, rssi, ber, rp, asu);

    }

    /**
     * Clears only the four GSM fields and does not call super.reset(), so the common cell,
     * location and timestamp fields keep their values.
     */
    @Override
    void reset() {
        // reset the GSM specific attributes
        rssi = Integer.MAX_VALUE;
        ber = Integer.MAX_VALUE;
        receivePower = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
    }


    /**
     * Copies r's common and GSM fields onto this object; fields it does not copy, such as asu,
     * signalStrengthTimestamp, locationRequestTime, the bandwidth and band fields, displayInfo,
     * deviceId and hostApplicationId, keep this object's own values. r must not be null.
     */
    void copyValues(RadioGsm r) {
        this.installationNumber = r.installationNumber;
        this.sessionNumber = r.sessionNumber;
        this.timeStamp = r.timeStamp;
        this.cellId = r.cellId;
        this.areaCode = r.areaCode;
        this.baseStationId = r.baseStationId;
        this.netType = r.netType;
        this.signalStrength = r.signalStrength;
        this.cellInfoTimestamp = r.cellInfoTimestamp;
        this.cellMNC = r.cellMNC;
        this.cellMCC = r.cellMCC;
        this.subscriberMNC = r.subscriberMNC;
        this.subscriberMCC = r.subscriberMCC;
        this.networkMNC = r.networkMNC;
        this.networkMCC = r.networkMCC;
        this.latitude = r.latitude;
        this.longitude = r.longitude;
        this.locationAccuracy = r.locationAccuracy;
        this.locationTime = r.locationTime;
        this.locationSpeed = r.locationSpeed;
        this.altitude = r.altitude;
        this.altitudeAccuracy = r.altitudeAccuracy;
        this.tileId = r.tileId;
        this.wifi = r.wifi;
        this.reported = r.reported;
        this.hasLocation = r.hasLocation;
        this.first2G = r.first2G;
        this.first3G = r.first3G;
        this.first4G = r.first4G;
        this.firstNR = r.firstNR;
        this.firstNRSA = r.firstNRSA;

        this.rssi = r.rssi;
        this.ber = r.ber;
        this.receivePower = r.receivePower;
        this.arfcn = r.arfcn;
    }


    /**
     * signal goes to the inherited signalStrength and asu to the inherited asu; the other four
     * values are GSM-specific fields.
     */
    void setSignalInfo(int signal, int arfcn, int rssi, int ber, int rp, int asu) {
        this.signalStrength = signal;
        this.arfcn = arfcn;
        this.rssi = rssi;
        this.asu = asu;
        this.ber = ber;
        this.receivePower = rp;
    }


    @Override
    public String toString() {
        return "RadioGsm{" +
                super.toString() +
                ", rssi=" + rssi +
                ", ber=" + ber +
                ", receivePower=" + receivePower +
                ", arfcn=" + arfcn +
                '}';
    }

    @Override
    public String getType() {
        return "radio_gsm";
    }

    /**
     * A ternary of int and null yields an Integer, so a stored value such as -75 is boxed, and the
     * sentinel returns null without any unboxing.
     */
    public Integer getRssi() {
        return rssi!=Integer.MAX_VALUE?rssi:null;
    }

    public Integer getBer() {
        return ber!=Integer.MAX_VALUE?ber:null;
    }

    public Integer getReceivePower() {
        return receivePower!=Integer.MAX_VALUE?receivePower:null;
    }

    public Integer getArfcn() {
        return arfcn!=Integer.MAX_VALUE?arfcn:null;
    }
}
