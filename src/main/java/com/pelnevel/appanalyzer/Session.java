/*
 * Session is a mutable record of one measurement: network and SIM identity, location fix, download
 * and upload throughput, latency, echo and probe statistics, cell data, and device and host
 * application details. Most numeric fields carry a sentinel value that reset writes and that the
 * matching boxed getter turns into null, so a reader gets null rather than a placeholder for
 * anything never measured. Location getters are gated further by hasLocation, so coordinates stay
 * hidden until that flag is set. The constructor calls reset(true), and reset(false) lets one
 * instance be reused while keeping userSession and the fields that reset never touches.
 */
package com.pelnevel.appanalyzer;

/**
 * Implements Report, whose only member shown here is getType. Its public getters return boxed
 * types whenever a sentinel must be reported as null, and primitives when the raw value is passed
 * through unchanged.
 */
class Session implements Report
{
    private static final String TAG = "Session";

    /**
     * Set to -1 by every reset. setSessionNumber and setSessionNumbers overwrite it.
     */
    int sessionNumber;
    /**
     * Only reset(true) sets this to -1. setSessionNumbers fills it from the first session number
     * it sees after that, so it survives reset(false) and keeps the number of the first session in
     * the run.
     */
    int userSession;
    String subscriberMNC;
    String subscriberMCC;
    String networkMNC;
    String networkMCC;
    String simCardName;
    /**
     * latitude and longitude default to 0 after reset. Their getters hide them unless hasLocation
     * is true, so a real fix at 0,0 is only told apart from no fix by that flag.
     */
    double latitude;
    double longitude;
    String locationSource;
    long locationTime;
    float locationSpeed;
    float locationAccuracy;
    double altitude;
    long tileId;
    /**
     * Gates the getters for latitude, longitude, location source, time, speed, accuracy, altitude,
     * altitude accuracy and tileId. It is false after every reset.
     */
    boolean hasLocation;
    float altitudeAccuracy;
    long duration;
    long startedMonotonic;
    long startedWallclock;
    double downloadConstrainedSpeed;
    long downloadConstrainedDuration;
    double downloadUnconstrainedSpeed;
    long downloadUnconstrainedDuration;
    long downloadTotalBytes;
    long downloadTotalPackets;
    double downloadAverageSpeed;
    double uploadConstrainedSpeed;
    long uploadConstrainedDuration;
    double uploadUnconstrainedSpeed;
    long uploadUnconstrainedDuration;
    long uploadTotalBytes;
    long uploadTotalPackets;
    double uploadAverageSpeed;
    /**
     * latency, latencyAverageDeviation and latencyMax use -1 as "not measured". Their getters
     * return null for -1 and for anything below it.
     */
    double latency;
    double latencyAverageDeviation;
    long latencyMax;
    /**
     * reset sets this to Integer.MAX_VALUE, not Long.MAX_VALUE, and getLatencyMin treats any value
     * at or above Integer.MAX_VALUE as missing.
     */
    long latencyMin;
    double batteryLevel;
    String techType;
    int cellTech;
    String ssid;
    String bssid;
    String probeServerIpAddress;
    String ipAddress;
    boolean hostApplicationActive;
    boolean screenOn;
    int hostApplicationId;
    int deviceId;
    int simCardId;
    boolean isSimChanged;
    boolean jobService;
    int hostActivityId;
    int multiSim;
    /**
     * Held as an int rather than a boolean. getIsRoaming reports only positive values, so the
     * reset value 0 comes back as null.
     */
    int isRoaming;
    String optional1;
    String optional2;
    String optional3;
    int echosReceived;
    int echosSent;
    int probesReceived;
    int probesLost;
    long cellId;
    int areaCode;
    /**
     * arfcn and signalStrength use Integer.MAX_VALUE as "unknown". Their getters compare with !=,
     * so zero and negative values are still reported.
     */
    int arfcn;
    int signalStrength;
    String deviceModel;
    String deviceOsVersion;
    String deviceVendor;
    String hostApplicationName;
    String hostApplicationPackageName;
    String hostApplicationVersion;
    String licenceKey;
    String nrState;
    long locationRequestTime;
    long serviceUptime;
    long serviceStartedOn;
    String endReason;
    long voiceCall;
    double dlSpeedAverageDeviation;
    double ulSpeedAverageDeviation;
    double dlBytesAverageDeviation;
    double ulBytesAverageDeviation;
    double dlPacketsAverageDeviation;
    double ulPacketsAverageDeviation;
    boolean locationHasSpeed;
    boolean locationHasAccuracy;
    boolean locationHasAltitude;
    boolean locationHasAltitudeAccuracy;
    /**
     * The four relative one-way-delay fields start at the numeric extremes: min at Long.MAX_VALUE,
     * max at Long.MIN_VALUE, avg and deviation at Double.MAX_VALUE. Because of this, any negative
     * value set later still counts as present.
     */
    long probeRelativeOWDMin;
    long probeRelativeOWDMax;
    double probeRelativeOWDAvg;
    double probeRelativeOWDAverageDeviation;
    int echosOutOfOrder;
    int echoDuplicates;
    double echosJitter;
    /**
     * The offset min and max start at Integer.MAX_VALUE and Integer.MIN_VALUE. The average uses -1
     * instead.
     */
    int echoServerProcessingOffsetMin;
    int echoServerProcessingOffsetMax;
    double echoServerProcessingOffsetAvg;
    String cellMCC;
    String cellMNC;
    long cellIdSecondary;
    /**
     * Cleared to false by reset. This file has no getter for it and only toString reads it.
     */
    boolean report;

