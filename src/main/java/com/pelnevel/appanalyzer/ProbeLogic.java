/*
 * Decides, on each call of processActiveProbing, whether to start, stop or keep a downlink or
 * uplink probe running on the probe client, and when to send echoes. It bases this on download and
 * upload traffic samplers and on the session's probe and echo counters. Two dynamic speed
 * thresholds, one per direction, gate probe starts: each call that sees large packets shrinks the
 * matching threshold, and each finished probe can raise it from the peak observed speed. The
 * monitor thread's phase moves to PROBING on a start and to POST_PROBING when a probe ends. A null
 * probe client, or a call to stop, makes the probe-facing methods return without doing anything.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;

import java.net.SocketException;

class ProbeLogic {

    private final static String TAG = "ProbeLogic";
    private final static double UPLINK_SCAN_BASE = 50 * 1024;
    protected final static double DOWNLINK_SCAN_BASE = 50 * 1024;
    private final static double UPLINK_DOWNLINK_RATIO = 3.0;

    /**
     * Direction of the last probe started: 3 for downlink, 5 for uplink, matching the probe
     * states. It stays 0 until the first start, so an end of probing seen before then updates the
     * uplink threshold.
     */
    private int probeDirection = 0;

    /**
     * Both thresholds start at 2 × 50 × 1024 = 102400. Back-off can drive them below the base, and
     * only the update methods, run after a probe ends, raise them again.
     */
    private double downlinkScanDynamicThreshold = 2 * UPLINK_SCAN_BASE;
    private double uplinkScanDynamicThreshold = 2 * DOWNLINK_SCAN_BASE;
    private boolean probingDisabled = false;

    /**
     * Divides sample durations before back-off, so a duration of 1000000 becomes 1.0.
     */
    private static final double TIMEDIVISOR = 1000.0 * 1000.0;

    private MonitorThread monitorThread;

    private ProbeClient probe;

    /**
     * A null probe leaves probingDisabled set, so every later probe call returns early and the
     * null probe is never dereferenced.
     */
    ProbeLogic(ProbeClient probe, Context ctx) {
        if (probe == null) {
            probingDisabled = true;
        } else {
            this.probe = probe;
        }
    }

    public void setMonitorThread(MonitorThread monitorThread) {
        this.monitorThread = monitorThread;
    }

    /**
     * Sets the flag before tearing down, so later calls return early instead of touching the
     * nulled probe; a second call does nothing because probe is null by then.
     */
    void stop() {
        probingDisabled = true;
        if (probe != null) {
            probe.removeListeners();
            probe.stopProbing();
            probe.close();
            probe = null;
        }
    }

    /**
     * When probing is enabled this must follow setMonitorThread, because the monitor thread is
     * used without a null check.
     */
    void processActiveProbing(TrafficSampler downloadTS, TrafficSampler uploadTS, SessionLogic session) {
        if (probingDisabled) {
            return;
        }
        // Probe state 3: downlink probing, state 5: uplink probing
        if ((monitorThread.getPhase() == MonitorThread.Phase.PROBING)
                && probe.getState() != 3 && probe.getState() != 5
        ) {
            // The phase still says PROBING but the probe has left both probing states, so the
            // probe ended on its own; probeDirection picks which threshold learns from it.
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);

            if (probeDirection == 3) {
                updateDownlinkThreshold(downloadTS.getMaxSpeed(), probe.getMaxDownSpeed());
            } else {
                updateUplinkThreshold(uploadTS.getMaxSpeed(), probe.getMaxUpSpeed());
            }

        } else {
            // Uplink side: skipped while uplink probing, or once 2000 echoes have been sent and
            // received in total.
            if (shouldEcho(session) && probe.getState() != 5) {

                // Only bulk upload traffic (average packet above 1200) can start an uplink probe.
                // Each such sample also decays the uplink threshold: 102400 with a 1.0 duration
                // becomes 51200.
                if (uploadTS.getLastSampleAveragePacketSize() > 1200) {
                    uplinkThresholdBackOff((double) uploadTS.getLastSampleDuration() / TIMEDIVISOR);
                    // Starts uplink probing only when recent upload speed beats the threshold and
                    // the last upload sample is at least three times the last download sample.
                    if (uploadTS.getRecentAverageSpeed() > uplinkScanDynamicThreshold
                            && (uploadTS.getLastSampleSpeed() / downloadTS.getLastSampleSpeed()) >= UPLINK_DOWNLINK_RATIO) {
                        monitorThread.setPhase(MonitorThread.Phase.PROBING);
                        probeDirection = 5;
                        probe.startUplinkProbing(1, 0);

                    } else {
                        // Paces echoes to about one per 1000 units of phase lifetime.
                        if (session.echosSent < monitorThread.getCurrentPhaseLifetime() / 1000.0) {
                            probe.sendEcho(0, 0);
                        }
                    }

                } else if (monitorThread.getPhase() != MonitorThread.Phase.PROBING
                        && uploadTS.getLastSamplePacketsPerSecond() > 10
                        && session.echosSent < monitorThread.getCurrentPhaseLifetime() / 5000) {
                    probe.sendEcho(0, 0);
                }
            }

            // Downlink side: needs fewer than 2000 received probes and no probe running in either
            // direction.
            if (shouldProbe(session) && probe.getState() != 5
                    && probe.getState() != 3) {
                // An average packet above 1300 marks bulk download. The threshold decays first,
                // and then the last sample speed is compared against the decayed value.
                if (downloadTS.getLastSampleAveragePacketSize() > 1300) {
                    downlinkThresholdBackOff((double) downloadTS.getLastSampleDuration() / TIMEDIVISOR);
                    if (downloadTS.getLastSampleSpeed() > downlinkScanDynamicThreshold) {
                        monitorThread.setPhase(MonitorThread.Phase.PROBING);
                        probeDirection = 3;
                        probe.startDownlinkProbing(1, 0);
                    } else if (session.echosSent < monitorThread.getCurrentPhaseLifetime() / 1000.0) {
                        probe.sendEcho(0, 0);
                    }

                }
            }
        }

        // The stop checks run on every call, after any start above, and use the possibly decayed
        // thresholds.
        boolean shouldProbe = shouldProbe(session);
        boolean isDownlinkBandwidthHigh = !(downloadTS.getRecentAverageSpeed() < (downlinkScanDynamicThreshold / 2));
        boolean isDownlinkPacketBigEnough = !(downloadTS.getLastSampleAveragePacketSize() < 600);

        // Downlink probing stops once the probe cap is reached, recent speed drops below half the
        // threshold, or packets average under 600.
        if (probe.getState() == 3 &&
                (!shouldProbe
                        || !isDownlinkBandwidthHigh
                        || !isDownlinkPacketBigEnough)
        ) {
            probe.stopDownlinkProbing();
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);
            updateDownlinkThreshold(downloadTS.getMaxSpeed(), probe.getMaxDownSpeed());
        } else if (probe.getState() == ProbeClient.UPLINKPROBING &&
                (!shouldEcho(session)
                        || (uploadTS.getRecentAverageSpeed() < (uplinkScanDynamicThreshold / 4))
                        || (uploadTS.getLastSampleAveragePacketSize() < 600))
        ) {
            // Uplink probing stops when the echo cap is reached, recent speed drops below a
            // quarter of the threshold, or packets average under 600.
            probe.stopUplinkProbing();
            monitorThread.setPhase(MonitorThread.Phase.POST_PROBING);
            updateUplinkThreshold(uploadTS.getMaxSpeed(), probe.getMaxUpSpeed());
        } else if (uploadTS.getRecentAverageSpeed() > 0 && downloadTS.getRecentAverageSpeed() == 0) {
            // Upload-only traffic with no download gets an echo once the phase is at least 1750
            // old, paced like the other echoes.
            if (monitorThread.getCurrentPhaseLifetime() >= 1750 && session.echosSent < monitorThread.getCurrentPhaseLifetime() / 1000) {
                probe.sendEcho(0, 0);
            }
        }

        // Refreshes the probe's keep-alive on every call while downlink probing is active.
        if (probe.getState() == 3) {
            probe.keepAlive(false);
        }
    }


    void setProbeClientState(int newState) {
        if (!probingDisabled) {
            probe.setState(newState);
        }
    }

    void reconstructProbeClientSocket() {
        if (probingDisabled) {
            return;
        }
        try {
            probe.socketReconstruct();
        } catch (SocketException e) {
            Log.w(TAG, "Failed to reconstruct socket:\n" + e.toString());
        }
    }

    void triggerProbeClientReceiver() {
        if (probingDisabled) return;
        try {
            probe.triggerReceiver();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    void removeListener(ProbeListener ml) {
        if (!probingDisabled) {
            probe.removeListener(ml);
        }
    }

    void addListener(ProbeListener ml) {
        if (!probingDisabled) {
            probe.addListener(ml);
        }
    }

    /**
     * Connects first and then clears the client's state at the start of a session.
     */
    void onSessionInit() {
        if (probingDisabled) return;
        probe.connect();
        probe.clear();
    }

    /**
     * Only ever raises the threshold, to the larger of the base and two thirds of the peak. A peak
     * of 300000 lifts 102400 to 200000, while a peak of 90000 gives 60000, which leaves 102400
     * unchanged.
     */
    private void updateDownlinkThreshold(double currentMaxSpeed, double maxDownlinkSpeed) {
        double tempThreshold = Math.max(DOWNLINK_SCAN_BASE, currentMaxSpeed / 1.5);
        if (downlinkScanDynamicThreshold < tempThreshold) {
            downlinkScanDynamicThreshold = tempThreshold;
        }
    }

    private void updateUplinkThreshold(double currentMaxSpeed, double probeMaxUploadSpeed) {
        double tempDynThr = Math.max(UPLINK_SCAN_BASE, currentMaxSpeed / 1.5);
        if (uplinkScanDynamicThreshold < tempDynThr) {
            uplinkScanDynamicThreshold = tempDynThr;
        }
    }

    /**
     * Caps probing at 2000 received probes per session.
     */
    private boolean shouldProbe(SessionLogic session) {
        return session.probesReceived < 2000;
    }

    /**
     * Caps echo traffic at 2000 echoes sent and received per session.
     */
    private boolean shouldEcho(SessionLogic session) {
        return (session.echosSent + session.echosReceived) < 2000;
    }

    /**
     * Dividing by duration plus one means a zero-length sample leaves the threshold unchanged and
     * longer samples shrink it more.
     */
    private void downlinkThresholdBackOff(double duration) {
        downlinkScanDynamicThreshold = downlinkScanDynamicThreshold / (duration + 1);
    }

    private void uplinkThresholdBackOff(double duration) {
        uplinkScanDynamicThreshold = uplinkScanDynamicThreshold / (duration + 1);
    }
}
