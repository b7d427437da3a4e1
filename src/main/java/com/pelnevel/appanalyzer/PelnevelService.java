/*
 * Runs the long-lived Android service that hosts the SDK's monitoring. onCreate wires settings,
 * the internal listener and the live stripe into the shared PelnevelServiceHelper, and
 * onStartCommand then routes each start intent. Intents with optionalValues, settings or actions
 * are handled as commands without starting anything. An intent sent while the service or
 * PelnevelJobService already runs only switches notification or foreground mode. Any other intent
 * may first wait for an asynchronous blacklist check before prepareServiceForStarting loads
 * settings, picks foreground or background mode and hands off to the helper. The static started
 * and starting flags are shared with PelnevelJobService to track the lifecycle, and
 * ensureServiceStaysRunning keeps re-arming a restart alarm.
 */
package com.pelnevel.appanalyzer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The service for monitoring.
 *
 */

public class PelnevelService extends Service {
    /**
     * Read by onStartCommand to tell a mode-switch intent from a full start. It is set only in the
     * mode-switch branches and is cleared by terminateService and by the blacklisted path of
     * prepareServiceForStarting.
     */
    static boolean started = false;
    /**
     * Set just before a full start is attempted. It is cleared when the service is blacklisted,
     * when initializeAndStartService finds the helper already running, or on termination.
     */
    static boolean starting = false;
    private final static String TAG = "PelnevelService";

    /**
     * Decides the return value for command intents: START_STICKY is returned only after
     * prepareServiceForStarting has completed or a repeated call was debounced, and only while not
     * blacklisted.
     */
    private boolean startedSticky;

    private static final String VERSION  = "2.6.14";

    private Context serviceContext;

    /**
     * Static, so it outlives a single service object. It is set by startServiceInForeground and
     * cleared on the blacklist path, and terminateService checks it before calling stopForeground.
     */
    static boolean runningInForeground;

    /**
     * Shared helper obtained in the constructor; it holds internalSettings, the logic objects and
     * the serviceRunning flag that this class reads and changes.
     */
    PelnevelServiceHelper serviceHelper;

    private String instanceId;

    private Executor executor;
    private Handler handler;

    /**
     * Per-instance pause state: pauseMonitoring sets it and continueMonitoring clears it, so a
     * newly created service object always starts unpaused.
     */
    private boolean monitoringPaused = false;

    /**
     * Built lazily by initializeMonitorStatus, and later calls reuse this same object instead of
     * rebuilding it.
     */
    private MonitorStatus monitorStatus;

    /**
     * Zero means onStartCommand has not yet reached the debounce check in this process. It is
     * written only on that first call, so the 200 ms window is always measured from the first
     * call, not from the most recent one.
     */
    private static long onStartCommandCalledMonotonic;

    private final Messenger mMessenger = null;

    private boolean serviceTerminating = false;
    private boolean blacklisted = false;

    /**
     * Static so that a single repeating restart handler exists per process; it is created on the
     * first call to ensureServiceStaysRunning.
     */
    private static Handler restartServiceHandler;

    /**
     * Runs before onCreate, so the helper exists before any lifecycle callback. Each service
     * object gets a fresh random instance id.
     */
    public PelnevelService() {
        this.serviceHelper = PelnevelServiceHelper.getInstance(this);
        instanceId = UUID.randomUUID().toString();
        this.serviceContext = this;
    }