    /**
     * Filled once when the instance is built, from Util.getInstallationNumber. reset never changes
     * it, so only setInstallationNumber can replace it.
     */
    private int installationNumber = Util.getInstallationNumber();
    /**
     * reset never touches this field, and setSdkVersion can override it.
     */
    String sdkVersion = "2.6.14";

    /**
     * serviceStartedOn is assigned before reset(true) runs. reset does not clear that field, so
     * the constructor argument survives the full reset.
     */
    Session(long serviceStartedOn) {
        // Like serviceStartedOn, these fields are never cleared by reset, so values set once
        // persist across sessions: device and host application info, licenceKey, jobService,
        // sdkVersion and installationNumber.
        this.serviceStartedOn = serviceStartedOn;
        reset(true);
    }

    /**
     * Sets the three host application fields together. reset does not clear them, so one call can
     * serve every later session on the same instance.
     */
    void setHostApplicationInfo(String hostApplicationName, String hostApplicationPackageName, String hostApplicationVersion) {
        this.hostApplicationName = hostApplicationName;
        this.hostApplicationPackageName = hostApplicationPackageName;
        this.hostApplicationVersion = hostApplicationVersion;
    }

    /**
     * Sets the three device fields together. They persist across reset in the same way as the host
     * application info.
     */
    void setDeviceInfo(String deviceModel, String deviceOsVersion, String deviceVendor) {
        this.deviceModel = deviceModel;
        this.deviceOsVersion = deviceOsVersion;
        this.deviceVendor = deviceVendor;
    }

    void setOptionals(String optional1, String optional2, String optional3) {

    }

    /**
     * Restores each per-session field to its "unset" value so the instance can record a new
     * session. With fully false, userSession is kept. For example, after setSessionNumbers(5) on a
     * fresh instance, reset(false) and then setSessionNumbers(6) leave userSession at 5. With
     * fully true, that second call would set it to 6.
     */
    void reset(boolean fully) {
        if (fully) {
            userSession = -1;
        }
        // Clearing the flag here hides any stale coordinates through the getters, even though
        // latitude and longitude are also zeroed below.
        hasLocation = false;
        sessionNumber = -1;
        subscriberMNC = null;
        subscriberMCC = null;
        networkMNC = null;
        networkMCC = null;
        simCardName = null;
        latitude = 0;
        longitude = 0;
        locationSource = null;
        locationTime = 0;
        // locationSpeed, locationAccuracy and altitudeAccuracy use -1. Their getters test > -1, so
        // 0 is reported but -1 and lower read back as null.
        locationSpeed = -1;
        locationHasSpeed = false;
        locationAccuracy = -1;
        locationHasAccuracy = false;
        locationHasAltitude = false;
        // Negative infinity lets any finite altitude count as present, including negative values,
        // because getAltitude tests > Double.NEGATIVE_INFINITY.
        altitude = Double.NEGATIVE_INFINITY;
        locationHasAltitudeAccuracy = false;
        altitudeAccuracy = -1;
        tileId = 0;
        duration = 0;
        startedMonotonic = 0;
        startedWallclock = 0;
        // The download and upload speed, duration and byte fields reset to 0. Their boxed getters
        // test > 0, so a measured zero is reported as null just like "not measured".
        downloadConstrainedSpeed = 0;
        downloadConstrainedDuration = 0;
        downloadUnconstrainedSpeed = 0;
        downloadUnconstrainedDuration = 0;
        downloadTotalBytes = 0;
        downloadTotalPackets = 0;
        downloadAverageSpeed = 0;
        uploadConstrainedSpeed = 0;
        uploadConstrainedDuration = 0;
        uploadUnconstrainedSpeed = 0;
        uploadUnconstrainedDuration = 0;
        uploadTotalBytes = 0;
        uploadTotalPackets = 0;
        uploadAverageSpeed = 0;
        latency = -1;
        latencyAverageDeviation = -1;
        latencyMax = -1;
        // latencyMin starts high and latencyMax starts at -1, each matching the check in its own
        // getter rather than a shared sentinel.
        latencyMin = Integer.MAX_VALUE;
        batteryLevel = 0;
        techType = null;
        cellTech = 0;
        ssid = null;
        bssid = null;
        hostApplicationActive = false;
        screenOn = false;
        ipAddress = null;
        probeServerIpAddress = null;
        // deviceId, hostApplicationId and hostActivityId reset to -1. Their getters return the raw
        // int, so callers see -1, not null. simCardId is the exception, because getSimCardId turns
        // -1 into null.
        deviceId = -1;
        hostApplicationId = -1;
        simCardId = -1;
        hostActivityId = -1;
        isSimChanged = false;
        isRoaming = 0;
        multiSim = 0;
        // The optional strings reset to empty rather than null, and their getters pass them
        // through unchanged.
        optional1 = "";
        optional2 = "";
        optional3 = "";
        // These counters reset to 0 and their getters return the raw int, so zero is a real count
        // here.
        echosReceived = 0;
        echosSent = 0;
        probesReceived = 0;
        probesLost = 0;
        // cellId and areaCode use -1. Their getters report any value from 0 upward.
        cellId = -1;
        areaCode = -1;
        arfcn = Integer.MAX_VALUE;
        signalStrength = Integer.MAX_VALUE;
        // nrState, endReason, cellMCC and cellMNC reset to empty strings, while the MCC/MNC
        // subscriber and network fields above reset to null.
        nrState = "";
        // locationRequestTime resets to -1, but its getter tests > 0, so 0 also reads back as
        // null. serviceUptime's getter returns the raw -1.
        locationRequestTime = -1;
        serviceUptime = -1;
        endReason = "";
        // The six average-deviation fields use -1, so a deviation of exactly 0 is still reported.
        dlSpeedAverageDeviation = -1;
        ulSpeedAverageDeviation = -1;
        dlBytesAverageDeviation = -1;
        ulBytesAverageDeviation = -1;
        dlPacketsAverageDeviation = -1;
        ulPacketsAverageDeviation = -1;
        // voiceCall's getter reports values from 0 upward.
        voiceCall = -1;
        // Starting min at the maximum and max at the minimum means getProbeRelativeOWDMin and
        // getProbeRelativeOWDMax return null until a real value has been set.
        probeRelativeOWDMin = Long.MAX_VALUE;
        probeRelativeOWDMax = Long.MIN_VALUE;
        probeRelativeOWDAvg = Double.MAX_VALUE;
        probeRelativeOWDAverageDeviation = Double.MAX_VALUE;
        // Unlike echosReceived, these start at -1 so that 0 out-of-order echoes or 0 duplicates
        // can be told apart from "not measured".
        echosOutOfOrder = -1;
        echoDuplicates = -1;
        echosJitter = -1;
        // An untouched min and max fail their getters' strict comparisons and read back as null.
        // The average uses -1, so an average of -1 or less is also reported as null.
        echoServerProcessingOffsetMin = Integer.MAX_VALUE;
        echoServerProcessingOffsetMax = Integer.MIN_VALUE;
        echoServerProcessingOffsetAvg = -1;
        cellMCC = "";
        cellMNC = "";
        // getCellIdSecondary returns this raw, so callers see -1 rather than null after a reset.
        cellIdSecondary = -1;
        report = false;
    }

