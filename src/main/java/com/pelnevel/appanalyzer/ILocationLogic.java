/*
 * Contract for the location source: start and stop, request updates with an optional fast mode,
 * and pick a good location for a radio time, a session window or now.
 */
package com.pelnevel.appanalyzer;

import android.location.Location;

interface ILocationLogic {
    int LOCATION_HISTORY_SIZE = 10;

    long getLocationRequestTime();

    boolean start();
    void stop();

    void requestLocationUpdate();
    void requestLocationUpdate(boolean fastLocation);
    Location getGoodRadioLocation(long timestampMs);
    Location getGoodSessionLocation(long minTimeMs, long maxTimeMs);
    Location getGoodLocation();

    Location getLastKnownLocation();

    boolean isStarted();
}
