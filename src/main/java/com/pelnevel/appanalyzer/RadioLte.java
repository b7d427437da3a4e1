/*
 * Holds one LTE radio sample on top of the shared Radio fields: LTE signal measures, channel and
 * cell identifiers, and 5G availability flags. Most numeric fields start at Integer.MAX_VALUE, and
 * the flag-like and sector fields start at -1. reset puts those fields back to these markers, and
 * the getters turn a marker into null so an unmeasured value comes out as absent. Values arrive
 * through the constructors, setLteCellInfo and setRadioInfo; copyValues clones another LTE sample
 * field by field, and equals compares two samples on their cell, location, band and signal fields.
 */
package com.pelnevel.appanalyzer;

class RadioLte extends Radio implements Report {
    /**
     * Declaring asu here hides the inherited field of the same name, so getAsu is overridden below
     * to read this one.
     */
    public int asu = Integer.MAX_VALUE;
    public int rsrq = Integer.MAX_VALUE;
    public int rsrp = Integer.MAX_VALUE;
    public int cqi  = Integer.MAX_VALUE;
    public int rssnr= Integer.MAX_VALUE;
    public int rssi = Integer.MAX_VALUE;
    public int dbm  = Integer.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;
    /**
     * -1 marks unknown here and in endcAvailable, nrAvailable and sectorId, and their getters map
     * -1 to null, so a real -1 cannot be told apart from unset.
     */
    public int carrierAggregation = -1;
    public int earfcn = Integer.MAX_VALUE;
    public int timingAdvance = Integer.MAX_VALUE;
    public int endcAvailable = -1;
    public int nrAvailable = -1;
    public String nrState = "";
    public int sectorId = -1;
    public int bandwidth = Integer.MAX_VALUE;

    public RadioLte() {
        super();
    }

    /**
     * Passes the wifi flag to Radio's constructor; every LTE field keeps its starting marker.
     */
    RadioLte(boolean wifi) {
        super(wifi);
    }

    /**
     * Runs Radio's no-argument constructor implicitly, then fills only these seven signal values;
     * rssi, pci, earfcn and the other LTE fields stay at their markers, and cell identity is left
     * to setLteCellInfo.
     */
    public RadioLte(int signalSTrength, int asu, int rsrq, int rsrp, int cqi, int rssnr, int dbm) {
        this.signalStrength = signalSTrength;
        this.asu = asu;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.cqi = cqi;
        this.rssnr = rssnr;
        this.dbm = dbm;
    }

    @Override
    void reset() {
        asu = Integer.MAX_VALUE;
        rsrq = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        cqi  = Integer.MAX_VALUE;
        rssnr= Integer.MAX_VALUE;
        rssi = Integer.MAX_VALUE;
        dbm  = Integer.MAX_VALUE;
        pci = Integer.MAX_VALUE;
        carrierAggregation = -1;
        earfcn = Integer.MAX_VALUE;
        timingAdvance = Integer.MAX_VALUE;
        endcAvailable = -1;
        nrAvailable = -1;
        sectorId = -1;
        bandwidth = Integer.MAX_VALUE;
    }

    /**
     * Copies Radio's fields and this class's fields from r by plain assignment, so String and
     * other object fields end up shared by reference with r. r must be non-null.
     */
    void copyValues(RadioLte r) {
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
        asu = r.asu;
        rsrq = r.rsrq;
        rsrp = r.rsrp;
        cqi = r.cqi;
        rssnr = r.rssnr;
        rssi = r.rssi;
        dbm = r.dbm;
        carrierAggregation = r.carrierAggregation;
        earfcn = r.earfcn;
        timingAdvance = r.timingAdvance;
        nrAvailable = r.nrAvailable;
        endcAvailable = r.endcAvailable;
        nrState = r.nrState;
        sectorId = r.sectorId;
        subscriberMCC = r.subscriberMCC;
        subscriberMNC = r.subscriberMNC;
        networkMCC = r.networkMCC;
        networkMNC = r.networkMNC;
        pci = r.pci;
        bandwidth = r.bandwidth;
    }

    /**
     * Delegates the common cell identity to Radio.setCellInfo, then stores sectorId, which that
     * method takes no parameter for; note that sectorId sits second in this argument list.
     */
    public void setLteCellInfo(int cellid, int sectorId, int areaCode, int baseStationId, String cellMNC,String cellMCC, String subscriberMNC, String subscriberMCC, String networkMNC, String networkMCC,int netType) {
        super.setCellInfo(cellid,areaCode,baseStationId,cellMNC,cellMCC,subscriberMNC,subscriberMCC,networkMNC,networkMCC,netType);
        this.sectorId = sectorId;
    }

    /**
     * Makes the same assignments as the seven-argument constructor so an existing object can be
     * reused; fields outside these seven keep whatever they held, so call reset first when a clean
     * sample is needed.
     */
    public void setRadioInfo(int signalSTrength, int asu, int rsrq, int rsrp, int cqi, int rssnr, int dbm) {
        this.signalStrength = signalSTrength;
        this.asu = asu;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.cqi = cqi;
        this.rssnr = rssnr;
        this.dbm = dbm;
    }

