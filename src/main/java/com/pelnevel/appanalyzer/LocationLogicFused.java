/*
 * Keeps a short history of device locations from the Google Play services fused provider and
 * answers queries for the most suitable recent fix. start() registers this object as the callback
 * for balanced-power updates at InternalSettings.locationUpdateFrequency. requestLocationUpdate
 * switches the same LocationRequest to high accuracy at a one-second interval when the newest fix
 * is stale, and the next onLocationResult switches it back to balanced. Each accepted location is
 * appended to a static list capped at ten entries and guarded by locationHistoryMutex, so every
 * instance in the process shares it. The getGood* queries walk that list newest-first within a
 * time window and prefer an older fix that is at least as accurate as the newest one.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class LocationLogicFused extends LocationCallback implements ILocationLogic {
    private final static String TAG = LocationLogicFused.class.getSimpleName();
    /**
     * 1 * 1000 = 1000 ms. It is used both as the high-accuracy interval and as the fastest
     * interval of balanced requests.
     */
    private final static int HIGH_PRIORITY_UPDATE_INTERVAL = 1 * 1000;   // in milliseconds

    private final static int MIN_DISTANCE_BETWEEN_UPDATES = 20;

    /**
     * Ordered by arrival with the newest entry last, and trimmed to ten in onLocationResult. Being
     * static, it outlives any one instance and is shared by all of them.
     */
    private static final List<Location> locationHistory = new ArrayList<>();
    /**
     * Every read and write of locationHistory in this class synchronizes on this object.
     */
    private static final Object locationHistoryMutex = new Object();
    private boolean started = false;
    private int priority;
    private int balancedPriorityUpdateInterval;
    private int balancedPriorityFastestUpdateInterval;
    private InternalSettings internalSettings;
    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private String instanceId = UUID.randomUUID().toString();

    /**
     * Only obtains the client and does not register for updates; start() must be called before any
     * location arrives.
     */
    LocationLogicFused(Context context, InternalSettings internalSettings) {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        this.internalSettings = internalSettings;
        this.balancedPriorityUpdateInterval = InternalSettings.locationUpdateFrequency;
        this.balancedPriorityFastestUpdateInterval = 24000;
        Log.d(TAG, "Created. Location update frequency: " + balancedPriorityUpdateInterval);
    }

    /* Request location update with high priority. High priority is used to get
        as fast location as possible with as high accuracy as possible
     */
    private boolean requestHighPriorityUpdate() {
        Log.d(TAG, "Requesting high priority location update");
        // mLocationRequest is created only in start(), so before the first start this returns
        // false without asking for anything.
        if(mLocationRequest == null) {
            return false;
        }

        // Throttles repeats. If high accuracy is already active and the last request was under
        // 5,000,000 µs (5 s) ago, nothing is sent: for example, a request at 10 s followed by one
        // at 13 s gives 3,000,000 < 5,000,000 and returns false.
        if(priority == LocationRequest.PRIORITY_HIGH_ACCURACY && Time.getWallClockTimeInMicros() - lastHighPriorityUpdateRequest < 5000000) {
            Log.d(TAG, "High priority update already requested");
            return false;
        }
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        mLocationRequest.setInterval(HIGH_PRIORITY_UPDATE_INTERVAL);
        mLocationRequest.setPriority(priority);
        try {
            // The timestamp is stored before the call, so getLocationRequestTime reports it even
            // when the registration throws SecurityException.
            lastHighPriorityUpdateRequest = Time.getWallClockTimeInMicros();
            // Registering the same callback again makes the fused client replace its earlier
            // request for this callback, so the high- and balanced-priority modes never run side
            // by side.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                    this, null);
            return true;
        }
        catch (SecurityException e){
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Assumes mLocationRequest is non-null; it is reached from start() after creation and from
     * onLocationResult.
     */
    private boolean requestBalancedPriorityUpdates() {
        Log.d(TAG, "Requesting balanced priority updates: " +InternalSettings.locationUpdateFrequency);
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        mLocationRequest.setInterval(InternalSettings.locationUpdateFrequency);
        mLocationRequest.setFastestInterval(HIGH_PRIORITY_UPDATE_INTERVAL);
        mLocationRequest.setPriority(priority);
        try {
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                    this, null);
            return true;
        }
        catch (SecurityException e){
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Idempotent: a second call while started returns true without registering again.
     */
    @Override
    public boolean start() {
        if (started) {
            return true;
        }
        if(mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
        }
        // started becomes true only if registration did not throw SecurityException, for example
        // when location permission is missing.
        started = requestBalancedPriorityUpdates();
        return started;
    }

    /**
     * Removes this callback whatever the current state, so it can be called before start() or
     * twice.
     */
    @Override
    public void stop() {
        Log.d(TAG, "Removing location updates");
        fusedLocationProviderClient.removeLocationUpdates(this);
        started = false;
    }


    @Override
    public boolean isStarted() {
        return started;
    }

    /* Request for high priority location if there is no fresh location
        service has already obtained.
     */
    @Override
    public void requestLocationUpdate() {
        requestLocationUpdate(false);
    }

    /**
     * When testLocation is true, the freshness check is skipped and a high-accuracy fix is
     * requested in any case.
     */
    @Override
    public void requestLocationUpdate(boolean testLocation) {
        Log.w(TAG, "Requesting location update, force update: " + testLocation);
        Log.w(TAG, "InternalSettings.locationUpdateFrequency: " + InternalSettings.locationUpdateFrequency);

        Location location = null;
        // Only the newest entry is copied out under the lock; the freshness test below runs
        // without holding it.
        synchronized (locationHistoryMutex) {
            if(locationHistory.size() > 0)
                location = locationHistory.get(locationHistory.size() - 1);
        }
        // Age is computed in ms as monotonic now minus the location's monotonic µs / 1000, and
        // compared with locationUpdateFrequency as ms. With a frequency of 30000, a fix 40 s old
        // gives 40000 > 30000 and a request is made, while one 10 s old returns early.
        if (testLocation) {
            // Request fresh location in any case
        }
        else if (location == null) {
            // We haven't yet obtained a location. Request location now.
        }

        else if(Time.getMonotonicTimeInMillis() - Time.getLocationMonotonicTimeInMicros(location)/1000 > InternalSettings.locationUpdateFrequency) {
            // Current location is not fresh enough, request more
        }
        // We already have fresh enough location, just return.
        else {
            return ;
        }
        try {
            // The request may still be skipped by the 5 s throttle; its boolean result is ignored
            // here.
            requestHighPriorityUpdate();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Returns the newest stored fix with no age check, or null when nothing has arrived yet.
     */
    @Override
    public Location getLastKnownLocation() {
        // Get the last known location from queue
        synchronized (locationHistoryMutex) {
            if(locationHistory.size() > 0)
                return locationHistory.get(locationHistory.size() - 1);
        }

        return null;
    }

    /* Check if there's a good location. Only locations not older than 2 min
        are considered. Returns the first older location that is at least as
        accurate as the newest one, otherwise the newest one.
     */
    @Override
    public Location getGoodLocation() {
        // The window is 120,000,000 µs (2 min) on the monotonic clock. goodLocation is set only
        // once, to the newest fix, so each older fix is compared with the newest. For example,
        // with C (newest, 15 m), B (20 m) and A (10 m), all in the window, B is skipped and A is
        // returned because 10 <= 15.
        Location goodLocation = null;
        Location location;
        long currentTime = Time.getMonotonicTimeInMicros();
        try {
            synchronized (locationHistoryMutex) {
                for(int i = locationHistory.size()-1; i > -1; i--) {
                    location = locationHistory.get(i);
                    // Entries are in arrival order, so the first one outside the window ends the
                    // scan; everything before it is older.
                    if(currentTime - Time.getLocationMonotonicTimeInMicros(location) > 120000000) {
                        break;
                    }
                    if (goodLocation == null) {
                        goodLocation = location;
                    } else if (goodLocation.hasAccuracy() &&
                            location.hasAccuracy() &&
                            location.getAccuracy() <= goodLocation.getAccuracy()) {
                        return location;
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception is logged and the best fix found so far is returned.
            Log.d(TAG, e.toString());
        }

        return goodLocation;
    }

    /**
     * Same selection as getGoodLocation, but on wall-clock µs around the ping: a fix counts if it
     * lies between pingTime - 120 s and pingTime + measurementDuration.
     */
    @Override
    public Location getGoodSessionLocation(long pingTime, long measurementDuration) {
        Location goodLocation = null;
        int acceptedTimeDiffMicros = 120000000;
        Location location;
        try {
            synchronized (locationHistoryMutex) {
                for(int i = locationHistory.size() - 1; i > -1; i--) {
                    location = locationHistory.get(i);
                    long locationTime = Time.getLocationWallClockTimeInMicros(location);
                    if(pingTime - locationTime > acceptedTimeDiffMicros || locationTime > (pingTime+measurementDuration)) {
                        break;
                    }
                    if (goodLocation == null) {
                        goodLocation = location;
                    } else if (goodLocation.hasAccuracy() &&
                            location.hasAccuracy() &&
                            location.getAccuracy() <= goodLocation.getAccuracy()) {
                        return location;
                    }
                }
            }
        }
        catch (Exception e){
            Log.w(TAG, e.toString());
        }

        return goodLocation;
    }

    /**
     * The window runs from pingTime - 120,000,000 µs to pingTime + 1,000,000 µs. For example, with
     * a ping at 1,000,000,000 µs, a fix at 1,000,500,000 is accepted and one at 1,002,000,000 ends
     * the scan.
     */
    @Override
    public Location getGoodRadioLocation(long pingTime) {
        Log.d(TAG, "Good radio location requested");
        Location goodLocation = null;
        int acceptedTimeDiffMicros = 120000000;
        int acceptedTimeAfterPing = 1000000;
        Location location;
        Log.d(TAG, "Location history size: " + locationHistory.size());
        try {
            synchronized (locationHistoryMutex) {
                for(int i = locationHistory.size()-1; i >-1 ; i--) {
                    location = locationHistory.get(i);
                    long locationTime = Time.getLocationWallClockTimeInMicros(location);
                    if(pingTime - locationTime > acceptedTimeDiffMicros || locationTime > (pingTime+acceptedTimeAfterPing)) {
                        Log.d(TAG, "Not a good location");
                        break;
                    }
                    if (goodLocation == null) {
                        goodLocation = location;
                        Log.d(TAG, "Good location");
                    } else if (goodLocation.hasAccuracy() &&
                            location.hasAccuracy() &&
                            location.getAccuracy() <= goodLocation.getAccuracy()) {
                        Log.d(TAG, "Good location");
                        return location;
                    }
                }
            }
        }
        catch (Exception e){
            Log.w(TAG, e.toString());
        }

        return goodLocation;
    }

    @Override
    public long getLocationRequestTime() {
        // Wall-clock µs of the last high-priority request, or 0 if there has been none; the field
        // is static, so it is shared across instances.
        return lastHighPriorityUpdateRequest;
    }

    // Location request time
    private static long lastHighPriorityUpdateRequest = 0;

    /* Get location updates
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        // A fix is appended only if its getTime is later than that of the entry that was newest
        // before this batch. When the list passes ten, the oldest entry is dropped; for example,
        // an eleventh add is followed by remove(0).
        Log.d(TAG, "Location updated");
        if (locationResult != null) {
            synchronized (locationHistoryMutex) {
                Location lastLocation = null;
                if(locationHistory.size() > 0)
                    lastLocation = locationHistory.get(locationHistory.size() - 1);
                List<Location> locations = locationResult.getLocations();
                Log.d(TAG, "Location results: " + locations.size());
                for(Location location : locations) {
                    if (lastLocation == null || lastLocation.getTime() < location.getTime()) {
                        locationHistory.add(location);
                        Log.d(TAG, "Location history size: " + locationHistory.size());
                        if(locationHistory.size() > 10)
                            locationHistory.remove(0);
                        Log.d(TAG, "Location history size: " + locationHistory.size());
                    }
                }
            }
            // Reports the accuracy of the newest stored fix, which may be an older entry if the
            // whole batch was rejected.
            NotificationLogic.setLocationAccuracy(locationHistory.get(locationHistory.size() - 1).getAccuracy());
        }

        // A single result after a high-accuracy request drops back to balanced updates, which
        // makes each high-accuracy request last for one delivery.
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            requestBalancedPriorityUpdates();
    }
}
