/*
 * Holds one problem report built from radio, location, connection-test, speed-test, device and
 * issue data, and turns it into a JSON payload. Callers fill it through grouped setters for each
 * kind of data, or through single-field setters that only store what they are given. Numeric
 * fields that were never set keep sentinel values (Integer.MAX_VALUE, Long.MAX_VALUE, -1, UNKNOWN,
 * NEGATIVE_INFINITY), and toJSONObject tests for these so it can leave those keys out. The same
 * state moves between Android components through Parcelable, where writeToParcel and the Parcel
 * constructor must write and read the fields in one fixed order.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The object is mutable and no method is synchronized. A ticket is filled by setter calls and then
 * serialized, and any field set after serializing is missing from the earlier JSON or parcel.
 */
public class Ticket implements Parcelable {

    /**
     * Values stored in speedTestStatus. The constructor starts at NOT_RUN,
     * setConnectionTestResults picks one of the two CONNECTION_TEST values and setSpeedTestResults
     * picks SUCCESS or FAILED. No method in this class assigns ABORTED itself; it can only arrive
     * through setSpeedTestStatus or a parcel.
     */
    public static final String SPEED_TEST_STATUS_SUCCESS = "SUCCESS";
    public static final String SPEED_TEST_STATUS_ABORTED = "ABORTED";
    public static final String SPEED_TEST_STATUS_NOT_RUN = "NOT_RUN";
    public static final String SPEED_TEST_STATUS_FAILED = "FAILED";
    public static final String SPEED_TEST_STATUS_CONNECTION_TEST_SUCCESS = "CONNECTION_TEST_SUCCESS";
    public static final String SPEED_TEST_STATUS_CONNECTION_TEST_FAILED = "CONNECTION_TEST_FAILED";
    /**
     * Tri-state int flags used by the connection fields and carrierAggregation, where UNKNOWN (-1)
     * is the starting value. TRUE and FALSE also encode the booleans hasLocation and sent in the
     * parcel.
     */
    public static final int UNKNOWN = -1;
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    /**
     * Required by the Android Parcelable contract. The framework calls createFromParcel to rebuild
     * a Ticket through the Parcel constructor, which must consume exactly what writeToParcel
     * wrote, and it calls newArray for typed arrays.
     */
    public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {

        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    private boolean speedTestRun;
    private String installationId;
    private String ticketId;
    private long timestamp;

    /**
     * Radio identity fields. A null String or a MAX_VALUE number means the value was not reported,
     * and toJSONObject omits it. cellId is a long, so its sentinel is Long.MAX_VALUE rather than
     * Integer.MAX_VALUE.
     */
    private String radioTech = null;
    private String networkMnc = null;
    private String networkMcc = null;
    private String subscriberMnc = null;
    private String subscriberMcc = null;
    private String cellMnc = null;
    private String cellMcc = null;
    private long cellId = Long.MAX_VALUE;
    private int areaCode = Integer.MAX_VALUE;
    private int baseStationId = Integer.MAX_VALUE;
    private int sectorId = Integer.MAX_VALUE;
    /**
     * Package-private, unlike its neighbours, so other classes in this package can read or assign
     * arfcn directly. It uses the same Integer.MAX_VALUE unset sentinel as the other radio ints.
     */
    int arfcn = Integer.MAX_VALUE;

    /**
     * The location block counts only when hasLocation is true. Until setLocation or
     * setHasLocation(true) runs, latitude, longitude and the rest stay at the Java default of 0,
     * and toJSONObject emits none of them.
     */
    private boolean hasLocation = false;
    private double latitude;
    private double longitude;
    private long tileId;
    private long locationTime;
    private float locationSpeed;
    private float locationAccuracy;
    private double altitude;
    private float altitudeAccuracy;

    /**
     * Signal measurements. Integer.MAX_VALUE marks a value that was not measured, and toJSONObject
     * skips such keys. Any value below MAX_VALUE is emitted, negatives included; for example, rsrp
     * -110 goes out as "rsrp": -110.
     */
    private int rsrp = Integer.MAX_VALUE;
    private int rsrq = Integer.MAX_VALUE;
    private int rssnr = Integer.MAX_VALUE;
    private int cqi = Integer.MAX_VALUE;

    private int nrRsrp = Integer.MAX_VALUE;
    private int nrRsrq = Integer.MAX_VALUE;
    private int nrSinr = Integer.MAX_VALUE;
    private int nrCsiRsrp = Integer.MAX_VALUE;
    private int nrCsiRsrq = Integer.MAX_VALUE;
    private int nrCsiSinr = Integer.MAX_VALUE;
    private String nrState = null;
    /**
     * Holds UNKNOWN, FALSE or TRUE. toJSONObject emits it as a JSON boolean only when it is above
     * -1. So 1 becomes true, 0 becomes false, and -1 leaves the key out.
     */
    private int carrierAggregation = UNKNOWN;

    private int timingAdvance = Integer.MAX_VALUE;

    /**
     * Connection-test outcomes start at UNKNOWN. Unlike the radio fields, all five int values are
     * written to JSON without a check, so a ticket that never ran a connection test sends -1 for
     * each.
     */
    private int connectionPhone = UNKNOWN;
    private int connectionDns = UNKNOWN;
    private int connectionNetwork = UNKNOWN;
    private String connectionCustomNetworkAddress = null;
    private int connectionCustomNetwork = UNKNOWN;
    private int connectionInternet = UNKNOWN;

    /**
     * Speed-test results start at -1 and are emitted only when greater than -1. A real 0, such as
     * a zero-byte transfer, is still sent, but the untouched default is not.
     */
    private double dlBps = -1;
    private long dlTransferred = -1;
    private double ulBps = -1;
    private long ulTransferred = -1;
    private double ping = -1;
    private String ipAddress;

    /**
     * Package-private device and app descriptors, written to JSON as they are. A null value leaves
     * its key out, because org.json's put removes the mapping when the value is null.
     */
    String deviceVendor;
    String deviceModel;
    String deviceOsVersion;
    String applicationVersion;

    /**
     * issueCriticality is a primitive int that defaults to 0 and is put into the JSON
     * unconditionally. issueType and issueDescription drop out of the JSON while they are null.
     */
    private String issueType;
    private int issueCriticality;
    private String issueDescription;
    private String speedTestStatus;

	/**
	 * Round-trips through the parcel as TRUE/FALSE but is not part of the JSON payload.
	 */
	private boolean sent;

    /**
     * Starts a ticket with only its timestamp and a NOT_RUN speed-test status. Every other field
     * keeps its declared initial value or Java default until a setter fills it.
     */
    public Ticket(long timestamp) {
        this.timestamp = timestamp;
        speedTestStatus = SPEED_TEST_STATUS_NOT_RUN;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding, removing or moving one read without the matching write shifts every later
     * field onto the wrong value, or reads past the data.
     */
    public Ticket(Parcel parcel) {
        installationId = parcel.readString();
        ticketId = parcel.readString();
        timestamp = parcel.readLong();
        connectionPhone = parcel.readInt();
        connectionNetwork = parcel.readInt();
        connectionCustomNetworkAddress = parcel.readString();
        connectionCustomNetwork = parcel.readInt();
        connectionInternet = parcel.readInt();
        connectionDns = parcel.readInt();


        radioTech = parcel.readString();
        networkMnc = parcel.readString();
        networkMcc = parcel.readString();
        subscriberMnc = parcel.readString();
        subscriberMcc = parcel.readString();
        cellMnc = parcel.readString();
        cellMcc = parcel.readString();
        cellId = parcel.readLong();
        areaCode = parcel.readInt();
        baseStationId = parcel.readInt();
        sectorId = parcel.readInt();
        arfcn = parcel.readInt();

        // writeToParcel stores TRUE or FALSE here, so any positive int is taken as true.
        hasLocation = parcel.readInt() > 0;
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        locationTime = parcel.readLong();
        locationSpeed = parcel.readFloat();
        locationAccuracy = parcel.readFloat();
        altitude = parcel.readDouble();
        altitudeAccuracy = parcel.readFloat();
        tileId = parcel.readLong();

        rsrp = parcel.readInt();
        rsrq = parcel.readInt();
        rssnr = parcel.readInt();
        cqi = parcel.readInt();

        nrRsrp = parcel.readInt();
        nrRsrq = parcel.readInt();
        nrSinr = parcel.readInt();
        nrCsiRsrp = parcel.readInt();
        nrCsiRsrq = parcel.readInt();
        nrCsiSinr = parcel.readInt();
        nrState = parcel.readString();
        carrierAggregation = parcel.readInt();
        timingAdvance = parcel.readInt();

        dlBps = parcel.readDouble();
        dlTransferred = parcel.readLong();
        ulBps = parcel.readDouble();
        ulTransferred = parcel.readLong();
        ping = parcel.readDouble();
        ipAddress = parcel.readString();
        deviceVendor = parcel.readString();
        deviceModel = parcel.readString();
        deviceOsVersion = parcel.readString();
        applicationVersion = parcel.readString();

        issueType = parcel.readString();
        issueCriticality = parcel.readInt();
        issueDescription = parcel.readString();
        speedTestStatus = parcel.readString();
        // Only exactly TRUE (1) restores true. FALSE or any other int gives false.
        sent = parcel.readInt() == TRUE;
    }

    /**
     * Overwrites all three issue fields together. Passing null for type or description makes
     * toJSONObject drop those keys, while criticality is always sent.
     */
    public void setIssue(String type, int criticality, String description) {
        this.issueType = type;
        this.issueCriticality = criticality;
        this.issueDescription = description;
    }

    /**
     * Copies a platform Location, which must be non-null, and marks the ticket as located.
     * Optional readings the Location lacks get their sentinel so toJSONObject can skip them. The
     * float fields get UNKNOWN, which widens to -1.0f.
     */
    public void setLocation(Location location) {
        hasLocation = true;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationTime = location.getTime();
        if (location.hasAccuracy())
            locationAccuracy = location.getAccuracy();
        else
            locationAccuracy = UNKNOWN;
        if (location.hasSpeed())
            locationSpeed = location.getSpeed();
        else
            locationSpeed = UNKNOWN;
        if (location.hasAltitude())
            altitude = location.getAltitude();
        else
            altitude = Double.NEGATIVE_INFINITY;
        // hasVerticalAccuracy and getVerticalAccuracyMeters exist only from API 26 (Android O), so
        // the SDK test has to come first. The && short-circuit keeps older devices from calling
        // them and gives UNKNOWN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            altitudeAccuracy = location.getVerticalAccuracyMeters();
        } else {
            altitudeAccuracy = UNKNOWN;
        }
        // Derives tileId from the latitude and longitude just stored, so it must follow those
        // assignments. setLatitude and setLongitude on their own do not refresh tileId.
        tileId = (new Tile(latitude, longitude)).getTileId();
    }

    // The custom network arguments are ignored here.
    public void setConnectionTestResults(int phone, int dns, int internet, int customNetwork, int customNetwork1, int isp, boolean success) {
        // Forwards to the String overload with a null address and -1, the UNKNOWN value, so both
        // custom-network fields end up marked unknown. The static type of the fourth argument
        // picks the overload: an int selects this one, and a String or a null literal selects the
        // other.
        setConnectionTestResults(phone, dns, internet, null, -1, isp, success);
    }
    /**
     * The parameters and fields are paired across names: the internet argument goes into
     * connectionNetwork and isp goes into connectionInternet. These feed the JSON keys
     * connection_network and connection_internet. This call replaces any earlier status; for
     * example, NOT_RUN becomes CONNECTION_TEST_FAILED when success is false.
     */
    public void setConnectionTestResults(int phone, int dns, int internet, String customNetworkAddress, int customNetwork, int isp, boolean success) {
        speedTestStatus = success ? SPEED_TEST_STATUS_CONNECTION_TEST_SUCCESS : SPEED_TEST_STATUS_CONNECTION_TEST_FAILED;
        connectionPhone = phone;
        connectionInternet = isp;
        connectionDns = dns;
        this.connectionNetwork = internet;
        this.connectionCustomNetworkAddress = customNetworkAddress;
        this.connectionCustomNetwork = customNetwork;
    }

    /**
     * Stores the results as given, with no check against the -1 defaults, so a caller passing -1
     * for a value keeps it out of the JSON. The status becomes SUCCESS or FAILED, replacing any
     * connection-test status set earlier.
     */
    public void setSpeedTestResults(boolean success, double ping, double downloadSpeed, long dlTransferred, double uploadSpeed, long ulTransferred, String ipAddress) {
        this.speedTestStatus = success ? SPEED_TEST_STATUS_SUCCESS : SPEED_TEST_STATUS_FAILED;
        this.ping = ping;
        this.dlBps = downloadSpeed;
        this.dlTransferred = dlTransferred;
        this.ulBps = uploadSpeed;
        this.ulTransferred = ulTransferred;
        this.ipAddress = ipAddress;
    }

    /**
     * Replaces every identity field at once. Callers pass null or the MAX_VALUE sentinels for
     * parts the radio did not report, so those stay out of the JSON. The parameter order is MCC
     * before MNC, while the fields are declared MNC first.
     */
    public void setRadioContextInfo(String radioTech,
                                    String networkMcc, String networkMnc,
                                    String subscriberMcc, String subscriberMnc,
                                    String cellMcc, String cellMnc,
                                    long cellId, int areaCode, int baseStationId, int sectorId) {
        this.radioTech = radioTech;
        this.networkMcc = networkMcc;
        this.networkMnc = networkMnc;
        this.subscriberMcc = subscriberMcc;
        this.subscriberMnc = subscriberMnc;
        this.cellMcc = cellMcc;
        this.cellMnc = cellMnc;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.baseStationId = baseStationId;
        this.sectorId = sectorId;
    }

    /**
     * Replaces every signal field at once, and the talta argument is stored as timingAdvance. To
     * be left out of the JSON, unmeasured values must be Integer.MAX_VALUE, or UNKNOWN for
     * carrierAggregation and null for nrState.
     */
    public void setRadioSignalInfo(
            int arfcn, int rsrp, int rsrq, int rssnr, int cqi, int talta, int carrierAggregation,
            int nrRsrp, int nrRsrq, int nrSinr, int nrCsiRsrp, int nrCsiRsrq, int nrCsiSinr, String nrState) {
        this.arfcn = arfcn;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.rssnr = rssnr;
        this.cqi = cqi;
        this.nrState = nrState;
        this.nrRsrp = nrRsrp;
        this.nrRsrq = nrRsrq;
        this.nrSinr = nrSinr;
        this.nrCsiRsrp = nrCsiRsrp;
        this.nrCsiRsrq = nrCsiRsrq;
        this.nrCsiSinr = nrCsiSinr;
        this.carrierAggregation = carrierAggregation;
        this.timingAdvance = talta;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long connectionId) {
        this.timestamp = connectionId;
    }

    public String getRadioTech() {
        return radioTech;
    }

    public void setRadioTech(String radioTech) {
        this.radioTech = radioTech;
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public int getBaseStationId() {
        return baseStationId;
    }

    public void setBaseStationId(int baseStationId) {
        this.baseStationId = baseStationId;
    }

    public int getSectorId() {
        return sectorId;
    }

    public void setSectorId(int sectorId) {
        this.sectorId = sectorId;
    }

    public int getArfcn() {
        return arfcn;
    }

    public void setArfcn(int arfcn) {
        this.arfcn = arfcn;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public float getLocationSpeed() { return locationSpeed; }

    public void setLocationSpeed(float locationSpeed) { this.locationSpeed = locationSpeed; }

    public float getLocationAccuracy() { return locationAccuracy; }

    public void setLocationAccuracy(float locationAccuracy) { this.locationAccuracy = locationAccuracy; }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public void setAltitudeAccuracy(float altitudeAccuracy) { this.altitudeAccuracy = altitudeAccuracy; }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public long getTileId() {
        return tileId;
    }

    /**
     * Stored on its own, with no link to latitude or longitude. setLocation is the only method
     * here that derives tileId from coordinates.
     */
    public void setTileId(long tileId) {
        this.tileId = tileId;
    }

    public int getRsrp() {
        return rsrp;
    }

    public void setRsrp(int rsrp) {
        this.rsrp = rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    public void setRsrq(int rsrq) {
        this.rsrq = rsrq;
    }

    public int getRssnr() {
        return rssnr;
    }

    public void setRssnr(int rssnr) {
        this.rssnr = rssnr;
    }

    public int getCqi() {
        return cqi;
    }

    public void setCqi(int cqi) {
        this.cqi = cqi;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public int getIssueCriticality() {
        return issueCriticality;
    }

    public void setIssueCriticality(int issueCriticality) {
        this.issueCriticality = issueCriticality;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public String getNetworkMnc() {
        return networkMnc;
    }

    public void setNetworkMnc(String networkMnc) {
        this.networkMnc = networkMnc;
    }

    public String getNetworkMcc() {
        return networkMcc;
    }

    public void setNetworkMcc(String networkMcc) {
        this.networkMcc = networkMcc;
    }

    public String getSubscriberMnc() {
        return subscriberMnc;
    }

    public void setSubscriberMnc(String subscriberMnc) {
        this.subscriberMnc = subscriberMnc;
    }

    public String getSubscriberMcc() {
        return subscriberMcc;
    }

    public void setSubscriberMcc(String subscriberMcc) {
        this.subscriberMcc = subscriberMcc;
    }

    public String getCellMnc() {
        return cellMnc;
    }

    public void setCellMnc(String cellMnc) {
        this.cellMnc = cellMnc;
    }

    public String getCellMcc() {
        return cellMcc;
    }

    public void setCellMcc(String cellMcc) {
        this.cellMcc = cellMcc;
    }

    /**
     * Returns the same field as hasLocation() further down. Both accessors read one flag.
     */
    public boolean isHasLocation() {
        return hasLocation;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public int getNrRsrp() {
        return nrRsrp;
    }

    public void setNrRsrp(int nrRsrp) {
        this.nrRsrp = nrRsrp;
    }

    public int getNrRsrq() {
        return nrRsrq;
    }

    public void setNrRsrq(int nrRsrq) {
        this.nrRsrq = nrRsrq;
    }

    public int getNrSinr() {
        return nrSinr;
    }

    public void setNrSinr(int nrSinr) {
        this.nrSinr = nrSinr;
    }

    public String getNrState() {
        return nrState;
    }

    public void setNrState(String nrState) {
        this.nrState = nrState;
    }

    public int getCarrierAggregation() {
        return carrierAggregation;
    }

    public void setCarrierAggregation(int carrierAggregation) {
        this.carrierAggregation = carrierAggregation;
    }

    public int getTimingAdvance() {
        return timingAdvance;
    }

    public void setTimingAdvance(int timingAdvance) {
        this.timingAdvance = timingAdvance;
    }

    public int getConnectionPhone() {
        return connectionPhone;
    }

    public void setConnectionPhone(int connectionPhone) {
        this.connectionPhone = connectionPhone;
    }

    public int getConnectionDns() {
        return connectionDns;
    }

    public void setConnectionDns(int connectionDns) {
        this.connectionDns = connectionDns;
    }

    public int getConnectionNetwork() {
        return connectionNetwork;
    }

    public void setConnectionNetwork(int connectionNetwork) {
        this.connectionNetwork = connectionNetwork;
    }

    public void setConnectionCustomNetworkAddress(String connectionCustomNetworkAddress) {
        this.connectionCustomNetworkAddress = connectionCustomNetworkAddress;
    }

    public void setConnectionCustomNetwork(int connectionCustomNetwork) { this.connectionCustomNetwork = connectionCustomNetwork; }

    public int getConnectionInternet() {
        return connectionInternet;
    }

    public void setConnectionInternet(int connectionInternet) {
        this.connectionInternet = connectionInternet;
    }

    public double getDlBps() {
        return dlBps;
    }

    public void setDlBps(double dlBps) {
        this.dlBps = dlBps;
    }

    public long getDlTransferred() {
        return dlTransferred;
    }

    public void setDlTransferred(long dlTransferred) {
        this.dlTransferred = dlTransferred;
    }

    public double getUlBps() {
        return ulBps;
    }

    public void setUlBps(double ulBps) {
        this.ulBps = ulBps;
    }

    public long getUlTransferred() {
        return ulTransferred;
    }

    public void setUlTransferred(long ulTransferred) {
        this.ulTransferred = ulTransferred;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddres) {
        this.ipAddress = ipAddres;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getSpeedTestStatus() {
        return speedTestStatus;
    }

    public void setSpeedTestStatus(String speedTestStatus) {
        this.speedTestStatus = speedTestStatus;
    }

    public boolean isSpeedTestRun() {
        return speedTestRun;
    }

    public void setSpeedTestRun(boolean speedTestRun) {
        this.speedTestRun = speedTestRun;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public int getNrCsiRsrp() {
        return nrCsiRsrp;
    }

    public void setNrCsiRsrp(int nrCsiRsrp) {
        this.nrCsiRsrp = nrCsiRsrp;
    }

    public int getNrCsiRsrq() {
        return nrCsiRsrq;
    }

    public void setNrCsiRsrq(int nrCsiRsrq) {
        this.nrCsiRsrq = nrCsiRsrq;
    }

    public int getNrCsiSinr() {
        return nrCsiSinr;
    }

    public void setNrCsiSinr(int nrCsiSinr) {
        this.nrCsiSinr = nrCsiSinr;
    }

    /**
     * The address appears only in the parcel and in toString. toJSONObject sends
     * connectionCustomNetwork but never this address.
     */
    public String getConnectionCustomNetworkAddress() {
        return connectionCustomNetworkAddress;
    }

    public int getConnectionCustomNetwork() {
        return connectionCustomNetwork;
    }

    /**
     * Builds the upload payload. Sentinel-bearing fields are added only when set, while identity,
     * issue, device and connection fields are put unconditionally, and a null among them simply
     * removes its key. Any exception, such as a JSONException from a non-finite double, is caught,
     * and the method then returns null instead of a partial object.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("installation_id", installationId);
            // timestamp goes through Util.getUTCTimestampStringFromMicros, while locationTime
            // below goes through the Millis variant. The two fields are handed to different
            // helpers, so changing either unit means changing the matching call.
            object.put("timestamp", Util.getUTCTimestampStringFromMicros(timestamp));
            object.put("radio_tech", radioTech);
            if (subscriberMcc != null)
                object.put("subscriber_mcc", subscriberMcc);
            if (subscriberMnc != null)
                object.put("subscriber_mnc", subscriberMnc);
            if (networkMcc != null) object.put("network_mcc", networkMcc);
            if (networkMnc != null) object.put("network_mnc", networkMnc);
            if (cellMcc != null) object.put("cell_mcc", cellMcc);
            if (cellMnc != null) object.put("cell_mnc", cellMnc);
            // Each "< MAX_VALUE" test drops only the sentinel itself. For example, cellId 12345 is
            // emitted as cell_id, while Long.MAX_VALUE is skipped.
            if (cellId < Long.MAX_VALUE)
                object.put("cell_id", cellId);
            if (ipAddress != null) object.put("ip_address", ipAddress);
            if (areaCode < Integer.MAX_VALUE)
                object.put("area_code", areaCode);
            if (baseStationId < Integer.MAX_VALUE)
                object.put("basestation_id", baseStationId);
            if (sectorId < Integer.MAX_VALUE)
                object.put("sector_id", sectorId);
            // The location keys appear only together, and only when hasLocation is true. A ticket
            // whose coordinates were set through setLatitude while hasLocation stayed false sends
            // no position at all.
            if (hasLocation) {
                object.put("latitude", latitude);
                object.put("longitude", longitude);
                object.put("tile_id", tileId);
                object.put("location_time", Util.getUTCTimestampStringFromMillis(locationTime));
                // These checks keep the unset markers out of the JSON. Altitude is
                // NEGATIVE_INFINITY when missing and would otherwise throw in put. The float
                // fields use UNKNOWN (-1) when missing.
                if (altitude > Double.NEGATIVE_INFINITY) object.put("altitude", altitude);
                // The strict greater-than keeps genuine zero readings. For example, a stationary
                // locationSpeed of 0.0 is still sent as location_speed 0.0.
                if (altitudeAccuracy > -1) object.put("altitude_accuracy", altitudeAccuracy);
                if (locationAccuracy > -1) object.put("location_accuracy", locationAccuracy);
                if (locationSpeed > -1) object.put("location_speed", locationSpeed);
            }
            if (rsrp < Integer.MAX_VALUE)
                object.put("rsrp", rsrp);
            if (rsrq < Integer.MAX_VALUE)
                object.put("rsrq", rsrq);
            if (rssnr < Integer.MAX_VALUE)
                object.put("rssnr", rssnr);
            if (cqi < Integer.MAX_VALUE)
                object.put("cqi", cqi);
            if (arfcn < Integer.MAX_VALUE)
                object.put("arfcn", arfcn);
            if (timingAdvance < Integer.MAX_VALUE)
                object.put("timing_advance", timingAdvance);
            if (carrierAggregation > -1)
                object.put("carrier_aggregation", carrierAggregation == 1);
            object.put("issue_type", issueType);
            object.put("issue_criticality", issueCriticality);
            object.put("issue_description", issueDescription);
            if (nrRsrp < Integer.MAX_VALUE) object.put("nr_rsrp", nrRsrp);
            if (nrRsrq < Integer.MAX_VALUE) object.put("nr_rsrq", nrRsrq);
            if (nrSinr < Integer.MAX_VALUE) object.put("nr_sinr", nrSinr);
            // The CSI values are emitted under csi_rsrp, csi_rsrq and csi_sinr, without the nr_
            // prefix that the other NR keys carry.
            if (nrCsiRsrp < Integer.MAX_VALUE) object.put("csi_rsrp", nrCsiRsrp);
            if (nrCsiRsrq < Integer.MAX_VALUE) object.put("csi_rsrq", nrCsiRsrq);
            if (nrCsiSinr < Integer.MAX_VALUE) object.put("csi_sinr", nrCsiSinr);
            if (nrState != null) object.put("nr_state", nrState);
            // Present whenever speedTestStatus is non-null. A ticket fresh from the long
            // constructor reports NOT_RUN here.
            object.put("speed_test_status", speedTestStatus);
            if (dlBps > -1) object.put("download_speed", dlBps);
            if (dlTransferred > -1) object.put("download_data_transferred", dlTransferred);
            if (ulBps > -1) object.put("upload_speed", ulBps);
            if (ulTransferred > -1) object.put("upload_data_transferred", ulTransferred);
            if (ping > -1) object.put("ping", ping);
            object.put("device_vendor", deviceVendor);
            object.put("device_model", deviceModel);
            object.put("device_os_version", deviceOsVersion);
            object.put("application_version", applicationVersion);
            object.put("connection_phone", connectionPhone);
            object.put("connection_dns", connectionDns);
            object.put("connection_network", connectionNetwork);
            // connectionCustomNetwork goes out under the key connection_network_1. The matching
            // address field is not part of the payload.
            object.put("connection_network_1", connectionCustomNetwork);
            object.put("connection_internet", connectionInternet);
            object.put("ticket_id", ticketId);
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes on the null from a failed toJSONObject, so callers get null rather than an empty or
     * partial JSON string.
     */
    public String toJSONString() {
        JSONObject object = toJSONObject();
        return object != null ? object.toString() : null;
    }

    /**
     * Debug text listing every field with raw sentinels visible, for example rsrp=2147483647 when
     * no signal was set. It is not the upload format.
     */
    @Override
    public String toString() {
        return "Ticket{" +
                "installationId='" + installationId + '\'' +
                ", ticketId='" + ticketId + '\'' +
                ", timestamp=" + timestamp +
                ", radioTech='" + radioTech + '\'' +
                ", networkMnc='" + networkMnc + '\'' +
                ", networkMcc='" + networkMcc + '\'' +
                ", subscriberMnc='" + subscriberMnc + '\'' +
                ", subscriberMcc='" + subscriberMcc + '\'' +
                ", cellMnc='" + cellMnc + '\'' +
                ", cellMcc='" + cellMcc + '\'' +
                ", cellId=" + cellId +
                ", areaCode=" + areaCode +
                ", baseStationId=" + baseStationId +
                ", sectorId=" + sectorId +
                ", arfcn=" + arfcn +
                ", hasLocation=" + hasLocation +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationTime=" + locationTime +
                ", locationSpeed=" + locationSpeed +
                ", locationAccuracy=" + locationAccuracy +
                ", altitude=" + altitude +
                ", altitudeAccuracy=" + altitudeAccuracy +
                ", tileId=" + tileId +
                ", rsrp=" + rsrp +
                ", rsrq=" + rsrq +
                ", rssnr=" + rssnr +
                ", cqi=" + cqi +
                ", nrRsrp=" + nrRsrp +
                ", nrRsrq=" + nrRsrq +
                ", nrSinr=" + nrSinr +
                ", nrCsiRsrp=" + nrCsiRsrp +
                ", nrCsiRsrq=" + nrCsiRsrq +
                ", nrCsiSinr=" + nrCsiSinr +
                ", nrState='" + nrState + '\'' +
                ", carrierAggregation=" + carrierAggregation +
                ", timingAdvance=" + timingAdvance +
                ", dlBps=" + dlBps +
                ", dlTransferred=" + dlTransferred +
                ", ulBps=" + ulBps +
                ", ulTransferred=" + ulTransferred +
                ", ping=" + ping +
                ", ipAddress='" + ipAddress + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceOsVersion='" + deviceOsVersion + '\'' +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", issueType='" + issueType + '\'' +
                ", issueCriticality=" + issueCriticality +
                ", issueDescription='" + issueDescription + '\'' +
                ", speedTestStatus='" + speedTestStatus + '\'' +
                ", connectionPhone=" + connectionPhone +
                ", connectionDns=" + connectionDns +
                ", connectionNetwork=" + connectionNetwork +
                ", connectionCustomNetworkAddress=" + connectionCustomNetworkAddress +
                "', connectionCustomNetwork=" + connectionCustomNetwork +
                ", connectionInternet=" + connectionInternet +
				", sent=" + sent +
                '}';
    }

    /**
     * Returns 0 because the parcel holds only primitives and Strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract the Parcel constructor reads back, so any change must be
     * mirrored there field for field. The flags argument is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(installationId);
        dest.writeString(ticketId);
        dest.writeLong(timestamp);
        dest.writeInt(connectionPhone);
        dest.writeInt(connectionNetwork);
        dest.writeString(connectionCustomNetworkAddress);
        dest.writeInt(connectionCustomNetwork);
        dest.writeInt(connectionInternet);
        dest.writeInt(connectionDns);

        dest.writeString(radioTech);
        dest.writeString(networkMnc);
        dest.writeString(networkMcc);
        dest.writeString(subscriberMnc);
        dest.writeString(subscriberMcc);
        dest.writeString(cellMnc);
        dest.writeString(cellMcc);
        dest.writeLong(cellId);
        dest.writeInt(areaCode);
        dest.writeInt(baseStationId);
        dest.writeInt(sectorId);
        dest.writeInt(arfcn);

        // Booleans are written as TRUE/FALSE ints, and the constructor decodes them with readInt,
        // using a greater-than-zero test for hasLocation and an equality test with TRUE for sent.
        dest.writeInt(hasLocation ? TRUE : FALSE);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(locationTime);
        dest.writeFloat(locationSpeed);
        dest.writeFloat(locationAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(altitudeAccuracy);
        dest.writeLong(tileId);

        dest.writeInt(rsrp);
        dest.writeInt(rsrq);
        dest.writeInt(rssnr);
        dest.writeInt(cqi);

        dest.writeInt(nrRsrp);
        dest.writeInt(nrRsrq);
        dest.writeInt(nrSinr);
        dest.writeInt(nrCsiRsrp);
        dest.writeInt(nrCsiRsrq);
        dest.writeInt(nrCsiSinr);
        dest.writeString(nrState);
        dest.writeInt(carrierAggregation);
        dest.writeInt(timingAdvance);

        dest.writeDouble(dlBps);
        dest.writeLong(dlTransferred);
        dest.writeDouble(ulBps);
        dest.writeLong(ulTransferred);
        dest.writeDouble(ping);
        dest.writeString(ipAddress);
        dest.writeString(deviceVendor);
        dest.writeString(deviceModel);
        dest.writeString(deviceOsVersion);
        dest.writeString(applicationVersion);

        dest.writeString(issueType);
        dest.writeInt(issueCriticality);
        dest.writeString(issueDescription);
        dest.writeString(speedTestStatus);
        dest.writeInt(sent ? TRUE : FALSE);
    }
}