    @Override
    public boolean equals(final Radio other) {
        if(!(other instanceof RadioLte)) return false;
        final RadioLte r = (RadioLte) other;
        return    cellId == r.cellId
                && areaCode == r.areaCode
                && baseStationId == r.baseStationId
                && netType == r.netType
                && signalStrength == r.signalStrength
                && cellMNC.equals(r.cellMNC)
                && cellMCC.equals(r.cellMCC)
                && latitude == r.latitude
                && longitude == r.longitude
                && locationAccuracy == r.locationAccuracy
                && tileId == r.tileId
                && asu == r.asu
                && first2G.equals(r.first2G)
                && first3G.equals(r.first3G)
                && first4G.equals(r.first4G)
                && firstNR.equals(r.firstNR)
                && firstNRSA.equals(r.firstNRSA)
                && connectionNumber == r.connectionNumber
                && primaryCell == r.primaryCell
                && bandwidth1 == r.bandwidth1
                && bandwidth2 == r.bandwidth2
                && bandwidth3 == r.bandwidth3
                && bandwidth4 == r.bandwidth4
                && bandwidth5 == r.bandwidth5
                && cellBand1 == r.cellBand1
                && cellBand2 == r.cellBand2
                && cellBand3 == r.cellBand3
                && cellBand4 == r.cellBand4
                && cellBand5 == r.cellBand5
                && displayInfo == r.displayInfo
                && overrideDisplayInfo == r.overrideDisplayInfo
                && ((rsrq == r.rsrq))
                && ((rsrp == r.rsrp))
                && ((cqi == r.cqi))
                && ((rssnr == r.rssnr))
                && ((rssi == r.rssi))
                && ((dbm == r.dbm))
                && ((carrierAggregation == r.carrierAggregation))
                && ((timingAdvance == r.timingAdvance))
                && ((nrAvailable == r.nrAvailable))
                && ((endcAvailable == r.endcAvailable))
                && ((nrState.equals(r.nrState)))
                && subscriberMCC.equals(r.subscriberMCC)
                && subscriberMNC.equals(r.subscriberMNC)
                && networkMCC.equals(r.networkMCC)
                && networkMNC.equals(r.networkMNC)
                && ((pci == r.pci))
                && ((bandwidth == r.bandwidth))
                ;
    }

    @Override
    public Integer getAsu() {
        return asu == Integer.MAX_VALUE ? null : asu;
    }

    public Integer getRsrq() {
        return rsrq == Integer.MAX_VALUE ? null : rsrq;
    }

    public Integer getRsrp() {
        return rsrp == Integer.MAX_VALUE ? null : rsrp;
    }

    public Integer getCqi() {
        return cqi == Integer.MAX_VALUE ? null : cqi;
    }

    public Integer getRssnr() {
        return rssnr == Integer.MAX_VALUE ? null : rssnr;
    }

    public Integer getRssi() {
        return rssi == Integer.MAX_VALUE ? null : rssi;
    }

    public Integer getDbm() {
        return dbm == Integer.MAX_VALUE ? null : dbm;
    }

    public Integer getPci() {
        return pci == Integer.MAX_VALUE ? null : pci;
    }

    /**
     * Uses -1 rather than Integer.MAX_VALUE as the unknown marker, so a stored 0 or 1 comes back
     * as is.
     */
    public Integer getCarrierAggregation() {
        return carrierAggregation == -1 ? null : carrierAggregation;
    }

    public Integer getEarfcn() {
        return earfcn == Integer.MAX_VALUE ? null : earfcn;
    }

    public Integer getTimingAdvance() {
        return timingAdvance == Integer.MAX_VALUE ? null : timingAdvance;
    }

    public Integer getEndcAvailable() {
        return endcAvailable == -1 ? null : endcAvailable;
    }

    public Integer getNrAvailable() {
        return nrAvailable == -1 ? null : nrAvailable;
    }

    public String getNrState() {
        return nrState;
    }

    public Integer getSectorId() {
        return sectorId == -1 ? null : sectorId;
    }

    public Integer getBandwidth() {
        return bandwidth == Integer.MAX_VALUE ? null : bandwidth;
    }

    @Override
    public String toString() {
        return "RadioLte{" +
                super.toString() + ", " +
                "sectorId='" + sectorId + ", " +
                "asu=" + asu +
                ", rsrq=" + rsrq +
                ", rsrp=" + rsrp +
                ", cqi=" + cqi +
                ", rssnr=" + rssnr +
                ", rssi=" + rssi +
                ", dbm=" + dbm +
                ", carrierAggregation=" + carrierAggregation +
                ", earfcn=" + earfcn +
                ", timingAdvance=" + timingAdvance +
                ", endcAvailabe=" + endcAvailable +
                ", nrAvailable=" + nrAvailable +
                ", nrState='" + nrState + '\'' +
                ", bandwidthSum=" + bandwidthSum +
                ", bandwidthCount=" + bandwidthCount +
                ", bandwidth=" + bandwidth +
                ", primaryCell=" + primaryCell +
                ", displayInfo=" + displayInfo +
                ", overrideDisplayInfo=" + overrideDisplayInfo +
                ", pci=" + pci +
                '}';
    }

    @Override
    public String getType() {
        return "radio_lte";
    }
}
