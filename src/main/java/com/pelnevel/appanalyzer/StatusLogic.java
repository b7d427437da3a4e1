package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Builds Status snapshots from what the service knows and hands them to ReportsSender.sendStatus.
 * Everything is read at call time from the shared static state (InternalSettings, NetInfo,
 * PowerSave, HostActivityLogic, DeviceLogic, HostApplicationLogic), so an instance holds only the
 * context.
 */
class StatusLogic {
    private static final String TAG = "StatusLogic";

    private final Context context;

    StatusLogic(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    /**
     * Returns a new snapshot. Values that cannot be read keep the unknown markers of Status.
     */
    Status getStatus() {
        Status status = new Status();
        status.timestamp = Time.getWallClockTimeInMicros();
        status.deviceId = DeviceLogic.getDeviceId();
        status.hostApplicationId = HostApplicationLogic.getHostApplicationId();
        status.monitoringEnabled = InternalSettings.isMonitoringEnabled();
        status.jobService = InternalSettings.isJobService;
        status.hostApplicationActive = HostActivityLogic.isHostActive();
        status.screenOn = isScreenOn();
        status.powerSaveMode = PowerSave.POWER_STATE;
        readBattery(status);

        if (NetInfo.isWifiConnected()) {
            status.connectionType = Status.CONNECTION_WIFI;
        } else if (NetInfo.cellConnected) {
            status.connectionType = Status.CONNECTION_CELL;
        } else {
            status.connectionType = Status.CONNECTION_UNKNOWN;
        }
        status.networkType = NetInfo.getLastNetworkType();
        status.cellTech = NetInfo.cellTechType;
        status.signalStrength = NetInfo.signalStrength;
        return status;
    }

    /**
     * Builds a snapshot and queues it for upload. Nothing is sent in local mode, when the service
     * is blacklisted or when the "status" dataset is omitted. Returns true if the status was
     * queued.
     */
    boolean sendStatus() {
        if (InternalSettings.localMode) {
            Log.d(TAG, "Local mode, status not sent");
            return false;
        }
        if (InternalSettings.isBlacklisted()) {
            Log.d(TAG, "Blacklisted, status not sent");
            return false;
        }
        if (!InternalSettings.shouldReportDataset(Report.Type.STATUS)) {
            Log.d(TAG, "Status dataset omitted, status not sent");
            return false;
        }
        Status status = getStatus();
        Log.d(TAG, status.toString());
        try {
            ReportsSender.sendStatus(status);
            return true;
        } catch (Exception e) {
            // sendStatus throws if the ReportsSender has not been created yet.
            Log.w(TAG, "Failed to queue status: " + e.toString());
            return false;
        }
    }

    private boolean isScreenOn() {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null && powerManager.isInteractive();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * Reads the sticky battery intent. Without it the level stays unknown and the power state is
     * taken from PowerSave, which CommonBroadcastReceiver keeps up to date.
     */
    private void readBattery(Status status) {
        status.powerConnected = PowerSave.powerConnected;
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                status.batteryLevel = level * 100.0 / scale;
            }
            status.powerConnected = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }
}
