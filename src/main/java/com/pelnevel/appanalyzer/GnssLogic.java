/*
 * Starts and stops GNSS recording around measurement sessions, using static state shared by every
 * caller. The constructor works only on API level N and above: it builds GPS and Galileo session
 * records plus a periodical record, gives all three to a measurements listener and a status
 * listener, and marks the class initialized. onSessionStart resets the session records and
 * registers both listeners with the LocationManager. onSessionEnd unregisters them, lets them
 * finish, timestamps the records and reports those that saw satellites.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

class GnssLogic {
    private static final String TAG = "GnssLogic";
    private static GnssMeasurementsListener gnssMeasurementsListener;
    private static GnssStatusListener gnssStatusListener;
    private static Reporter reporter;
    private static LocationManager locationManager;
    /**
     * Set only by the constructor on API N or newer; without it both session methods skip all GNSS
     * work.
     */
    private static boolean initialized;
    /**
     * True from a started session until its end; a second start while true is ignored, as is an
     * end while false.
     */
    private static boolean session;

    private static Gnss sessionGpsGnss;
    private static Gnss sessionGalileoGnss;
    /**
     * Shared with both listeners, but unlike the session records it is never reset here.
     */
    private static Gnss periodicalGnss;
    private static Handler handler;


    GnssLogic(Context context, Reporter reporter, Handler handler) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GnssLogic.handler = handler;
            GnssLogic.reporter = reporter;
            sessionGpsGnss = new Gnss("GPS");
            sessionGalileoGnss = new Gnss("Galileo");

            periodicalGnss = new Gnss("GPS");
            gnssMeasurementsListener = new GnssMeasurementsListener(sessionGpsGnss, sessionGalileoGnss, periodicalGnss);
            gnssStatusListener = new GnssStatusListener(sessionGpsGnss, sessionGalileoGnss, periodicalGnss);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            initialized = true;
            Log.d(TAG, "GNSS data will be recorded " + Build.VERSION.SDK_INT);
        }
        else
            Log.d(TAG, "GNSS data disabled " + Build.VERSION.SDK_INT);
    }

    static void onSessionStart(int sessionNumber) {
        NotificationLogic.clearAgcVariance();
        if(initialized && !session) {
            // The session records are cleared and numbered before the callbacks are registered, so
            // measurements go into a fresh record.
            sessionGpsGnss.reset();
            sessionGpsGnss.sessionNumber = sessionNumber;
            sessionGalileoGnss.reset();
            sessionGalileoGnss.sessionNumber = sessionNumber;
            try {
                // The flag is raised before registering, so after a SecurityException it stays
                // true and the next onSessionEnd still attempts to unregister inside its own
                // catch.
                session = true;
                locationManager.registerGnssMeasurementsCallback(gnssMeasurementsListener);
                locationManager.registerGnssStatusCallback(gnssStatusListener, handler);
                gnssMeasurementsListener.onSessionStart();
                gnssStatusListener.onSessionStart();
            } catch (SecurityException e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    static void onSessionEnd(boolean report) {
        if(initialized && session) {
            try {
                locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsListener);
                locationManager.unregisterGnssStatusCallback(gnssStatusListener);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
            gnssMeasurementsListener.onSessionEnd(report);
            gnssStatusListener.onSessionEnd();
            sessionGpsGnss.timestamp = Time.getWallClockTimeInMicros();
            sessionGalileoGnss.timestamp = Time.getWallClockTimeInMicros();
            // A record goes out only when reporting is requested and it counted at least one
            // satellite; e.g. GPS with 7 is sent while Galileo with 0 is dropped.
            if(sessionGpsGnss.satelliteCountAll > 0 && report)
                reporter.report(sessionGpsGnss);
            if(sessionGalileoGnss.satelliteCountAll > 0 && report)
                reporter.report(sessionGalileoGnss);
            session = false;
        }
    }

}
