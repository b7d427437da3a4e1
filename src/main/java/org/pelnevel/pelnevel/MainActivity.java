/*
 * Hosts the React Native UI and wires native services around it. onCreate shows the splash screen,
 * starts the Pelnevel SDK and creates the location logic. It also registers a receiver for the
 * package's SDK broadcast action, asks for notification permission where needed and checks the
 * database. onResume and onPause then start and stop location updates and toggle
 * ReactModule.appIsActive, and onDestroy unregisters the receiver. The lifecycle order matters
 * because onPause and onResume use locationLogic, which onCreate creates first.
 */
package org.pelnevel.pelnevel;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    public static final String TAG = "MainActivity";
    final int PERMISSION_REQUEST_CODE = 112;
    PelnevelSDKBroadcastReceiver pelnevelSDKBroadcastReceiver;
    LocationLogic locationLogic;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "PelnevelAndroidApp";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}, here a {@link MainActivityDelegate}.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    public static class MainActivityDelegate extends ReactActivityDelegate {

        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            // Fabric is switched off, so this root view uses the non-Fabric renderer.
            reactRootView.setIsFabric(false);
            return reactRootView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate, ahead of any React setup.
        SplashScreen.show(this);

        super.onCreate(savedInstanceState);

        PelnevelSDKHelper.startSDK(getApplication());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The guard keeps an existing instance rather than replacing it.
        if (locationLogic == null) {
            locationLogic = new LocationLogic(this);
        }

        // Register receiver for PelnevelSDK events in android native space
        pelnevelSDKBroadcastReceiver = new PelnevelSDKBroadcastReceiver();
        // Senders must use the same action, which is the package name plus ".PelnevelSDK". For
        // example, org.pelnevel.pelnevel gives org.pelnevel.pelnevel.PelnevelSDK.
        final String filterAction = getPackageName() + ".PelnevelSDK";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(filterAction);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Receiver flags can be passed from SDK 26 on
            registerReceiver(pelnevelSDKBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pelnevelSDKBroadcastReceiver, intentFilter);
        }

        Log.d(TAG, "Broadcast receiver registered for action " + filterAction);

        // Get permission for push notifications
        if (Build.VERSION.SDK_INT > 32) {
            // Requests only when no rationale is expected; when the rationale flag is true,
            // nothing is requested here.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }

        try {
            // Any failure is logged through Log.d, which is disabled, so it leaves no output.
            PelnevelSDKDatabaseHelper.databaseReady(this);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > 32) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MainActivity", "onPause");
        locationLogic.stopLocationUpdates();
        // Cleared after updates stop and set again in onResume, so other code can tell whether the
        // activity is in the foreground.
        ReactModule.appIsActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivity", "onResume");
        locationLogic.startLocationUpdates(this);
        ReactModule.appIsActive = true;

        // Runs on every resume as well as in onCreate, so startSDK is called more than once in an
        // activity's lifetime.
        PelnevelSDKHelper.startSDK(getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would leak with the
        // destroyed activity.
        unregisterReceiver(pelnevelSDKBroadcastReceiver);
    }


}
