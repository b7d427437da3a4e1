/*
 * Callback contract for probe activity: uplink and downlink bandwidth estimates, echoes sent and
 * received, received probes with their ttl, info updates and denied probe requests.
 */
package com.pelnevel.appanalyzer;

interface ProbeListener {
    void onUplinkBandwidthEstimateCalculated(long estimate, long packetModeAvailable, int timeoutValue);
    void onDownlinkBandwidthEstimateCalculated(long estimate, long packetModeAvailable, int timeoutValue);
    void onEchoReceived(ProbeClient.Echo echo);
    void onEchoSent(ProbeClient.Echo echo);
    void onProbeReceived(ProbeClient.Probe probe, int ttl);
    void onInfoUpdate(String clientId, String origin, long ts);
    void onProbeRequestDenied();
}
