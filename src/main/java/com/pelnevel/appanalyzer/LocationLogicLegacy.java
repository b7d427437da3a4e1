/*
 * Keeps a short history of locations from the platform LocationManager and answers the same
 * queries as the fused variant. It normally listens on the passive provider with a 5 s minimum
 * time. requestLocationUpdate switches to an active GPS or network provider when the newest fix is
 * stale, and the next onLocationChanged returns to passive mode, so an active request lasts for
 * one fix. The static history holds up to ten entries, newest last, and is shared by all
 * instances. Query methods scan newest-first, and for non-GPS results they overwrite the stored
 * Location's time with Time's wall-clock value before returning it.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class LocationLogicLegacy implements android.location.LocationListener, ILocationLogic {
    private final static String TAG = "LocLogicLegacy";
    /**
     * Synchronized on itself in requestLocationUpdate and onLocationChanged.
     */
    private static final List<Location> locationHistory = new ArrayList<>();
    private boolean started = false;
    /**
     * Monotonic µs of the last active request, used for the 5 s throttle in
     * requestSingleActiveLocation.
     */
    private long lastLocationRequestTime = 0;
    /**
     * Wall-clock µs of the last active request, returned by getLocationRequestTime; 0 until one is
     * made.
     */
    private long lastLocationRequestWallClockTime = 0;
    private long lastLocationUpdateTime = 0;

    /**
     * Mode is null when stopped, PASSIVE after requestPassiveLocationMode, and ACTIVE while one
     * active fix is awaited.
     */
    private enum Mode {
        PASSIVE,
        ACTIVE
    }

    /**
     * These match the platform's "gps", "network" and "passive" provider names.
     */
    private static final String GPS_PROVIDER = "gps";
    private static final String NETWORK_PROVIDER = "network";
    private static final String PASSIVE_PROVIDER = "passive";
    /**
     * MIN_TIME is 5000 ms; a MIN_DISTANCE of 0 means distance never suppresses an update.
     */
    private static final int MIN_TIME=5000; // in milliseconds
    private static final int MIN_DISTANCE=0; // in meters
    private LocationManager locationManager;
    /**
     * The provider chosen for the last active request; requestSingleActiveLocation reads it to
     * decide which provider to try next.
     */
    private String provider;
    private Mode mode;

    /**
     * Only looks up the service; start() must be called to register for updates.
     */
    LocationLogicLegacy(Context context) {
        // Get manager of location services
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean start() {
        if (started) {
            return true;
        }
        Log.d(TAG, "Location logic started");
        // started is true only if passive registration did not throw SecurityException.
        started = requestPassiveLocationMode();
        return started;

    }

    @Override
    public void stop() {
        started = false;
        locationManager.removeUpdates(this);
        // Resetting mode to null is needed because requestPassiveLocationMode returns early when
        // mode is already PASSIVE, and would otherwise skip re-registering on the next start().
        mode = null;
    }

    @Override
    public void requestLocationUpdate() {
        Log.d(TAG, "Requesting location update");

        // Check if we have obtained location and the location is fresh enough
        Location location = null;
        synchronized (locationHistory) {
            if(locationHistory.size() > 0)
                location = locationHistory.get(locationHistory.size() - 1);
        }
        // Same freshness rule as the fused variant: age in ms is monotonic now minus the
        // location's µs / 1000, compared with locationUpdateFrequency. For example, with a
        // frequency of 30000, a fix 31 s old triggers an active request.
        if(location == null || Time.getMonotonicTimeInMillis() - Time.getLocationMonotonicTimeInMicros(location)/1000 > InternalSettings.locationUpdateFrequency) {
            Log.d(TAG, "No fresh location found, requesting update");
            requestSingleActiveLocation();
        }
    }

    /**
     * The force flag is ignored, and the freshness check always applies.
     */
    @Override
    public void requestLocationUpdate(boolean force) {
        requestLocationUpdate();
    }


    @Override
    public Location getGoodLocation() {
        Log.d(TAG, "trying to get good location");
        Location goodLocation = null;
        Location location;
        long currentTime = Time.getMonotonicTimeInMicros();
        // Unlike the fused variant, the older, equally or more accurate fix is kept and the loop
        // breaks. The result is the same: the first older fix within 2 min whose accuracy is <=
        // the newest's, otherwise the newest.
        for(int i = locationHistory.size() - 1; i > -1; i--) {
            location = locationHistory.get(i);
            if(currentTime - Time.getLocationMonotonicTimeInMicros(location) > 120000000) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (goodLocation == null) {
                goodLocation = location;
            }
            else if (goodLocation.hasAccuracy() &&
                    location.hasAccuracy() &&
                    location.getAccuracy() <= goodLocation.getAccuracy()) {
                // We have a good location!
                goodLocation = location;
                break;
            }
        }
        if(goodLocation != null) {
            String provider = goodLocation.getProvider();
            // getTime is not reliable with gps branded locations
            // Just get the location time from wall clock location
            if (goodLocation.getProvider() == null || !provider.equals(GPS_PROVIDER))
                goodLocation.setTime(Time.getLocationWallClockTimeInMillis(goodLocation));
        }

        return goodLocation;
    }

    @Override
    public Location getLastKnownLocation() {
        Location location = null;
        // No age check is made here; the newest entry is returned, or null when the history is
        // empty.
        if(locationHistory.size() > 0) {
            location = locationHistory.get(locationHistory.size() - 1);
            String provider = location.getProvider();
            // getTime is not reliable with gps branded locations
            // Just get the location time from wall clock location
            if (location.getProvider() == null || !provider.equals(GPS_PROVIDER))
                location.setTime(Time.getLocationWallClockTimeInMillis(location));
        }

        return location;
    }


    @Override
    public Location getGoodSessionLocation(long pingTime, long measurementDuration) {
        Log.d(TAG, "trying to get good location");
        Location goodLocation = null;
        int acceptedTimeDiffMicros = 120000000;
        Location location;
        for(int i = locationHistory.size() - 1; i > -1; i--) {
            location = locationHistory.get(i);
            long locationTime = Time.getLocationWallClockTimeInMicros(location);
            if(pingTime - locationTime > acceptedTimeDiffMicros && locationTime < (pingTime+measurementDuration)) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (goodLocation == null) {
                goodLocation = location;
            }
            else if (goodLocation.hasAccuracy() &&
                    location.hasAccuracy() &&
                    location.getAccuracy() <= goodLocation.getAccuracy()) {
                // We have a good location!
                goodLocation = location;
                break;
            }
        }
        if(goodLocation != null) {
            String provider = goodLocation.getProvider();
            // getTime is not reliable with gps branded locations
            // Just get the location time from wall clock location
            if (goodLocation.getProvider() == null || !provider.equals(GPS_PROVIDER))
                goodLocation.setTime(Time.getLocationWallClockTimeInMillis(goodLocation));
        }

        return goodLocation;
    }

    @Override
    public Location getGoodRadioLocation(long pingTime) {
        Location goodLocation = null;
        int acceptedTimeDiffMicros = 120000000;
        Location location;
        for(int i = locationHistory.size() - 1; i > -1; i--) {
            location = locationHistory.get(i);
            long locationTime = Time.getLocationWallClockTimeInMicros(location);
            if(pingTime - locationTime > acceptedTimeDiffMicros && locationTime < pingTime) {
                Log.d(TAG, "No fresh enough location available");
                break;
            }
            if (goodLocation == null) {
                goodLocation = location;
            }
            else if (goodLocation.hasAccuracy() &&
                    location.hasAccuracy() &&
                    location.getAccuracy() <= goodLocation.getAccuracy()) {
                // We have a good location!
                goodLocation = location;
                break;
            }
        }
        if(goodLocation != null) {
            String provider = goodLocation.getProvider();
            // getTime is not reliable with gps branded locations
            // Just get the location time from wall clock location
            if (goodLocation.getProvider() == null || !provider.equals(GPS_PROVIDER))
                goodLocation.setTime(Time.getLocationWallClockTimeInMillis(goodLocation));
        }

        return goodLocation;
    }

    @Override
    public long getLocationRequestTime() {
        // Wall-clock µs of the last active request for this instance, or 0 if none has been made.
        return lastLocationRequestWallClockTime;
    }

    /**
     * Returns true at once if already passive. Otherwise it removes any active registration first,
     * so that only one provider feeds this listener.
     */
    boolean requestPassiveLocationMode() {
        if(mode == Mode.PASSIVE)
            return true;
        try {
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(PASSIVE_PROVIDER,
                    MIN_TIME, MIN_DISTANCE, this);
            mode = Mode.PASSIVE;
            Log.d(TAG, "Updates location passively");
            return true;
        }
        catch (SecurityException e) {
            // On SecurityException, mode is left unchanged and false is returned.
            return false;
        }
    }

    /**
     * Skips the call if an active request was made under 5,000,000 µs ago. With both providers
     * enabled, successive calls alternate: provider null gives gps, gps gives network, and network
     * gives gps again. With GPS off, network is used; with both off, nothing is requested.
     */
    private void requestSingleActiveLocation() {
        // If we have already requested active location in five seconds, we do not request again.
        if(mode == Mode.ACTIVE && Time.getMonotonicTimeInMicros() - lastLocationRequestTime < 5000000) {
            return;
        }
        Log.d(TAG, "Requesting active location");
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                (provider == null || provider.equals(LocationManager.NETWORK_PROVIDER))) {
            // Use GPS if it is available
            provider = GPS_PROVIDER;
        }
        else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // GPS is not available or was already used, use network
            provider = NETWORK_PROVIDER;
        }
        else {
            Log.d(TAG, "No active location providers enabled");
            return;
        }
        Log.d(TAG, provider);

        try {
            // Request active location
            lastLocationRequestTime = Time.getMonotonicTimeInMicros();
            // Both timestamps and mode are set before registration, so a SecurityException still
            // leaves mode ACTIVE and the throttle armed.
            lastLocationRequestWallClockTime = Time.getWallClockTimeInMicros();
            mode = Mode.ACTIVE;
            // Removes the passive registration so that only the chosen active provider delivers.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(provider,
                    MIN_TIME, MIN_DISTANCE, this);

            Log.d(TAG, "Requesting " + provider + " location...");
        }
        catch (SecurityException e) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        // Stores the wall-clock µs of this delivery.
        lastLocationUpdateTime = Time.getWallClockTimeInMicros();
        synchronized (locationHistory) {
            try {
                locationHistory.add(location);
                // Caps the history at ten entries by dropping the oldest one.
                if (locationHistory.size() > 10)
                    locationHistory.remove(0);
            } catch (Exception e) {
                // Just in case..
            }
            // Any fix that arrives while not passive ends the active request and returns to
            // passive listening.
            if (mode != Mode.PASSIVE)
                requestPassiveLocationMode();
            Log.d(TAG, "Location changed, locations: " + locationHistory.size());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
