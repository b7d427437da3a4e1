/*
 * Reports the signal strength of the cell serving the default voice subscription, together with
 * its operator name, to NotificationLogic. A private handler thread runs a runnable every five
 * seconds while the object is active. When the notification is shown, that runnable rebinds a
 * subscription-specific TelephonyManager and reads cell info; otherwise it unregisters the
 * listener. The object is itself the registered PhoneStateListener, so service-state, signal and
 * cell-info callbacks also end up in updateVoiceInfo through the handler. stop() ends the polling
 * loop and the thread.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

public class VoiceRadioLogic extends PhoneStateListener {
    private final TelephonyManager defaultTelephonyManager;
    private TelephonyManager activeTelephonyManager;
    /**
     * Self-reference for use inside anonymous Runnables, where "this" would mean the Runnable
     * rather than the listener passed to listen().
     */
    private VoiceRadioLogic voiceRadioLogic;
    private HandlerThread radioHandlerThread;
    private Handler radioHandler;
    private static final String TAG = "VoiceRadioLogic";
    private String voiceOperator;
    /**
     * Static, and widened by the constructor below API R; OR-ing the same flag again is harmless,
     * so a second instance leaves it unchanged.
     */
    private static int EVENTS_TO_LISTEN =  PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;

    /**
     * Written only inside runnables posted to radioHandler; the periodic updater reads it to
     * decide whether to unregister or re-register.
     */
    private boolean listening;
    /**
     * Once false, handlePeriodicalUpdates stops rescheduling, so the polling loop dies after its
     * current run.
     */
    private boolean active;
    private Runnable periodicalUpdater;
    /**
     * -1 marks no voice subscription, so the first real id seen makes refreshTelephonyManager
     * treat it as a change.
     */
    private int subscriptionId = -1;
    /**
     * Latest WCDMA and GSM strengths taken from onSignalStrengthsChanged on API 29+;
     * updateVoiceInfo prefers them over the values inside CellInfo, and they are null when the
     * last SignalStrength lacked that type.
     */
    private CellSignalStrengthWcdma cellSignalStrengthWcdma = null;
    private CellSignalStrengthGsm cellSignalStrengthGsm = null;

    private boolean hasCellularRadio;

    /**
     * Constructor
     * @param applicationContext Necessary for telephony manager retrieval
     * @param exceptionHandler Exception handler for potential exceptions in the handler thread.
     */
    public VoiceRadioLogic(Context applicationContext, Thread.UncaughtExceptionHandler exceptionHandler) {
        Log.d(TAG, "Created");
        // Must be true before the first handlePeriodicalUpdates call, which returns early
        // otherwise.
        active = true;
        // Store telephony manager for next use
        defaultTelephonyManager = (TelephonyManager) applicationContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        hasCellularRadio = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        voiceRadioLogic = this;
        voiceOperator = "";

        // The handler has to exist before anything is posted to it below.
        initializeHandler(exceptionHandler);

        // Below API 30 cell-info changes are requested too, so onCellInfoChanged delivers lists;
        // from API 30 on, only polls and signal callbacks drive updates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            EVENTS_TO_LISTEN |= PhoneStateListener.LISTEN_CELL_INFO;
        }

        // Without the telephony feature or manager, nothing is scheduled or registered, and the
        // handler thread just idles until stop().
        if (hasCellularRadio && defaultTelephonyManager != null) {
            createPeriodicalUpdater();
            handlePeriodicalUpdates(0);
        }
        else {
            Log.d(TAG, "No cellular radio");
        }
    }

    /**
     * Clears active so the next tick is not reposted, posts listener removal, then quitSafely lets
     * messages already due, including that removal, run before the looper ends.
     */
    void stop() {
        active = false;
        stopListener();
        radioHandlerThread.quitSafely();
    }

    private void createPeriodicalUpdater() {
        periodicalUpdater = new Runnable() {
            @Override
            public void run() {
                if (NotificationLogic.isNotificationActive()) {
                    refreshTelephonyManager();
                    if (activeTelephonyManager != null) {
                        updateVoiceInfo(null);
                    }
                } else if (listening) {
                    Log.d(TAG, "Notification not active, stopping listener");
                    stopListener();
                }
                else {
                    Log.d(TAG, "Notification not active");
                }

                // Rerun this thread
                handlePeriodicalUpdates(5);
            }
        };
    }
    private void handlePeriodicalUpdates(int seconds) {
        if (!active)
            return;
        // Seconds are turned into milliseconds, e.g. 5 becomes a 5000 ms delay; 0 runs as soon as
        // the thread is free.
        radioHandler.postDelayed(periodicalUpdater, seconds * 1000);
    }
    private void initializeHandler(final Thread.UncaughtExceptionHandler exceptionHandler) {
        radioHandlerThread = new HandlerThread("VoiceRadioHandlerThread");
        // Exceptions thrown by runnables on this thread go to the caller's handler.
        radioHandlerThread.setUncaughtExceptionHandler(exceptionHandler);
        radioHandlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the Handler is
        // bound to a live looper.
        Looper l = radioHandlerThread.getLooper();
        radioHandler = new Handler(l);
    }
    /**
     * Returns true only when a listener registration was scheduled; a missing voice subscription
     * clears the operator and reports the placeholder value 1.
     */
    private boolean refreshTelephonyManager() {
        Log.d(TAG, "Refreshing telephony manager");
        int voice = SubscriptionManager.getDefaultVoiceSubscriptionId();
        Log.d(TAG, "Voice sub id: " + voice + ", data sub id: " + SubscriptionManager.getDefaultDataSubscriptionId());

        // Compared before overwriting, e.g. stored 3 and default 3 gives false, stored -1 and
        // default 2 gives true.
        boolean changed = subscriptionId != voice;
        subscriptionId = voice;
        if (voice == -1) {
            Log.d(TAG, "NO VOICE");
            voiceOperator = "";
            NotificationLogic.updateVoiceSignal("", 1);
            return false;
        }
        return refreshTelephonyManager(changed, voice);
    }

    /**
     * old is the current voice subscription id passed in by the caller, not the previous one.
     */
    private boolean refreshTelephonyManager(boolean changed, final int old) {
        Log.d(TAG, "Refreshing telephony manager, subscription id changed: " + changed);
        // Skips rebuilding on each five-second poll when the subscription is unchanged and an
        // operator name is known; an empty name forces a rebuild every poll.
        if (!changed && activeTelephonyManager != null && voiceOperator != null && !voiceOperator.isEmpty())
            return false;
        // The old registration is removed before the manager is replaced so a changed subscription
        // gets a fresh listener.
        if (activeTelephonyManager != null && changed) {
            stopListener();
        }

        activeTelephonyManager = defaultTelephonyManager.createForSubscriptionId(old);
        Log.d(TAG, "Creating telephony manager for subscription id: " + old);
        // Registers only when the subscription changed or no listener is active, so repeated
        // refreshes do not stack listen calls.
        if (activeTelephonyManager != null &&
                (changed || !listening)) {
            voiceOperator = activeTelephonyManager.getNetworkOperatorName();
            Log.d(TAG, "Voice operator: " + voiceOperator + " - " + activeTelephonyManager.getSimOperator());
            // listen() and the listening flag are handled on the handler thread, in queue order
            // with stopListener's runnables.
            radioHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        activeTelephonyManager.listen(voiceRadioLogic, EVENTS_TO_LISTEN);
                        Log.d(TAG, "Starting listener: " + old);
                        listening = true;
                    }
                    catch (Exception e) {
                        Log.d(TAG, "Failed to start listener:\n" + e.toString());
                        listening = false;
                    }
                }
            });
            // Shows the operator name at once with the placeholder 1 until a real strength
            // arrives.
            NotificationLogic.updateVoiceSignal(voiceOperator, 1);
            return true;
        }
        else {
            Log.d(TAG, "" + (activeTelephonyManager == null) + " " + changed);
            return false;
        }
    }

    /**
     * Posted rather than run directly so it is ordered with pending listen calls; any exception
     * from listen() is ignored and listening is cleared regardless.
     */
    private void stopListener() {
        radioHandler.post(new Runnable() {
            @Override
            public void run() {
                listening = false;
                try {
                    activeTelephonyManager.listen(voiceRadioLogic, PhoneStateListener.LISTEN_NONE);
                }
                catch (Exception e) {

                }
                Log.d(TAG, "Stopping listener");
            }
        });
    }

    /**
     * Checks if mcc and mnc matches. If we are unable to determine the contents, this function returns false
     * @param mcc First string
     * @param mnc Second string
     * @return True if mcc and mnc matches
     */
    private boolean mccMncMatch(String mcc, String mnc) {
        Log.d(TAG, "1: " + mcc + ", 2: " + mnc);
        // An empty or null first argument never matches, e.g. "12345" and "12345" gives true, ""
        // and "" gives false.
        return mcc != null && mnc != null && !mcc.isEmpty() && mcc.equals(mnc);
    }
    private boolean mccMncMatchErve(String mcc, String mnc) {
        //Matching MCC-MNC: 24445-24405, 24446-24405
        return mcc != null && mnc != null &&
                (mcc.equals("24445") || mcc.equals("24446")) &&
                mnc.equals("24405");
    }
    /**
     * Pre-API 28 path: a 5 or 6 character operator string must start with the MCC digits and end
     * with the MNC digits, e.g. "310260" with 310 and 260 gives true.
     */
    private boolean mccMncMatch(String mcc, int plmn1, int plmn2) {
        if (mcc == null || mcc.length() < 5 || mcc.length() > 6)
            return false;

        return mcc.startsWith(Integer.toString(plmn1)) && mcc.endsWith(Integer.toString(plmn2));
    }

    /**
     * Checks whether this LTE cell belongs to the operator of the active subscription; API 28+
     * compares the combined operator string, older releases compare numeric MCC and MNC.
     */
    private boolean isActiveVoiceConnection(CellInfoLte lte) {
        String mcc = activeTelephonyManager.getNetworkOperator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String mnc = lte.getCellIdentity().getMobileNetworkOperator();
            return mccMncMatch(mcc, mnc) ||
                    mccMncMatchErve(mcc, mnc); // Also match MCC-MNC: 24445-24405, 24446-24405
        }
        return mccMncMatch(mcc, lte.getCellIdentity().getMcc(), lte.getCellIdentity().getMnc());
    }
    private boolean isActiveVoiceConnection(CellInfoWcdma wcdma) {
        String mcc = activeTelephonyManager.getNetworkOperator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mccMncMatch(mcc, wcdma.getCellIdentity().getMobileNetworkOperator());
        }
        return mccMncMatch(mcc, wcdma.getCellIdentity().getMcc(), wcdma.getCellIdentity().getMnc());
    }
    private boolean isActiveVoiceConnection(CellInfoGsm gsm) {
        String mcc = activeTelephonyManager.getNetworkOperator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mccMncMatch(mcc, gsm.getCellIdentity().getMobileNetworkOperator());
        }
        return mccMncMatch(mcc, gsm.getCellIdentity().getMcc(), gsm.getCellIdentity().getMnc());
    }
    private boolean isActiveVoiceConnection(CellInfoNr nr) {
        String mcc = activeTelephonyManager.getNetworkOperator();
        // The cast is needed because CellInfoNr returns the generic CellIdentity type.
        CellIdentityNr ident = (CellIdentityNr)nr.getCellIdentity();
        // A null part becomes the text "null" through string concatenation, which mccMncMatch then
        // compares as is.
        String mnc = ident.getMccString() + ident.getMncString();
        return mccMncMatch(mcc, mnc) ||
                mccMncMatchErve(mcc, mnc); // Also match MCC-MNC: 24445-24405, 24446-24405
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);

        int state = serviceState.getState();
        Log.d(TAG, "Service state changed: " + state);

        // Regaining service may mean a different subscription or operator, so the binding and
        // listener are refreshed.
        if (state == ServiceState.STATE_EMERGENCY_ONLY || state == ServiceState.STATE_IN_SERVICE)
            refreshTelephonyManager();

        // The listener stays registered, so a later in-service state triggers the refresh above.
        if (state == ServiceState.STATE_OUT_OF_SERVICE || state == ServiceState.STATE_POWER_OFF) {
            voiceOperator = "";
            NotificationLogic.updateVoiceSignal("", 1);
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfos) {
        super.onCellInfoChanged(cellInfos);
        // Nothing is done while the notification setting is off; the list is processed on the
        // handler thread.
        if (!InternalSettings.shouldShowNotification())
            return;

        radioHandler.post(new Runnable() {
            @Override
            public void run() {
                updateVoiceInfo(cellInfos);
            }
        });
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Log.d(TAG, "Signal strength changed: " + signalStrength.getLevel());

        // From API 29 the per-technology strengths are cached; if several of one type appear, the
        // last wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasWcdma = false, hasGsm = false;
            for (CellSignalStrength css:signalStrength.getCellSignalStrengths()) {
                if (css instanceof CellSignalStrengthWcdma) {
                    cellSignalStrengthWcdma = (CellSignalStrengthWcdma) css;
                    hasWcdma = true;
                }
                else if (css instanceof CellSignalStrengthGsm) {
                    cellSignalStrengthGsm = (CellSignalStrengthGsm) css;
                    hasGsm = true;
                }
            }
            // Clearing missing types keeps updateVoiceInfo from using a stale value from an
            // earlier callback.
            if (!hasWcdma)
                cellSignalStrengthWcdma = null;
            if (!hasGsm)
                cellSignalStrengthGsm = null;
        }


        if (!InternalSettings.shouldShowNotification())
            return;
        radioHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passing null makes updateVoiceInfo fetch fresh cell info instead of using a
                // list.
                updateVoiceInfo(null);
            }
        });
    }

    /**
     * Reports the dBm of the first registered cell, in list order, of LTE, WCDMA, GSM or NR (API
     * 29+) whose operator matches the voice subscription, else 1; a null list is fetched from
     * activeTelephonyManager, and if that fails 1 is reported.
     */
    private void updateVoiceInfo(List<CellInfo> cellInfos) {
        Log.d(TAG, cellInfos != null ? ("CellInfo count " + cellInfos.size()) : "CellInfos null");
        List<CellInfo> list = cellInfos;
        if (list == null) {
            try {
                list = activeTelephonyManager.getAllCellInfo();
            } catch (Exception e) {
                Log.d(TAG, "Failed to get cell infos:\n" + e.toString());
            }
        }
        Log.d(TAG, list != null ? ("CellInfo count " + list.size()) : "CellInfos null");
        boolean hasActive = false;
        int dbm = 1;

        if (list == null) {
            NotificationLogic.updateVoiceSignal(voiceOperator, dbm);
            return;
        }
        for (CellInfo ci:list) {
            // Neighbour cells are not registered and cannot carry the voice connection.
            if (!ci.isRegistered())
                continue;
            Log.d(TAG, "Registered");
            if (ci instanceof CellInfoLte) {
                Log.d(TAG, "Registered: LTE");
                CellInfoLte lte = (CellInfoLte) ci;
                if (isActiveVoiceConnection(lte)) {
                    Log.d(TAG, "Active: LTE");
                    hasActive = true;
                    dbm = lte.getCellSignalStrength().getDbm();
                    break;
                }
            }
            if (ci instanceof CellInfoWcdma) {
                Log.d(TAG, "Registered: WCDMA");
                CellInfoWcdma wcdma = (CellInfoWcdma)ci;
                if (isActiveVoiceConnection(wcdma)) {
                    hasActive = true;
                    // Prefers the strength cached from SignalStrength and falls back to the one
                    // inside this CellInfo.
                    CellSignalStrengthWcdma ss = cellSignalStrengthWcdma;
                    if (ss == null) {
                        ss = wcdma.getCellSignalStrength();
                    }
                    dbm = ss.getDbm();
                    break;
                }
            }
            if (ci instanceof CellInfoGsm) {
                Log.d(TAG, "Registered: GSM");
                CellInfoGsm gsm = (CellInfoGsm) ci;
                if (isActiveVoiceConnection(gsm)) {
                    hasActive = true;
                    CellSignalStrengthGsm ss = cellSignalStrengthGsm;
                    if (cellSignalStrengthGsm == null) {
                        ss = gsm.getCellSignalStrength();
                    }

                    dbm = ss.getDbm();
                    break;
                }
            }

            // CellInfoNr exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ci instanceof CellInfoNr) {
                    Log.d(TAG, "Registered: NR");
                    CellInfoNr nr = (CellInfoNr) ci;
                    if (isActiveVoiceConnection(nr)) {
                        hasActive = true;
                        dbm = nr.getCellSignalStrength().getDbm();
                        break;
                    }
                }

            }
        }
        // dbm is still 1 here when no registered cell matched.
        Log.d(TAG, "dbm: " + dbm);
        if (hasActive)
            NotificationLogic.updateVoiceSignal(voiceOperator, dbm);
        else
            NotificationLogic.updateVoiceSignal(voiceOperator, dbm);
    }

}
