/*
 * Receives a latency test's resolved address, its per-sequence round-trip times and its final
 * result.
 */
package com.pelnevel.appanalyzer;

public interface LatencyListener {
    void onIPAddressResolved(String ip);

    void onMeasurement(double rtt, int seq);

    void onResult(LatencyResult result);
}