    /**
     * mMessenger is final and initialised to null, so binding to this service returns a null
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (mMessenger != null)
            return mMessenger.getBinder();
        else
            return null;
    }

    @Override
    public void onCreate() {
        // All settings objects below are created here, before onStartCommand can use
        // serviceHelper.internalSettings, for example through getApiURL or loadSettings.
        SharedPreferences sharedPreferences = Util.getSharedpreferences(this);

        // Check if cleartext (non-https) traffic is allowed
        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();

        Util.createDirectories(this);

        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        // Replaces the helper's settings on every service creation, so the settings always reflect
        // the shared preferences read at this point.
        serviceHelper.internalSettings = new InternalSettings(this, sharedPreferences);
        serviceHelper.pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(this);
        serviceHelper.pelnevelSDKInternalListener.setLiveStripe(LiveStripe.getInstance(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called:\n" + "Started: "+started+"\nStarting: "+starting);
        Log.d(TAG, intent+"");

        // Installs a fresh process-wide default uncaught exception handler on every start command,
        // not only on the first one.
        PelnevelServiceExceptionHandler exceptionHandler = new PelnevelServiceExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // If the helper rejects the handler, the service gives up. It clears the job-service flags
        // so that neither path believes it is running, then stops itself non-sticky.
        try {
            serviceHelper.setExceptionHandler(exceptionHandler);
        } catch (Exception e) {
            PelnevelJobService.started = false;
            InternalSettings.isJobService = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Command intents are handled here and return early. They skip the debounce, the blacklist
        // check and the start sequence, so the service is not started by them.
        if (intent != null && ( intent.hasExtra("optionalValues") || intent.hasExtra("actions") || intent.hasExtra("settings") )) {
            Log.d(TAG, intent.toString());
            Bundle bundle = intent.getExtras();
            Log.d(TAG, bundle.toString());
            if (intent.hasExtra("optionalValues")) {
                Log.d(TAG, "Setting optional values");
                InternalSettings.setOptionalValues(this, bundle);
            }
            if (intent.hasExtra("settings")) {
                InternalSettings.updateSettings(bundle, this);
            }
            if (intent.hasExtra("actions")) {
                processActions(intent, bundle);
            }

            // A command that arrives before any full start, or while blacklisted, returns
            // START_NOT_STICKY, so the system will not recreate the service for it.
            if (startedSticky && !InternalSettings.isBlacklisted()) {
                return START_STICKY;
            } else {
                return START_NOT_STICKY;
            }
        }

        SharedPreferences prefs = Util.getSharedpreferences(this);

        // Computed once here so that the mode-switch branch and the later full start both use the
        // same job-or-service decision.
        boolean runAsJobService = checkIfShouldRunAsJobService(intent);

        // Runs only when either the service or the job service is already marked started. On such
        // an intent the service only adjusts how it runs and does not re-initialise.
        if ( (started || PelnevelJobService.started) && intent != null && (intent.hasExtra("showNotification") || intent.hasExtra("runAsJobService"))) {
            Bundle bundle = intent.getExtras();
            // if Pelnevel service is already running and we get an intent with notification visibility parameter
            // then we want to adjust the visibility of notification etc accordingly
            if (Build.VERSION.SDK_INT < 26) {
                boolean showNotification = bundle.getBoolean("showNotification", false);
                InternalSettings.setShowNotification(this, showNotification);
                if (showNotification) {
                    Log.d(TAG, "Notification should be shown");
                    NotificationLogic.getNotification(this.getApplicationContext(), serviceHelper.internalSettings, true);
                } else {
                    Log.d(TAG, "Notification should be hidden");
                    NotificationLogic.setActive(this, false);
                }

                // This service takes over the running role, so the job-service flag is cleared
                // alongside.
                started = true;
                PelnevelJobService.started = false;

                return START_STICKY;
            } else {
                boolean runAsJob = bundle.getBoolean("runAsJobService", false);

                Log.d(TAG, "runAsJobService: "+ runAsJob);

                if (runAsJob) {
                    Log.d(TAG, "Notification should be hidden, trying to stop foreground service...");
                    // Run in background
                    try {
                        // stopForeground(true) also removes the ongoing notification, which is why
                        // NotificationLogic is then marked inactive.
                        stopForeground(true);
                        NotificationLogic.setActive(this, false);
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to move the service to background:\n"+e.toString());
                    }
                } else {
                    Log.d(TAG, "Moving service to foreground\n");
                    // Run in foreground mode
                    try {
                        startServiceInForeground();
                    } catch (Exception e) {
                        // If the service cannot enter foreground mode, the flags are cleared and
                        // it stops, instead of running in a half-started state.
                        PelnevelJobService.started = false;
                        InternalSettings.isJobService = false;

                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }

                started = true;
                PelnevelJobService.started = false;
                InternalSettings.isJobService = false;

                return START_STICKY;
            }
        }

        // Debounce: a first call at t=1000 ms stores 1000. A call at 1150 gives 150 < 200 and
        // returns START_STICKY without starting. A call at 1300 gives 300 and goes on to the start
        // sequence.
        if (onStartCommandCalledMonotonic == 0) {
            onStartCommandCalledMonotonic = Time.getMonotonicTimeInMillis();
        } else {
            if (onStartCommandCalledMonotonic > 0) {
                // Check if onStartCommand has been called less than 200ms ago
                if (Time.getMonotonicTimeInMillis() - onStartCommandCalledMonotonic < 200) {
                    startedSticky = true;
                    return START_STICKY;
                }
            }
        }

        // Marks the start as in progress before a possible asynchronous wait, so it stays visible
        // while BlacklistCheckTask runs.
        starting = true;

        // When a remote check is needed, the start returns START_STICKY at once. Later,
        // onPostExecute either stops the service or calls prepareServiceForStarting with the same
        // intent and startId.
        if (Util.shouldCheckBlacklistStatus()) {
            BlacklistCheckTask blacklistCheckTask = new BlacklistCheckTask(intent, prefs, runAsJobService, startId);
            blacklistCheckTask.execute(serviceHelper.internalSettings.getApiURL());

            return START_STICKY;

        } else {
            return this.prepareServiceForStarting(intent, prefs, runAsJobService, startId);
        }

    }

    /**
     * Each action extra is checked on its own and in a fixed order, so one intent can carry
     * several actions. actionStop only requests stopSelf and does not return, so later actions in
     * the same intent still run.
     */
    private void processActions(Intent intent, Bundle bundle) {
        Log.d(TAG, "Processing action");
        if (intent.hasExtra("actionSendNow")) {
            Log.d(TAG, "Processing SEND_NOW action");
            ReportsSender.sendReportsNow();
        }
        if (intent.hasExtra("actionShowNotification")) {
            // Notification toggling here applies only below API 26. On newer releases the
            // notification follows the foreground or background mode instead.
            if (Build.VERSION.SDK_INT < 26) {
                boolean showNotification = bundle.getBoolean("actionShowNotification");
                Util.getSharedpreferences(this.getApplicationContext());
                InternalSettings.setShowNotification(this, showNotification);
                if (showNotification) {
                    NotificationLogic.showNotification(this.getApplicationContext(), serviceHelper.internalSettings);
                } else {
                    NotificationLogic.removeNotification();
                }
            }
        }
        if (intent.hasExtra("actionShowHUD")) {
            int currentHUDPlacement = bundle.getInt("actionShowHUD");
            // Out-of-range placements fall back to 0. For example, 9 or -1 become 0, while 4 is
            // kept.
            if (currentHUDPlacement < 0 || currentHUDPlacement > 6) {
                currentHUDPlacement = 0;
            }
            // The placement is persisted first, so it still applies when the live stripe is
            // created later, even if it does not exist yet.
            InternalSettings.setHUDPlacement(this, currentHUDPlacement);
            if (serviceHelper != null && serviceHelper.liveStripe != null){
                serviceHelper.liveStripe.setPlacement(currentHUDPlacement);
            }
        }
        if (intent.hasExtra("actionStop")) {
            Log.i("QoE monitor", "Stop command given, terminating service...");
            stopSelf();
        }
        // If the address variant is present and its setter returns false, this returns from
        // processActions. The licence key, the report steps and every later action in the intent
        // are then all skipped.
        if (intent.hasExtra("actionSetLicenceKey")) {
            if (intent.hasExtra("actionSetLicenceKeyAddress")) {
                if (!serviceHelper.internalSettings.setLicenceKeyAndAddress(this, bundle)) {
                    return;
                }
            }
            serviceHelper.internalSettings.setLicenceKey(this, bundle);
            //Make sure account, device and phone change is active, if active run else schedule run after service start
            if (serviceHelper.deviceLogic != null) {
                serviceHelper.deviceLogic.report();
            } else {
                InternalSettings.setReportDevice(true, this);
            }
            if (serviceHelper.hostApplicationLogic != null) {
                serviceHelper.hostApplicationLogic.report();
            } else {
                InternalSettings.setReportHostApplication(true, this);
            }
            if (serviceHelper.radioLogic != null && serviceHelper.radioLogic.getSimCardLogic() != null) {
                serviceHelper.radioLogic.getSimCardLogic().report();
            } else {
                InternalSettings.setReportSimCard(true, this);
            }
        }
        if (intent.hasExtra("actionBlacklist")) {
            // setBlacklisted reports whether the bundle marks the service as blacklisted; if it
            // does, the service stops itself.
            boolean externalBlacklist = InternalSettings.setBlacklisted(this, bundle);
            if (externalBlacklist) {
                Log.i("QoE monitor", "Service disabled, terminating...");
                stopSelf();
            }
        }
        if (intent.hasExtra("actionSendTicket")) {
            // Tickets are accepted only when ticketsEnabled is set. The ticket comes from the
            // bundle as a Parcelable, and the reply intent is built from the string in the
            // actionSendTicket extra.
            if (InternalSettings.ticketsEnabled) {
                Util.initializeTicketsDir(this);
                Ticket ticket = bundle.getParcelable("ticket");

                Log.d(TAG, ticket.toJSONString());

                TicketLogic.getInstance(this, null).addTicket(
                        ticket,
                        Util.getReturnIntent(intent.getExtras().getString("actionSendTicket", ""), "actionSendTicket")
                );
            } else {
                Log.i(TAG, "Ticket not added, tickets disabled");
            }
        }
        if (intent.hasExtra("actionSendTimeQuery")) {
            Log.d(TAG, "Send time query 2");
            // The reply goes back as a broadcast carrying the last successful and failed sending
            // times. It is built by Util.getReturnIntent from the string in the action extra.
            Intent returnIntent = Util.getReturnIntent(intent.getExtras().getString("actionSendTimeQuery", ""), "actionSendTimeQuery");
            returnIntent.putExtra("successTime", Util.getResultsSendingTime());
            returnIntent.putExtra("failTime", Util.getResultsSendingFailedTime());
            Log.d(TAG, "Sending broadcast:\n"+returnIntent.toString());
            this.sendBroadcast(returnIntent);
        }
        if (intent.hasExtra("actionAggressiveMode")) {
            boolean enableAggressiveMode = intent.getExtras().getBoolean("actionAggressiveMode", false);

            if (enableAggressiveMode) {
                // An explicit aggressiveModeEnabledOn timestamp is used when present. The current
                // wall-clock time is only the fallback if the extra holds no long.
                if (intent.hasExtra("aggressiveModeEnabledOn")) {
                    InternalSettings.enableAggressiveMode(this, intent.getLongExtra("aggressiveModeEnabledOn", Time.getWallClockTimeInMillis()));
                } else {
                    InternalSettings.enableAggressiveMode(this);
                }
            } else {
                InternalSettings.disableAggressiveMode(this);
            }

        }
        if (intent.hasExtra("actionUpdateSettings")) {
            InternalSettings.updateSettings(bundle, this);
        }
        if (intent.hasExtra("actionDbVersionQuery")){
            String callingPackageName = intent.getExtras().getString("actionDbVersionQuery", "");

            Intent returnIntent = Util.getReturnIntent(callingPackageName, "actionDbVersionQuery");

            // The version is read from its own preferences file, not from
            // Util.getSharedpreferences, and -1 is reported when no dbVersion is stored.
            SharedPreferences prefs = getSharedPreferences("PelnevelTrafficMonitorPrefs", Context.MODE_PRIVATE);
            int dbVersionCode = prefs.getInt("dbVersion", -1);

            returnIntent.putExtra("dbVersion", dbVersionCode);
            Log.d(TAG, "Sending db version ("+dbVersionCode+") broadcast for package " + callingPackageName);
            this.sendBroadcast(returnIntent);
        }
        if (intent.hasExtra("actionSetDbMaxAge")){
            // 604800000 ms equals 7 × 24 × 60 × 60 × 1000, the default used when the extra holds
            // no int.
            int maxAge = intent.getExtras().getInt("actionSetDbMaxAge", 604800000);    // Defaults to 7 days
            InternalSettings.setDatabaseAgeLimit(this, maxAge);
        }
        if (intent.hasExtra("actionSetDbMaxSize")){
            int maxSize = intent.getExtras().getInt("actionSetDbMaxSize", 50000000);    // Defaults to ~ 50MB
            InternalSettings.setDatabaseSizeLimit(this, maxSize);
        }
        if (intent.hasExtra("actionLocationUpdateFrequency")){
            int locationUpdateFrequency = intent.getExtras().getInt("actionLocationUpdateFrequency", 120000);
            InternalSettings.setLocationUpdateFrequency(this, locationUpdateFrequency);
        }
    }

