// Stand-in for com.google.android.gms.location.LocationServices from Google Play services
// location, which is not available to this build. Only getFusedLocationProviderClient(Context)
// is called by the project.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
