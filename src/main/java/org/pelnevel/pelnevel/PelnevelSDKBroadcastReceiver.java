/*
 * Turns broadcasts from the Pelnevel SDK into updates of two static fields that other code reads
 * or sets: the reported database version is stored here, and a sent-ticket report is passed to
 * ticketLogic once something has assigned it.
 */
package org.pelnevel.pelnevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives status broadcasts from the Pelnevel SDK. Only intents with the action "<package
 * name>.PelnevelSDK" are handled, and unknown "action" extras are ignored.
 */
public class PelnevelSDKBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "PelnevelSDKBroadcastReceiver";
    static TicketLogic ticketLogic;
    /**
     * Stays -1 until a version reply arrives, and a reply without the dbVersion extra also stores
     * -1.
     */
    public static int pelnevelSDKDBVersion = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "broadcast received: " + intent.getAction());
        if (intent.getAction().equals(context.getPackageName() + ".PelnevelSDK")) {
            Bundle bundle = intent.getExtras();
            Log.d(TAG, bundle.toString());
            // The empty default keeps the switch from receiving null, which would throw for a
            // string switch.
            String action = bundle.getString("action", "");
            Log.d(TAG, "Action: " + action);
            switch(action) {
                case "actionDbVersionQuery":
                    int dbVersion = bundle.getInt("dbVersion", -1);
                    Log.d(TAG, "DB Version: " + dbVersion);
                    pelnevelSDKDBVersion = dbVersion;
                    break;
                case "actionSendTicket":
                    // Missing extras are forwarded as time -1, sent false and a null ticket id.
                    long time = bundle.getLong("time", -1);
                    boolean sent = bundle.getBoolean("sent", false);
                    String ticketId = bundle.getString("ticketId", null);
                    // report ticket added
                    if (ticketLogic != null) {
                        ticketLogic.ticketAdded(time, sent, ticketId);
                    }
                    break;
            }
        }
    }
}