    /**
     * Reached either directly from onStartCommand or from BlacklistCheckTask.onPostExecute. It
     * loads settings, re-checks the blacklist, chooses the run mode, then initialises and returns
     * START_STICKY.
     */
    private int prepareServiceForStarting(Intent intent, SharedPreferences prefs, boolean runAsJobService, final int startId) {
        loadSettings(intent);

        // This check is made after loadSettings, so a blacklist flag delivered in the start
        // intent's extras takes effect here.
        if (InternalSettings.isBlacklisted()) {
            // Service disabled
            Log.i(TAG, "Service disabled/blacklisted, won't start the service");
            starting = false;
            started = false;

            // Only on API 26 and above without job mode can the service be in the foreground, so
            // only then is foreground state dropped.
            if (Build.VERSION.SDK_INT >= 26 && !runAsJobService) {
                stopForeground(true);
                NotificationLogic.setActive(this, false);
                runningInForeground = false;
            }

            stopSelf();
            return START_NOT_STICKY;
        }

        if (serviceHelper.hostApplicationLogic != null) {
            serviceHelper.hostApplicationLogic.updateHostApplication(this);
        }

        if (Build.VERSION.SDK_INT >= 26 && !runAsJobService) {

            Log.d(TAG, "Stopping foreground");

            try {
                // Failures here are only logged, because the next block calls startForeground
                // again in the same case.
                stopForeground(true);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        // If Android API version 26 or higher, start the service in the foreground
        if (Build.VERSION.SDK_INT >= 26 && !runAsJobService) {
            Log.d(TAG, "Starting foreground mode");
            startServiceInForeground();
            // The serviceMode value fg or bg records which branch ran, for use elsewhere.
            InternalSettings.serviceMode = "fg";
        } else {
            // Runs in the background
            Log.d(TAG, "Starting in background mode");

            // Below API 26 the notification is optional and controlled by the stored preference.
            // On API 26 and above, this background branch is reached only in job mode, where no
            // notification is posted here.
            if (Build.VERSION.SDK_INT < 26) {
                if (InternalSettings.shouldShowNotification()) {
                    Log.d(TAG, "Notification should be visible");
                    NotificationLogic.getNotification(this.getApplicationContext(), serviceHelper.internalSettings, true);
                }
            }

            InternalSettings.serviceMode = "bg";
        }

        broadcastServiceStarted();

        initializeAndStartService(intent, startId);

        // From now on, command intents return START_STICKY unless the service is blacklisted.
        startedSticky = true;
        return START_STICKY;
    }

    /**
     * An explicit runAsJobService extra always wins over the stored job-service preference. For
     * example, an extra of false overrides a stored true, and with neither present the result is
     * false.
     */
    private boolean checkIfShouldRunAsJobService(Intent intent) {
        SharedPreferences prefs = Util.getJobServicePreferences(this);

        boolean runAsJobService;
        if (intent != null && intent.getExtras() != null && intent.hasExtra("runAsJobService")) {
            // Use intent value if present, otherwise see previously set value from jobservice prefs
            runAsJobService = intent.getExtras().getBoolean("runAsJobService", false);
        } else {
            runAsJobService = prefs.getBoolean("runAsJobService", false);
        }
        return runAsJobService;
    }

    /**
     * Counts a job service that is still starting as running.
     */
    private boolean isJobServiceRunning() {
        return PelnevelJobService.started || PelnevelJobService.starting;
    }

    /**
     * Decides between resuming, pausing and a full start, based on the helper's serviceRunning
     * flag and the monitoring setting.
     */
    private void initializeAndStartService(final Intent intent, int startId) {
        // Prevent re-initialization if service was just restarted by the alarm recovery service
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            // A restart alarm that arrives while the helper is already running only clears
            // starting, which avoids a second initialisation.
            if (serviceHelper.serviceRunning) {
                starting = false;
                return;
            }
        }

        if (HostActivityLogic.hostActive(getApplicationContext())) {
            HostActivityLogic.HostActivityStarted();
        }

        // When already running with monitoring enabled and not paused, neither branch returns, so
        // tryToStartService is still called below.
        if (serviceHelper.serviceRunning) {
            starting = false;
            if (InternalSettings.isMonitoringEnabled() && monitoringPaused) {
                // Continue paused monitoring
                continueMonitoring();
                return;
            }
            if (!InternalSettings.isMonitoringEnabled()) {
                // Monitoring disabled, stop all monitors
                if (!monitoringPaused) {
                    pauseMonitoring();
                }
                return;
            }
        }
        serviceHelper.tryToStartService();
    }

    private void broadcastServiceStarted() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Intent intent = new Intent("actionPelnevelServiceStarted");
    }

