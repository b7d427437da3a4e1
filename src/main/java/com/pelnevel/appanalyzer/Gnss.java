/*
 * Holds one summary of GNSS satellite statistics (counts, carrier-to-noise values and AGC levels)
 * for an installation and session, tagged with a type string chosen by the caller. Every statistic
 * starts at a sentinel value, and reset() restores those sentinels while leaving
 * installationNumber, sessionNumber and type untouched.
 */
package com.pelnevel.appanalyzer;

public class Gnss implements Report {
    /**
     * Sentinels for no data: -1 for the timestamp and counts, negative infinity for maxima,
     * averages and variance, and positive infinity for the minimum.
     */
    long timestamp = -1;
    int installationNumber = -1;
    int sessionNumber = -1;
    int satelliteCount = -1;
    int satelliteCountAll = -1;
    double maxCn0DbHz = Double.NEGATIVE_INFINITY;
    double avgCn0DbHz = Double.NEGATIVE_INFINITY;
    double avgCn0DbHzAll = Double.NEGATIVE_INFINITY;

    double minAgcLevelDb = Double.POSITIVE_INFINITY;
    double maxAgcLevelDb = Double.NEGATIVE_INFINITY;
    double avgAgcLevelDb = Double.NEGATIVE_INFINITY;

    double agcLevelDbVariance = Double.NEGATIVE_INFINITY;
    String type;

    Gnss(String type) {
        this.type = type;
        // The installation number is taken from Util at construction and is not changed by
        // reset().
        this.installationNumber = Util.getInstallationNumber();
    }

    void reset() {
        timestamp = -1;
        satelliteCount = -1;
        satelliteCountAll = -1;
        maxCn0DbHz = Double.NEGATIVE_INFINITY;
        avgCn0DbHz = Double.NEGATIVE_INFINITY;
        avgCn0DbHzAll = Double.NEGATIVE_INFINITY;
        avgAgcLevelDb = Double.NEGATIVE_INFINITY;
        minAgcLevelDb = Double.POSITIVE_INFINITY;
        maxAgcLevelDb = Double.NEGATIVE_INFINITY;
        agcLevelDbVariance = Double.NEGATIVE_INFINITY;
    }

    @Override
    public String toString() {
        // Some labels differ from the field names (GPSSatelliteCountAll, GPSMinAgcLevelDb,
        // GPSMaxAgcLevelDb), which matters to anything that parses this text.
        return "Gnss{" +
                "type=" + type +
                ", satelliteCount=" + satelliteCount +
                ", " + "GPSSatelliteCountAll" + "=" + satelliteCountAll +
                ", " + "maxCn0DbHz" + "=" + maxCn0DbHz +
                ", " + "avgCn0DbHz" + "=" + avgCn0DbHz +
                ", avgCn0DbHzAll=" + avgCn0DbHzAll +
                ", GPSMinAgcLevelDb=" + minAgcLevelDb +
                ", GPSMaxAgcLevelDb=" + maxAgcLevelDb +
                ", avgAgcLevelDb=" + avgAgcLevelDb +
                ", agcLevelDbVariance=" + agcLevelDbVariance +
                '}';
    }

    @Override
    public String getType() {
        return "gnss";
    }
}