    /**
     * Holds the string values that can be stored in endReason. Each constant's text equals its own
     * name, and the empty string from reset means no reason was set.
     */
    static class EndReason {
        static String HANDOVER = "HANDOVER";
        static String TECH = "TECH";
        static String NO_DATA = "NO_DATA";
        static String TIME_LIMIT = "TIME_LIMIT";
        static String ERROR = "ERROR";
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public int getInstallationNumber() {
        return installationNumber;
    }

    public String getSubscriberMNC() {
        return subscriberMNC;
    }

    public String getSubscriberMCC() {
        return subscriberMCC;
    }

    public String getNetworkMNC() {
        return networkMNC;
    }

    public String getNetworkMCC() {
        return networkMCC;
    }

    public String getSimCardName() {
        return simCardName;
    }

    /**
     * Returns a boxed Double so a missing fix can be null. For example, after setLatitude(52.1)
     * with hasLocation still false, the result is null.
     */
    public Double getLatitude() {
        return hasLocation ? latitude : null;
    }

    public Double getLongitude() {
        return hasLocation ? longitude : null;
    }

    public String getLocationSource() {
        return hasLocation ? locationSource : null;
    }

    /**
     * Needs both hasLocation and a positive timestamp, so a fix whose time is 0 reports no time.
     */
    public Long getLocationTime() {
        return hasLocation && locationTime > 0 ? locationTime : null;
    }

    /**
     * A speed of 0 is reported, but the reset value -1 is not. This holds only while hasLocation
     * is true.
     */
    public Float getLocationSpeed() {
        return hasLocation && locationSpeed > -1 ? locationSpeed : null;
    }

    public Float getLocationAccuracy() {
        return hasLocation && locationAccuracy > -1 ? locationAccuracy : null;
    }

    /**
     * An altitude of -50 is reported because it is greater than negative infinity. The reset value
     * is not.
     */
    public Double getAltitude() {
        return hasLocation && altitude > Double.NEGATIVE_INFINITY ? altitude : null;
    }

    public Float getAltitudeAccuracy() {
        return hasLocation && altitudeAccuracy > -1 ? altitudeAccuracy : null;
    }

    /**
     * Sets only sessionNumber. Unlike setSessionNumbers, it never fills userSession.
     */
    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public void setUserSession(int userSession) {
        this.userSession = userSession;
    }

    /**
     * Replaces the value read from Util at construction. reset will not undo this.
     */
    public void setInstallationNumber(int installationNumber) {
        this.installationNumber = installationNumber;
    }

    public void setSubscriberMNC(String subscriberMNC) {
        this.subscriberMNC = subscriberMNC;
    }

    public void setSubscriberMCC(String subscriberMCC) {
        this.subscriberMCC = subscriberMCC;
    }

    public void setNetworkMNC(String networkMNC) {
        this.networkMNC = networkMNC;
    }

    public void setNetworkMCC(String networkMCC) {
        this.networkMCC = networkMCC;
    }