    /**
     * The same notification id is used on every call, so repeated calls replace the single
     * foreground notification instead of adding another.
     */
    private void startServiceInForeground() {
        int notificationId = 11111;
        Notification notification = NotificationLogic.getNotification(this, serviceHelper.internalSettings, false);

        startForeground(notificationId, notification);
        runningInForeground = true;
    }

    /**
     * Tears down first, then broadcasts ACTION_SERVICE_TERMINATED so receivers learn of the
     * shutdown after cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        terminateService();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(InternalBroadcastReceiver.ACTION_SERVICE_TERMINATED);
        this.sendBroadcast(broadcastIntent);

    }

    /**
     * Does nothing unless pauseMonitoring ran first. Location start is posted to the main handler,
     * while the radio logic is started directly.
     */
    private void continueMonitoring() {
        if (!monitoringPaused) {
            return;
        }
        monitoringPaused = false;
        startLocationUpdates();
        serviceHelper.radioLogic.start();
        serviceHelper.internalSettings.setMonitoringEnabled(true);
    }

    /**
     * Stops location and radio, persists the disabled setting, then tells the internal listener
     * with the monitor status and false.
     */
    private void pauseMonitoring() {
        monitoringPaused = true;

        serviceHelper.internalSettings.setMonitoringEnabled(false);
        serviceHelper.locationLogic.stop();
        serviceHelper.radioLogic.stop();
        initializeMonitorStatus(Util.getSharedpreferences(this));
        serviceHelper.pelnevelSDKInternalListener.onMonitorStatusChanged(monitorStatus, false);
    }

