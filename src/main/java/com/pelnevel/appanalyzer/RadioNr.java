/*
 * Holds one 5G NR radio sample on top of the shared Radio fields: CSI and SS reference-signal
 * measures, dbm, channel number, cell identity and physical cell id. Each of these fields starts
 * at the largest value of its type, and reset restores that value. The getters return null for
 * that value. copyValues clones another NR sample, and equals compares two samples on their cell,
 * location, band and signal fields.
 */
package com.pelnevel.appanalyzer;

class RadioNr extends Radio implements Report {
    public int csiRsrq = Integer.MAX_VALUE;
    public int csiRsrp = Integer.MAX_VALUE;
    public int csiSinr = Integer.MAX_VALUE;
    public int ssRsrq = Integer.MAX_VALUE;
    public int ssRsrp = Integer.MAX_VALUE;
    public int ssSinr = Integer.MAX_VALUE;
    public int dbm = Integer.MAX_VALUE;
    public int nrarfcn = Integer.MAX_VALUE;
    /**
     * Held as a long, with Long.MAX_VALUE as its unknown marker, to match getNci's Long return.
     */
    public long nci = Long.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;


    public RadioNr() {
        super();
    }

    RadioNr(boolean wifi) {
        super(wifi);
    }

    @Override
    void reset() {
        csiRsrq = Integer.MAX_VALUE;
        csiRsrp = Integer.MAX_VALUE;
        csiSinr = Integer.MAX_VALUE;
        ssRsrq = Integer.MAX_VALUE;
        ssRsrp = Integer.MAX_VALUE;
        ssSinr = Integer.MAX_VALUE;
        dbm = Integer.MAX_VALUE;
        nrarfcn = Integer.MAX_VALUE;
        nci = Long.MAX_VALUE;
        pci = Integer.MAX_VALUE;
    }

    /**
     * Assigns Radio's fields and the NR fields from r one by one. asu here is the inherited field,
     * since this class declares none. Object fields end up shared by reference with r, which must
     * be non-null.
     */
    void copyValues(RadioNr r) {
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
        tileId = r.tileId;
        wifi = r.wifi;
        reported = r.reported;
        asu = r.asu;
        first2G = r.first2G;
        first3G = r.first3G;
        first4G = r.first4G;
        firstNR = r.firstNR;
        firstNRSA = r.firstNRSA;
        connectionNumber = r.connectionNumber;
        primaryCell = r.primaryCell;
        bandwidth1 = r.bandwidth1;
        bandwidth2 = r.bandwidth2;
        bandwidth3 = r.bandwidth3;
        bandwidth4 = r.bandwidth4;
        bandwidth5 = r.bandwidth5;
        bandwidthCount = r.bandwidthCount;
        bandwidthSum = r.bandwidthSum;
        cellBand1 = r.cellBand1;
        cellBand2 = r.cellBand2;
        cellBand3 = r.cellBand3;
        cellBand4 = r.cellBand4;
        cellBand5 = r.cellBand5;
        displayInfo = r.displayInfo;
        overrideDisplayInfo = r.overrideDisplayInfo;
        nci = r.nci;
        dbm = r.dbm;
        csiRsrq = r.csiRsrq;
        csiRsrp = r.csiRsrp;
        csiSinr = r.csiSinr;
        ssRsrq = r.ssRsrq;
        ssRsrp = r.ssRsrp;
        ssSinr = r.ssSinr;
        nrarfcn = r.nrarfcn;
        pci = r.pci;
    }

