package org.pelnevel.pelnevel;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Hands the SDK's reply to a sent ticket (PelnevelSDKBroadcastReceiver) to JavaScript.
 */
class TicketLogic {
    private static final String TAG = "TicketLogic";
    private static final String TICKET_EVENT = "TICKET_ADDED";  //Event name for sending the ticket result to javascript (React Native)

    private final ReactModule reactModule;

    TicketLogic(ReactModule reactModule) {
        this.reactModule = reactModule;
    }

    /**
     * time is the ticket's timestamp in microseconds; ticketId is null when the ticket was not
     * sent.
     */
    void ticketAdded(long time, boolean sent, String ticketId) {
        Log.d(TAG, "Ticket added: " + time + ", sent: " + sent + ", id: " + ticketId);
        WritableMap ticketResult = Arguments.createMap();
        ticketResult.putDouble("time", time);
        ticketResult.putBoolean("sent", sent);
        ticketResult.putString("ticketId", ticketId);
        reactModule.emitEvent(TICKET_EVENT, ticketResult);
    }
}
