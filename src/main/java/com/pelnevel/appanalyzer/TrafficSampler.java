/*
 * TrafficSampler turns a stream of cumulative byte and packet counters for one traffic direction
 * into per-interval samples, speeds and summary statistics. start() records the baseline counters.
 * Each addTraffic() call then diffs against the previous call, derives the interval's speed and
 * average packet size, and feeds addSample, addSpeed and setMaxSpeeds, which update the shared
 * running sums, a four-slot ring of recent speeds and a sorted top-five array of bulk speeds. The
 * getters read that shared state. reset() clears it so the same instance can serve another
 * session.
 */
package com.pelnevel.appanalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TrafficSampler {
    private static final String TAG = "TrafficSampler";
    /**
     * Ring buffer of the last four interval speeds, written at speedIndex and wrapped after index
     * 3.
     */
    private double[] speeds = new double[4];
    private int speedIndex = 0;
    private double maxSpeed = 0;
    private double bulkMaxSpeed = 0;
    private long bulkMaxSpeedDuration = 0;

    private long startTime;
    private long totalSampleDuration;
    private long previousUpdateTime;
    private long initialPackets;
    private long initialBytes;
    private long totalBytesInLastUpdate;
    private long totalPacketsInLastUpdate;
    private long totalSampleBytes;
    private long totalSamplePackets;
    private double lastSampleAveragePacketSize = 0;
    private long lastSampleDuration = 0;
    private double lastSampleSpeed = 0;
    private int speedUpdateCount = 0;
    private long lastSamplePackets = 0;

    /**
     * Kept sorted ascending by speed, so slot 0 holds the smallest of the five best bulk speeds.
     * Entries with duration 0 are unfilled placeholders. The entries are created in start(), which
     * must run before setMaxSpeeds, getBulkMaxSpeed or reset dereference them.
     */
    private BulkMaxSpeed bulkMaxSpeeds[] = new BulkMaxSpeed[5];
    private long bulkMaxDurations[] = new long[5];

    /**
     * -1 means no session is active; reset() restores it.
     */
    int sessionNumber = -1;
    private int direction = 0;

    private int sampleCount = 0;
    /**
     * Compound assignment of a double casts the total back to int, so fractions of packet sizes
     * are dropped.
     */
    private int packetSizeSum = 0;

    static final int ERROR = -1;
    static final int NO_TRAFFIC = 0;
    static final int TRAFFIC = 1;

    /**
     * These sums, and the lists below, take only samples whose index is greater than 1, so the
     * first two intervals never affect the deviation statistics.
     */
    private long byteSum = 0;
    private long packetSum = 0;
    double speedSum = 0;
    List<TrafficSample> samples;
    boolean saveTrafficSamples = false;
    private List<Double> bytesList;
    private List<Double> packetsList;
    List<Double> speedsList;

    /**
     * Ordered by speed alone, so Arrays.sort arranges entries by speed and ignores duration.
     */
    class BulkMaxSpeed implements Comparable<BulkMaxSpeed> {
        public double speed;
        public long duration;
        BulkMaxSpeed(double speed, long duration) {
            this.speed = speed;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return "Speed: " + speed/1000/1000 +", Duration: " + duration;
        }

        @Override
        public int compareTo(BulkMaxSpeed bulkMaxSpeed) {
            if (speed < bulkMaxSpeed.speed)
                return -1;
            else if (speed > bulkMaxSpeed.speed)
                return 1;
            else
                return 0;
        }
    }

    private int bulkMaxCount;

    /**
     * The direction is stamped on every TrafficSample and appended to the log tag.
     */
    TrafficSampler(int direction) {
        saveTrafficSamples = InternalSettings.saveTrafficSamples;
        this.direction = direction;
        samples = new ArrayList<TrafficSample>();
        bytesList = new ArrayList<Double>();
        packetsList = new ArrayList<Double>();
        speedsList = new ArrayList<Double>();

        Log.d(TAG, "Reporting traffic samples: " + saveTrafficSamples);

    }

    void start(int sessionNumber, long packets, long bytes) {
        start(sessionNumber, 0, packets, bytes);
    }

    /**
     * previousUpdateTime starts at 0, so the first addTraffic interval runs from 0 to its
     * timestamp, not from this start timestamp. The baseline counters make all later totals
     * relative to this moment.
     */
    void start(int sessionNumber, long timestamp, long packets, long bytes) {
        this.sessionNumber = sessionNumber;
        startTime = timestamp;
        previousUpdateTime = 0;
        totalBytesInLastUpdate = bytes;
        totalPacketsInLastUpdate = packets;
        initialPackets = packets;
        initialBytes = bytes;

        for (int i = 0;i<bulkMaxSpeeds.length;i++) {
            bulkMaxSpeeds[i] = new BulkMaxSpeed(0, 0);
        }
    }

    /**
     * bytes and packets are cumulative counters. Example: with the last update at 10,000 bytes and
     * time 1,000,000, a call with 25,000 bytes at 2,000,000 gives a 15,000-byte interval lasting
     * 1,000,000 and a speed of 15,000*8/1.0 = 120,000.
     */
    int addTraffic(long timestamp, long bytes, long packets, long who, long what,
                                     long where, long rat, long twonet, long negtime) {
        int returnValue = TRAFFIC;
        long sampleBytes = 0;
        long sampleDuration = 0;
        long bytesDiff = bytes - totalBytesInLastUpdate;

        // A counter that moved backwards returns ERROR before any field changes, so the next call
        // still diffs against the last good totals.
        if (bytesDiff < 0 || bytes < initialBytes) {
            returnValue = ERROR;
        } else {

            long packetsDiff = packets - totalPacketsInLastUpdate;
            lastSamplePackets = packetsDiff;
            if (bytesDiff > 0) {
                sampleBytes = bytesDiff;
            } else {
                returnValue = NO_TRAFFIC;
            }


            sampleDuration = timestamp - previousUpdateTime;

            totalBytesInLastUpdate = bytes;
            totalPacketsInLastUpdate = packets;

            totalSampleBytes = bytes - initialBytes;
            totalSamplePackets = packets - initialPackets;


            lastSampleDuration = sampleDuration;

            if (sampleBytes > 0) {
                // Durations are divided by 1,000,000 before the bit count is divided by them. A
                // zero duration with bytes present yields Infinity under double arithmetic.
                lastSampleSpeed = sampleBytes * 8 / (sampleDuration / 1000000.0);
            } else {
                lastSampleSpeed = 0.0;
            }
            // Both counts must be positive; otherwise the size is 0 rather than a division by zero
            // or a negative value.
            if (lastSamplePackets > 0 && sampleBytes > 0)
                lastSampleAveragePacketSize = sampleBytes / (double)lastSamplePackets;
            else
                lastSampleAveragePacketSize = 0.0;


            // The sample's time is the start of its interval, which equals the previous update
            // time.
            addSample(sampleCount, timestamp - sampleDuration, sampleDuration, sampleBytes, lastSamplePackets,
                    bytes, packets, who, what, where, rat, twonet, negtime);
            addSpeed(sampleCount, lastSampleSpeed);
            setMaxSpeeds(lastSamplePackets, lastSampleSpeed, lastSampleDuration);

            // Because intervals chain from 0, the latest timestamp is also the total elapsed
            // duration used by getAverageSpeed.
            totalSampleDuration = timestamp;
            previousUpdateTime = timestamp;


            sampleCount++;

            if (sampleBytes <= 0)
                returnValue = NO_TRAFFIC;
        }

        return returnValue;

    }


    private void addSample(int sampleCount, long timestamp, long duration, long bytes, long packets, long totalbytes, long totalpackets, long who, long what,
                           long where, long rat, long twonet, long negtime) {
        TrafficSample sample;

        // Indices 0 and 1 are skipped here, matching addSpeed.
        if (sampleCount > 1) {
            byteSum += bytes;
            bytesList.add((double)bytes);
            packetSum += packets;
            packetsList.add((double)packets);
        }

        if (!saveTrafficSamples)
            return;

        // List slots are kept across reset() and refilled here by index with a sample that
        // carries this session's start time.
        sample = new TrafficSample(direction, sessionNumber, startTime);
        // Existing slots are overwritten by index, so a list grown in an earlier session is reused
        // rather than appended to.
        if (sampleCount+1 <= samples.size()) {
            samples.set(sampleCount, sample);
        } else {
            samples.add(sample);
        }
        sample.setTraffic(sampleCount, timestamp, duration, bytes, packets, totalbytes, totalpackets, who, what, where, rat, twonet, negtime);

    }

    private void addSpeed(int sampleCount, double speed) {
        if (sampleCount > 1) {
            speedSum += speed;
            speedsList.add(speed);
        }
        speedUpdateCount++;
        // Every speed enters the ring, including the zero speeds of idle intervals and the two
        // samples excluded from speedSum.
        speeds[speedIndex] = speed;

        speedIndex++;
        if (speedIndex > 3) {
            speedIndex = 0;
        }

    }

    /**
     * An interval counts as bulk only with more than 10 packets and an average packet size above
     * 1200 bytes. Example: speeds [0,0,0,5,8] and a new bulk speed 6 give [6,0,0,5,8], which sorts
     * to [0,0,5,6,8].
     */
    private void setMaxSpeeds(long packets, double speed, long duration) {
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        packetSizeSum += lastSampleAveragePacketSize;


        if (packets > 10 && lastSampleAveragePacketSize > 1200) {
            if (speed > bulkMaxSpeeds[0].speed) {
                bulkMaxSpeeds[0].speed = speed;
                bulkMaxSpeeds[0].duration = duration;
            }

            Arrays.sort(bulkMaxSpeeds);

        }
    }

    private void printBulkMaxSpeeds(String title) {
        Log.d(TAG + direction, "Bulkmaxspeeds: " + title);
        for(int i = 0; i < bulkMaxSpeeds.length; i++) {
            Log.d(TAG + direction, Double.toString(bulkMaxSpeeds[i].speed));
        }

    }

    /**
     * Returns NaN before any addTraffic call, because both the byte total and the duration are
     * then 0.
     */
    double getAverageSpeed() {
        return totalSampleBytes * 8 / (totalSampleDuration / 1000000.0);
    }

    double getLastSampleAveragePacketSize() {
        return lastSampleAveragePacketSize;
    }

    long getLastSampleDuration() {
        return lastSampleDuration;
    }

    double getLastSampleSpeed() {
        return lastSampleSpeed;
    }

    /**
     * Packets per second for the last interval only, using the same microsecond scaling as the
     * speed.
     */
    double getLastSamplePacketsPerSecond() {
        return lastSamplePackets / (lastSampleDuration / 1000000.0);
    }

    double getMaxSpeed() {
        return maxSpeed;
    }


    /**
     * Leading zero-duration entries are unfilled slots, since they sort first. Example: n=1 leaves
     * slots 1 to 4 filled, and their median is the mean of slots 2 and 3. With all five slots
     * empty, the placeholder at slot 4 is returned.
     */
    BulkMaxSpeed getBulkMaxSpeed() {
        int i = 0;
        int n = 0;
        for (i = 0; i < bulkMaxSpeeds.length; i++) {
            if (bulkMaxSpeeds[i].duration == 0) {
                n++;
            } else {
                break;
            }
        }
        // Median of the filled (non-zero duration) entries of the sorted array
        switch(n) {
            case 0:return bulkMaxSpeeds[2];
            case 1:return new BulkMaxSpeed((bulkMaxSpeeds[2].speed + bulkMaxSpeeds[3].speed)/2.0,
                    (bulkMaxSpeeds[2].duration + bulkMaxSpeeds[3].duration)/2);
            case 2:return bulkMaxSpeeds[3];
            case 3: return new BulkMaxSpeed((bulkMaxSpeeds[3].speed + bulkMaxSpeeds[4].speed)/2.0,
                    (bulkMaxSpeeds[3].duration + bulkMaxSpeeds[4].duration)/2);
            default: return bulkMaxSpeeds[4];
        }

    }

    long getDuration() {
        return totalSampleDuration;
    }

    long getTotalBytes() {
        return totalSampleBytes;
    }

    long getTotalPackets() {
        return totalSamplePackets;
    }


    /**
     * Averages the per-interval average sizes over every sample, including idle intervals that add
     * 0.
     */
    double getAveragePacketSize() {
        double averagePacketSize = 0;
        if (sampleCount > 0) {
            averagePacketSize = packetSizeSum / (1.0 * sampleCount);
        }
        return averagePacketSize;
    }

    long getBulkMaxSpeedDuration() {
        return 0;
    }

    /**
     * Until the ring has wrapped, only the slots written so far are averaged. After 2 updates, for
     * example, size is 2, not 4.
     */
    double getRecentAverageSpeed() {
        double averageSpeed = 0;
        double speedSum = 0;
        int size = speedUpdateCount;
        if (speedUpdateCount > this.speeds.length) {
            size = this.speeds.length;
        }
        for (int i = 0; i < size; i++) {
            speedSum += this.speeds[i];
        }

        if (size > 0) {
            averageSpeed = speedSum / size;
        }
        return averageSpeed;

    }

    List<TrafficSample> getTrafficSamples() {
        return samples;
    }

    /**
     * TrafficSample objects are reset in place and kept in the list, and bulk entries are zeroed
     * rather than replaced. direction and saveTrafficSamples survive the reset.
     */
    void reset() {
        sessionNumber = -1;
        int i = 0;

        for (i = 0; i < speeds.length; i++) {
            speeds[i] = 0;
        }
        for (i = 0; i < bulkMaxSpeeds.length; i++) {
            bulkMaxSpeeds[i].speed = 0;
            bulkMaxSpeeds[i].duration = 0;
        }

        for(TrafficSample s: samples) {
            s.reset();
        }

        speedIndex = 0;
        maxSpeed = 0;
        bulkMaxSpeed = 0;
        bulkMaxSpeedDuration = 0;


        startTime = 0;
        totalSampleDuration = 0;
        previousUpdateTime = 0;
        initialPackets = 0;
        initialBytes = 0;
        totalBytesInLastUpdate = 0;
        totalPacketsInLastUpdate = 0;
        totalSampleBytes = 0;
        totalSamplePackets = 0;
        lastSampleAveragePacketSize = 0;
        lastSampleDuration = 0;
        lastSampleSpeed = 0;
        lastSamplePackets = 0;
        speedUpdateCount = 0;
        sampleCount = 0;

        packetSizeSum = 0;

        packetsList.clear();
        packetSum = 0;
        bytesList.clear();
        byteSum = 0;
        speedsList.clear();
        speedSum = 0;

    }

    double getPacketsAverageDeviation() {
        return calculateAverageDeviation(packetSum, packetsList);
    }

    double getBytesAverageDeviation() {
        return calculateAverageDeviation(byteSum, bytesList);
    }

    double getSpeedAverageDeviation() { return calculateAverageDeviation(speedSum, speedsList); }

    /**
     * Computes the mean absolute deviation and returns -1 when there are no values. Example: 2, 4
     * and 9 sum to 15 with an average of 5, and the deviations 3, 1 and 4 average to 8/3, about
     * 2.67.
     */
    private double calculateAverageDeviation(double sum, List<Double> values) {
        double absoluteDeviation = 0;
        double average = -1;
        double avgdeviation = 0;
        int valueCount = values.size();
        if (valueCount > 0) {
            average = sum / valueCount;
            for( int i = 0; i < values.size(); i ++) {
                absoluteDeviation = Math.abs(values.get(i) - average);
                avgdeviation += absoluteDeviation;
            }
            avgdeviation /= valueCount;
        } else {
            avgdeviation = -1;
        }
        return avgdeviation;
    }

    /**
     * Packet count of the most recent accepted interval; calls that return ERROR leave it
     * unchanged.
     */
    long getLastPackets() {
        return this.lastSamplePackets;
    }

}