    public void setSimCardName(String simCardName) {
        this.simCardName = simCardName;
    }

    /**
     * The location setters do not set hasLocation. setHasLocation(true) must also be called, or
     * the location getters keep returning null.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationSource(String locationSource) {
        this.locationSource = locationSource;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public void setLocationSpeed(float locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public void setLocationAccuracy(float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAltitudeAccuracy(float altitudeAccuracy) {
        this.altitudeAccuracy = altitudeAccuracy;
    }

    public void setTileId(long tileId) {
        this.tileId = tileId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartedMonotonic(long startedMonotonic) {
        this.startedMonotonic = startedMonotonic;
    }

    public void setStartedWallclock(long startedWallclock) {
        this.startedWallclock = startedWallclock;
    }

    public void setDownloadConstrainedSpeed(double downloadConstrainedSpeed) {
        this.downloadConstrainedSpeed = downloadConstrainedSpeed;
    }

    public void setDownloadConstrainedDuration(long downloadConstrainedDuration) {
        this.downloadConstrainedDuration = downloadConstrainedDuration;
    }

    public void setDownloadUnconstrainedSpeed(double downloadUnconstrainedSpeed) {
        this.downloadUnconstrainedSpeed = downloadUnconstrainedSpeed;
    }

    public void setDownloadUnconstrainedDuration(long downloadUnconstrainedDuration) {
        this.downloadUnconstrainedDuration = downloadUnconstrainedDuration;
    }

    public void setDownloadTotalBytes(long downloadTotalBytes) {
        this.downloadTotalBytes = downloadTotalBytes;
    }

    /**
     * Returns the raw long, so 0 packets comes back as 0. getDownloadTotalBytes, by contrast,
     * returns null for 0.
     */
    public long getDownloadTotalPackets() {
        return downloadTotalPackets;
    }

    public void setDownloadTotalPackets(long downloadTotalPackets) {
        this.downloadTotalPackets = downloadTotalPackets;
    }

    public void setDownloadAverageSpeed(double downloadAverageSpeed) {
        this.downloadAverageSpeed = downloadAverageSpeed;
    }

    public void setUploadConstrainedSpeed(double uploadConstrainedSpeed) {
        this.uploadConstrainedSpeed = uploadConstrainedSpeed;
    }

    public void setUploadConstrainedDuration(long uploadConstrainedDuration) {
        this.uploadConstrainedDuration = uploadConstrainedDuration;
    }

    public void setUploadUnconstrainedSpeed(double uploadUnconstrainedSpeed) {
        this.uploadUnconstrainedSpeed = uploadUnconstrainedSpeed;
    }

    public void setUploadUnconstrainedDuration(long uploadUnconstrainedDuration) {
        this.uploadUnconstrainedDuration = uploadUnconstrainedDuration;
    }

    public void setUploadTotalBytes(long uploadTotalBytes) {
        this.uploadTotalBytes = uploadTotalBytes;
    }

    /**
     * Returns the raw long, like the download packet count, while the upload byte getter returns
     * null for 0.
     */
    public long getUploadTotalPackets() {
        return uploadTotalPackets;
    }

    public void setUploadTotalPackets(long uploadTotalPackets) {
        this.uploadTotalPackets = uploadTotalPackets;
    }

