package com.pelnevel.appanalyzer;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Class PelnevelSDK is used to control the QoE Monitor Android agent.</p>
 * <p>PelnevelAppAnalyzer (NAA) is an Android library which is capable of providing network QoE measurement
 * information from the user device. The library is added to a 3rd party application as a dependency.
 * <p>
 * NAA allows several use cases depending on the customer needs such as:
 * <ul>
 *   <li>Sending the measurements to a backend system for displaying and analyzing them.
 *   <li>Giving data to 3rd party using callbacks/listeners.
 *       The data will include active device information
 *       such as network type and strength, device physical location.
 *   <li>Using NAA only as a duration probe measurement system.
 * </ul>
 * <p>
 * After adding the library as a dependency a 3rd party
 * application must initiate QoE Monitor. This is done by using the start methods.
 * </p>
 * <p></p>
 * <p><b>Start methods</b></p>
 * <ul>
 *    <li>{@link #start(Application, String, String, String)}
 *    <li>{@link #start(Application, String, String, String, boolean)}
 *    <li>{@link #start(Application, String, String, String, int, boolean)}
 *    <li>{@link #start(Application, Intent, boolean)}
 *    <li>{@link #start(Context, String, int, boolean, boolean)}
 * </ul>
 * <p>
 * These methods will start the QoE Monitor service.
 */
public class PelnevelSDK {
    private static final String TAG = "QoE Monitor";
    private static final String dbDataSizeKey = "dataBaseDataMaxSize";
    private static final String dbDataAgeKey = "dataBaseDataMaxAge";
    /**
     * Database size in bytes, which is 50 MB by the 1,000,000 divisor used in
     * getMaximumDatabaseSize.
     */
    private static final int DEFAULT_DATABASE_SIZE = 50000000;
    /**
     * 7 days in milliseconds, which is 604,800,000 and fits in an int. setDataExpiration caps its
     * value so that the stored number also stays in int range.
     */
    private static final int DEFAULT_DATABASE_DATA_AGE = 7 * 24 *60 * 60 * 1000;
    /**
     * Null until the first registerSessionCallback call.
     */
    static List<SessionListener> sessionListeners;
    private static ExecutorService executor;
    private static Handler handler;
    private static HostApplicationListener hostApplicationListener;
    private static SharedPreferences pelnevelSDKPrefs;
    /**
     * Set to true by disable(). The local-mode start polls this flag and holds the service start
     * back until it is false.
     */
    static boolean serviceTerminating;

    /**
     * <p>Function is used for sending a measurement batch immediately.</p>
     *  @param appContext Application context of the host application
     */
    public static void send(Context appContext) {
        PelnevelAppAnalyzer.send(appContext);
    }

    /**
     * <p>Disable PelnevelSDK service. Service will be stopped and future service starts will be
     * ignored.</p>
     *
     * @param context Application context of the host application
     */
    public static void disable(Context context) {
        disable(context, false);
    }

    /**
     * <p>Disable PelnevelSDK service. Service will be stopped and optionally future service starts
     * will be ignored.</p>
     *
     * @param context   Application context of the host application
     * @param blacklist If set as true future startups of the service are ignored
     */
    public static void disable(Context context, boolean blacklist) {
        if (serviceTerminating) {
            Log.i("QoE monitor", "disable() called while service terminating, this is a no-op");
        }
        // Registers for the service-terminated broadcast just before the terminating flag is
        // raised.
        InternalBroadcastReceiver.getInstance().registerAction(context, InternalBroadcastReceiver.ACTION_SERVICE_TERMINATED);
        serviceTerminating = true;
        Log.d(TAG, "disable called");
        // Jobs are only scheduled on Android 8.0+, so there is nothing to unschedule on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnevelAppAnalyzer.unscheduleJobService(context);
        }
        // Sets the disabled flag that isDisabled() reads, so startFromBroadcastReceiver skips
        // later starts. A failure to write is swallowed and the rest of the method still runs.
        try {
            SharedPreferences prefs = Util.getJobServicePreferences(context);
            prefs.edit().putBoolean("disabled", true).apply();
        } catch (Exception e) {
            // ignored
        }
        Intent svcIntent;
        svcIntent = PelnevelSDK.getServiceIntent(context);
        // Every control request in this class sets "actions". The start intents do not set it.
        svcIntent.putExtra("actions", true);
        // Without blacklisting the service is only asked to stop.
        if (blacklist) {
            svcIntent.putExtra("actionBlacklist", true);
        } else {
            svcIntent.putExtra("actionStop", true);
        }
        context.startService(svcIntent);
    }

    /**
     * Unschedules the job and asks the service to stop. Unlike disable(), it sets no disabled
     * flag, so a later broadcast-triggered start can run again.
     */
    public static void stop(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnevelAppAnalyzer.unscheduleJobService(context);
        }

        Intent svcIntent;
        svcIntent = PelnevelSDK.getServiceIntent(context);
        svcIntent.putExtra("actions", true);
        svcIntent.putExtra("actionStop", true);
        context.startService(svcIntent);
    }

    /**
     * <p>Enables the SDK after call to PelnevelSDK#disable</p>
     *
     * @param context Application context of the host application
     */
    public static void enable(Context context) {
        PelnevelAppAnalyzer.enable(context);
    }

    /**
     * <p>Set the license key to be used with the SDK. This key will override
     * the one that may be included when first starting Pelnevel service.</p>
     *
     * @param context    Application context of the host application
     * @param licenceKey License key
     */
    public static void setLicenceKey(Context context, String licenceKey) {
        setLicenceKey(context, licenceKey, null, null, -1);
    }

    /**
     * <p>Set the license key to be used with the SDK. This key will override
     * the one that may be included when first starting Pelnevel service.</p>
     *
     * @param context    Application context of the host application
     * @param licenceKey License key
     * @param apiAddress The URL-address of the Pelnevel API to use
     */
    public static void setLicenceKey(Context context, String licenceKey, String apiAddress) {
        setLicenceKey(context, licenceKey, apiAddress, null, -1);
    }

    /**
     * <p>Set the license key to be used with the SDK. This key will override
     * the one that may be included when first starting Pelnevel service.</p>
     *
     * @param context    Application context of the host application
     * @param licenceKey License key
     * @param apiAddress The URL-address of the Pelnevel API to use
     * @param probeAddres IP address for the Pelnevel probe to use
     */
    public static void setLicenceKey(Context context, String licenceKey, String apiAddress, String probeAddres) {
        setLicenceKey(context, licenceKey, apiAddress, probeAddres, -1);
    }

    /**
     * <p>Set the license key to be used with the SDK. This key will override
     * the one that may be included when first starting Pelnevel service.</p>
     *
     * @param context    Application context of the host application
     * @param licenceKey License key
     * @param apiAddress The URL-address of the Pelnevel API to use
     * @param probeAddres IP address for the Pelnevel probe to use
     * @param probePort TCP port for the Pelnevel probe to use
     */
    public static void setLicenceKey(Context context, String licenceKey, String apiAddress, String probeAddres, int probePort) {
        Log.d(TAG, "Setting licence key");
        Intent i = PelnevelSDK.getServiceIntent(context);
        i.putExtra("actions", true);
        i.putExtra("actionSetLicenceKey", licenceKey);
        // Empty strings and non-positive ports are left out of the intent. This lets the overloads
        // pass null and -1 to mean "not given".
        if( apiAddress!=null && !apiAddress.isEmpty() ) i.putExtra("actionSetLicenceKeyAddress", apiAddress);
        if( probeAddres!=null && !probeAddres.isEmpty() ) i.putExtra("actionSetLicenceKeyProbeAddress", probeAddres);
        if( probePort>0 ) i.putExtra("actionSetLicenceKeyProbePort", probePort);
        context.startService(i);
    }

    /**
     * <p>Check is the caller app running inside Pelnevel process.</p>
     *
     * @param context    Application context of the host application
     */
    public static boolean isPelnevelProcess(Context context) {
        // With no context or no ActivityManager, the caller is treated as not being the monitor
        // process.
        if( context==null ) return false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager==null ) return false;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            Log.d(TAG, "Process name: "+runningProcess.processName);
            // Only the entry for the calling process is checked. The monitor runs in a process
            // whose name ends with ":QoEMonitor".
            if (runningProcess.pid == android.os.Process.myPid()) {
                //This is the current process id
                if( runningProcess.processName!=null && runningProcess.processName.endsWith(":QoEMonitor") ) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isInForeground() {
        boolean isInForeground;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the info for the calling process. Both foreground and visible
        // importance count as in foreground.
        ActivityManager.getMyMemoryState(myProcess);
        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            isInForeground = true;
        } else {
            isInForeground = false;
        }
        return isInForeground;
    }

    /**
     * <p>Starts QoE Monitor</p>
     * <p>The method automatically determines the execution mode for the SDK: will run as Jobservice
     * in Android 8.0+ and as a plain service for earlier Android versions, which do not support
     * Jobservices.</p>
     *
     * @param application   Application usually applicationContext of the host application
     * @param licenceKey The license key issued by Pelnevel
     * @param endpoint API address (host name without scheme)
     * @param probeAddress IP address for the Pelnevel probe to use (in case of missing the default is used)
     * @return true if QoE Monitor was started successfully, false otherwise.
     */
    public static boolean start(Application application, String licenceKey, String endpoint, String probeAddress) {
        return start(application, licenceKey, endpoint, probeAddress, -1, true, null);
    }

    /**
     * <p>Starts QoE Monitor</p>
     * <p>This method will allow to select the execution mode for the SDK: on Android 8.0+ you can
     * set runAsJobService false to run SDK as foreground service. If device runs Android version
     * earlier than 8.0, a plain service is started in any case.</p>
     *
     * @param application   Application usually applicationContext of the host application
     * @param licenceKey The license key issued by Pelnevel
     * @param endpoint API address (host name without scheme)
     * @param probeAddress IP address for the Pelnevel probe to use (in case of missing the default is used)
     * @param runAsJobService Indicates whether SDK should run as jobservice (recommended for Android 8.0+) or as foreground service
     * @return true if QoE Monitor was started successfully, false otherwise.
     */
    public static boolean start(Application application, String licenceKey, String endpoint, String probeAddress, boolean runAsJobService) {
        return start(application, licenceKey, endpoint, probeAddress, -1, runAsJobService, null);
    }

    public static boolean start(Application application, String licenceKey, String endpoint, String probeAddress, Settings settings) {
        // A foreground mode below 1 selects job service mode. settings must be non-null because it
        // is dereferenced here.
        return start(application, licenceKey, endpoint, probeAddress, -1, settings.getRunInForegroundMode()<1, settings);
    }

    /**
     * <p>Starts QoE Monitor</p>
     *
     * @param application   Application usually applicationContext of the host application
     * @param licenceKey The license key issued by Pelnevel
     * @param endpoint API address (host name without scheme)
     * @param probeAddress IP address for the Pelnevel probe to use (in case of missing the default is used)
     * @param probePort The port for the Pelnevel probe to use (in case of missing the default is used)
     * @param runAsJobService Indicates whether SDK should run as JobService (recommended for Android 8.0+) or as foreground service
     * @return true if QoE Monitor was started successfully, false otherwise.
     */
    public static boolean start(Application application, String licenceKey, String endpoint, String probeAddress, int probePort, boolean runAsJobService) {
        return start(application, licenceKey, endpoint, probeAddress, probePort, runAsJobService, null);
    }

    /**
     * <p>Starts QoE Monitor</p>
     * <p>The execution mode is taken from the settings: the service runs as JobService unless
     * foreground mode is requested.</p>
     *
     * @param application   Application usually applicationContext of the host application
     * @param licenceKey The license key issued by Pelnevel
     * @param endpoint API address (host name without scheme)
     * @param probeAddress IP address for the Pelnevel probe to use (in case of missing the default is used)
     * @param probePort The port for the Pelnevel probe to use (in case of missing the default is used)
     * @param settings The settings to use for the Pelnevel service.
     * @return true if QoE Monitor was started successfully, false otherwise.
     */
    public static boolean start(Application application, String licenceKey, String endpoint, String probeAddress, int probePort, Settings settings) {
        return start(application, licenceKey, endpoint, probeAddress, probePort, settings.getRunInForegroundMode()<1, settings);
    }

    private static boolean start(Application application, String licenceKey, String endpoint, String probeAddress, int probePort, boolean runAsJobService, Settings settings)
    {
        Log.d(TAG, "Start 212 called");
        // Refuses to start from inside the monitor process itself and returns false.
        if( isPelnevelProcess(application) ) {
            Log.d(TAG, "Not starting service, caller was own process");
            return false;
        }
        try {
            Context appContext = application.getApplicationContext();
            Intent i = PelnevelSDK.getServiceIntent(appContext);
            i.putExtra("licenseKey", licenceKey);
            i.putExtra("apiURL", "https://" + endpoint);
            i.putExtra("probeURL", probeAddress);
            // API starts mark the settings as changed. Broadcast-triggered restarts send false
            // instead.
            i.putExtra("settingsChanged", true);

            if( settings!=null ) {
                i.putExtra("actionUpdateSettings", true);
                settings.injectSettingsToIntent(i);
            }

            i.putExtra("useDefaultEndpoints", false);
            // The port is sent only when positive, so the -1 from the shorter overloads leaves it
            // unset.
            if( probePort>0 ) i.putExtra("probePort", probePort);
            start(application, i, runAsJobService);
            // True means the intent was handed on without throwing. It does not mean the service
            // is already running.
            return true;
        } catch( Exception e ) {
            Log.i(TAG, "Failed to start Pelnevel SDK");
        }
        return false;
    }

    /**
     * <p>Starts QoE Monitor service with callerIntent.</p>
     * <p>Generally, one of the more simple start methods should be used instead
     * of this method.</p>
     *
     * @param apparna Application context of the host application
     * @param callerIntent An Intent which will be used as a base-Intent for starting
     *                     the actual QoE Monitor service.
     * @param runAsJobService Indicates whether SDK should run as jobservice (recommended for Android 8.0+) or as foreground service
     */
    public static void start(Application apparna, Intent callerIntent, boolean runAsJobService) {
        // The lifecycle listener is kept in a static field and registered only once per process.
        // Later starts reuse it, even when they pass a different Application.
        if( hostApplicationListener==null ) {
            // This handles getting ActivityLifeCycle events of the host application.
            hostApplicationListener = new HostApplicationListener(apparna);
            apparna.registerActivityLifecycleCallbacks(hostApplicationListener);
        }
        callerIntent.putExtra("monitoringEnabled", true);
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android 8.0 a plain service is always used. Requesting non-job mode only
            // turns the notification on.
            callerIntent.putExtra("showNotification", !runAsJobService);
            apparna.startService(callerIntent);
        } else {
            // Store the runAsJobService parameter for later starts of the service.
            SharedPreferences preferences = Util.getJobServicePreferences(apparna);
            try {
                // commit writes synchronously, so the mode is stored before the service or job
                // starts. startFromBroadcastReceiver reads this value to choose between job and
                // foreground mode.
                preferences.edit().putBoolean("runAsJobService", runAsJobService).commit();
            } catch( Exception e ) {
                Log.w(TAG, "Failed to set job service preferences:\n"+e.toString());
            }
            if( runAsJobService ) {
                // In job mode the job is scheduled and the service is also started right away.
                PelnevelAppAnalyzer.scheduleJobService(apparna);
                callerIntent.putExtra("runAsJobService", true);
                try {
                    apparna.startService(callerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "Starting in foreground");
                // Cancels any job left by an earlier job-mode start, so that job does not run
                // alongside the foreground service.
                unscheduleJobService(apparna.getApplicationContext());
                callerIntent.putExtra("runAsJobService", false);
                try {
                    // startForegroundService exists only from Android 8.0, which this branch
                    // guarantees.
                    apparna.startForegroundService(callerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * <p>Method will return an intent that can be sent to QoE Monitor service to control it.</p>
     *
     * @param appContext Application context of the host application
     * @return Intent which can be used start QoE Monitor service.
     */
    public static Intent getServiceIntent(Context appContext) {
        return PelnevelAppAnalyzer.getServiceIntent(appContext);
    }

    /**
     * <p>Function get the Pelnevel db version via logs.</p>
     * <p>Result can be seen in logcat if log-level is set to debug:
     *  "adb shell setprop log.tag.QoE Monitor DEBUG"
     *  "adb shell setprop log.tag.PelnevelReceiver DEBUG"</p>
     * @param appContext Application context of the host application
     */
    public static void queryDBVersion(Context appContext) {
        // The package name is read before switching to the application context. It is passed as
        // the value of the query action.
        String appId = appContext.getApplicationInfo().packageName;
        appContext = appContext.getApplicationContext();
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionDbVersionQuery", appId);
        appContext.startService(i);
    }

    /**
     * <p>Sends ticket to Pelnevel server</p>
     * <p>Method will send the ticket to Pelnevel from the application using Pelnevel SDK.</p>
     *
     * @param appContext Application context of the host application
     * @param ticket Ticket instance with content of the desired ticket
     */
    public static void sendTicket(Context appContext, Ticket ticket) {
        String appId = appContext.getApplicationInfo().packageName;
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionSendTicket", appId);
        i.putExtra("ticket", ticket);
        appContext.startService(i);
    }

    /**
     * <p>Checks whether the Pelnevel service has been disabled</p>
     * <p>The service can be manually disabled by the user or by network. When disabled QoE Monitor
     * service will not start</p>
     *
     * @param appContext Application context of the host application
     * @return true if the service is disabled or blacklisted, false otherwise
     */
    public static boolean isDisabled(Context appContext) {
        try {
            SharedPreferences preferences = Util.getSharedpreferences(appContext);
            // The service counts as disabled if either flag is set: "blacklisted" in the general
            // preferences or "disabled" in the job service preferences.
            boolean disabled = preferences.getBoolean("blacklisted", false);

            preferences = Util.getJobServicePreferences(appContext);
            disabled |= preferences.getBoolean("disabled", false);

            Log.d(TAG, "Service disabled: "+disabled);
            return disabled;
        } catch( Exception e ) {
            Log.w(TAG, e.toString());
        }
        // If the preferences cannot be read, the service is reported as not disabled.
        return false;
    }

    /**
     * <p>Method sends optional values to the Pelnevel service</p>
     * <p>Calls to this method are executed asynchronously, no values will be returned by the call</p>
     *
     * @param appContext Application context of the host application
     * @param value Value to set as a column value (can be null)
     * @param column Column number to set value of, must be between 1-3
     * @return boolean reflecting if the values were sent successfully. False will also be returned
     * for invalid column specified.
     */
    public static boolean setOptional(Context appContext, String value, int column) {
        // Only columns 1..3 are accepted, and they map to the extras "optional1".."optional3". A
        // null value is still sent.
        if (column < 1 || column > 3) {
            return false;
        }

        Log.i(TAG, "Setting optional value " + value + " column: " + column);
        appContext = appContext.getApplicationContext();
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("optionalValues", true);
        i.putExtra("optional" + column, value);
        appContext.startService(i);
        return true;
    }

    /**
     * <p>Calls getLatency(Context, String, int, int, int, int, LatencyListener)
     * with the default port 4500</p>
     *
     * @param appContext Application context of the host application
     * @param hostName Host where the latency is measured to
     * @param samples The number of samples taken
     * @param interval The interval value in milliseconds
     * @param timeout Amount of time to wait for the pong to come from server
     * @param sampleListener The listener that gets the samples provided
     */
    public static void getLatency(Context appContext, String hostName, int samples, int interval, int timeout, final LatencyListener sampleListener) {
        getLatency(appContext, hostName, 4500, samples, interval, timeout, sampleListener);
    }

    /**
     * <p>Method measures latency to a given host using the Pelnevel Echo protocol</p>
     *
     * <p>This is an async call, results will be given via a listener of type LatencyListener,
     * given to this method. The host name given to the method must have the Pelnevel Echo
     * service running for the call to succeed.</p>
     *
     * @param appContext Application context of the host application
     * @param hostName Host where the latency is measured to
     * @param port The port number used to communicate with the host (4500 if out of range)
     * @param samples The number of samples taken
     * @param interval The interval value in milliseconds
     * @param timeout Amount of time to wait for the pong to come from server (in s)
     * @param sampleListener The listener that gets the samples provided
     */
    public static void getLatency(Context appContext, String hostName, int port, int samples, int interval, int timeout, final LatencyListener sampleListener) {
        // Out-of-range arguments are clamped rather than rejected. The port falls back to 4500,
        // samples go to 1..2000, interval to 1..1000 ms and timeout to 1..60 s. For example,
        // samples 5000 becomes 2000 and port 0 becomes 4500.
        if (port < 1 || port > 65535) {
            port = 4500;
        }
        // min 1 sample(s)
        if (samples < 1) {
            samples = 1;
        }
        // max limit of 2000 samples
        if (samples > 2000) {
            samples = 2000;
        }
        // min 1ms interval
        if (interval < 1) {
            interval = 1;
        }
        // max limit 1000 ms
        if (interval > 1000) {
            interval = 1000;
        }
        // min 1 seconds timeout
        if (timeout < 1) {
            timeout = 1;
        }
        // max limit 60 seconds
        if (timeout > 60) {
            timeout = 60;
        }

        // If the connectivity check itself throws, this is only logged and the measurement goes
        // ahead.
        try {
            if (!isNetworkConnected(appContext)) {
                LatencyResult result = new LatencyResult();
                result.error = LatencyResult.Error.NETWORK;
                result.errorMessage = "No network connection";
                // With no network the listener is called at once, on the calling thread, with a
                // NETWORK error, and no EchoClient is created.
                sampleListener.onResult(result);
                return;
            }
        } catch( Exception e ) {
            Log.d(TAG, e.toString());
        }
        // The request time is passed to the client along with the clamped parameters.
        long timestamp = System.currentTimeMillis();
        EchoClient client = new EchoClient(appContext, hostName, port, interval, samples, timeout, sampleListener, timestamp);
        client.start(false);
    }



    /**
     * <p>Calls #setAggressiveMode with empty enabledOn parameter</p>
     *
     * @param appContext Application context of the host application
     * @param enabled Defines whether aggressive mode is run (true) or not (false)
     */
    public static boolean setAggressiveMode(Context appContext, boolean enabled) {
        // -1 means no start time is passed to the service.
        return PelnevelSDK.setAggressiveMode(appContext, enabled, -1);
    }

    /**
     * <p>Method to enable or disable aggressive location update mode</p>
     *
     * <p>Aggressive mode can be used to force more frequent data updates in certain situations.
     * Large amounts of data may get collected in the process due to high frequency of the updates.</p>
     *
     * @param appContext Application context of the host application
     * @param enabled Defines whether aggressive mode is run (true) or not (false)
     * @param enabledOn defines when the aggressive mode should start. Only passed to the service
     *                  when greater than 0
     * @return boolean reflecting whether the settings were sent successfully to the service
     */
    public static boolean setAggressiveMode(Context appContext, boolean enabled, long enabledOn) {
        appContext = appContext.getApplicationContext();
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionAggressiveMode", enabled);
        // The start time is only sent when it is positive.
        if( enabledOn>0 ) {
            i.putExtra("aggressiveModeEnabledOn", enabledOn);
        }
        // Always returns true once the intent has been sent.
        appContext.startService(i);
        return true;
    }

    /**
     * This method is not functional in this version of Pelnevel SDK
     * @param appContext Application context of the host application
     * @param timeInMillis Time interval (in ms) between location updates
     */
    public static void setLocationFrequency(Context appContext, long timeInMillis) {
        appContext = appContext.getApplicationContext();
        Intent i = PelnevelSDK.getServiceIntent(appContext);
    }

    /**
     * <p>Starts QoE Monitor in localmode. This method will start the service only if called when
     * the application is in foreground! If the application is not foreground, this method has no effect.</p>
     *
     * <p>In local mode data will not be send to the Pelnevel server.
     * When local mode is used one needs to ask for android.permission.ACCESS_COARSE_LOCATION
     * and android.permission.ACCESS_FINE_LOCATION permissions.</p>
     *
     * <p>Check data expiration using <code>getDataExpiration()</code> method.</p>
     *
     * @param appContext Application context of the host application
     * @param endpoint Address for the Pelnevel probe to use
     * @param probePort The port for the Pelnevel probe to use
     * @param collectRadioData indicates whether modem/wlan stats collection is enabled (true) or not (false).
     * @param runAsJobService Indicates whether SDK should run as jobservice (recommended for Android 8.0+) or as foreground service
     * @return True if QoE Monitor was started successfully, false otherwise.
     */
    public static boolean start(Context appContext, String endpoint, int probePort,
                                boolean collectRadioData, boolean runAsJobService) {

        Log.d(TAG, "Start 618 called");
        // Local mode starts only while the calling process has foreground or visible importance.
        // Otherwise it returns false.
        if( !isInForeground() ) {
            Log.d(TAG, "App not in foreground, can not start Pelnevel service");
            return false;
        }
        // As with the API start, a call from the monitor process itself is refused.
        if( isPelnevelProcess(appContext.getApplicationContext()) ) {
            Log.d(TAG, "Not starting service, caller was own process");
            return false;
        }
        try {
            SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
            // Uses the values saved by setDataExpiration and setMaximumDatabaseSize, falling back
            // to 7 days and 50,000,000 bytes.
            int dbDataMaxAge = prefs.getInt(dbDataAgeKey, DEFAULT_DATABASE_DATA_AGE);
            int dbDataMaxSize = prefs.getInt(dbDataSizeKey, DEFAULT_DATABASE_SIZE);

            // Datasets not gathered in local mode
            ArrayList<String> omit = new ArrayList<>();
            omit.add("active_app");
            omit.add("active_app_connection");
            omit.add("app_usage");
            omit.add("app_usage_total");
            omit.add("applications");
            omit.add("device");
            omit.add("data_usage");
            omit.add("echo_sample");
            omit.add("event");
            omit.add("gnss");
            omit.add("host_application");
            omit.add("host_activity");
            omit.add("missing_coverage");
            omit.add("probe_sample");
            omit.add("radio_unknown");
            omit.add("sim_card");
            omit.add("status");
            omit.add("traffic_sample");

            // We can omit radiodata if collectRadioData is false.
            if( !collectRadioData ) {
                omit.add("radio_gsm");
                omit.add("radio_lte");
                omit.add("radio_nr");
                omit.add("radio_wcdma");
                omit.add("radio_wifi");
            }

            Log.d(TAG, "Getting service intent");
            // Start Pelnevel Service with added flags
            final Intent svcIntent = PelnevelSDK.getServiceIntent(appContext.getApplicationContext());
            svcIntent.putExtra("settingsChanged", true);
            svcIntent.putExtra("localMode", true);
            svcIntent.putExtra("collectRadioData", collectRadioData);
            // Sends blacklisted as false explicitly on every local-mode start.
            svcIntent.putExtra("blacklisted", false);
            svcIntent.putExtra("probeURL", endpoint);
            svcIntent.putExtra("probePort", probePort);
            svcIntent.putExtra("dbMaxAge", dbDataMaxAge);
            svcIntent.putExtra("dbMaxSize", dbDataMaxSize);
            svcIntent.putStringArrayListExtra("datasetsToOmit", omit);
            svcIntent.putExtra("useDefaultEndpoints", false);

            // Creates the executor and the main-thread handler used below, both on first use only.
            initializeExecutor();

            // Runs on the single-thread executor so the wait stays off the main thread. It polls
            // once per second while serviceTerminating is true and keeps polling after an
            // interrupt. Any getData request queued meanwhile waits behind this loop.
            executor.execute(() -> {
                while (serviceTerminating) {
                    try {
                        Log.i("QoE monitor", "Service terminating, waiting for completion before starting the service again");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The actual start is posted to the main thread.
                // appContext.getApplicationContext() must be an Application for the cast.
                handler.post(() -> {
                    Log.d("QoE Monitor", "Starting pelnevel service...");
                    start((Application)appContext.getApplicationContext(), svcIntent, runAsJobService);
                });
            });

            Log.d(TAG, "Service start..");
            // True means the start was queued. The service itself is started later on the main
            // thread, after any termination in progress has finished.
            return true;
        } catch( Exception e ) {
            Log.i("QoE monitor", "Failed to start");
        }
        return false;
    }

    /**
     * <p>Method sets the days the data is kept in the local storage for before being expired.</p>
     *
     * <p>Value set here must be at least 7 days</p>
     *
     * @see #deleteData(Context, long, long, DataListener)
     *
     * @param appContext Application context of the host application
     * @param daysDataIsStored Value of days (min. 7) to keep data in the device storage before it
     *                         is expired. With the default value, data older than 7 days
     *                         is expired.
     */
    public static void setDataExpiration(Context appContext, int daysDataIsStored) {
        // Clamps the age to 7..24 days. Integer.MAX_VALUE / 86,400,000 is 24, so 24 days is
        // 2,073,600,000 ms and does not overflow. For example, 30 is stored as 24.
        if( daysDataIsStored < 7 ) daysDataIsStored = 7;
        // Keep the value in milliseconds within int range
        if( daysDataIsStored > Integer.MAX_VALUE / (24 * 60 * 60 * 1000) ) daysDataIsStored = Integer.MAX_VALUE / (24 * 60 * 60 * 1000);
        int timeDataIsStored = daysDataIsStored * 24 * 60 * 60 * 1000;
        SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
        // Stored in milliseconds, which the local-mode start reads as its database maximum age.
        prefs.edit().putInt(dbDataAgeKey, timeDataIsStored).apply();

        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionSetDbMaxAge", timeDataIsStored);
        appContext.startService(i);
    }

    /**
     * Stores the location update interval and sends it to the service.
     * @param appContext Application context of the host application
     * @param updateFrequencyMilliseconds Time interval (in ms) between location updates
     */
    public static void setLocationUpdateInterval(Context appContext, int updateFrequencyMilliseconds) {
        SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
        // Stored, and also sent to the service in case it is already running.
        prefs.edit().putInt("locationUpdateFrequency", updateFrequencyMilliseconds).apply();
        // If service running, update live
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionLocationUpdateFrequency", updateFrequencyMilliseconds);
        appContext.startService(i);
    }

    /**
     * Returns the number of days the data is kept in the local storage in local mode.
     * @param appContext Application context of the host application
     * @return days data is kept in local storage
     */
    public static int getDataExpiration(Context appContext) {
        SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
        int ageInMillis = prefs.getInt(dbDataAgeKey, DEFAULT_DATABASE_DATA_AGE);
        // Converts the stored milliseconds back to whole days, so the default 604,800,000 ms gives
        // 7. The division truncates any fraction of a day.
        return ageInMillis / 24 / 60 / 60 / 1000;
    }

    /**
     * <p>Method sets maximum database size for data to be kept. Value given to this method is allocated
     * to database set for the Pelnevel service on the device disc.</p>
     *
     * <p>The amount of space set is silently limited to the range 10MB-2GB.</p>
     *
     * @param appContext Application context of the host application
     * @param maxSizeInMB max desired database size in megabytes
     */
    public static void setMaximumDatabaseSize(Context appContext, int maxSizeInMB) {
        // Set maximum size to range 10-2147MB so the size in bytes fits an int
        if (maxSizeInMB < 10) {
            maxSizeInMB = 10;
        }
        if (maxSizeInMB > Integer.MAX_VALUE / 1000000) {
            maxSizeInMB = Integer.MAX_VALUE / 1000000;
        }
        int databaseSize = maxSizeInMB * 1000000;
        SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
        prefs.edit().putInt(dbDataSizeKey, databaseSize).apply();
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        // getMaximumDatabaseSize converts the stored bytes back to megabytes.
        i.putExtra("actionSetDbMaxSize", databaseSize);
        appContext.startService(i);
    }

    /**
     * <p>getMaximumDatabaseSize returns the max amount of space allocated for Pelnevel
     * service's database.</p>
     *
     * @param appContext Application context of the host application
     * @return Returns maximum storage space for the database in megabytes.
     */
    public static int getMaximumDatabaseSize(Context appContext) {
        SharedPreferences prefs = getPelnevelSDKPrefs(appContext);
        int databaseSize = prefs.getInt(dbDataSizeKey, DEFAULT_DATABASE_SIZE);
        return databaseSize / 1000000;
    }

    /**
     * SessionListeners are invoked whenever a measurement session is finished. It is a one way line of communication from QoE Monitor to host application.
     * @param appContext Application context of the host application
     * @param listener This is the listener that needs to be added for receiving callback from QoE Monitor.
     */
    public static void registerSessionCallback(Context appContext, SessionListener listener) {
        // The list is created on first registration. A listener already in the list, by equals, is
        // not added again.
        if( sessionListeners==null ) sessionListeners = new ArrayList<>();
        if( !sessionListeners.contains(listener) ) sessionListeners.add(listener);
        InternalBroadcastReceiver.getInstance().registerAction(appContext, InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
    }

    /**
     * Remove SessionListener previously registered with QoE Monitor.
     * @param appContext Application context of the host application
     * @param listener This is the listener that needs to be removed from getting callbacks
     */
    public static void unregisterSessionCallback(Context appContext, SessionListener listener) {
        // With no listeners registered, nothing is removed and the receiver action is left as it
        // is.
        if (sessionListeners == null || sessionListeners.size() == 0) {
            return;
        }
        try {
            sessionListeners.remove(listener);
        } catch( Exception e ) {
            Log.d(TAG, e.toString());
        }

        // The session-finished action is unregistered only once the last listener has been
        // removed.
        if( sessionListeners.size()==0 )  {
            InternalBroadcastReceiver.getInstance().unregisterAction(appContext, InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
        }
    }

    /**
     * Method to get collected data from the database. This is done async on a background executor using
     * CombinedResultHandler for data retrieving and data merging; the listener is called on the main thread.
     * @param appContext Application context of the host application
     * @param startTime to indicate start of the selection range, can be set to 0 to get all data entries from the start
     * @param endTime to indicate end of the selection range, can be set to Long.MAX_VALUE to get all data entries until now
     * @param listener Listener that should receive the data when it is available
     */
    public static void getData(Context appContext, long startTime, long endTime, final DataListener listener) {
        // Reads on the shared single-thread executor and calls the listener on the main thread
        // through the handler.
        initializeExecutor();
        executor.execute(() -> {
            CombinedResultHandler dbf = new CombinedResultHandler();
            String jsonArray = dbf.getCombinedResult(appContext, startTime, endTime);
            handler.post(() -> listener.onData(jsonArray, startTime, endTime));
        });
    }

    /**
     * Method for deleting data from database.
     * @param appContext Application context of the host application
     * @param startTime Start time to indicate start of the selection range.
     * @param endTime End time to indicate end of the selection range.
     * @param listener DataListener callback instance whose onDataDeleted-method will be called with the result data.
     */
    public static void deleteData(Context appContext, long startTime, long endTime, DataListener listener) {
        // Unlike getData, this runs on the calling thread, and the listener is called before the
        // method returns.
        CombinedResultHandler crh = new CombinedResultHandler();
        int rowsDeleted = crh.deleteCombinedResultRows(appContext, startTime, endTime);
        listener.onDataDeleted(rowsDeleted, startTime, endTime);
    }


    /**
     * <p>Starts QoE Monitor from broadcast receiver. Used only internally by Pelnevel, so should
     * never be used directly.</p>
     * @param appContext Application context of the host application
     */
    static void startFromBroadcastReceiver(Context appContext) {
        // Skips the start if the service is disabled or blacklisted, as reported by isDisabled().
        if( isDisabled(appContext) ) {
            Log.i(TAG, "Pelnevel service is disabled/blacklisted. Won't be started");
            return;
        }
        Log.i(TAG, "Starting QoE monitor");
        Context context = appContext.getApplicationContext();
        SharedPreferences prefs = Util.getJobServicePreferences(context);

        final Intent svcIntent = PelnevelSDK.getServiceIntent(appContext);
        // Unlike the public starts, this start sends settingsChanged as false.
        svcIntent.putExtra("settingsChanged", false);
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            svcIntent.putExtra("runAsJobService", false);
                try {
                    appContext.startService(svcIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else {
            // If no mode was ever stored, or the read fails, job mode is used.
            boolean runAsJobService = true;
            try {
                runAsJobService = prefs.getBoolean("runAsJobService", runAsJobService);
            } catch( Exception e ) {
                Log.w(TAG, e.toString());
            }
            // In job mode this path only schedules the job and does not start the service
            // directly, unlike start(Application, Intent, boolean).
            if( runAsJobService ) {
                Log.i(TAG, "Re-scheduling Job");
                PelnevelAppAnalyzer.scheduleJobService(appContext);
            } else {
                Log.i(TAG, "Starting in foreground");
                svcIntent.putExtra("runAsJobService", false);
                appContext.startForegroundService(svcIntent);
            }
        }
    }

    /**
     * <p>Shows Pelnevel HUD over the host application</p>
     *
     * <p>Pelnevel HUD can be used to display status information about QoE Monitor
     * over the host application.</p>
     *
     * <p>HUD is an extra that is not intended to be used in production code.</p>
     *
     * @param appContext Application context of the host application
     * @param show When true show HUD (state 3), false close HUD
     */
    public static void showHud(Context appContext, boolean show) {
        // true maps to state 3. false maps to -1, which the int overload turns into 0.
        int hudState = 3;
        if(!show) hudState = -1;
        showHud(appContext, hudState);
    }

    /**
     * <p>Shows Pelnevel HUD over the host application.</p>
     *
     * <p>Pelnevel HUD can be used to display status information about QoE Monitor
     * over the host application.</p>
     *
     * <p>HUD is an extra that is not intended to be used in production code.</p>
     *
     * @param appContext Application context of the host application
     * @param hudState In which state the HUD is displayed (1-6, other values turn the HUD off).
     */
    public static void showHud(Context appContext, int hudState) {
        // HUD states are 1-6, anything else turns the HUD off
        if (hudState < 1 || hudState > 6) {
            hudState = 0;
        }
        Intent i = PelnevelSDK.getServiceIntent(appContext);
        i.putExtra("actions", true);
        i.putExtra("actionShowHUD", hudState);
        appContext.startService(i);
    }

    /**
     * Cancels only pending jobs that jobServiceScheduled matches. Other jobs of the host
     * application are left alone.
     */
    protected static void unscheduleJobService(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for( JobInfo job : jobs ) {
            Log.d(TAG, "PendingJob.getService().getClassName(): "+job.getService().getClassName());
            Log.d(TAG, "PendingJob.getService().getShortClassName(): "+job.getService().getShortClassName());
            Log.d(TAG, "PendingJob.getService().getPackageName(): "+job.getService().getPackageName());
            if( job.getService()!=null && job.getService().getShortClassName()!=null && job.getService().getShortClassName().endsWith("PelnevelJobService")) {
            }

            if( jobServiceScheduled(job, context) ) {
                scheduler.cancel(job.getId());
            }
        }
    }

    private static void initializeExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            handler = new Handler(Looper.getMainLooper());
        }
    }

    private static boolean jobServiceScheduled(JobInfo pendingJob, Context context) {
        String jClassName = pendingJob.getService().getClassName();
        String jPackageName = pendingJob.getService().getPackageName();

        Log.d(TAG, "JobInfo: className: "+jClassName+", packageName: "+jPackageName);
        // Matches on the full class name, and also requires the job's package to equal this
        // context's package.
        return jClassName != null && jPackageName != null && jClassName.equals("com.pelnevel.appanalyzer.PelnevelJobService")
                && jPackageName.equals(context.getPackageName());
    }

    private static SharedPreferences getPelnevelSDKPrefs(Context appContext) {
        // The preferences are cached after the first call, and later calls ignore the context they
        // are given.
        if( pelnevelSDKPrefs==null ) {
            pelnevelSDKPrefs = appContext.getSharedPreferences("pelnevelSDKPrefs", Context.MODE_PRIVATE);
        }
        return pelnevelSDKPrefs;
    }

    private static boolean isNetworkConnected(Context applicationContext) {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * <p>Returns the value of current SDK version in use</p>
     *
     * <p>The version string is in the format: major.minor.patch</p>
     *
     * @return The version number of the current Pelnevel SDK
     */
    public static String getVersion() {
        return "2.6.14";
    }
}
