/*
 * Application subclass whose onCreate only runs the platform default.
 */
package com.pelnevel.appanalyzer;

import android.app.Application;

public class PelnevelApplication extends Application {

    private static final String TAG = "PelnevelApplication";
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