    public void setUploadAverageSpeed(double uploadAverageSpeed) {
        this.uploadAverageSpeed = uploadAverageSpeed;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public void setLatencyAverageDeviation(double latencyAverageDeviation) {
        this.latencyAverageDeviation = latencyAverageDeviation;
    }

    public void setLatencyMax(long latencyMax) {
        this.latencyMax = latencyMax;
    }

    /**
     * Reports null while latencyMin is Integer.MAX_VALUE or higher. For example, a stored 12 is
     * returned as 12.
     */
    public Long getLatencyMin() {
        return latencyMin < Integer.MAX_VALUE ? latencyMin : null;
    }

    /**
     * Any value at or above Integer.MAX_VALUE stored here reads back as null through
     * getLatencyMin.
     */
    public void setLatencyMin(long latencyMin) {
        this.latencyMin = latencyMin;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setTechType(String techType) {
        this.techType = techType;
    }

    public void setCellTech(int cellTech) {
        this.cellTech = cellTech;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setProbeServerIpAddress(String probeServerIpAddress) {
        this.probeServerIpAddress = probeServerIpAddress;
    }

    public void setHostApplicationActive(boolean hostApplicationActive) {
        this.hostApplicationActive = hostApplicationActive;
    }

    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public void setHostApplicationId(int hostApplicationId) {
        this.hostApplicationId = hostApplicationId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Slot 0 is reported. Only -1 or lower maps to null.
     */
    public Integer getSimCardId() {
        return simCardId > -1 ? simCardId : null;
    }

    public void setSimCardId(int simCardId) {
        this.simCardId = simCardId;
    }

    /**
     * The field is named isSimChanged, and the package-private isSimChanged() reads it back.
     */
    public void setSimChanged(boolean simChanged) {
        isSimChanged = simChanged;
    }

    public void setJobService(boolean jobService) {
        this.jobService = jobService;
    }

    public int getHostActivityId() {
        return hostActivityId;
    }

    public void setHostActivityId(int hostActivityId) {
        this.hostActivityId = hostActivityId;
    }

    /**
     * Only positive values are reported. The reset value 0 and any negative value read back as
     * null.
     */
    public Integer getMultiSim() {
        return multiSim > 0 ? multiSim : null;
    }

    public void setMultiSim(int multiSim) {
        this.multiSim = multiSim;
    }

    /**
     * Same rule as getMultiSim: 1 is reported, while 0 or any negative value gives null.
     */
    public Integer getIsRoaming() {
        return isRoaming > 0 ? isRoaming : null;
    }

    public void setIsRoaming(int isRoaming) {
        this.isRoaming = isRoaming;
    }

    public String getOptional1() {
        return optional1;
    }

    public void setOptional1(String optional1) {
        this.optional1 = optional1;
    }

    public String getOptional2() {
        return optional2;
    }

    public void setOptional2(String optional2) {
        this.optional2 = optional2;
    }

    public String getOptional3() {
        return optional3;
    }

    public void setOptional3(String optional3) {
        this.optional3 = optional3;
    }

    public int getEchosReceived() {
        return echosReceived;
    }

    public void setEchosReceived(int echosReceived) {
        this.echosReceived = echosReceived;
    }

    public int getEchosSent() {
        return echosSent;
    }

    public void setEchosSent(int echosSent) {
        this.echosSent = echosSent;
    }

    public int getProbesReceived() {
        return probesReceived;
    }

    public void setProbesReceived(int probesReceived) {
        this.probesReceived = probesReceived;
    }

    public int getProbesLost() {
        return probesLost;
    }

    public void setProbesLost(int probesLost) {
        this.probesLost = probesLost;
    }

    /**
     * Returns a boxed Long so that the reset value -1 becomes null. A cellId of 0 is still
     * reported.
     */
    public Long getCellId() {
        return cellId > -1 ? cellId : null;
    }

    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public Integer getAreaCode() {
        return areaCode > -1 ? areaCode : null;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * The check is != Integer.MAX_VALUE rather than a range test, so every other value passes
     * through unchanged.
     */
    public Integer getArfcn() {
        return arfcn != Integer.MAX_VALUE ? arfcn : null;
    }

    public void setArfcn(int arfcn) {
        this.arfcn = arfcn;
    }

    /**
     * A signal strength of -95 is reported, and only the Integer.MAX_VALUE reset value gives null.
     */
    public Integer getSignalStrength() {
        return signalStrength != Integer.MAX_VALUE ? signalStrength : null;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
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

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getHostApplicationName() {
        return hostApplicationName;
    }

    public void setHostApplicationName(String hostApplicationName) {
        this.hostApplicationName = hostApplicationName;
    }

    public String getHostApplicationPackageName() {
        return hostApplicationPackageName;
    }

    public void setHostApplicationPackageName(String hostApplicationPackageName) {
        this.hostApplicationPackageName = hostApplicationPackageName;
    }

    public String getHostApplicationVersion() {
        return hostApplicationVersion;
    }

    public void setHostApplicationVersion(String hostApplicationVersion) {
        this.hostApplicationVersion = hostApplicationVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public String getNrState() {
        return nrState;
    }

    public void setNrState(String nrState) {
        this.nrState = nrState;
    }

    /**
     * The field resets to -1, but the > 0 test also hides 0.
     */
    public Long getLocationRequestTime() {
        return locationRequestTime > 0 ? locationRequestTime : null;
    }

    public void setLocationRequestTime(long locationRequestTime) {
        this.locationRequestTime = locationRequestTime;
    }

    /**
     * Returns -1 when unset, not null.
     */
    public long getServiceUptime() {
        return serviceUptime;
    }

    public void setServiceUptime(long serviceUptime) {
        this.serviceUptime = serviceUptime;
    }

    /**
     * Set by the constructor and preserved by reset, so this holds the value from construction
     * unless the setter below replaces it.
     */
    public long getServiceStartedOn() {
        return serviceStartedOn;
    }

    public void setServiceStartedOn(long serviceStartedOn) {
        this.serviceStartedOn = serviceStartedOn;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    /**
     * Reports the flag that gates every location getter and getTileId.
     */
    public boolean isHasLocation() {
        return hasLocation;
    }

    /**
     * Call this with true after filling the location fields, or their getters keep returning null.
     * reset sets it back to false.
     */
    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    /**
     * A value of 0 is reported. Only -1 or lower maps to null.
     */
    public Long getVoiceCall() {
        return voiceCall > -1 ? voiceCall : null;
    }

    public void setVoiceCall(long voiceCall) {
        this.voiceCall = voiceCall;
    }

    /**
     * The download and upload deviation getters all use > -1, so a deviation of 0.0 is reported
     * while the -1 reset value gives null.
     */
    public Double getDlSpeedAverageDeviation() {
        return dlSpeedAverageDeviation > -1 ? dlSpeedAverageDeviation : null;
    }

    public void setDlSpeedAverageDeviation(double dlSpeedAverageDeviation) {
        this.dlSpeedAverageDeviation = dlSpeedAverageDeviation;
    }

    public Double getUlSpeedAverageDeviation() {
        return ulSpeedAverageDeviation > -1 ? ulSpeedAverageDeviation : null;
    }

    public void setUlSpeedAverageDeviation(double ulSpeedAverageDeviation) {
        this.ulSpeedAverageDeviation = ulSpeedAverageDeviation;
    }

    public Double getDlBytesAverageDeviation() {
        return dlBytesAverageDeviation > -1 ? dlBytesAverageDeviation : null;
    }

    public void setDlBytesAverageDeviation(double dlBytesAverageDeviation) {
        this.dlBytesAverageDeviation = dlBytesAverageDeviation;
    }

    public Double getUlBytesAverageDeviation() {
        return ulBytesAverageDeviation > -1 ? ulBytesAverageDeviation : null;
    }

    public void setUlBytesAverageDeviation(double ulBytesAverageDeviation) {
        this.ulBytesAverageDeviation = ulBytesAverageDeviation;
    }

    public Double getDlPacketsAverageDeviation() {
        return dlPacketsAverageDeviation > -1 ? dlPacketsAverageDeviation : null;
    }

    public void setDlPacketsAverageDeviation(double dlPacketsAverageDeviation) {
        this.dlPacketsAverageDeviation = dlPacketsAverageDeviation;
    }

    public Double getUlPacketsAverageDeviation() {
        return ulPacketsAverageDeviation > -1 ? ulPacketsAverageDeviation : null;
    }

    public void setUlPacketsAverageDeviation(double ulPacketsAverageDeviation) {
        this.ulPacketsAverageDeviation = ulPacketsAverageDeviation;
    }

    /**
     * Null only while the field still holds Long.MAX_VALUE from reset. Any smaller value, negative
     * ones included, is returned.
     */
    public Long getProbeRelativeOWDMin() {
        return probeRelativeOWDMin < Long.MAX_VALUE ? probeRelativeOWDMin : null;
    }

    public void setProbeRelativeOWDMin(long probeRelativeOWDMin) {
        this.probeRelativeOWDMin = probeRelativeOWDMin;
    }

    /**
     * Mirrors the min getter: null only at Long.MIN_VALUE.
     */
    public Long getProbeRelativeOWDMax() {
        return probeRelativeOWDMax > Long.MIN_VALUE ? probeRelativeOWDMax : null;
    }

    public void setProbeRelativeOWDMax(long probeRelativeOWDMax) {
        this.probeRelativeOWDMax = probeRelativeOWDMax;
    }

    /**
     * Uses Double.MAX_VALUE as the marker, so an average of -3.5 is reported.
     */
    public Double getProbeRelativeOWDAvg() {
        return probeRelativeOWDAvg < Double.MAX_VALUE ? probeRelativeOWDAvg : null;
    }

    public void setProbeRelativeOWDAvg(double probeRelativeOWDAvg) {
        this.probeRelativeOWDAvg = probeRelativeOWDAvg;
    }

    public Double getProbeRelativeOWDAverageDeviation() {
        return probeRelativeOWDAverageDeviation < Double.MAX_VALUE ? probeRelativeOWDAverageDeviation : null;
    }

    public void setProbeRelativeOWDAverageDeviation(double probeRelativeOWDAverageDeviation) {
        this.probeRelativeOWDAverageDeviation = probeRelativeOWDAverageDeviation;
    }

    /**
     * Returns 0 as a real count and null for the -1 reset value.
     */
    public Integer getEchosOutOfOrder() {
        return echosOutOfOrder > -1 ? echosOutOfOrder : null;
    }

    public void setEchosOutOfOrder(int echosOutOfOrder) {
        this.echosOutOfOrder = echosOutOfOrder;
    }

    public Integer getEchoDuplicates() {
        return echoDuplicates > -1 ? echoDuplicates : null;
    }

    public void setEchoDuplicates(int echoDuplicates) {
        this.echoDuplicates = echoDuplicates;
    }

    /**
     * Jitter of 0.0 is reported, and -1 or less is not.
     */
    public Double getEchosJitter() {
        return echosJitter > -1 ? echosJitter : null;
    }

    public void setEchosJitter(double echosJitter) {
        this.echosJitter = echosJitter;
    }

    /**
     * Null only while the field still holds Integer.MAX_VALUE from reset.
     */
    public Integer getEchoServerProcessingOffsetMin() {
        return echoServerProcessingOffsetMin < Integer.MAX_VALUE ? echoServerProcessingOffsetMin : null;
    }

    public void setEchoServerProcessingOffsetMin(int echoServerProcessingOffsetMin) {
        this.echoServerProcessingOffsetMin = echoServerProcessingOffsetMin;
    }

    public Integer getEchoServerProcessingOffsetMax() {
        return echoServerProcessingOffsetMax > Integer.MIN_VALUE ? echoServerProcessingOffsetMax : null;
    }

    public void setEchoServerProcessingOffsetMax(int echoServerProcessingOffsetMax) {
        this.echoServerProcessingOffsetMax = echoServerProcessingOffsetMax;
    }

    /**
     * Unlike the min and max getters, this uses > -1, so an average offset of -1 or lower reads
     * back as null.
     */
    public Double getEchoServerProcessingOffsetAvg() {
        return echoServerProcessingOffsetAvg > -1 ? echoServerProcessingOffsetAvg : null;
    }

    public void setEchoServerProcessingOffsetAvg(double echoServerProcessingOffsetAvg) {
        this.echoServerProcessingOffsetAvg = echoServerProcessingOffsetAvg;
    }

    public String getCellMCC() {
        return cellMCC;
    }

    public void setCellMCC(String cellMCC) {
        this.cellMCC = cellMCC;
    }

    public String getCellMNC() {
        return cellMNC;
    }

    public void setCellMNC(String cellMNC) {
        this.cellMNC = cellMNC;
    }

    /**
     * Returns the raw long, so -1 comes back after reset.
     */
    public long getCellIdSecondary() {
        return cellIdSecondary;
    }

    public void setCellIdSecondary(long cellIdSecondary) {
        this.cellIdSecondary = cellIdSecondary;
    }

    /**
     * Gated only by hasLocation. With a fix present, a tileId of 0 is returned as 0, not null.
     */
    public Long getTileId() {
        return hasLocation ? tileId : null;
    }

    /**
     * duration and both start times are returned raw, so 0 after reset comes back as 0.
     */
    public long getDuration() {
        return duration;
    }

    public long getStartedMonotonic() {
        return startedMonotonic;
    }

    public long getStartedWallclock() {
        return startedWallclock;
    }

    /**
     * All the download and upload speed, duration and byte getters use > 0, so 0.0 and 0 read back
     * as null, not zero.
     */
    public Double getDownloadConstrainedSpeed() {
        return downloadConstrainedSpeed > 0 ? downloadConstrainedSpeed : null;
    }

    public Long getDownloadConstrainedDuration() {
        return downloadConstrainedDuration > 0 ? downloadConstrainedDuration : null;
    }

    public Double getDownloadUnconstrainedSpeed() {
        return downloadUnconstrainedSpeed > 0 ? downloadUnconstrainedSpeed : null;
    }

    public Long getDownloadUnconstrainedDuration() {
        return downloadUnconstrainedDuration > 0 ? downloadUnconstrainedDuration : null;
    }

    public Long getDownloadTotalBytes() {
        return downloadTotalBytes > 0 ? downloadTotalBytes : null;
    }

    public Double getDownloadAverageSpeed() {
        return downloadAverageSpeed > 0 ? downloadAverageSpeed : null;
    }

    public Double getUploadConstrainedSpeed() {
        return uploadConstrainedSpeed > 0 ? uploadConstrainedSpeed : null;
    }

    public Long getUploadConstrainedDuration() {
        return uploadConstrainedDuration > 0 ? uploadConstrainedDuration : null;
    }

    public Double getUploadUnconstrainedSpeed() {
        return uploadUnconstrainedSpeed > 0 ? uploadUnconstrainedSpeed : null;
    }

    public Long getUploadUnconstrainedDuration() {
        return uploadUnconstrainedDuration > 0 ? uploadUnconstrainedDuration : null;
    }

    public Long getUploadTotalBytes() {
        return uploadTotalBytes > 0 ? uploadTotalBytes : null;
    }

    public Double getUploadAverageSpeed() {
        return uploadAverageSpeed > 0 ? uploadAverageSpeed : null;
    }

    /**
     * Latency of 0.0 is reported. Only -1 or lower gives null.
     */
    public Double getLatency() {
        return latency > -1 ? latency : null;
    }

    public Double getLatencyAverageDeviation() {
        return latencyAverageDeviation > -1 ? latencyAverageDeviation : null;
    }

    public Long getLatencyMax() {
        return latencyMax > -1 ? latencyMax : null;
    }

    /**
     * Returned raw, so the reset value 0 is indistinguishable from a measured 0.
     */
    public double getBatteryLevel() {
        return batteryLevel;
    }

    public String getTechType() {
        return techType;
    }

    public int getCellTech() {
        return cellTech;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isHostApplicationActive() {
        return hostApplicationActive;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isJobService() {
        return jobService;
    }

    /**
     * Returns Util.obscureIP applied to the stored address rather than the field itself.
     * setIpAddress stores the value it is given.
     */
    public String getIpAddress() {
        return Util.obscureIP(ipAddress);
    }

    public String getProbeServerIpAddress() {
        return probeServerIpAddress;
    }

    /**
     * These package-private getters return raw values, so -1 sentinels for hostApplicationId,
     * deviceId and userSession reach callers unchanged.
     */
    boolean isSimChanged() {
        return isSimChanged;
    }

    int getHostApplicationId() {
        return hostApplicationId;
    }

    int getDeviceId() {
        return deviceId;
    }

    int getUserSession() {
        return userSession;
    }

    /**
     * Sets sessionNumber and copies it into userSession only while userSession is -1. For example,
     * on a fresh instance setSessionNumbers(3) gives sessionNumber 3 and userSession 3. A later
     * setSessionNumbers(4) gives sessionNumber 4 and userSession still 3.
     */
    public void setSessionNumbers(int sessionNumber) {
        this.sessionNumber = sessionNumber;
        if (userSession == -1) {
            userSession = sessionNumber;
        }
    }

    /**
     * Prints the raw fields, not the getters' results, so sentinels appear as stored. After a
     * reset, latencyMin prints 2147483647 and coordinates print 0.0 even when hasLocation is
     * false.
     */
    @Override
    public String toString() {
        return "Session{" +
                "sessionNumber=" + sessionNumber +
                ", userSession=" + userSession +
                ", installationNumber=" + installationNumber +
                ", subscriberMNC='" + subscriberMNC + '\'' +
                ", subscriberMCC='" + subscriberMCC + '\'' +
                ", networkMNC='" + networkMNC + '\'' +
                ", networkMCC='" + networkMCC + '\'' +
                ", simCardName='" + simCardName + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationSource='" + locationSource + '\'' +
                ", locationTime=" + locationTime +
                ", locationSpeed=" + locationSpeed +
                ", locationAccuracy=" + locationAccuracy +
                ", altitude=" + altitude +
                ", altitudeAccuracy=" + altitudeAccuracy +
                ", tileId=" + tileId +
                ", duration=" + duration +
                ", startedMonotonic=" + startedMonotonic +
                ", startedWallclock=" + startedWallclock +
                ", downloadConstrainedSpeed=" + downloadConstrainedSpeed +
                ", downloadConstrainedDuration=" + downloadConstrainedDuration +
                ", downloadUnconstrainedSpeed=" + downloadUnconstrainedSpeed +
                ", downloadUnconstrainedDuration=" + downloadUnconstrainedDuration +
                ", downloadTotalBytes=" + downloadTotalBytes +
                ", downloadTotalPackets=" + downloadTotalPackets +
                ", downloadAverageSpeed=" + downloadAverageSpeed +
                ", uploadConstrainedSpeed=" + uploadConstrainedSpeed +
                ", uploadConstrainedDuration=" + uploadConstrainedDuration +
                ", uploadUnconstrainedSpeed=" + uploadUnconstrainedSpeed +
                ", uploadUnconstrainedDuration=" + uploadUnconstrainedDuration +
                ", uploadTotalBytes=" + uploadTotalBytes +
                ", uploadTotalPackets=" + uploadTotalPackets +
                ", uploadAverageSpeed=" + uploadAverageSpeed +
                ", latency=" + latency +
                ", latencyAverageDeviation=" + latencyAverageDeviation +
                ", latencyMax=" + latencyMax +
                ", latencyMin=" + latencyMin +
                ", ipAddress='" + ipAddress + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", techType='" + techType + '\'' +
                ", cellTech=" + cellTech +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", probeServerIpAddress='" + probeServerIpAddress + '\'' +
                ", hostApplicationActive=" + hostApplicationActive +
                ", screenOn=" + screenOn +
                ", hostApplicationId=" + hostApplicationId +
                ", deviceId=" + deviceId +
                ", simCardId=" + simCardId +
                ", isSimChanged=" + isSimChanged +
                ", jobService=" + jobService +
                ", hostActivityId=" + hostActivityId +
                ", multiSim=" + multiSim +
                ", isRoaming=" + isRoaming +
                ", optional1='" + optional1 + '\'' +
                ", optional2='" + optional2 + '\'' +
                ", optional3='" + optional3 + '\'' +
                ", echosReceived=" + echosReceived +
                ", echosSent=" + echosSent +
                ", probesReceived=" + probesReceived +
                ", probesLost=" + probesLost +
                ", cellId=" + cellId +
                ", areaCode=" + areaCode +
                ", arfcn=" + arfcn +
                ", signalStrength=" + signalStrength +
                ", deviceModel='" + deviceModel + '\'' +
                ", deviceOsVersion='" + deviceOsVersion + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", hostApplicationName='" + hostApplicationName + '\'' +
                ", hostApplicationPackageName='" + hostApplicationPackageName + '\'' +
                ", hostApplicationVersion='" + hostApplicationVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", licenceKey='" + licenceKey + '\'' +
                ", nrState='" + nrState + '\'' +
                ", locationRequestTime=" + locationRequestTime +
                ", serviceUptime=" + serviceUptime +
                ", serviceStartedOn=" + serviceStartedOn +
                ", endReason='" + endReason + '\'' +
                ", hasLocation=" + hasLocation +
                ", voiceCall=" + voiceCall +
                ", dlSpeedAverageDeviation=" + dlSpeedAverageDeviation +
                ", ulSpeedAverageDeviation=" + ulSpeedAverageDeviation +
                ", dlBytesAverageDeviation=" + dlBytesAverageDeviation +
                ", ulBytesAverageDeviation=" + ulBytesAverageDeviation +
                ", dlPacketsAverageDeviation=" + dlPacketsAverageDeviation +
                ", ulPacketsAverageDeviation=" + ulPacketsAverageDeviation +
                ", probeRelativeOWDMin=" + probeRelativeOWDMin +
                ", probeRelativeOWDMax=" + probeRelativeOWDMax +
                ", probeRelativeOWDAvg=" + probeRelativeOWDAvg +
                ", probeRelativeOWDAverageDeviation=" + probeRelativeOWDAverageDeviation +
                ", echosOutOfOrder=" + echosOutOfOrder +
                ", echoDuplicates=" + echoDuplicates +
                ", echosJitter=" + echosJitter +
                ", echoServerProcessingOffsetMin=" + echoServerProcessingOffsetMin +
                ", echoServerProcessingOffsetMax=" + echoServerProcessingOffsetMax +
                ", echoServerProcessingOffsetAvg=" + echoServerProcessingOffsetAvg +
                ", cellIdSecondary=" + cellIdSecondary +
                ", report=" + report +
                '}';
    }

    /**
     * Implements Report by returning the constant "session" as this record's type tag.
     */
    @Override
    public String getType() {
        return "session";
    }
}
