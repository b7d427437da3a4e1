/*
 * Job entry point for the monitor. When the job runs, it prepares the shared PelnevelServiceHelper
 * with settings, database, directories and the SDK listener, then asks the helper to start
 * monitoring. It skips that work when the module is blacklisted or when this job or
 * PelnevelService has already started, judged by static flags. onDestroy tears the helper's
 * components down only if this instance got past those checks, as recorded in terminateComponents.
 */
package com.pelnevel.appanalyzer;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;

import java.util.UUID;

/**
 * Can be used as JobService to start Pelnevel service
 */
public class PelnevelJobService extends JobService {

    private static final String TAG = "PelnevelJobService";
    private static final String VERSION = "2.6.14";

    final static String ACTION_SERVICE_STARTED = "actionPelnevelServiceStarted";

    /**
     * Obtained when the object is constructed, before onStartJob; this one helper then receives
     * the exception handler, settings, database and listener.
     */
    PelnevelServiceHelper serviceHelper = PelnevelServiceHelper.getInstance(this);

    /**
     * Static, so these flags are shared with every job instance in the process. PelnevelService
     * checks its own flags the same way.
     */
    static boolean started = false;
    /**
     * Set while onStartJob is setting things up and cleared on every early return and in
     * onDestroy.
     */
    static boolean starting = false;

    /**
     * Becomes true once onStartJob passes the running check (and also on the first blacklist
     * exit); onDestroy tears components down only when it is true.
     */
    private boolean terminateComponents = false;

    private String instanceId = UUID.randomUUID().toString();
    private long startTime = 0;


    @Override
    public boolean onStartJob(final JobParameters params) {
        // Update exception handler
        final PelnevelServiceExceptionHandler uncaughtExceptionHandler = new PelnevelServiceExceptionHandler(this);
        // Replaces the default uncaught-exception handler for the whole process each time a job
        // starts, and passes the same handler to the helper.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        serviceHelper.setExceptionHandler(uncaughtExceptionHandler);

        // Checked before any setup; returning false tells the scheduler there is no work left for
        // this run.
        if(InternalSettings.isBlacklisted(this)) {
            Log.i("QoE monitor", "Service disabled, terminating...");
            stopSelf();
            terminateComponents = true;
            return false;
        }

        starting = true;
        Log.d(TAG, "Starting...");

        if(isPelnevelServiceRunning()) {
            Log.d(TAG, "Pelnevel service already running, won't start job service");
            terminateComponents = false;
            started = false;
            starting = false;
            // true asks the scheduler to retry this job later according to its backoff; false is
            // then returned, so no work stays pending here.
            jobFinished(params, true);
            return false;
        }

        // From here on, onDestroy must undo the setup below.
        terminateComponents = true;
        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        try {

            Util.initializeSharedPreferences(getApplicationContext());
            // initializeSharedPreferences must run first, because the settings are built from
            // Util.getSharedpreferences.
            serviceHelper.internalSettings = new InternalSettings(this, Util.getSharedpreferences());

            // Check if QoEMonitor is black listed, don't start if it is
            if (InternalSettings.isBlacklisted()) {
                starting = false;
                started = false;
                jobFinished(params, false);
                return false;
            }

            serviceHelper.dbHelper = DatabaseHelperAppDB.getInstance(this);
            // Populate zoom level database
            serviceHelper.dbHelper.populateZoomLevelDB(this);

            InternalSettings.isJobService = true;

            Util.createDirectories(this);

            // Build SDK listener
            PelnevelServiceHelper.pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(this);
            PelnevelServiceHelper.pelnevelSDKInternalListener.setLiveStripe(LiveStripe.getInstance(this));

            // Taken just before the start request, on the elapsed-realtime clock used elsewhere
            // for durations.
            startTime = SystemClock.elapsedRealtime();

            serviceHelper.tryToStartService();

        } catch (IllegalStateException e) {
            starting = false;
            started = false;
            jobFinished(params, true);
            // An IllegalStateException during setup asks for a retry through jobFinished(params,
            // true).
            return true;
        }
        // true tells the scheduler the job keeps running until jobFinished is called or the system
        // stops it.
        return true;
    }

    private boolean isPelnevelServiceRunning() {
        // Does not test this job's own starting flag, which onStartJob has already set to true
        // before calling this.
        return started || PelnevelService.started || PelnevelService.starting;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "On stop job");
        // true asks the scheduler to reschedule the job after the system stops it.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Terminating service...");

        // Skips teardown when this instance returned early because the service was already
        // running, which leaves that service's components in place.
        if(!terminateComponents)
            return;

        Log.d(TAG, "Terminating service components...");

        if(serviceHelper != null)
            serviceHelper.stop();

        PelnevelServiceHelper.serviceRunning = false;

        AppActivityMonitor.stop();

        if (PelnevelServiceHelper.commonBroadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, so a failure here is
                // only logged.
                unregisterReceiver(PelnevelServiceHelper.commonBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister broadcast receiver:\n" + e.toString());
            }
        }

        NetInfo.reset();
        DatabaseHelperDataDB.getInstance(this).closeDbConnection();
        // Flags are cleared last, so a later job or service start sees nothing running.
        started = false;
        starting = false;
    }

    private void stopComponents() {
        // Shut down reports sender
        serviceHelper.reportsSender.stop();
        // Stop monitor thread
        serviceHelper.monitorThread.stopMonitoring();
        serviceHelper.monitorThread.stopMonitorThread(false);
        // Shutdown location logic
        serviceHelper.locationLogic.stop();
        // Shutdown radio logic
        serviceHelper.radioLogic.stop();
        // Shut down reports sender if sending
        serviceHelper.reportsSender.stop();
        // Mark service as not running
        PelnevelServiceHelper.serviceRunning = false;
    }
}
