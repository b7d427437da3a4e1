package com.pelnevel.appanalyzer;

import android.location.GnssStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * Fills the satellite counts and C/N0 values of the Gnss objects from GnssStatus updates. GnssLogic
 * registers it only while a session is open, on its handler, and calls onSessionStart after
 * registering and onSessionEnd after unregistering. The session objects get the GPS and the
 * Galileo values of the whole session when it ends. The periodical object gets the GPS values of
 * every PERIOD_MS window and is never reset here, so it keeps the last window between sessions.
 */
class GnssStatusListener extends GnssStatus.Callback {
    private static final String TAG = "GnssStatusListener";
    /**
     * Length of one periodical window on the monotonic clock.
     */
    private static final long PERIOD_MS = 10000;

    private final Gnss sessionGps;
    private final Gnss sessionGalileo;
    private final Gnss periodical;

    private final Cn0Stats sessionGpsStats = new Cn0Stats(GnssStatus.CONSTELLATION_GPS);
    private final Cn0Stats sessionGalileoStats = new Cn0Stats(GnssStatus.CONSTELLATION_GALILEO);
    private final Cn0Stats periodicalStats = new Cn0Stats(GnssStatus.CONSTELLATION_GPS);

    private long periodStartedOn;
    private boolean session;

    GnssStatusListener(Gnss sessionGps, Gnss sessionGalileo, Gnss periodical) {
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
     * Writes the session values into the two session objects. An unfinished periodical window is
     * dropped.
     */
    synchronized void onSessionEnd() {
        if (!session)
            return;
        session = false;
        sessionGpsStats.writeTo(sessionGps);
        sessionGalileoStats.writeTo(sessionGalileo);
        periodicalStats.clear();
        Log.d(TAG, "Session end " + sessionGps + " " + sessionGalileo);
    }

    /**
     * Updates that arrive outside a session, for example just after unregistering, are ignored.
     */
    @Override
    public synchronized void onSatelliteStatusChanged(GnssStatus status) {
        if (!session || status == null)
            return;

        sessionGpsStats.add(status);
        sessionGalileoStats.add(status);
        periodicalStats.add(status);

        long now = Time.getMonotonicTimeInMillis();
        if (now - periodStartedOn >= PERIOD_MS) {
            periodicalStats.writeTo(periodical);
            periodical.timestamp = Time.getWallClockTimeInMicros();
            periodicalStats.clear();
            periodStartedOn = now;
        }
    }

    /**
     * C/N0 values of one constellation over several status updates. A signal with a C/N0 of 0 or
     * less is not tracked and is left out. Satellites are counted by svid, so a satellite tracked
     * on two frequencies counts once.
     */
    private static class Cn0Stats {
        private final int constellation;
        private final Set<Integer> seen = new HashSet<>();
        private final Set<Integer> used = new HashSet<>();

        private int updates;
        /**
         * The most satellites seen, and used in the fix, in any single update.
         */
        private int maxSatellites;
        private int maxSatellitesUsed;
        /**
         * Max and sum over the signals used in the fix, in dB-Hz.
         */
        private double maxCn0Used;
        private double cn0SumUsed;
        private int cn0CountUsed;
        /**
         * Sum over all tracked signals, in dB-Hz.
         */
        private double cn0SumAll;
        private int cn0CountAll;

        Cn0Stats(int constellation) {
            this.constellation = constellation;
            clear();
        }

        void clear() {
            updates = 0;
            maxSatellites = 0;
            maxSatellitesUsed = 0;
            maxCn0Used = Double.NEGATIVE_INFINITY;
            cn0SumUsed = 0;
            cn0CountUsed = 0;
            cn0SumAll = 0;
            cn0CountAll = 0;
        }

        void add(GnssStatus status) {
            seen.clear();
            used.clear();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.getConstellationType(i) != constellation)
                    continue;
                double cn0 = status.getCn0DbHz(i);
                if (cn0 <= 0)
                    continue;
                seen.add(status.getSvid(i));
                cn0SumAll += cn0;
                cn0CountAll++;
                if (status.usedInFix(i)) {
                    used.add(status.getSvid(i));
                    cn0SumUsed += cn0;
                    cn0CountUsed++;
                    maxCn0Used = Math.max(maxCn0Used, cn0);
                }
            }
            maxSatellites = Math.max(maxSatellites, seen.size());
            maxSatellitesUsed = Math.max(maxSatellitesUsed, used.size());
            updates++;
        }

        /**
         * Without any update the counts are -1; an average with no signal behind it is negative
         * infinity, as in Gnss.reset.
         */
        void writeTo(Gnss gnss) {
            gnss.satelliteCount = updates > 0 ? maxSatellitesUsed : -1;
            gnss.satelliteCountAll = updates > 0 ? maxSatellites : -1;
            gnss.maxCn0DbHz = maxCn0Used;
            gnss.avgCn0DbHz = cn0CountUsed > 0 ? cn0SumUsed / cn0CountUsed : Double.NEGATIVE_INFINITY;
            gnss.avgCn0DbHzAll = cn0CountAll > 0 ? cn0SumAll / cn0CountAll : Double.NEGATIVE_INFINITY;
        }
    }
}
