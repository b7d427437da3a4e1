/*
 * Static control surface for a background monitoring service in the host app. Most operations
 * build an explicit intent to PelnevelService, add extras such as "actions", "settings" or
 * "optionalValues", and deliver it with startService, startForegroundService or by scheduling
 * PelnevelJobService through JobScheduler. startTracker chooses the delivery path. It stores the
 * requested mode under "runAsJobService" in the job-service preferences, then on Android O and
 * later either schedules the job or starts a foreground service, cancelling an earlier job when it
 * switches modes. Pending jobs are found by service class name, so scheduleJobService adds one
 * only when none is pending. getWifiConnectionInfo reads the current WiFi link and runs an
 * AsyncTask that times bursts of UDP datagrams sent to the gateway, with a static flag allowing
 * one measurement at a time.
 */
package com.pelnevel.appanalyzer;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Base64;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

/**
 * Every member is static and the private constructor blocks instances, so the listener and the
 * speed-task flag below exist once per process.
 */
public class PelnevelAppAnalyzer {

    private static String TAG = "PelnevelAppAnalyzer";
    private static Messenger receivingMessenger;
    /**
     * Set by startTracker(Application, ...) the first time it runs in a process; once it is
     * non-null, later starts do not register the lifecycle callbacks again.
     */
    static HostApplicationListener hostApplicationListener;
    /**
     * True from the start of getWifiConnectionInfo until the task's onPostExecute, or until the
     * WiFi check fails; a call made while it is true returns without ever invoking its listener.
     */
    private static boolean wifiSpeedTaskRunning = false;

    /**
     * Result listener interface
     * @param <T>
     */
    @Deprecated
    interface ResultListener<T> {
        /**
         * Called on the main thread from WifiSpeedTask.onPostExecute, with the same info object
         * the caller's request filled in.
         */
        void onResult(T result);
    }

    /**
     * Incoming message handler
     */
    private static class IncomingMessageHandler extends Handler {
    }

    /**
     * Private constructor, prevents instantiation
     */
    private PelnevelAppAnalyzer() {
    }

