/*
 * Fans SDK events out to three kinds of receivers. In-process InternalListener objects get session
 * start and end. Messenger clients in other components get Bundles keyed through Messages. The
 * notification helper and an optional LiveStripe get speeds, signal strength and connection type.
 * One instance per process is created lazily by getInstance, and every outgoing Messenger path
 * ends in the private sendMessage(Bundle, int), whose what code tells the receiver which key holds
 * the payload.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelnevel.appanalyzer.constants.Messages;

import java.util.ArrayList;
import java.util.List;

class PelnevelSDKInternalListener {

    private static final String TAG = "PelnevelSDKInternalListener";

    /**
     * addListener rejects duplicates, so each listener sees each session callback once.
     */
    private List<InternalListener> listeners = new ArrayList<>();
    private NetworkStatus networkStatus = new NetworkStatus();
    /**
     * Unlike listeners, this list allows duplicates, so a Messenger added twice receives every
     * message twice. The private sendMessage drops entries whose remote side throws.
     */
    private List<Messenger> messengerClients = new ArrayList<>();

    private static volatile PelnevelSDKInternalListener INSTANCE = null;

    private static final String NOTIFICATION_DL_PREFIX = "DL: ";
    private static final String NOTIFICATION_UL_PREFIX = "UL: ";

    private Context context;
    private StatusLogic statusLogic;
    private InternalSettings internalSettings;
    private LiveStripe liveStripe = null;

    /**
     * The synchronized method guards creation. Later calls return the same object and ignore their
     * context argument, so the first caller's Context is the one used for broadcasts.
     */
    static synchronized PelnevelSDKInternalListener getInstance( Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PelnevelSDKInternalListener( context);
        }
        return INSTANCE;
    }

    private PelnevelSDKInternalListener( Context ctx) {
        this.context = ctx;
    }

    void setLiveStripe(LiveStripe liveStripe) {
        this.liveStripe = liveStripe;
    }

    void addListener(InternalListener l) {
        if (!listeners.contains( l)) {
            listeners.add( l);
        }
    }

    void removeListener(InternalListener l) {
        listeners.remove( l);
    }

    /**
     * Both speeds are divided by 1048576 (2^20) before display, so 3145728 becomes 3.0 and 524288
     * becomes 0.5.
     */
    void onUnconstrainedSpeeds( double dlSpeed, double ulSpeed ) {
        updateNotification( dlSpeed / 1048576, ulSpeed / 1048576);
    }

    void onNetworkInfoUpdated( String networkName, int signalStrength) {
        NotificationLogic.updateNetworkInfo( networkName, signalStrength);
        if (liveStripe != null) {
            liveStripe.onSignalStrengthUpdate( signalStrength, networkName);
        }
    }

    void onNetworkInfoUpdated( String type, int signalStrength, String name) {
        NotificationLogic.updateNetworkInfo( type, signalStrength, name);
        if (liveStripe != null) {
            liveStripe.onSignalStrengthUpdate( signalStrength, type);
        }
    }

    void onMonitorStatusChanged( MonitorStatus monitorStatus) {

    }

    /**
     * WIFI reports a connection. UNKNOWN reports a disconnect and also pushes strength 1 with an
     * empty name to LiveStripe. Every other mode only reports a disconnect. With no LiveStripe
     * set, nothing happens.
     */
    void setConnectionType(InterfaceStats.Mode mode) {

            if (mode.equals( InterfaceStats.Mode.WIFI )) {
                if (liveStripe != null)
                    liveStripe.onWifiConnected();
            } else if (mode.equals( InterfaceStats.Mode.UNKNOWN )) {
                if (liveStripe != null)
                    liveStripe.onWifiDisconnected();
                if (liveStripe != null)
                    liveStripe.onSignalStrengthUpdate( 1, "" );

            } else {
                if (liveStripe != null)
                    liveStripe.onWifiDisconnected();

            }


    }

    void onSessionEnd( Session lastSession, boolean unconstrainedViewSessionEndReported, boolean issueIgnored) {
      
        InternalListener l;
        for(int i = 0; i < listeners.size(); i++) {
            l = listeners.get(i);
            l.onSessionEnd( lastSession, issueIgnored);
        }
    }

    void onSessionStart( Session s) {
        Log.d(TAG, "onSessionStart");
        InternalListener l;
        for(int i = 0; i < listeners.size(); i++) {
            l = listeners.get(i);
            l.onSessionStart( s);
        }
    }

    void onSessionReported(int sessionId, long sessionStartedAt, long sessionDuration) {
        Intent intent = new Intent();
        intent.setAction( InternalBroadcastReceiver.ACTION_SESSION_FINISHED);
        intent.putExtra( InternalBroadcastReceiver.EXTRA_SESSION_ID, sessionId);
        // The end time is divided by 1000, so it goes out in seconds.
        intent.putExtra( InternalBroadcastReceiver.EXTRA_SESSION_ENDED_AT, (sessionStartedAt + sessionDuration) / 1000);
        // The end time is a whole number: a start of 10500 plus a duration of 4700 gives 15200,
        // which is sent as 15 because long division drops the remainder.
        context.sendBroadcast(intent);
    }

    void onCapacityMeasurement( CapacityMeasurement capacityMeasurement, int messageId) {
  
        sendMessage( capacityMeasurement, messageId );
     
    }

    void onCapacityMeasurements( ArrayList<CapacityMeasurement> capacityMeasurement, int messageId) {

            // Returns before building a Bundle when no client is registered. The list key comes
            // from the same messageId that becomes the Message's what code.
            if (messengerClients.size() == 0) {
                return;
            }
        Bundle b = new Bundle();
        b.putParcelableArrayList(Messages.getKey(messageId), capacityMeasurement);
        sendMessage(b, messageId);

    }

    /**
     * When permissionsNeeded is true the notification gets "enabled"; when it is false it gets
     * "disabled".
     */
    void onMonitorStatusChanged( MonitorStatus monitorStatus, boolean permissionsNeeded) {
        String updated = "disabled";
        if (permissionsNeeded) {
            updated = "enabled";
        }
        NotificationLogic.updateNotification(updated);

    }

    /**
     * Sends the networkStatus instance held by this object under the NETWORK_STATUS key.
     */
    void onNetworkStatusRequested() {
        sendMessage( networkStatus);
    }

    /**
     * Puts the live list from NetworkHistory into the Bundle without checking for clients. With no
     * clients, the final send loop runs zero times.
     */
    void onSignalStrengthHistoryRequested() {
        Bundle b = new Bundle();
        b.putParcelableArrayList(Messages.getKey(Messages.SIGNAL_STRENGTH_HISTORY), NetworkHistory.getSignalStrengthHistory());
        sendMessage(b, Messages.SIGNAL_STRENGTH_HISTORY);
    }

    void onCellHistoryRequested() {
        Bundle b = new Bundle();
        b.putParcelableArrayList(Messages.getKey(Messages.CELL_HISTORY), NetworkHistory.getCellHistory());
        sendMessage(b, Messages.CELL_HISTORY);

    }

    void onWifiHistoryRequested() {
        Bundle b = new Bundle();
        b.putParcelableArrayList(Messages.getKey(Messages.WIFI_HISTORY), NetworkHistory.getWifiHistory());
        sendMessage(b, Messages.WIFI_HISTORY);
    }

    void addMessengerClient( Messenger s) {

        if (s != null) {
            messengerClients.add( s);
        }
    }

    void removeMessengerClient( Messenger s) {
        messengerClients.remove( s);
    }

    void removeAllMessengerClients() {
        messengerClients.clear();
    }

    /**
     * The string goes under the literal key "foo" with what code Messages.FOO, whereas the other
     * overloads derive their key from Messages.getKey.
     */
    void sendMessage( String s) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putString( "foo", s);
        sendMessage( b, Messages.FOO);

    }

    void sendMessage( NetworkStatus n) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelable(Messages.getKey(Messages.NETWORK_STATUS), n);
        sendMessage(b, Messages.NETWORK_STATUS);
    }

    void sendMessage( CapacityMeasurement c, int what) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelable(Messages.getKey(what), c);
        sendMessage(b, what  );
    }

    void sendMessage( MonitorStatus m) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelable(Messages.getKey(Messages.MONITOR_STATUS), m);
        sendMessage(b, Messages.MONITOR_STATUS);
    }

    void sendMessage( Parcelable p, int what) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelable(Messages.getKey(what), p);
        sendMessage(b, what  );
    }

    void sendMessage( ArrayList<Parcelable> list, int what) {
        if (messengerClients.size() == 0) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelableArrayList(Messages.getKey(what), list);
        sendMessage(b, what  );
    }

    /**
     * Callers pass values already scaled by onUnconstrainedSpeeds. When monitoring is off, the
     * speeds are discarded and the notification text is set to an empty string.
     */
    private void updateNotification( double dlSpeed, double ulSpeed ) {

            boolean monitoringEnabled = false;
            if (InternalSettings.isMonitoringEnabled())
                monitoringEnabled = true;

            if (monitoringEnabled) {
                NotificationLogic.setDlSpeed(dlSpeed);
                NotificationLogic.setUlSpeed(ulSpeed);
            } else {
                NotificationLogic.updateNotification("");
            }

    }



    /**
     * Each client gets its own Message from Message.obtain, all carrying the same Bundle, with key
     * as the what code so the receiver can look up the matching Messages.getKey entry.
     */
    private void sendMessage(Bundle b, int key) {
        for (int i = messengerClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain( null, key);
                msg.setData( b );
                messengerClients.get( i).send( msg );
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                messengerClients.remove( i );
            }
        }
    }
}
