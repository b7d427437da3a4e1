// Stand-in for com.google.android.gms.location.LocationRequest from Google Play services
// location, which is not available to this build. Holds the interval, fastest interval and
// priority that callers set; FusedLocationProviderClient (stand-in) turns them into an
// android.location request.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private static final long DEFAULT_INTERVAL_MS = 60 * 60 * 1000L;

    private long interval = DEFAULT_INTERVAL_MS;
    /** Negative while the caller has not set a fastest interval. */
    private long explicitFastestInterval = -1;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /** Desired (inexact) time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must be >= 0: " + millis);
        }
        interval = millis;
        return this;
    }

    /** Exact lower bound on the time between updates, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("fastest interval must be >= 0: " + millis);
        }
        explicitFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * The explicitly set fastest interval, or one sixth of the interval when none was set. Never
     * more than the interval itself.
     */
    public long getFastestInterval() {
        long fastest = explicitFastestInterval >= 0 ? explicitFastestInterval : interval / 6;
        return Math.min(fastest, interval);
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority + ", interval=" + interval
                + "ms, fastestInterval=" + getFastestInterval() + "ms]";
    }
}
