/*
 * Supplies wall-clock and monotonic timestamps, and converts the timestamps of location fixes,
 * signal strength and cell info readings from the device's monotonic clocks to wall-clock time.
 * After setServerTime, wall-clock time is a server-provided time advanced by the elapsedRealtime
 * clock, so later changes to the device clock do not shift it; before that, the device clock is
 * used. Each conversion subtracts the reading's age, measured on a monotonic clock, from the
 * current wall-clock time. All state is static and shared by every caller.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;

class Time {

    private static final String TAG = "Time";
    private static boolean serverTimeSet = false;
    /**
     * Offset in milliseconds between the server's wall clock and elapsedRealtime; it has meaning
     * only once serverTimeSet is true.
     */
    private static long baseTime;

    static boolean isServerTimeSet() {
        return serverTimeSet;
    }

    /**
     * For example, a server time of 1,000,000 ms received when elapsedRealtime is 400 gives a
     * baseTime of 999,600, and 100 ms later getWallClockTimeInMillis returns 1,000,100.
     */
    static void setServerTime(long time) {
        baseTime = time - SystemClock.elapsedRealtime();
        serverTimeSet = true;
    }

    static long getWallClockTimeInMillis() {
        if (serverTimeSet) {
            return baseTime + SystemClock.elapsedRealtime();
        } else {
            return getDeviceWallClockTimeInMillis();
        }
    }

    static long getDeviceWallClockTimeInMillis() {
        return System.currentTimeMillis();
    }

    static long getDeviceWallClockTimeInMicros() {
        return getDeviceWallClockTimeInMillis() * 1000L;
    }

    static long getWallClockTimeInMicros() {
        if (serverTimeSet) {
            // baseTime is in milliseconds, so it is multiplied by 1000 before the elapsed time in
            // microseconds is added.
            return baseTime * 1000L + (SystemClock.elapsedRealtimeNanos() / 1000);
        } else {
            return getDeviceWallClockTimeInMicros();
        }
    }

    static long getMonotonicTimeInMillis() {
        return SystemClock.elapsedRealtime();
    }

    static long getMonotonicTimeInMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    static long getLocationMonotonicTimeInMicros(Location location) {
        return location.getElapsedRealtimeNanos() / 1000;
    }

    /**
     * Moves a wall-clock time in milliseconds onto the elapsedRealtime scale, in microseconds, by
     * shifting the current monotonic time by the same difference.
     */
    private static long convertWallClockTimeToMonotonicMicros(long wallClock) {
        long diffWallclockMillis = wallClock - getWallClockTimeInMillis();
        return (getMonotonicTimeInMillis() + diffWallclockMillis) * 1000;
    }

    /**
     * The fix's age is the current monotonic time minus its elapsedRealtimeNanos. With now at
     * 1,000,000,000 µs and a fix 2,000,000 µs old, the result is 998,000,000 µs, returned as
     * 998,000 ms.
     */
    static long getLocationWallClockTimeInMillis(Location location) {
        long wallClockTime = getWallClockTimeInMicros();
        long locationTime = getLocationMonotonicTimeInMicros(location);
        long monotonicTime = getMonotonicTimeInMicros();
        return (wallClockTime - (monotonicTime - locationTime)) / 1000;
    }

    static long getLocationWallClockTimeInMicros(Location location) {
        long wallClockTime = getWallClockTimeInMicros();
        long locationTime = getLocationMonotonicTimeInMicros(location);
        long monotonicTime = getMonotonicTimeInMicros();
        return wallClockTime - (monotonicTime - locationTime);
    }

    static long getSignalStrengthWallClockTimeInMillis(SignalStrength signalStrength) {
        long wallClockTime = getWallClockTimeInMillis();
        // Treated as a time on the elapsedRealtime millisecond clock, the same base that
        // getMonotonicTimeInMillis uses.
        long ssTime = signalStrength.getTimestampMillis();
        long monotonicTime = getMonotonicTimeInMillis();
        return wallClockTime - (monotonicTime - ssTime);
    }

    static long getSignalStrengthWallClockTimeInMicros(SignalStrength signalStrength) {
        return getSignalStrengthWallClockTimeInMillis(signalStrength) * 1000L;
    }

    static long getCellInfoWallClockTimeInMillis(CellInfo cellInfo) {
        long cellInfoTime;
        // From Android R, CellInfo gives a millisecond timestamp; on older versions getTimeStamp
        // is in nanoseconds and is divided by 1,000,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cellInfoTime = cellInfo.getTimestampMillis();
            long wallClockTime = getWallClockTimeInMillis();
            long monotonicTime = getMonotonicTimeInMillis();
            return wallClockTime - (monotonicTime - cellInfoTime);
        } else {
            long wallClockTime = getWallClockTimeInMillis();
            long monotonicTime = getMonotonicTimeInMillis();
            cellInfoTime = cellInfo.getTimeStamp() / 1000000;
            return wallClockTime - (monotonicTime - cellInfoTime);
        }
    }

    static long getCellInfoWallClockTimeInMicros(CellInfo cellInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            long wallClockMicros = getWallClockTimeInMicros();
            long monotonicMicros = getMonotonicTimeInMicros();
            return wallClockMicros - (monotonicMicros - cellInfo.getTimestampMillis() * 1000L);
        } else {
            // The timestamp's clock base is unknown; use whichever clock it is closer to
            long cellInfoTime = cellInfo.getTimeStamp();
            // Both differences are in nanoseconds: uptimeMillis is multiplied by 1,000,000 to
            // compare it with the raw timestamp.
            long diffBootedS = Math.abs(SystemClock.elapsedRealtimeNanos() - cellInfoTime);
            long diffUnbootedS = Math.abs(SystemClock.uptimeMillis() * 1000 * 1000 - cellInfoTime);
            long correctedMonotonicTime;
            long time;
            // The closer clock supplies the "now" used to age the reading; uptime excludes deep
            // sleep, so after the device has slept the two clocks can be far apart.
            if (diffBootedS < diffUnbootedS) {
                time = SystemClock.elapsedRealtimeNanos();
                correctedMonotonicTime = time / 1000;
            } else {
                correctedMonotonicTime = SystemClock.uptimeMillis() * 1000;
            }
            long wallClockMicros = getWallClockTimeInMicros();
            long timeInMicros = cellInfoTime / 1000;
            return wallClockMicros - (correctedMonotonicTime - timeInMicros);
        }
    }
}
