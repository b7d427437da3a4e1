// Stand-in for com.google.android.gms.location.FusedLocationProviderClient from Google Play
// services location. On a phone the real client talks to the Play services app, which is not
// here; this stand-in hands each request on to android.location.LocationManager instead.
//
// A request registers one listener on every provider among "fused", "gps" and "network" that
// the LocationManager has (the passive provider is not used), with the request's interval and
// fastest interval. Each location delivered there reaches the LocationCallback as a
// LocationResult on the given Looper (or on the calling thread's Looper when null). Requesting
// again with the same callback replaces its earlier request; removeLocationUpdates unregisters
// it. Without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION a request throws
// SecurityException, as on a device.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedLocationProviderClient {

    private static final String FUSED_PROVIDER = "fused";
    private static final String[] PROVIDERS = {
            FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    /** The LocationManager listener currently registered for each callback. */
    private final Map<LocationCallback, LocationListener> registrations = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                       Looper looper) {
        if (request == null || callback == null) {
            throw new NullPointerException("request and callback must not be null");
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                    "Location updates need ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException(
                        "No Looper given and the calling thread has none");
            }
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        LocationListener listener = new CallbackListener(callback);

        synchronized (registrations) {
            LocationListener previous = registrations.remove(callback);
            if (previous != null) {
                manager.removeUpdates(previous);
            }
            List<String> existing = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (existing.contains(provider)) {
                    register(manager, provider, request, listener, looper);
                }
            }
            registrations.put(callback, listener);
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (registrations) {
            listener = registrations.remove(callback);
        }
        if (listener != null) {
            context.getSystemService(LocationManager.class).removeUpdates(listener);
        }
    }

    private static void register(LocationManager manager, String provider,
                                 LocationRequest request, LocationListener listener,
                                 Looper looper) {
        if (Build.VERSION.SDK_INT >= 31) {
            android.location.LocationRequest platformRequest =
                    new android.location.LocationRequest.Builder(request.getInterval())
                            .setMinUpdateIntervalMillis(request.getFastestInterval())
                            .setQuality(toQuality(request.getPriority()))
                            .build();
            Handler handler = new Handler(looper);
            Executor executor = handler::post;
            manager.requestLocationUpdates(provider, platformRequest, executor, listener);
        } else {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        }
    }

    private static int toQuality(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return android.location.LocationRequest.QUALITY_HIGH_ACCURACY;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
            default:
                return android.location.LocationRequest.QUALITY_LOW_POWER;
        }
    }

    /** Turns LocationManager deliveries into LocationResults for one callback. */
    private static final class CallbackListener implements LocationListener {
        private final LocationCallback callback;

        CallbackListener(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            callback.onLocationResult(LocationResult.create(new ArrayList<>(locations)));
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
}
