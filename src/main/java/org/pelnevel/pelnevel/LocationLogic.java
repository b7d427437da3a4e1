/*
 * Drives the fused location provider and publishes the newest fix and its tile id in static fields
 * that other code reads. Until the first result arrives, each start asks for high-accuracy updates
 * every second. Once a result arrives, the callback clears firstLocationRequest, and later starts
 * use a balanced-power request every 120 seconds with a 15-second floor. startLocationUpdates and
 * stopLocationUpdates are meant to be paired, and stop only unregisters after a start actually
 * made a request.
 */
package org.pelnevel.pelnevel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationLogic {
    /**
     * Holds -1 until the first fix. It is static, like mLocation, so every instance writes the
     * same values.
     */
    static long mTileId = -1;
    static Location mLocation;
    private LocationRequest mLocationRequest;
    private boolean locationUpdatesStarted;
    private boolean firstLocationRequest = true;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    LocationLogic(Context appContext) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }

                // Only affects the next startLocationUpdates call; the request already running
                // keeps its one-second interval.
                if (firstLocationRequest) {
                    firstLocationRequest = false;
                }

                Location location = locationResult.getLastLocation();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // The tile is recomputed only when there is no earlier fix or when either
                // coordinate differs exactly.
                if (mLocation == null
                        || mLocation.getLatitude() != latitude
                        || mLocation.getLongitude() != longitude) {
                    mTileId = new Tile(latitude, longitude).getTileId();
                }

                mLocation = location;
            }
        };
    }

    void stopLocationUpdates() {
        if (locationUpdatesStarted) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationUpdatesStarted = false;
    }

    /**
     * Without fine location permission it returns before requesting anything and leaves
     * locationUpdatesStarted unchanged.
     */
    void startLocationUpdates(Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationRequest request;
        if (firstLocationRequest) {
            request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(1000);
            request.setInterval(1000);
        } else {
            // Created once and reused by every later start.
            if (mLocationRequest == null) {
                // Set the parameters for the location request
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(2 * 60 * 1000L); // preferably every 120 seconds
                mLocationRequest.setFastestInterval(15 * 1000L); // at most every 15 seconds
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
            request = mLocationRequest;
        }

        // Results are delivered on the main looper, so the callback updates its fields on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(request,
                locationCallback,
                Looper.getMainLooper());

        locationUpdatesStarted = true;
    }
}