    /**
     * Resets every shared flag so that the next onStartCommand goes through the full start path
     * again. It also closes the data database connection.
     */
    private void terminateService() {
        Log.d(TAG, "Terminating service...");

        NotificationLogic.removeNotification();

        if (this.serviceHelper != null) {
            this.serviceHelper.stop();
        }

        // stopForeground is called only when this process put the service in the foreground.
        if (runningInForeground) {
            stopForeground(true);
        }

        serviceHelper.serviceRunning = false;

        AppActivityMonitor.stop();

        NotificationLogic.setActive(getApplicationContext(), false);

        // Unregistering a receiver that is not registered throws, so the failure is caught and
        // only logged.
        if (serviceHelper.commonBroadcastReceiver != null) {
            try {
                unregisterReceiver(serviceHelper.commonBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister broadcast receiver:\n" + e.toString());
            }
        }

        NetInfo.reset();
        startedSticky = false;
        DatabaseHelperDataDB.getInstance(PelnevelService.this).closeDbConnection();
        started = false;
        starting = false;
    }

    private boolean shouldRun() {
        List<String> authorities = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        SharedPreferences sharedPreferences = Util.getSharedpreferences();

        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);

        for (PackageInfo info : packages) {
            // The app's own package is excluded, so only other applications' providers are
            // consulted.
            if (getPackageName().equals(info.packageName)) continue;
            ProviderInfo[] array = info.providers;
            if (array != null && array.length > 0) {
                for (ProviderInfo provider : array) {
                    if (provider.name.endsWith("PelnevelSDKProvider")) {
                        Log.d(TAG, provider.authority);
                        authorities.add(provider.authority);
                    }
                }
            }
        }

        for (String authority : authorities) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://" + authority + "/state");
                Log.d(TAG, uri.getLastPathSegment());
                cursor = getContentResolver().query(uri, null, null, null, null);
            } catch (Exception e) {
                android.util.Log.w(TAG, "Failed to query "+authority+":\n" + e.toString());
                cursor = null;
            }