    /**
     * Returns false without starting anything when called from the Pelnevel process itself. Any
     * exception is swallowed and also reported as false.
     */
    static boolean start(Application application, String licenceKey, boolean useGooglePlayServices) {
        try {
            // Application.onCreate runs in every process of the app, including the one
            // isPelnevelProcess recognises, so this guard keeps that process from starting the
            // service itself.
            if(isPelnevelProcess(application)) {
                Log.d(TAG, "Not starting service, caller was Pelnevel process");
                return false;
            }
            Intent intent = getServiceIntent(application.getApplicationContext());
            intent.putExtra("licenseKey", licenceKey);
            intent.putExtra("useDefaultEndpoints", true);
            // startTracker later overwrites showNotification with !runAsJobService, which is this
            // same useGooglePlayServices value, so the two settings agree.
            intent.putExtra("showNotification", !useGooglePlayServices);
            // useGooglePlayServices is passed on as runAsJobService, and showNotification false
            // becomes the default for bandwidthStatistics. Example: on Android O with true, the
            // job is scheduled and no notification is requested; with false, a foreground service
            // is started.
            startTracker(application, false, useGooglePlayServices, intent);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "Failed to start QoE monitor");
            return false;
        }
    }

    /**
     * Starts with an intent the caller built; startTracker marks it settingsChanged and adds
     * monitoringEnabled, showNotification and runAsJobService on top of the caller's extras.
     */
    static boolean start(Application application, boolean useGooglePlayServices, Intent intent) {
        Log.d(TAG, "start: " + Util.getProcessName(application));
        try {
            startTracker(application, false, useGooglePlayServices, intent);
            return true;
        } catch (Exception e) {
            Log.i(TAG, "Failed to start QoE monitor");
            return false;
        }
    }

    static boolean start(Application application, String licenceKey, String rawMeasurementsUrl, String resultsUrl, boolean useGooglePlayServices) {
        // Custom endpoints go through PelnevelSDK.start rather than the intent path used by the
        // overloads above.
        return PelnevelSDK.start(application, licenceKey, rawMeasurementsUrl, resultsUrl, useGooglePlayServices);
    }

    static boolean setNotificationSettings(Context context, String notificationTitle, Integer resourceId, Integer visibilityPriority, String settingsActivity) {
        try {
            SharedPreferences preferences = Util.getNotificationPeferences(context.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            // Each null argument leaves its stored preference untouched, so callers can change a
            // single field; commit writes synchronously before true is returned, and only
            // IllegalStateException yields false.
            if(notificationTitle != null)
                editor.putString("notificationTitle", notificationTitle);
            if(resourceId != null)
                editor.putInt("notificationIcon", resourceId);
            if(visibilityPriority != null)
                editor.putInt("notificationType", visibilityPriority);
            if(settingsActivity != null) {
                editor.putString("settingsActivity", settingsActivity);
            }
            editor.commit();
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    /**
     * Sends a new license key to the service.
     * @param context
     * @param key New license key
     */
    static void setLicenceKey(Context context, String key) {
        Log.d(TAG, "Setting licence key");
        // The intent carries both the settings and the actions extras, with the new key under
        // actionSetLicenceKey.
        Intent intent = getSettingsIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionSetLicenceKey", key);
        context.startService(intent);
    }

    static String getInstallationId(Context context) {
        // Shared preferences must be initialised with a context before Util can read the
        // installation id; getInstallationNumber needs the same step.
        Util.initializeSharedPreferences(context);
        return Util.getInstallationId();
    }

    static int getInstallationNumber(Context context) {
        Util.initializeSharedPreferences(context);
        return Util.getInstallationNumber();
    }

    static String getLicenseKey() {
        return Util.getLicenseKey();
    }

    static void send(Context context) {
        Context appContext = context.getApplicationContext();
        // Plain service intent with only the action extras, without the settings extra that
        // setLicenceKey, disable and enable add.
        Intent intent = getServiceIntent(appContext);
        intent.putExtra("actions", true);
        intent.putExtra("actionSendNow", true);
        appContext.startService(intent);
    }

    static void showNotification(Context context, boolean show) {
        // On Android O and later the notification follows the run mode chosen in startTracker
        // (showNotification = !runAsJobService), so this toggle does nothing there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intent intent = getServiceIntent(appContext);
        intent.putExtra("actions", true);
        intent.putExtra("actionShowNotification", show);
        appContext.startService(intent);
    }

    static void disable(Context context) {
        Log.d(TAG, "disable called");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cancelling first means no PelnevelJobService job stays pending once the blacklist
            // action has been sent.
            unscheduleJobService(context);
        }
        Intent intent = getSettingsIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionBlacklist", true);
        context.startService(intent);
    }

    static void enable(Context context) {
        Log.d(TAG, "enable called");
        // Clears the flag that PelnevelSDK.disable sets for isDisabled().
        Util.getJobServicePreferences(context).edit().putBoolean("disabled", false).apply();
        Intent intent = getSettingsIntent(context);
        intent.putExtra("actions", true);
        intent.putExtra("actionBlacklist", false);
        context.startService(intent);
    }

    private static void startTracker(Application application, boolean showNotification, boolean runAsJobService, Intent intent) {
        Context appContext = application.getApplicationContext();
        // Assignment and registration happen in one step, so the lifecycle callbacks are
        // registered at most once per process.
        if(hostApplicationListener == null) {
            application.registerActivityLifecycleCallbacks(hostApplicationListener = new HostApplicationListener(appContext));
        }
        // This ensures that we can detect app is being brought to the foreground

        startTracker(appContext, showNotification, runAsJobService, intent);
    }

    static void startTracker(Context context, boolean showNotification, boolean runAsJobService, Intent intent) {

        Context appContext = context.getApplicationContext();
        // The mode stored by the previous start is read before the new one is written, so the
        // Android O branches can tell whether a job scheduled earlier has to be cancelled.
        SharedPreferences jobServicePreferences = Util.getJobServicePreferences(appContext);
        boolean runningAsJobService = false;
        // Without the key, for example on the very first start, the previous mode counts as
        // foreground (false).
        if (jobServicePreferences.contains("runAsJobService")) {
            runningAsJobService = jobServicePreferences.getBoolean("runAsJobService", false);
        }

        // A start without an intent keeps the stored settings.
        if (intent == null) {
            intent = getServiceIntent(appContext);
        } else {
            intent.putExtra("settingsChanged", true);
        }
        intent.putExtra("monitoringEnabled", true);
        // A bandwidthStatistics value set by the caller is kept; only when it is missing does
        // showNotification supply it.
        if (!intent.hasExtra("bandwidthStatistics")) {
            intent.putExtra("bandwidthStatistics", showNotification);
        }

        SharedPreferences.Editor editor = jobServicePreferences.edit();
        editor.putBoolean("runAsJobService", runAsJobService);
        // commit writes synchronously, so the new mode is stored before the service is started
        // below.
        editor.commit();

        // Overwrites any value the caller put here: job mode asks for no notification, foreground
        // and plain service modes ask for one.
        intent.putExtra("showNotification", !runAsJobService);
        // Example: O and later with runAsJobService true schedules the job and also tries a plain
        // start; O and later with false starts a foreground service after cancelling a job if the
        // stored mode was true; below O it is a plain startService either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && runAsJobService) {
            startServiceAsAJobServiceOnAndroidOAndLater(appContext, intent, runningAsJobService);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceAsAForegroundServiceOnAndroidOAndLater(appContext, intent, runningAsJobService);
        } else {
            intent.putExtra("runAsJobService", false);
            appContext.startService(intent);
        }
    }

    static void startTrackerFromBroadcastReceiver(Context context) {
        Log.i(TAG, "Starting QoE monitor");

        // Follows the mode stored by startTracker without writing it.
        SharedPreferences jobServicePreferences = Util.getJobServicePreferences(context.getApplicationContext());
        Intent intent = PelnevelAppAnalyzer.getServiceIntent(context);
        // settingsChanged false marks this as a restart with the stored settings, not a change of
        // settings.
        intent.putExtra("settingsChanged", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing key defaults to true here, unlike startTracker's default of false, so a
            // device that never stored a mode gets the scheduled job.
            if (jobServicePreferences.getBoolean("runAsJobService", true)) {
                Log.i(TAG, "Re-scheduling Job");
                PelnevelAppAnalyzer.scheduleJobService(context);
            } else {
                Log.i(TAG, "Starting in foreground");

                // false because the stored mode is already foreground, so there is no job to
                // cancel.
                startServiceAsAForegroundServiceOnAndroidOAndLater(context, intent, false);
            }
        } else {
            intent.putExtra("runAsJobService", false);
            context.startService(intent);
        }
    }

    private static void startServiceAsAJobServiceOnAndroidOAndLater(Context context, Intent intent, boolean runningAsJobService) {

        intent.putExtra("runAsJobService", true);
        // The job is scheduled before startService, so if the immediate start fails, the job can
        // still start monitoring later.
        PelnevelAppAnalyzer.scheduleJobService(context);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // On Android O and later, startService from an app in the background throws
            // IllegalStateException; it is only logged because the job scheduled above covers that
            // case.
            Log.e(TAG, e.toString());
        }
    }

    private static void startServiceAsAForegroundServiceOnAndroidOAndLater(Context context, Intent intent, boolean runningAsJobService) {
        if (runningAsJobService) {
            // Switching from job mode to foreground mode cancels the pending job, so both paths do
            // not start monitoring.
            PelnevelAppAnalyzer.unscheduleJobService(context);
        }
        intent.putExtra("runAsJobService", false);
        // The platform requires a service started this way to call startForeground within a short
        // time.
        context.startForegroundService(intent);
    }

    protected static void unscheduleJobService(Context context) {
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels every pending job that targets PelnevelJobService in this package, whatever its
        // id.
        for (JobInfo jobInfo : js.getAllPendingJobs()) {
            if (jobServiceScheduled(jobInfo, context)) {
                js.cancel(jobInfo.getId());
            }
        }
    }

    private static boolean jobServiceScheduled(JobInfo jobInfo, Context context) {
        // The component the job targets; both its class and its package must match for the job to
        // count as this module's.
        String className = jobInfo.getService().getClassName();
        String packageName = jobInfo.getService().getPackageName();

        Log.d(TAG, "JobInfo: className: " + className + ", packageName: " + packageName);
        // Matching is by class-name string, not job id, because ids are random. This literal must
        // follow any rename of PelnevelJobService.
        return (className.equals("com.pelnevel.appanalyzer.PelnevelJobService") && packageName.equals(context.getPackageName()));
    }

    static Intent getServiceIntent(Context context) {
        // Explicit component in the caller's own package, so the intent reaches only this app's
        // PelnevelService.
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), PelnevelService.class.getName());
        return intent;
    }

    /**
     *
     * @param context
     * @param localProcessOnly True to only count the service of the current package
     * @return True if the QoE monitor service is running (in the current package only, if localProcessOnly is set)
     */
    static boolean isPelnevelServiceRunning(Context context, boolean localProcessOnly) {

        String thisClassName = PelnevelService.class.getName(); // "com.pelnevel.appanalyzer.PelnevelService";

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager == null)
                return false;

            // On Android O and later the platform returns only the caller's own services from
            // getRunningServices.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                String className = service.service.getClassName();
                if (thisClassName.equals(className)) {
                    // Example: with localProcessOnly true, a PelnevelService running under another
                    // package is skipped; with false, the first class-name match returns true.
                    if(localProcessOnly && service.service.getPackageName().equals(context.getPackageName()))
                        return true;
                    else if(!localProcessOnly)
                        return true;
                }
            }

        } catch(Exception ex) {
            // Any failure while querying is logged, and the method falls through to report the
            // service as not running.
            Log.w(TAG, ex.toString());
        }

        return false;
    }

    private static Intent getSettingsIntent(Context context) {
        Intent intent = getServiceIntent(context);
        intent.putExtra("settings", true);
        return intent;
    }

    /**
     * Sends a stop action to the service
     * @param context
     */
    static void stopService(Context context) {
        sendAction(context, "actionStop", true);
    }

    private static void stopService(Context context, Intent intent) {
        sendAction(context, "actionStop", true);
    }

    /**
     * Fetches the WiFi connection info from wifiManager. Also calculates speed
     * to gateway before providing result to listener.
     * @param context Android context
     * @param listener ResultListener
     */
    static void getWifiConnectionInfo(Context context, final ResultListener<WifiConnectionInfo> listener) {
        // A second call while a measurement is pending returns at once and its listener is never
        // called.
        if(wifiSpeedTaskRunning)
            return;
        wifiSpeedTaskRunning = true;
        // Check that we have at least WiFi connection
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected WiFi network starts a measurement; otherwise the flag is cleared and
        // the listener is not called.
        if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final WifiConnectionInfo info = new WifiConnectionInfo();

            // Calculate speed to gateway
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // DHCP reports the gateway as an int; the resulting address both fills gatewayIp and
            // is the target of the datagrams.
            final InetAddress address = Util.intAddressToInetAddress(dhcpInfo.gateway);

            info.gatewayIp = address.getHostAddress();
            info.frequency = wifiInfo.getFrequency();
            info.linkSpeed = wifiInfo.getLinkSpeed();
            info.signalStrength = wifiInfo.getRssi();
            String ssid = wifiInfo.getSSID();
            // getSSID wraps a UTF-8 name in double quotes; example: "\"Home\"" becomes Home. A
            // name without both quotes is kept as it is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.lastIndexOf("\""));
            }
            info.SSID = ssid;

            // The task fills throughput and goodput on a worker thread and then hands this same
            // info object to the listener.
            WifiSpeedTask task = new WifiSpeedTask(address, info, listener);
            task.execute();
        } else {
            wifiSpeedTaskRunning = false;
        }
    }

    /**
     * Schedule job service
     * @param context Android context
     */
    static void scheduleJobService(Context context) {
        /*
            Make sure that we have only one instance of job service running
         */
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : js.getAllPendingJobs()) {
            if (jobServiceScheduled(jobInfo, context)) {
                Log.i(TAG, "QoE monitor job already scheduled");
                return;
            }
        }
        ComponentName serviceName = new ComponentName(context, PelnevelJobService.class);
        Random random = new Random();
        // A random id in [0, Integer.MAX_VALUE) is enough because lookups never use the id;
        // jobServiceScheduled matches by class name.
        int jobId = random.nextInt(Integer.MAX_VALUE);
        // The job runs on any network and retries with a linear backoff starting at 10000 ms.
        // setPersisted keeps it across reboots, which the platform allows only with the
        // RECEIVE_BOOT_COMPLETED permission.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setPersisted(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later the job repeats at the shortest period and flex the platform
            // allows; below N it runs once.
            jobBuilder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
        }
        js.schedule(jobBuilder.build());
        Log.i(TAG, "QoE monitor job scheduled");
    }

    /**
     * WifiSpeedTask performs messaging and speed measuring of WiFi link off the main thread
     */
    private static class WifiSpeedTask extends AsyncTask<Void, Void, WifiConnectionInfo> {

        private WifiConnectionInfo wifiConnectionInfo;
        /**
         * Result listener for calculated connection info
         */
        private ResultListener<WifiConnectionInfo> listener;

        /**
         * Gateway address
         */
        private InetAddress address;

        /**
         * Port used for speed measurements
         */
        private final static int PORT = 5000;
        /**
         * Bytes per datagram; also the factor behind goodput, since 1000 bytes are 8 kilobits.
         */
        private final static int MESSAGE_SIZE = 1000;
        /**
         * A burst is kept as a sample only once sending it takes longer than this.
         */
        private final static int MAX_DURATION = 250; // ms

        /**
         * Constructor
         * @param listener a callback object
         */
        public WifiSpeedTask(InetAddress address, WifiConnectionInfo wifiConnectionInfo, ResultListener<WifiConnectionInfo> listener) {
            this.listener = listener;
            this.wifiConnectionInfo = wifiConnectionInfo;
            this.address = address;
        }

        @Override
        protected WifiConnectionInfo doInBackground(Void... params) {

            // speeds collects goodput from packet counts and throughput collects rates from the
            // system transmit counters, at most one entry each per try.
            ArrayList<Double> speeds = new ArrayList<>();
            ArrayList<Double> throughput = new ArrayList<>();


            byte[] buffer = new byte[MESSAGE_SIZE];
            // Only the time taken to hand the datagrams to the socket is measured; nothing is read
            // back.
            new Random().nextBytes(buffer);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, PORT);
                socket.setBroadcast(true);
                long startTotal, endTotal, durationTotal;
                long txBytesStart, txBytesEnd, txBytesDiff;
                // Carried across tries, so each try resumes from the count that last went over
                // MAX_DURATION instead of starting again at 500.
                int send_count = 500;
                // Each try raises the message count until sending takes longer than MAX_DURATION
                for (int tries = 0; tries < 3; tries++) {
                    // Example: if 500 and 1000 packets each finish within 250 ms and 1500 take 300
                    // ms, the first try records the 1500-packet burst and the next two tries start
                    // at 1500.
                    for (int count = send_count; count < 100000; count += 500) {
                        startTotal = SystemClock.elapsedRealtime();
                        // Total minus mobile transmit bytes approximates the bytes sent on
                        // non-mobile interfaces, such as WiFi, during the burst.
                        txBytesStart = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
                        for (int ii = 0; ii < count; ii++) {
                            socket.send(packet);
                        }
                        endTotal = SystemClock.elapsedRealtime();
                        txBytesEnd = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
                        durationTotal = (endTotal - startTotal);
                        txBytesDiff = txBytesEnd - txBytesStart;
                        // Bytes × 8 / 1000 gives kilobits, and kilobits per millisecond equal
                        // megabits per second. Example: 1200000 bytes in 300 ms gives 9600 / 300 =
                        // 32 Mbit/s.
                        double megabitsPerSecond = (txBytesDiff * 8.0) / 1000.0 / ((double) durationTotal);
                        // Payload rate from the count alone: each datagram is 8 kilobits, so count
                        // × 8 / ms is in Mbit/s. Example: 1500 packets in 300 ms gives 12000 / 300
                        // = 40 Mbit/s.
                        double goodput = count * 8.0 / ((double) durationTotal);
                        // Bursts of 250 ms or less are dropped, including any with zero duration
                        // whose rates were divided by zero.
                        if (durationTotal > MAX_DURATION) {
                            speeds.add(goodput);
                            throughput.add(megabitsPerSecond);
                            send_count = count;
                            break;
                        }
                    }
                }
            } catch(Exception ex) {
                // An exception ends every remaining try; the samples gathered before it are still
                // averaged below.
                Log.w(TAG, ex.toString());
            } finally {
                // Closed in every case, whether the loops finish or throw.
                if(socket != null)
                    socket.close();
            }

            // Each value is the plain mean of up to three samples, one per try that went over
            // MAX_DURATION.
            wifiConnectionInfo.throughput = getAverageSpeed(throughput);
            wifiConnectionInfo.goodput = getAverageSpeed(speeds);

            return wifiConnectionInfo;
        }

        double getBestSpeed(ArrayList<Double> speeds) {
            double best = 0.0;
            double prev = Double.MAX_VALUE;
            for (int ii  = 0; ii < speeds.size(); ii++) {
                double current = speeds.get(ii);
                double average_difference = 0.0;
                for (double comparison: speeds) {
                    average_difference += Math.abs(current - comparison);
                }
                average_difference /= speeds.size();
                if (average_difference < prev) {
                    prev = average_difference;
                    best = current;
                }
            }
            return best;
        }

        double getAverageSpeed(ArrayList<Double> speeds) {
            double total = 0;
            for (double value: speeds) {
                total += value;
            }
            // An empty list divides 0.0 by 0, which yields NaN rather than an exception.
            total /= speeds.size();
            return total;
        }

        @Override
        protected void onPostExecute(WifiConnectionInfo wifiConnectionInfo) {
            // The flag is cleared only after the listener returns, so a new getWifiConnectionInfo
            // call made inside onResult returns without measuring.
            listener.onResult(wifiConnectionInfo);
            wifiSpeedTaskRunning = false;
        }
    }

    static boolean isPelnevelProcess(Context context) {
        return PelnevelSDK.isPelnevelProcess(context);
    }

    static boolean setOptional(Context context, String value, int position) {
        return PelnevelSDK.setOptional(context, value, position);
    }

    static boolean isDisabled(Context context) {
        return PelnevelSDK.isDisabled(context);
    }

    static boolean setOptionalBase64(Context context, String data, int position) {
        // Only positions 1 to 3 are accepted; any other position returns false without contacting
        // the service.
        if (position < 1 || position > 3)
            return false;

        String encoded = "";
        try {
            // Base64.DEFAULT wraps lines and ends with a newline; for example, "ab" becomes
            // "YWI=\n". A null data throws inside the try, which leaves encoded empty.
            encoded = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            Log.w("QoEMonitor", "Failed to Base64 encode optional string");
        }

        Context appContext = context.getApplicationContext();
        Intent intent = getServiceIntent(appContext);
        intent.putExtra("optionalValues", true);
        // The key is built from the position, for example optional2 for position 2; this intent
        // carries neither the settings nor the actions extra.
        intent.putExtra("optional" + position, encoded);
        appContext.startService(intent);
        // true means only that the intent was handed to startService, even when encoding failed
        // and the value sent is empty.
        return true;
    }

    /**
     * Gets an intent with actions
     * @param context
     * @return Intent
     */
    private static Intent getActionIntent(Context context) {
        // Built on the settings intent, so every action sent through sendAction carries both the
        // settings and the actions flags.
        Intent intent = getSettingsIntent(context);
        intent.putExtra("actions", true);
        return intent;
    }

    /**
     * Sends an action to service with given action and value
     * @param context
     * @param action
     * @param value
     */
    private static void sendAction(Context context, String action, boolean value) {
        Intent intent = getActionIntent(context);
        intent.putExtra(action, value);
        context.startService(intent);
    }

    /**
     * Saves one of the optional data fields to SharedPreferences.
     * @param context A valid context
     * @param position Optional data position
     * @param data String to be saved
     * @return true if data set successfully, false on exception
     */
    private static boolean setOptionalSP(Context context, int position, String data) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PelnevelTrafficMonitorOptionalData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Integer.toString(position), data).commit();
            Log.d(TAG, "Optional" + position + ": " + data);
            return true;
        } catch(Exception e) {
            Log.w(TAG, "Failed to set optional data");
        }

        return false;
    }

    /**
     * No longer used, does nothing.
     * @param context Caller context
     */
    @Deprecated
    static void connectMessenger(Context context) {
    }

    /**
     * No longer used, does nothing.
     * @param context Caller context
     */
    @Deprecated
    static void disconnectMessenger(Context context) {
    }

    /**
     * No longer used, does nothing.
     * @param what Message to send
     * @return Always false
     */
    @Deprecated
    static boolean sendMessage(int what) {
        return false;
    }

    /**
     * No longer used, does nothing.
     * @param what Message
     * @param data Bundle of data
     * @return Always true
     */
    @Deprecated
    static boolean sendMessage(int what, Bundle data) {
        return true;
    }

    /**
     * No longer used, does nothing.
     */
    @Deprecated
    static void sendResultsNow() {
    }

    /**
     * No longer used, does nothing.
     * @param name Name of the event
     */
    @Deprecated
    static void startEvent(String name) {
    }

    /**
     * No longer used, does nothing.
     * @param name Name of the event
     * @param duration Duration of the event in ms
     */
    @Deprecated
    static void startEvent(String name, long duration) {
    }

    /**
     * No longer used, does nothing.
     * @param name Name of the event
     */
    @Deprecated
    static void endEvent(String name) {
    }

    /**
     * Returns a clickable URL pointing to the privacy policy
     * @return Privacy Policy URL
     */
    static String getPrivacyPolicyUrl() {
        return "https://www.sdkvendor.example/privacy-policy/";
    }
}
