// Stand-in for com.google.android.gms.location.LocationCallback from Google Play services
// location, which is not available to this build. Callers extend it and override
// onLocationResult; FusedLocationProviderClient (stand-in) invokes it.
package com.google.android.gms.location;

public class LocationCallback {

    /** Called with each batch of new locations. Does nothing unless overridden. */
    public void onLocationResult(LocationResult result) {
    }
}