            if (cursor == null) {
                android.util.Log.w(TAG, "Error getting query response from "+authority);
                continue;
            }

            if (cursor.getCount() < 1) {
                android.util.Log.d(TAG, "Nothing found from "+authority);
                if (cursor != null) {
                    cursor.close();
                }
                continue;
            }
            cursor.moveToFirst();

            // For example, with providers A returning 0 and B returning 1, A is passed over, B
            // makes this return false, and any providers after B are not queried.
            int permit = cursor.getInt(0);
            Log.d(TAG, "State: "+permit);


            /* If any of the other Pelnevel SDK in use has disabled running, disable the service for this application too.
             * This ensures that if the user has disabled pelnevel sdk, the service is not running for other applications either */
            if (permit == 1) {
                Log.d(TAG, "Setting allowed to run to false");
                sharedPreferences.edit().putBoolean("isAllowedToRun", false).apply();

                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Setting allowed to run to true");
        sharedPreferences.edit().putBoolean("isAllowedToRun", true).apply();
        return true;
    }

    /**
     * Delegates to the service-enabled setting; it does not run the provider scan in shouldRun.
     */
    private boolean isAllowedToRun() {
        return serviceHelper.internalSettings.isServiceEnabled();
    }

    /**
     * Carries the original start arguments so that onPostExecute can resume the start with the
     * same intent and startId.
     */
    private class BlacklistCheckTask extends AsyncTask<String, Void, Boolean> {
        SharedPreferences sharedPreferences;
        boolean runAsJobService;
        int startId;
        Intent intent;

