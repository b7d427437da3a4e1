/*
 * Plain report record for one missing-coverage event. MissingCoverageLogic fills its
 * package-private fields directly, and getType supplies the kind name that the Report interface
 * asks for. Location fields start at sentinel values (false, -1, negative infinity), so a record
 * without a fix can be told apart from one with real coordinates. The constructor stamps the
 * installation number and the SDK version string.
 */
package com.pelnevel.appanalyzer;

/**
 * Container class for missing coverage data
 *
 */
class MissingCoverage implements Report {
    static final String TYPE_NO_CELLS = "NO_CELLS";
    static final String TYPE_NO_DATA = "NO_DATA";
    static final String TYPE_OUT_OF_SERVICE = "OUT_OF_SERVICE";
    static final String TYPE_MNC = "MNC";
    int installationNumber;
    long timestamp;
    String type;
    String subscriberMCC;
    String subscriberMNC;
    String networkMCC;
    String networkMNC;
    /**
     * Counts of visible cells for each technology; each registered count below is the part of its
     * total that the device reports as registered.
     */
    int cells2G;
    int cells3G;
    int cells4G;
    int cells5G;
    int registeredCells2G;
    int registeredCells3G;
    int registeredCells4G;
    int registeredCells5G;
    int cellTech;
    boolean voiceAvailable;
    /**
     * Stays false until a location is copied in; latitude and longitude only mean something when
     * this is true.
     */
    boolean hasLocation = false;
    double latitude;
    double longitude;
    /**
     * -1 marks that the fix supplied no time; speed and the two accuracy fields use the same -1
     * marker.
     */
    long locationTime = -1L;
    long tileId;
    double locationSpeed = -1D;
    /**
     * Negative infinity, not 0, marks a missing altitude, because 0 is a real sea-level altitude.
     */
    double altitude = Double.NEGATIVE_INFINITY;
    float altitudeAccuracy = -1F;
    float locationAccuracy = -1F;
    boolean dataAvailable = false;
    boolean outOfService = false;
    String sdkVersion = "";


    /**
     * Reads the installation number when the record is created, so each report carries whatever
     * Util returns at that moment.
     */
    MissingCoverage() {
        installationNumber = Util.getInstallationNumber();
        sdkVersion = "2.6.14";
    }

    @Override
    public String toString() {
        return "MissingCoverage{" +
            "installationNumber=" + installationNumber +
            ", timestamp=" + timestamp +
            ", type='" + type + '\'' +
            ", subscriberMCC='" + subscriberMCC + '\'' +
            ", subscriberMNC='" + subscriberMNC + '\'' +
            ", networkMCC='" + networkMCC + '\'' +
            ", networkMNC='" + networkMNC + '\'' +
            ", cells2G=" + cells2G +
            ", cells3G=" + cells3G +
            ", cells4G=" + cells4G +
            ", cells5G=" + cells5G +
                ", registeredCells2G=" + registeredCells2G +
                ", registeredCells3G=" + registeredCells3G +
                ", registeredCells4G=" + registeredCells4G +
                ", registeredCells5G=" + registeredCells5G +
            ", cellTech=" + cellTech +
            ", voiceAvailable=" + voiceAvailable +
            ", hasLocation=" + hasLocation +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            ", locationTime=" + locationTime +
            ", tileId=" + tileId +
            ", locationSpeed=" + locationSpeed +
            ", altitude=" + altitude +
            ", altitudeAccuracy=" + altitudeAccuracy +
            ", locationAccuracy=" + locationAccuracy +
            ", dataAvailable=" + dataAvailable +
            ", outOfService=" + outOfService +
            ", sdkVersion='" + sdkVersion + '\'' +
            '}';
    }

    @Override
    public String getType() {
        return "missing_coverage";
    }
}
