// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client.helper;

/**
 * Snapshot filled by RMBTClient.getIntermediateResult.
 */
public class IntermediateResult {
    /** Progress of the current phase, 0 to 1. */
    public double progress;
    /** Shortest client round trip so far, in ns; 0 before the first ping. */
    public long pingNano;
    /** Current download speed; kept after the download phase. */
    public long downBitPerSec;
    /** Current upload speed; the server's figure once the upload phase is over. */
    public long upBitPerSec;
}