        BlacklistCheckTask(Intent intent, SharedPreferences sharedPreferences, boolean runAsJobService, int startId) {
            this.intent = intent;
            this.sharedPreferences = sharedPreferences;
            this.runAsJobService = runAsJobService;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Log.d(TAG, "Checking blacklisted status...");

            // Starts from the cached status. Only a parsed response with blacklisted false clears
            // it, so a network or parse failure keeps the cached value. For example, cached true
            // with the server unreachable returns true, and the service stops.
            boolean isBlacklisted = InternalSettings.isBlacklisted();

            String serverRoot = strings[0];

            // Try to get time and blacklisted status
            InputStream in = null;
            HttpsURLConnection urlConnection = null;
            try {
                String apiKey = InternalSettings.getApiKey();
                int installationNumber = Util.getInstallationNumber();
                // The API key and installation number travel as query parameters; the log line
                // below records the endpoint only.
                URL url = new URL(serverRoot + "/time?key=" + apiKey + "&id=" + installationNumber);
                Log.d(TAG, "Requesting time from: " + serverRoot + "/time");

                // The connection is wrapped by Firebase Performance for request monitoring, and
                // then cast to HttpsURLConnection.
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                in = new BufferedInputStream(urlConnection.getInputStream());

                String response = Util.readResponse(in);

                Log.d(TAG, "Cipher suite: " + urlConnection.getCipherSuite());
                Log.d(TAG, "Response: " + response);

                Log.d(TAG, "Trying to parse response");
                JSONObject jsonObject = new JSONObject(response);
                // getLong throws when time is missing. That aborts the whole try block, so the
                // cached status is returned unchanged.
                long timeEpochSeconds = jsonObject.getLong("time");
                boolean blacklisted;

                try {
                    blacklisted = jsonObject.getBoolean("blacklisted");
                } catch (Exception e) {
                    // If value is missing, assume blacklisted
                    Log.d(TAG, e.toString());
                    blacklisted = true;
                }

                // Server time is applied only together with a not-blacklisted answer.
                if (!blacklisted) {
                    InternalSettings.setBlacklisted(false);
                    Time.setServerTime(timeEpochSeconds);
                    isBlacklisted = false;
                }

                Log.d(TAG, "Blacklisted: " + blacklisted + ", time: " + timeEpochSeconds);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }

            return isBlacklisted;
        }

