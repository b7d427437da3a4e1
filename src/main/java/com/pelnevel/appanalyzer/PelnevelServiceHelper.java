/*
 * Brings up monitoring for an Android Service. A start request either registers locally in local
 * mode or gets an installation number from the remote API, and a successful result builds the
 * monitoring components and starts tracking. The singleton is rebound to whichever service calls
 * getInstance, and isJobService picks which service's static started and starting flags are
 * updated on success, failure and stop(). Network work runs on AsyncTask background threads or a
 * dedicated HandlerThread, and results return through onTimeSet and onInstallationNumberReceived.
 * The static flags initialized, initializing and serviceRunning stop a second build or start until
 * stop() clears them.
 */
package com.pelnevel.appanalyzer;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PelnevelServiceHelper {

    private static final String TAG = "PelnevelServiceHelper";
    /**
     * These flags are static, so they outlive any single service instance; stop() clears
     * initialized, while initializing is reset only at the end of a completed
     * initializeComponents().
     */
    private static boolean initialized = false;
    private static boolean initializing = false;
    /**
     * Set by onInstallationNumberReceived before the components are built, so a second successful
     * result during start-up is ignored; stop() clears it.
     */
    static boolean serviceRunning = false;
    private static PelnevelServiceHelper INSTANCE;
    /**
     * Static, so the same receiver object is kept across stop() and later initializations and is
     * built only the first time.
     */
    static CommonBroadcastReceiver commonBroadcastReceiver;
    /**
     * Must be assigned before initializeComponents(), which adds listeners to it and passes it to
     * the legacy radio logic, the session logic and the monitor thread.
     */
    static PelnevelSDKInternalListener pelnevelSDKInternalListener;

    /**
     * If nothing was passed through setExceptionHandler before initialization, this becomes a
     * PelnevelServiceExceptionHandler for the current service.
     */
    Thread.UncaughtExceptionHandler exceptionHandler;

    ReportsSender reportsSender;
    IRadioLogic radioLogic;
    VoiceRadioLogic voiceRadioLogic;
    ILocationLogic locationLogic;
    DeviceLogic deviceLogic;
    HostApplicationLogic hostApplicationLogic;
    DataUsageLogic dataUsageLogic;
    Reporter reporter;
    NetInfo netInfo;
    SessionLogic sessionLogic;
    ProbeLogic probeLogic;
    ProbeClient probeClient;
    IndependentEchoLogic independentEchoLogic;
    LiveStripe liveStripe;
    MonitorThread monitorThread;
    InternalSettings internalSettings;
    GnssLogic gnssLogic;
    DatabaseHelperAppDB dbHelper;
    private Service service;
    /**
     * Created along with the helper, so registerAndSyncTime uses this one thread object: it starts
     * the thread and quits it when its task ends.
     */
    HandlerThread taskHandlerThread = new HandlerThread("ServiceHelperThread");
    /**
     * Main-looper handler built during initialization; location start-up and several components
     * post their work through it.
     */
    Handler mainHandler;
    KeepAwake keepAwake;
    /**
     * Decides whether the PelnevelService or the PelnevelJobService static flags change when the
     * helper reports started, failed or stopped.
     */
    boolean isJobService = false;

    private PelnevelServiceHelper() {

    }

    /**
     * Creates the singleton on first use and then rebinds it to the given service on every call. A
     * later call from a different service therefore replaces the context, the stopSelf() target
     * and the flag choice.
     */
    static PelnevelServiceHelper getInstance(Service service) {
        if (INSTANCE == null) {
            INSTANCE = new PelnevelServiceHelper();
        }
        INSTANCE.service = service;
        INSTANCE.isJobService = service instanceof PelnevelJobService;
        return INSTANCE;
    }

    /**
     * Takes effect only if called before initializeComponents(), which installs the handler on
     * threads and as the process default.
     */
    void setExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Runs its body once, guarded by the static initialized and initializing flags. Only stop()
     * clears initialized so the body can run again. internalSettings and
     * pelnevelSDKInternalListener must already be set, because both are dereferenced below.
     */
    void initializeComponents() {
        if (!initialized && !initializing) {
            initializing = true;
            if (exceptionHandler == null) {
                exceptionHandler = new PelnevelServiceExceptionHandler(service);
            }
            // The handler goes on the task thread, becomes the process-wide default and goes on
            // the calling thread, so uncaught errors on threads without their own handler all
            // reach it.
            taskHandlerThread.setUncaughtExceptionHandler(exceptionHandler);
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

            PowerLogic.initialize(service);
            InterfaceStats.initialize();
            netInfo = new NetInfo(service);
            // Local mode keeps its data in the data DB that getData/deleteData read.
            IReportManager reportManager = InternalSettings.localMode ? new ReportManagerDB(service, internalSettings)
                    : new ReportManagerCSV(service, internalSettings);
            // exceptionHandler is resolved above, so the sender and every later component get a
            // non-null handler.
            reportsSender = new ReportsSender(service, internalSettings, exceptionHandler);
            reporter = new Reporter(service, internalSettings, reportManager);
            mainHandler = new Handler(service.getMainLooper());
            deviceLogic = new DeviceLogic(service, reporter);
            hostApplicationLogic = new HostApplicationLogic(service, reporter);

            //Location related
            if (Util.isFusedLocationAvailable()) {
                Log.d(TAG, "Using Google fused location");
                locationLogic = new LocationLogicFused(service, internalSettings);
            } else {
                Log.d(TAG, "Google / Huawei fused location client is not available, legacy location logic" +
                        " will be used");
                locationLogic = new LocationLogicLegacy(service);
            }

            // Gives the static host-activity reports their reporter and location
            new HostActivityLogic(reporter, locationLogic);

            //GNSS
            gnssLogic = new GnssLogic(service, reporter, mainHandler);

            Log.w(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

            // Android 11 radio monitor
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                // The four version checks give each SDK level exactly one radio logic. R gets
                // RadioLogicR, levels below N get the legacy one, N up to but not including Q get
                // RadioLogicN, and Q or later except R get RadioLogicQ. startTracking() depends on
                // radioLogic being set.
                radioLogic = new RadioLogicR(service, mainHandler, exceptionHandler,
                        reporter, netInfo, locationLogic);
            }

            // Legacy cell logic engine for < Android 7
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                radioLogic = new RadioLogicLegacy(service, internalSettings, reporter,
                        locationLogic, netInfo, pelnevelSDKInternalListener, mainHandler);
            }
            // Android 7 radio monitor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                radioLogic = new RadioLogicN(service, locationLogic, netInfo,
                        reporter, exceptionHandler, mainHandler);
            }
            // Android 10 radio monitor, and Android 12 and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT != Build.VERSION_CODES.R) {
                radioLogic = new RadioLogicQ(service, mainHandler, exceptionHandler,
                        reporter, netInfo, locationLogic);
            }
            // Voice network and signal for the notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Built only from N upward; stop() uses the same check before stopping it.
                voiceRadioLogic = new VoiceRadioLogic(service, exceptionHandler);
            }

            dataUsageLogic = new DataUsageLogic(service, reporter);

            // Populate zoom level DB
            DatabaseHelperAppDB dbHelper = DatabaseHelperAppDB.getInstance(service);
            dbHelper.populateZoomLevelDB(service);

            AppActivityMonitor.initialize(service, reporter, exceptionHandler);

            AppUsageLogic appUsageLogic = new AppUsageLogic(service, reporter, Util.getSharedpreferences(service));
            // Each run of initialization adds a new AppUsageLogic to the shared listener.
            pelnevelSDKInternalListener.addListener(appUsageLogic);

            liveStripe = LiveStripe.getInstance(service.getApplication().getApplicationContext());

            String probeURL = internalSettings.getProbeURL();
            // A null or empty probe URL leaves probeClient null, and ProbeLogic and
            // IndependentEchoLogic are then built with that null client.
            probeClient = (probeURL != null && !probeURL.isEmpty()) ? new ProbeClient(service, probeURL) : null;
            probeLogic = new ProbeLogic(probeClient, service);

            independentEchoLogic = new IndependentEchoLogic(service, internalSettings.getProbeURL(),
                    InternalSettings.getProbePort(), probeClient, exceptionHandler);

            // Create session logic
            sessionLogic = new SessionLogic(pelnevelSDKInternalListener, locationLogic, radioLogic, liveStripe,
                    hostApplicationLogic.getHostApplication(), deviceLogic.getDevice(), netInfo, reporter, mainHandler,
                    service);

            // Built after the session logic because it takes that logic as a dependency. The
            // thread is only created here, gets its exception handler before it runs, and is
            // started in startTracking().
            monitorThread = new MonitorThread(pelnevelSDKInternalListener, sessionLogic, reporter, radioLogic, locationLogic, probeLogic, independentEchoLogic, liveStripe, netInfo, internalSettings, mainHandler, service);
            monitorThread.setUncaughtExceptionHandler(exceptionHandler);

            pelnevelSDKInternalListener.addListener(independentEchoLogic);

            // A receiver built by an earlier initialization is reused, so it keeps the probe logic
            // and NetInfo from that first run.
            if (commonBroadcastReceiver == null) {
                commonBroadcastReceiver = new CommonBroadcastReceiver(monitorThread.probeLogic, netInfo);
            }
            Log.d("PelnevelServiceHelper", "Registering CommonBroadCastReceiver:" + commonBroadcastReceiver.hashCode());
            // On O and later, registration passes an extra flags argument; older levels use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.registerReceiver(commonBroadcastReceiver, CommonBroadcastReceiver.getIntentFilter(), 4);
            } else {
                service.registerReceiver(commonBroadcastReceiver, CommonBroadcastReceiver.getIntentFilter());
            }

            // The flags change only after every component is built. An exception before this point
            // leaves initializing true, so later calls take the else branch and only log.
            initialized = true;
            initializing = false;
        } else {
            Log.d(TAG, "Already initialized (" + initialized + ") / " +
                    "initializing (" + initializing + ")");
        }
    }

    /**
     * Picks the start path. Local mode registers on the device without the network, and a
     * non-empty API URL goes to requestInstallationNumber(). A null or empty URL outside local
     * mode leaves the service unstarted with only a log line. internalSettings must already be
     * set.
     */
    void tryToStartService() {
        String remoteServerUrl = internalSettings.getApiURL();
        Log.d(TAG, "Trying to start service, api URL: " + remoteServerUrl);

        if (InternalSettings.localMode) {
            Log.d(TAG, "Starting service in local mode");
            PelnevelServiceHelper.this.startServiceInLocalMode();
        } else {
            if (remoteServerUrl != null && !remoteServerUrl.isEmpty()) {
                Log.d(TAG, "Validate license key: " + internalSettings.validateLicenseKey);
                requestInstallationNumber();
            } else {
                Log.d(TAG, "API address is empty & service not requested to start in local mode, " +
                        "service won't be started!!!");
            }
        }
    }

    /**
     * Stops the radio, voice, location, monitor thread and report sender in that order and nulls
     * each one, so a repeat call skips them. It then clears the flags for the service kind in use,
     * and clearing initialized lets the next successful start rebuild everything.
     */
    void stop() {
        Log.d(TAG, "Stopping service");
        if (radioLogic != null) {
            radioLogic.stop();
            radioLogic = null;
        }
        if (voiceRadioLogic != null) {
            // Same version check as at creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                voiceRadioLogic.stop();
            }
            voiceRadioLogic = null;
        }
        if (locationLogic != null) {
            locationLogic.stop();
            locationLogic = null;
        }

        if (monitorThread != null) {
            monitorThread.stopMonitorThread(true);
            monitorThread = null;
        }
        if (reportsSender != null) {
            reportsSender.stop();
            reportsSender = null;
        }
        if(!isJobService) {
            PelnevelService.started = false;
            PelnevelService.starting = false;
        } else {
            PelnevelJobService.starting = false;
            PelnevelJobService.started = false;
        }
        serviceRunning = false;
        initialized = false;
    }

    /**
     * Needs initializeComponents() to have run, because radioLogic, monitorThread, reportsSender
     * and liveStripe are used without null checks. Location starts later on the main looper, while
     * the rest start at once on the calling thread.
     */
    void startTracking() {
        Log.i("QoE monitor", "v2.6.14 started");
        startLocationUpdates();

        // Start radio logic
        radioLogic.start();

        // Start monitor-thread
        monitorThread.start();
        // Start monitoring
        monitorThread.startMonitoring();
        //Start Report Sender
        reportsSender.start();

        liveStripe.onStart();
    }


    /**
     * Writes both ids under the shared write lock using commit(), which persists before returning.
     * A null preferences argument falls back to the service's preferences. The declared
     * InterruptedException can come only from the calls before the edit begins, so an interrupt
     * leaves the preferences unchanged.
     */
    private void writeInstallationIdsToSharedPreferences(
            SharedPreferences sharedPreferences, int installationNumber, String installationId) throws InterruptedException {
        if (sharedPreferences == null)
            sharedPreferences = Util.getSharedpreferences(service);
        Util.sharedPreferencesWriteLock.lockWrite();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("installationNumber", installationNumber);
        edit.putString("installationId", installationId);
        edit.commit();
        Util.sharedPreferencesWriteLock.unlockWrite();
    }

    private void startServiceInLocalMode() {
        SharedPreferences sharedPreferences = Util.getSharedpreferences(service);
        // -1 means no ids are stored. Local mode then stores installation number 1 with a random
        // UUID as its id: the first run writes them, and later runs keep them.
        if (sharedPreferences.getInt("installationNumber", -1) == -1) {
            try {
                writeInstallationIdsToSharedPreferences(sharedPreferences, 1, UUID.randomUUID().toString());
            } catch (InterruptedException ie) {
                Log.e(TAG, ie.toString());
            }
        }
        // Reached even when the write was interrupted, so local mode still goes on to start.
        onInstallationNumberReceived(true);

    }

    /**
     * Registers with the API and syncs the server time in one request, with up to five tries on
     * the background HandlerThread. A stored installation number above zero skips the network. The
     * result reaches onInstallationNumberReceived() through the TaskRunner callback.
     */
    private void registerAndSyncTime() {
        // Already registered, no need to contact the server
        if (Util.getInstallationNumber() > 0) {
            onInstallationNumberReceived(true);
        } else {

            // A HandlerThread can be started only once, so this path requires that the field's
            // thread has not been started before.
            taskHandlerThread.start();

            TaskRunner taskRunner = new TaskRunner(taskHandlerThread.getLooper());
            taskRunner.executeAsync(new Callable<Boolean>() {

                SharedPreferences sharedPreferences;

                @Override
                public Boolean call() throws Exception {

                    boolean success = false;
                    sharedPreferences = Util.getSharedpreferences(service);
                    // -1 when no installation is stored; that value selects a uuid request body
                    // and a later write of the returned id.
                    int installationNumber = sharedPreferences.getInt("installationNumber", -1);
                    String licenseKey = InternalSettings.getLicenseKey();

                    int tries = 0;
                    // Read once before the loop, so every retry sends the same time, and the same
                    // value builds the request key and checks the reply key.
                    long t = Time.getWallClockTimeInMillis();

                    // A caught exception waits two seconds and retries, while a null response
                    // retries at once through continue and skips the wait. A key mismatch breaks
                    // out with success false and no more tries. For example, three network errors
                    // followed by a valid reply succeed after about six seconds of waiting.
                    while (tries < 5) {
                        tries++;
                        try {
                            success = false;
                            URL url = new URL(internalSettings.getApiURL() + "/register");
                            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestProperty("Accept", "application/json");
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);

                            urlConnection.connect();
                            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());


                            wr.writeBytes(createJSONRequestString(licenseKey, t, installationNumber));
                            wr.flush();
                            wr.close();
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                            String response = Util.readResponse(in);
                            in.close();

                            Log.i(TAG, "RegisterTask STATUS: " + String.valueOf(urlConnection.getResponseCode()));
                            Log.i(TAG, "RegisterTask MSG: " + urlConnection.getResponseMessage());
                            Log.i(TAG, "RegisterTask RESPONSE: " + response);
                            if (response == null)
                                continue;

                            JSONObject jsonResponse = new JSONObject(response);

                            // Server time is applied before the key check, so it is set even when
                            // the reply is then rejected.
                            long serverTime = jsonResponse.getLong("time");
                            Time.setServerTime(serverTime);

                            String rJsonKey, expectedJsonKey;

                            String hash = jsonResponse.getString("val");

                            rJsonKey = jsonResponse.getString("key");
                            // The expected key is the hex hash of the license key, the request
                            // time and the returned val joined together: key K, time 1000 and val
                            // V hash the string K1000V. Any difference ends the loop as a failure.
                            expectedJsonKey = Util.getHexHash(String.format("%s%s%s", licenseKey, t, hash));
                            if (!rJsonKey.equals(expectedJsonKey))
                                break;

                            if (installationNumber == -1) {
                                int registrationId = jsonResponse.getInt("id");
                                // The returned id becomes the installation number and val becomes
                                // the installation id; a number already stored is kept and never
                                // overwritten.
                                writeInstallationIdsToSharedPreferences(sharedPreferences, registrationId, hash);
                            }
                            success = true;
                            break;


                        } catch (MalformedURLException ex) {
                            ex.printStackTrace();
                        } catch (ProtocolException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Wait before retrying after a failure
                        try {
                            // Reached only after a caught exception; an interrupted sleep is just
                            // logged and the loop goes on.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return success;

                }

                // The request key hashes only the token and the time, so token K and time 1000
                // give the hash of K1000. A known installation sends its id, and a new one sends a
                // fresh random uuid.
                private String createJSONRequestString(String registrationToken, long t, int installationNumber) throws JSONException {
                    JSONObject jsonObj = new JSONObject();

                    String key = Util.getHexHash(String.format("%s%s", registrationToken, t));
                    jsonObj.put("key", key);
                    jsonObj.put("time", t);

                    if (installationNumber > -1) {
                        jsonObj.put("id", installationNumber);
                    } else {
                        jsonObj.put("uuid", UUID.randomUUID().toString());
                    }
                    return jsonObj.toString();
                }

            }, success -> {

                // Quits the task thread after the result arrives, then continues with either the
                // start path or the failure path.
                taskHandlerThread.quit();
                onInstallationNumberReceived(success);
            });
        }
    }

    /**
     * Posts the start to the main looper so location starts there; a null locationLogic skips it.
     */
    private void startLocationUpdates() {
        if (locationLogic != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    locationLogic.start();
                }
            });
        }
    }

    /**
     * Runs a time sync only when no server time is set yet, and otherwise goes straight to the
     * installation number step. Both routes end in onInstallationNumberReceived() or in the
     * failure branch of onTimeSet().
     */
    void requestServerTime() {
        if (Time.isServerTimeSet()) {
            requestInstallationNumber();
        } else {
            TimeSyncTask timeSyncTask = new TimeSyncTask();
            timeSyncTask.execute();
        }
    }

    /**
     * Called on the main thread from TimeSyncTask.onPostExecute. A failure, including a
     * blacklisted reply, stops the service and clears its start flags.
     */
    private void onTimeSet(boolean result) {
        if (result) {
            Log.i("QoE Monitor", "Time synced");
            requestInstallationNumber();
        } else {
            Log.i("QoE Monitor", "Failed to start service");
            service.stopSelf();
            if(!isJobService) {
                PelnevelService.starting = false;
                PelnevelService.started = false;
            } else {
                PelnevelJobService.starting = false;
                PelnevelJobService.started = false;
            }
        }
    }

    /**
     * Zero from Util.getInstallationNumber() means unregistered and starts the network request;
     * any other value, negative ones included, counts as registered.
     */
    private void requestInstallationNumber() {
        int installationNumber = Util.getInstallationNumber();
        if (installationNumber == 0) {
            Log.i("QoE Monitor", "Registering new installation...");
            SharedPreferences sharedPreferences = Util.getSharedpreferences(service);
            InstallationNumberRequestTask installationNumberRequestTask =
                    new InstallationNumberRequestTask(internalSettings, sharedPreferences);
            installationNumberRequestTask.execute();
        } else {
            onInstallationNumberReceived(true);
        }
    }

    /**
     * Every start path ends here. Success builds the components and starts tracking once, guarded
     * by serviceRunning, and marks the service started; failure calls stopSelf() and clears both
     * flags. serviceRunning is set before initialization, so an exception during it leaves the
     * flag true.
     */
    private void onInstallationNumberReceived(boolean result) {
        if (result) {
            if (serviceRunning) {
                Log.d(TAG, "Service already running");
            } else {
                serviceRunning = true;
                PelnevelServiceHelper.this.initializeComponents();
                PelnevelServiceHelper.this.startTracking();
                if(!isJobService) {
                    PelnevelService.started = true;
                    PelnevelService.starting = false;
                } else {
                    PelnevelJobService.starting = false;
                    PelnevelJobService.started = true;
                }
            }

        } else {
            Log.i("QoE Monitor", "Failed to start service");
            service.stopSelf();
            if(!isJobService) {
                PelnevelService.started = false;
                PelnevelService.starting = false;
            } else {
                PelnevelJobService.starting = false;
                PelnevelJobService.started = false;
            }

        }
    }

    /**
     * Fetches the server time from the API's time endpoint in up to three back-to-back tries and
     * reports the result to onTimeSet() on the main thread.
     */
    private class TimeSyncTask extends AsyncTask<Void, Void, Boolean> {
        boolean timeSet = false;

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("QoE monitor", "Syncing time...");

            int tries = 0;

            while (tries < 3) {

                timeSet = false;
                HttpsURLConnection urlConnection = null;
                InputStream in = null;

                try {
                    String apiKey = InternalSettings.getApiKey();
                    int installationNumber = Util.getInstallationNumber();
                    // The query carries the API key, the stored installation number and the SDK
                    // version.
                    URL url = new URL(internalSettings.getApiURL() + "/time?key=" + apiKey + "&id=" + installationNumber + "&sdk=2.6.14");
                    Log.d(TAG, "Requesting time from: " + internalSettings.getApiURL() + "/time");

                    urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    in = new BufferedInputStream(urlConnection.getInputStream());

                    String response = Util.readResponse(in);
                    Log.d(TAG, "Cipher suite: " + urlConnection.getCipherSuite());
                    Log.d(TAG, "Response: " + response);

                    Log.d(TAG, "Trying to parse response");
                    JSONObject jsonResponse = new JSONObject(response);

                    long serverTime = jsonResponse.getLong("time");
                    boolean blacklisted = false;
                    try {
                        blacklisted = jsonResponse.getBoolean("blacklisted");
                    } catch (Exception e) {
                        // Missing or invalid flag means not blacklisted
                    }
                    // A blacklisted reply is recorded in InternalSettings and ends the tries with
                    // timeSet false, so onTimeSet() stops the service; that reply's server time is
                    // not applied.
                    if (blacklisted) {
                        InternalSettings.setBlacklisted(true);
                        Log.i("QoE monitor", "Service blacklisted, terminating...");
                        timeSet = false;
                        tries = 3;
                        break;
                    }

                    Time.setServerTime(serverTime);
                    timeSet = true;


                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                } finally {
                    // Runs on every try, success or failure, so each attempt opens and releases
                    // its own connection.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.w(TAG, e.toString());
                        }
                    }
                }
                // Success ends the loop; otherwise the next try starts immediately.
                if (timeSet) {
                    tries = 3;
                    break;
                }


                tries++;
            }
            return timeSet;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTimeSet(result);
        }
    }

    /**
     * Requests a new installation number in up to three tries and passes the result to
     * onInstallationNumberReceived() on the main thread.
     */
    private class InstallationNumberRequestTask extends AsyncTask<Void, Void, Boolean> {

        private InternalSettings internalSettings;
        private SharedPreferences sharedPreferences;

        InstallationNumberRequestTask(InternalSettings internalSettings, SharedPreferences sharedPreferences) {
            this.internalSettings = internalSettings;
            this.sharedPreferences = sharedPreferences;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;

            int tries = 0;

            while (tries < 3) {

                success = false;
                HttpsURLConnection connr = null;
                try {
                    String apiKey = InternalSettings.getApiKey();
                    // A new random id is made for each attempt, so retries never reuse one.
                    String uniq = UUID.randomUUID().toString();
                    URL url = new URL(internalSettings.getApiURL() + "/installation_number?key=" + apiKey + "&id=" + uniq);
                    Log.i(TAG, "Requesting installation number from: " + internalSettings.getApiURL() + "/installation_number");
                    connr = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    BufferedInputStream in = new BufferedInputStream(connr.getInputStream());
                    // A failure while connecting, reading or parsing, or a missing field, lands in
                    // the catch below and counts as a failed attempt.
                    JSONObject jsonResponse = new JSONObject(readResponse(in));
                    int installationNumber = jsonResponse.getInt("installationNumber");
                    String installationId = jsonResponse.getString("installationId");
                    // Stores the ids only when no number exists yet, so a value written in the
                    // meantime by another path is kept; the attempt still counts as a success.
                    if (!sharedPreferences.contains("installationNumber")) {
                        Util.sharedPreferencesWriteLock.lockWrite();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("installationNumber", installationNumber);
                        editor.putString("installationId", installationId);
                        editor.commit();
                        Util.sharedPreferencesWriteLock.unlockWrite();
                    }
                    success = true;
                    Log.d(TAG, "Installation number received: \n" + jsonResponse.toString());
                    break;

                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                } finally {
                    if (connr != null) {
                        connr.disconnect();
                    }
                }
                if (success)
                    break;
                tries++;

            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Log.i("QoE monitor", "Success");
            } else {
                Log.i("QoE monitor", "Failed to register installation");
            }
            onInstallationNumberReceived(result);
        }

        /**
         * Joins lines without separators, so lines ab and cd become abcd. Returns null if reading
         * fails and closes the reader and the stream either way.
         */
        private String readResponse(InputStream in) {
            String response = null;
            BufferedReader br = null;

            try {

                br = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                response = sb.toString();

            } catch (IOException e) {
                Log.w(TAG, "Failed to read response: " + e.toString());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
            return response;
        }
    }

}