    @Override
    public boolean equals(final Radio other) {
        if(!(other instanceof RadioNr)) return false;
        final RadioNr r = (RadioNr)other;
        return cellId == r.cellId &&
                areaCode == r.areaCode &&
                baseStationId == r.baseStationId &&
                netType == r.netType &&
                signalStrength == r.signalStrength &&
                cellMNC.equals(r.cellMNC) &&
                cellMCC.equals(r.cellMCC)&&
                subscriberMNC.equals(r.subscriberMNC) &&
                subscriberMCC.equals(r.subscriberMCC)&&
                networkMNC.equals(r.networkMNC) &&
                networkMCC.equals(r.networkMCC)&&
                latitude == r.latitude &&
                longitude == r.longitude &&
                locationAccuracy == r.locationAccuracy &&
                tileId == r.tileId &&
                first2G.equals(r.first2G) &&
                first3G.equals(r.first3G) &&
                first4G.equals(r.first4G) &&
                firstNR.equals(r.firstNR) &&
                firstNRSA.equals(r.firstNRSA)&&
                asu == r.asu &&
                connectionNumber == r.connectionNumber &&
                primaryCell == r.primaryCell &&
                bandwidth1 == r.bandwidth1 &&
                bandwidth2 == r.bandwidth2 &&
                bandwidth3 == r.bandwidth3 &&
                bandwidth4 == r.bandwidth4 &&
                bandwidth5 == r.bandwidth5 &&
                cellBand1 == r.cellBand1 &&
                cellBand2 == r.cellBand2 &&
                cellBand3 == r.cellBand3 &&
                cellBand4 == r.cellBand4 &&
                cellBand5 == r.cellBand5 &&
                displayInfo == r.displayInfo &&
                overrideDisplayInfo == r.overrideDisplayInfo &&
                nci == r.nci &&
                dbm == r.dbm &&
                csiRsrq == r.csiRsrq &&
                csiRsrp ==r.csiRsrp &&
                csiSinr ==r.csiSinr &&
                ssRsrq == r.ssRsrq &&
                ssRsrp == r.ssRsrp &&
                ssSinr ==r.ssSinr &&
                nrarfcn ==r.nrarfcn &&
                pci == r.pci
                ;
    }

    @Override
    public String toString() {
        return "RadioNr{" +
                super.toString() +
                "asu=" + asu +
                ", csiRsrq=" + csiRsrq +
                ", csiRsrp=" + csiRsrp +
                ", csiSinr=" + csiSinr +
                ", ssRsrq=" + ssRsrq +
                ", ssRsrp=" + ssRsrp +
                ", ssSinr=" + ssSinr +
                ", dbm=" + dbm +
                ", nrarfcn=" + nrarfcn +
                ", nci=" + nci +
                '}';
    }

    /**
     * Tests with < rather than ==, which is the same check because no int exceeds
     * Integer.MAX_VALUE: a stored -11 returns -11, and the untouched default returns null.
     */
    public Integer getCsiRsrq() {
        return csiRsrq < Integer.MAX_VALUE ? csiRsrq : null;
    }

    public Integer getCsiRsrp() {
        return csiRsrp < Integer.MAX_VALUE ? csiRsrp : null;
    }

    public Integer getCsiSinr() {
        return csiSinr < Integer.MAX_VALUE ? csiSinr : null;
    }

    public Integer getSsRsrq() {
        return ssRsrq < Integer.MAX_VALUE ? ssRsrq : null;
    }

    public Integer getSsRsrp() {
        return ssRsrp < Integer.MAX_VALUE ? ssRsrp : null;
    }

    public Integer getSsSinr() {
        return ssSinr < Integer.MAX_VALUE ? ssSinr : null;
    }

    public Integer getDbm() {
        return dbm < Integer.MAX_VALUE ? dbm : null;
    }

    public Integer getNrarfcn() {
        return nrarfcn < Integer.MAX_VALUE ? nrarfcn : null;
    }

    /**
     * Same rule on a long: only Long.MAX_VALUE maps to null.
     */
    public Long getNci() {
        return nci < Long.MAX_VALUE ? nci : null;
    }

    public Integer getPci() {
        return pci < Integer.MAX_VALUE ? pci : null;
    }

    @Override
    public String getType() {
        return "radio_nr";
    }
}