        @Override
        protected void onPostExecute(Boolean isBlacklisted) {
            // AsyncTask delivers this on the main thread, so prepareServiceForStarting runs there
            // just as it would from onStartCommand.
            if (isBlacklisted) {
                Log.d("QoE monitor", "Service blacklisted, terminating...");
                stopSelf();
            } else {
                Log.d(TAG, "Not blacklisted, starting service");
                prepareServiceForStarting(intent, sharedPreferences, runAsJobService, startId);
            }
        }
    }

    /**
     * Missing timestamps default to -1. A status that already exists is kept as it is.
     */
    private void initializeMonitorStatus(SharedPreferences sharedPreferences) {
        if (monitorStatus != null) {
            return;
        }
        monitorStatus = new MonitorStatus(InternalSettings.isMonitoringEnabled(), sharedPreferences.getLong("monitoringStarted", -1), sharedPreferences.getLong("monitoringStopped", -1));
    }

    /**
     * Starts location only if the logic exists and is not already started. The start is posted to
     * the helper's mainHandler so that it runs on that handler's thread.
     */
    private void startLocationUpdates() {
        if (serviceHelper.locationLogic != null && !serviceHelper.locationLogic.isStarted()) {
            serviceHelper.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    serviceHelper.locationLogic.start();
                }
            });
        }

    }

    /**
     * A null intent passes null extras to InternalSettings.loadSettings. An alarm restart while
     * already running skips the reload, keeping the current settings.
     */
    private void loadSettings(Intent intent) {
        Bundle extras = null;
        if (intent != null) {
            if (intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
                if (serviceHelper.serviceRunning) {
                    return;
                }
            }
            extras = intent.getExtras();
        }

        serviceHelper.internalSettings.loadSettings(extras);
    }

    /**
     * Assures that Pelnevel service is always running, assuming that it had previously been started
     */
    static void ensureServiceStaysRunning(final Context ctx) {
        // This marker extra lets loadSettings and initializeAndStartService skip re-initialisation
        // when the service is still alive.
        final Intent restartIntent = new Intent(ctx, PelnevelService.class);
        restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);

        final AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (restartServiceHandler == null) {
            // The no-argument Handler constructor binds to the calling thread's Looper, so the
            // first call must be made on a thread that has one.
            restartServiceHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Setting the alarm again with an equal PendingIntent replaces the earlier
                    // alarm. For example, a tick at 0 s arms the alarm for 180 s, and the tick at
                    // 120 s moves it to 300 s. The alarm therefore fires only after ticks have
                    // stopped for 180 s.
                    PendingIntent restartServicePendingIntent = PendingIntent.getService(ctx, 0, restartIntent, 0);
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 180000, restartServicePendingIntent);
                    // Restart handler after 2 minutes
                    sendEmptyMessageDelayed(0, 2 * 60 * 1000);
                }
            };
        }

        // Every call posts another immediate message, and each handled message reschedules itself,
        // so each call starts its own repeating chain.
        restartServiceHandler.sendEmptyMessageDelayed(0, 0);

    }
}
