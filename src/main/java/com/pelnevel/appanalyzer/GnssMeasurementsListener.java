package com.pelnevel.appanalyzer;

import android.location.GnssAutomaticGainControl;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the AGC (automatic gain control) values of the Gnss objects from GNSS measurement events.
 * GnssLogic registers it only while a session is open and calls onSessionStart after registering
 * and onSessionEnd after unregistering. The session objects get the GPS and the Galileo values of
 * the whole session. The periodical object gets the GPS values of every PERIOD_MS window, and the
 * variance of each window goes to the notification. The periodical object is never reset here, so
 * it keeps the last window between sessions.
 *
 * One event gives one sample per constellation and frequency band: several satellites on the same
 * band share one receiver gain, so their values are averaged first. AGC levels are in dB.
 */
class GnssMeasurementsListener extends GnssMeasurementsEvent.Callback {
    private static final String TAG = "GnssMeasurementsListener";
    /**
     * Length of one periodical window on the monotonic clock.
     */
    private static final long PERIOD_MS = 10000;
    /**
     * A measurement without a carrier frequency is on the primary band, L1 / E1.
     */
    private static final double L1_FREQUENCY_HZ = 1575.42e6;

    private final Gnss sessionGps;
    private final Gnss sessionGalileo;
    private final Gnss periodical;

    private final AgcStats sessionGpsStats = new AgcStats();
    private final AgcStats sessionGalileoStats = new AgcStats();
    private final AgcStats periodicalStats = new AgcStats();

    private long periodStartedOn;
    private boolean session;

    GnssMeasurementsListener(Gnss sessionGps, Gnss sessionGalileo, Gnss periodical) {
        this.sessionGps = sessionGps;
        this.sessionGalileo = sessionGalileo;
        this.periodical = periodical;
    }

    /**
     * Clears the collected values and starts a new periodical window. The Gnss objects are not
     * touched: GnssLogic resets the session ones itself and the periodical one keeps its last
     * window.
     */
    synchronized void onSessionStart() {
        sessionGpsStats.clear();
        sessionGalileoStats.clear();
        periodicalStats.clear();
        periodStartedOn = Time.getMonotonicTimeInMillis();
        session = true;
    }

    /**
     * Writes the session AGC values into the two session objects only when the session is
     * reported; otherwise they keep the values GnssLogic reset them to. An unfinished periodical
     * window is dropped either way.
     */
    synchronized void onSessionEnd(boolean report) {
        if (!session)
            return;
        session = false;
        if (report) {
            sessionGpsStats.writeTo(sessionGps);
            sessionGalileoStats.writeTo(sessionGalileo);
            Log.d(TAG, "Session end " + sessionGps + " " + sessionGalileo);
        }
        periodicalStats.clear();
    }

    /**
     * AGC is available from API 26. Events that arrive outside a session are ignored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || event == null)
            return;

        // Key: constellation and band in kHz. Value: sum and count of the AGC levels.
        Map<Long, double[]> samples = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the event carries the AGC per constellation and band directly.
            for (GnssAutomaticGainControl agc : event.getGnssAutomaticGainControls()) {
                addSample(samples, agc.getConstellationType(), agc.getCarrierFrequencyHz(), agc.getLevelDb());
            }
        }
        // The per-measurement AGC is deprecated in API 33, so it is used only when the event has
        // no AGC of its own.
        if (samples.isEmpty()) {
            for (GnssMeasurement measurement : event.getMeasurements()) {
                if (!measurement.hasAutomaticGainControlLevelDb())
                    continue;
                double frequencyHz = measurement.hasCarrierFrequencyHz() ? measurement.getCarrierFrequencyHz() : L1_FREQUENCY_HZ;
                addSample(samples, measurement.getConstellationType(), frequencyHz, measurement.getAutomaticGainControlLevelDb());
            }
        }

        synchronized (this) {
            if (!session)
                return;
            for (Map.Entry<Long, double[]> sample : samples.entrySet()) {
                int constellation = (int) (sample.getKey() >> 32);
                double levelDb = sample.getValue()[0] / sample.getValue()[1];
                if (constellation == GnssStatus.CONSTELLATION_GPS) {
                    sessionGpsStats.add(levelDb);
                    periodicalStats.add(levelDb);
                } else if (constellation == GnssStatus.CONSTELLATION_GALILEO) {
                    sessionGalileoStats.add(levelDb);
                }
            }

            long now = Time.getMonotonicTimeInMillis();
            if (now - periodStartedOn >= PERIOD_MS) {
                periodicalStats.writeTo(periodical);
                periodical.timestamp = Time.getWallClockTimeInMicros();
                if (periodicalStats.count > 0)
                    NotificationLogic.setAgcVariance(periodical.agcLevelDbVariance);
                periodicalStats.clear();
                periodStartedOn = now;
            }
        }
    }

    /**
     * Only GPS and Galileo are kept.
     */
    private static void addSample(Map<Long, double[]> samples, int constellation, double frequencyHz, double levelDb) {
        if (constellation != GnssStatus.CONSTELLATION_GPS && constellation != GnssStatus.CONSTELLATION_GALILEO)
            return;
        long key = ((long) constellation << 32) | Math.round(frequencyHz / 1000);
        double[] sum = samples.get(key);
        if (sum == null) {
            sum = new double[2];
            samples.put(key, sum);
        }
        sum[0] += levelDb;
        sum[1]++;
    }

    /**
     * Running min, max, mean and population variance (Welford) of AGC levels in dB.
     */
    private static class AgcStats {
        private int count;
        private double min;
        private double max;
        private double mean;
        private double m2;

        AgcStats() {
            clear();
        }

        void clear() {
            count = 0;
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            mean = 0;
            m2 = 0;
        }

        void add(double levelDb) {
            count++;
            min = Math.min(min, levelDb);
            max = Math.max(max, levelDb);
            double delta = levelDb - mean;
            mean += delta / count;
            m2 += delta * (levelDb - mean);
        }

        /**
         * Without samples the AGC fields get the no-data values of Gnss.reset.
         */
        void writeTo(Gnss gnss) {
            gnss.minAgcLevelDb = min;
            gnss.maxAgcLevelDb = max;
            gnss.avgAgcLevelDb = count > 0 ? mean : Double.NEGATIVE_INFINITY;
            gnss.agcLevelDbVariance = count > 0 ? m2 / count : Double.NEGATIVE_INFINITY;
        }
    }
}
