// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client;

import java.util.List;

/**
 * Result of one test. Download figures are the client's count, upload figures the server's (the
 * client's, for a result kept from an upload that was aborted).
 */
public class TotalTestResult {
    public final long totalDownBytes;
    public final long totalUpBytes;
    public final List<Ping> pings;

    private final long downNanos;
    private final long upNanos;

    TotalTestResult(long totalDownBytes, long downNanos, long totalUpBytes, long upNanos, List<Ping> pings) {
        this.totalDownBytes = totalDownBytes;
        this.downNanos = downNanos;
        this.totalUpBytes = totalUpBytes;
        this.upNanos = upNanos;
        this.pings = pings;
    }

    /** 0 when nothing was downloaded. */
    public long getDownloadSpeedBitPerSec() {
        return RMBTClient.bitPerSec(totalDownBytes, downNanos);
    }

    /** 0 when nothing was uploaded. */
    public long getUploadSpeedBitPerSec() {
        return RMBTClient.bitPerSec(totalUpBytes, upNanos);
    }
}
