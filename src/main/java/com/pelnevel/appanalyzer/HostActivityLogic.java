/*
 * Tracks one foreground period of the host app at a time in a single static HostActivity. The
 * constructor copies installation, device and application identity into it and stores the reporter
 * and the location source. HostActivityStarted fills in the id, the start time and an optional
 * location, and HostActivityEnded computes the duration, reports the record and resets it. The
 * static hostActivityId is -1 when idle and decides which call takes effect, so a second start, or
 * an end without a start, is ignored.
 */
package com.pelnevel.appanalyzer;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;

import java.util.List;

class HostActivityLogic {
    private static final String TAG = "HostActivity";
    private final static HostActivity hostActivity;
    private static Reporter reporter;
    private static ILocationLogic locationLogic;

    static final String ACTION_HOST_ACTIVE = "pelnevelServiceHostActive";
    static final String ACTION_HOST_INACTIVE = "pelnevelServiceHostInactive";

    static {
        hostActivity = new HostActivity();
    }

    public HostActivityLogic(Reporter reporter, ILocationLogic locationLogic) {
        hostActivity.installationNumber = Util.getInstallationNumber();
        hostActivity.deviceId = DeviceLogic.getDeviceId();
        hostActivity.hostApplicationId = HostApplicationLogic.getHostApplicationId();
        HostActivityLogic.reporter = reporter;
        HostActivityLogic.locationLogic = locationLogic;
    }

    static boolean isHostActive() {
        return hostActivityId > -1;
    }

    /**
     * Checks whether this app's own process is listed with foreground importance; a null process
     * list counts as not in the foreground.
     */
    static boolean hostActive(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = manager.getRunningAppProcesses();
        if(procInfo == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfo) {
            if (processInfo.processName.equals(context.getPackageName()) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    static int hostActivityId = -1;
    static void HostActivityStarted() {
        if(hostActivityId != -1)
            return;

        synchronized (hostActivity) {
            hostActivity.hostActivityId = Util.getHostActivityId();
            hostActivity.startedMonotonic = Time.getMonotonicTimeInMicros();
            // Without server time, the wall-clock timestamp stays at the -1 set by reset.
            if(Time.isServerTimeSet())
                hostActivity.timeStamp = Time.getWallClockTimeInMicros();
            Location location = locationLogic != null ? locationLogic.getGoodLocation() : null;
            if(location != null)
            {
                hostActivity.latitude = location.getLatitude();
                hostActivity.longitude = location.getLongitude();
                hostActivity.tileId = Tile.calculateTileId(location.getLatitude(), location.getLongitude());
            }
            // Published last, so isHostActive turns true only after the record is filled.
            hostActivityId = hostActivity.hostActivityId;
        }
    }

    static void HostActivityEnded() {
        if(hostActivityId == -1)
            return;

        synchronized (hostActivity) {
            // Duration in microseconds of monotonic time; e.g. a start at 5,000,000 and an end at
            // 65,000,000 give 60,000,000, one minute, unaffected by wall-clock changes.
            hostActivity.duration = Time.getMonotonicTimeInMicros() - hostActivity.startedMonotonic;
            reporter.report(hostActivity);
            hostActivityId = -1;
            hostActivity.reset();
        }
    }
}
