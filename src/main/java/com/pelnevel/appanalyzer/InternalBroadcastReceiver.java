/*
 * Receives the app's own session-finished and service-terminated broadcasts, forwarding finished
 * sessions to PelnevelSDK.sessionListeners and clearing PelnevelSDK.serviceTerminating. One shared
 * instance is obtained through getInstance(). registerAction registers it once per action, and
 * unregisterAction unregisters it from the context only when its last tracked action is removed.
 */
package com.pelnevel.appanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class InternalBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "IBR";
    static String ACTION_SESSION_FINISHED = "com.pelnevel.appanalyzer.action.sessionFinished"; //Action
    static String EXTRA_SESSION_ID = "sessionId";
    static String EXTRA_SESSION_ENDED_AT = "sessionEndedAt";

    static String ACTION_SERVICE_TERMINATED = "com.pelnevel.appanalyzer.action.serviceTerminated";

    List<String> registeredActions;

    static private InternalBroadcastReceiver instance;
    static InternalBroadcastReceiver getInstance() {
        if(instance == null) instance = new InternalBroadcastReceiver();
        return instance;
    }

    /**
     * Only the first instance built gets a registeredActions list and becomes the singleton; a
     * later instance keeps a null list, so registration should go through getInstance().
     */
    public InternalBroadcastReceiver() {
        if(instance == null) {
            registeredActions = new ArrayList<String>();
            instance = this;
        }
    }

    List<String> getRegisteredActions() { return this.registeredActions; }

    void unregisterAction(Context context, String action) {
        registeredActions.remove(action);
        // Each action was registered with its own filter on this same receiver, and
        // unregisterReceiver drops all of them at once, so it waits until no tracked action
        // remains.
        if(registeredActions.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    void registerAction(Context context, String action) {
        // Skipping a known action prevents registering the same filter twice.
        if(registeredActions.contains(action)) return;
        Log.d(TAG,"Registering action: " + action);
        registeredActions.add(action);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);

        // The broadcasts come from this app's own service process, so the receiver is not
        // exported. The flags overload exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ACTION_SESSION_FINISHED)) {
            Log.d(TAG,"Session finished");
            if(PelnevelSDK.sessionListeners != null) {
                for(SessionListener listener : PelnevelSDK.sessionListeners) {
                    // Missing extras arrive as -1 for both the session id and the end time.
                    listener.onSessionCreated(intent.getIntExtra(EXTRA_SESSION_ID,-1),
                                              intent.getLongExtra(EXTRA_SESSION_ENDED_AT,-1));
                }
            }
        }
        if(intent.getAction().equals(ACTION_SERVICE_TERMINATED)) {
            Log.d(TAG,"Service terminated");
            // Clears the shared terminating flag once the service reports it has terminated.
            PelnevelSDK.serviceTerminating = false;
        }
    }
}
