package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

/**
 * Receiver registered by PelnevelServiceHelper for the lifetime of the service. It handles three
 * groups of broadcasts:
 * <ul>
 * <li>the host-active and host-inactive broadcasts of HostApplicationListener, passed on to the
 * static HostActivityLogic;</li>
 * <li>connectivity changes, which refresh NetInfo and rebuild and wake the probe client;</li>
 * <li>power connected and disconnected, stored in PowerSave.</li>
 * </ul>
 */
class CommonBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CommonBroadcastReceiver";

    private final ProbeLogic probeLogic;
    private final NetInfo netInfo;

    CommonBroadcastReceiver(ProbeLogic probeLogic, NetInfo netInfo) {
        this.probeLogic = probeLogic;
        this.netInfo = netInfo;
    }

    /**
     * Every action handled in onReceive.
     */
    @SuppressWarnings("deprecation")
    static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HostActivityLogic.ACTION_HOST_ACTIVE);
        intentFilter.addAction(HostActivityLogic.ACTION_HOST_INACTIVE);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return intentFilter;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "Received: " + action);
        try {
            switch (action) {
                case HostActivityLogic.ACTION_HOST_ACTIVE:
                    HostActivityLogic.HostActivityStarted();
                    break;
                case HostActivityLogic.ACTION_HOST_INACTIVE:
                    HostActivityLogic.HostActivityEnded();
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    onConnectivityChanged(context);
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    PowerSave.powerConnected = true;
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    PowerSave.powerConnected = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to handle " + action + ": " + e.toString());
        }
    }

    /**
     * CONNECTIVITY_ACTION is sticky, so registering delivers the last one at once. That first
     * delivery only syncs the state: the probe socket was just created, and the power state is
     * read from the sticky battery intent, as no power broadcast has been seen yet.
     */
    private void onConnectivityChanged(Context context) {
        // On API 24+ this returns at once and ConnectivityListener keeps the flags current.
        if (netInfo != null) {
            netInfo.refresh(false);
        }
        NetInfo.refreshWifiInfo();
        NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());

        if (isInitialStickyBroadcast()) {
            syncPowerConnected(context);
            return;
        }
        if (probeLogic != null) {
            // The old socket may be bound to the previous network.
            probeLogic.reconstructProbeClientSocket();
            probeLogic.triggerProbeClientReceiver();
        }
    }

    private static void syncPowerConnected(Context context) {
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                PowerSave.powerConnected = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }
}
