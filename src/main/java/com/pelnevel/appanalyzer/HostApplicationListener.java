package com.pelnevel.appanalyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * started is static, so every instance shares it and only one active/inactive state exists per
 * process.
 */
public class HostApplicationListener implements Application.ActivityLifecycleCallbacks {

    private final Context context;
    private static final String TAG = "HostApplicationListener";

    private Activity lastActivity;

    private static boolean started;

    public HostApplicationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start after a stop broadcasts ACTION_HOST_ACTIVE. Later starts only
        // record the activity while started is true.
        if(activity != null) {
            this.lastActivity = activity;
        }
        if(activity != null && !started) {
            started = true;
            context.sendBroadcast(new Intent(HostActivityLogic.ACTION_HOST_ACTIVE));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stop of the most recently started activity ends the active state and broadcasts
        // ACTION_HOST_INACTIVE once.
        if(activity != null && started && activity == lastActivity) {
            started = false;
            context.sendBroadcast(new Intent(HostActivityLogic.ACTION_HOST_INACTIVE));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
