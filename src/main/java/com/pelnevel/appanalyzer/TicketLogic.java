/*
 * Sends tickets as JSON to a remote endpoint, records each one in the local database, and on a
 * repeating timer resends tickets the database still returns as unsent. One instance is shared
 * through getInstance. When tickets are enabled at construction, it owns a background
 * HandlerThread, and every network call and database access is posted to that thread's handler. A
 * new ticket goes from addTicket to sendTicketAndUpdateDB to sendTicket and then writeToDb, and
 * the result is broadcast through the caller's Intent. sendTicket returns the server's ticket id,
 * or an empty string on any failure, and callers treat a non-empty id as sent.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TicketLogic {

    private final static String TAG = "TicketLogic";
    private Context context;
    private static TicketLogic INSTANCE = null;
    private boolean enabled;
    private boolean stopped;
    private DatabaseHelperAppDB databaseHelperApp;
    /**
     * Created only when tickets are enabled at construction; it is bound to the sender thread's
     * looper, so posted work runs off the caller's thread.
     */
    Handler sendHandler;
    private final Runnable sendUnsentTicketsRunnable;
    /**
     * Delay in milliseconds between resend passes, set to 60000 (one minute) by the constructor.
     */
    private final int sendInterval;

    private boolean sessionDataAdded = false;
    private boolean radioDataAdded = false;
    private ILocationLogic locationLogic;
    private HandlerThread thread;
    private int rsrp;
    private int rsrq;
    private long cellId;
    private int sectorId;
    private int baseStationId;
    private int snsr;
    private double latency;
    private double downloadUnconstrained;
    private double downloadConstrained;
    private double uploadUnconstrained;
    private double uploadConstrained;
    private int cqi;
    private String mcc;
    private String mnc;
    private int nrRsrp;
    private String nrState;
    private String radioTech;
    private int earfcn;
    private int areaCode;
    private long sessionStartedWallclock;

    private int sessionNumber;
    /**
     * Read once at construction and written into each ticket as its installation id by addTicket.
     */
    private int installationNumber;

    private TicketLogic(Context context, ILocationLogic locationLogic) {
        installationNumber = Util.getInstallationNumber();
        this.context = context;
        databaseHelperApp = DatabaseHelperAppDB.getInstance(context);
        this.locationLogic = locationLogic;
        // Read once: changing InternalSettings.ticketsEnabled later neither starts nor stops the
        // sender thread.
        this.enabled = InternalSettings.ticketsEnabled;
        this.stopped = false;
        sendUnsentTicketsRunnable = createUnsentTicketsRunnable();
        sendInterval = 60000;
        if (enabled) {
            Log.d(TAG, "Tickets enabled");
            thread = new HandlerThread("TicketsSenderThread");
            thread.start();
            sendHandler = new Handler(thread.getLooper());
            // A delay of 0 runs the first resend pass as soon as the looper picks it up; after
            // that the runnable reschedules itself.
            sendHandler.postDelayed(sendUnsentTicketsRunnable, 0);

        }
    }

    /**
     * Creates the shared instance on the first call and keeps that call's context for its
     * lifetime. A later call only fills in locationLogic, and only when the instance has none and
     * the argument is non-null, so a location source can be supplied after creation.
     */
    public static TicketLogic getInstance(Context context, ILocationLogic locationLogic) {
        if (INSTANCE == null)
            INSTANCE = new TicketLogic(context, locationLogic);
        else {
            if (INSTANCE.locationLogic == null) {
                if (locationLogic != null) {
                    INSTANCE.locationLogic = locationLogic;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stamps the installation id and, when the ticket has no location, uses the location source's
     * last known fix. It then hands off to sendTicketAndUpdateDB; if tickets are disabled, nothing
     * is sent or saved and no broadcast is made.
     */
    void addTicket(Ticket ticket, Intent returnIntent) {
        ticket.setInstallationId(Integer.toString(installationNumber));
        if (!ticket.hasLocation() && locationLogic != null) {
            Location lastKnownLocation = locationLogic.getLastKnownLocation();
            if (lastKnownLocation != null) {
                ticket.setLocation(lastKnownLocation);
            }
        }
        Log.d(TAG, "Ticket added: " + ticket.toJSONString());

        sendTicketAndUpdateDB(ticket, returnIntent);
    }

    /**
     * After this the repeating runnable stops rescheduling and addTicketToDB ignores new tickets;
     * quitSafely lets messages that are already due run before the looper ends.
     */
    void stop() {
        stopped = true;
        // The sender thread only exists when tickets are enabled
        if (thread != null) {
            thread.quitSafely();
        }
    }

    private Runnable createUnsentTicketsRunnable() {
        // Inner Runnable class to handle the repeating task
            return new Runnable() {
                @Override
                public void run() {
                    // Once tickets are disabled or stopped, the runnable returns without
                    // rescheduling, which ends the loop for good.
                    if (enabled && !stopped) {
                        Log.d(TAG, "Sending unsent tickets");
                        // Results arrive through the listener; only UnsentTicket entries are
                        // resent, and anything else is only logged.
                        databaseHelperApp.getUnsentTickets(new DatabaseHelperAppDB.DBQueryListener() {
                            @Override
                            public void onWriteComplete(long rowId) {

                            }

                            @Override
                            public void onResults(List<?> results) {
                                Log.d(TAG, "onResults: " + results.size());
                                List<UnsentTicket> tickets = new ArrayList<>();
                                for (Object result : results) {
                                    if (result instanceof UnsentTicket) {
                                        tickets.add((UnsentTicket) result);
                                    } else {
                                        Log.d(TAG, result.toString());
                                    }
                                }
                                // An empty result list sends nothing.
                                if (tickets.size() > 0) {
                                    sendUnsentTickets(tickets);
                                }

                            }
                            @Override
                            public void onError(String errorMessage) {

                            }
                        });

                        // Rescheduled as soon as getUnsentTickets returns, independent of when the
                        // resend task posted by onResults runs.
                        sendHandler.postDelayed(this, sendInterval);
                    }
                }
            };

    }
    /**
     * Posts one task that sends the tickets one after another on the sender thread, so network I/O
     * stays off whichever thread delivered the database results.
     */
    void sendUnsentTickets(List<UnsentTicket> tickets) {
        Log.d(TAG, "Sending unsent tickets");
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UnsentTicket ticket : tickets) {
                    try {
                        // Each stored JSON is sent as it is; a parse or send exception for one
                        // ticket is logged and the loop moves on to the next.
                        JSONObject data = new JSONObject(ticket.json);
                        String ticketId = sendTicket(data);
                        Log.d(TAG, "Response: " + ticketId);
                        // An empty id means the send failed, and the database row is left
                        // untouched so a later pass can pick it up again.
                        if (!ticketId.isEmpty()) {
                            // The server id is added to the JSON under ticket_id before the row is
                            // marked sent.
                            data.put("ticket_id", ticketId);
                            Log.d(TAG, "Sent");
                            ticket.json = data.toString();
                            databaseHelperApp.updateTicketToSent(ticket);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }

            }
        });
    }
    /**
     * Same send-then-save flow as sendTicketAndUpdateDB, but it requires tickets to be both
     * enabled and not stopped, and its broadcast Intent carries only time and saved.
     */
    private void addTicketToDB(Ticket ticket, Intent returnIntent) {
        if (enabled && !stopped) {
            sendHandler.post(new Runnable() {
                @Override
                public void run() {
                    String response = sendTicket(ticket.toJSONObject());
                    Log.d(TAG, "Response: " + response);
                    if (!response.isEmpty()) {
                        ticket.setTicketId(response);
                        ticket.setSent(true);
                    }

                    // The Intent is filled in on the sender thread before the write; the listener
                    // broadcasts it whether the write succeeds or fails.
                    returnIntent.putExtra("time", ticket.getTimestamp());
                    Log.d(TAG, "saving to db");
                    databaseHelperApp.writeToDb(ticket, new DatabaseHelperAppDB.DBQueryListener() {
                        @Override
                        public void onWriteComplete(long rowId) {
                            returnIntent.putExtra("saved", true);
                            context.sendBroadcast(returnIntent);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            returnIntent.putExtra("saved", false);
                            context.sendBroadcast(returnIntent);
                        }

                        @Override
                        public void onResults(List<?> results) {

                        }
                    });
                }
            });
        }
    }
    /**
     * Checks only enabled. Sending and writing happen in one task on the sender thread, with the
     * write after the send, so the stored ticket already has its id and sent flag.
     */
    void sendTicketAndUpdateDB(Ticket ticket, Intent returnIntent) {
        if (!enabled) {
            return;
        }
        sendHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = ticket.toJSONObject();
                    String ticketId = sendTicket(data);
                    Log.d(TAG, "Response: " + ticketId);
                    boolean sent = !ticketId.isEmpty();
                    if (sent) {
                        ticket.setTicketId(ticketId);
                        ticket.setSent(true);
                    }

                    returnIntent.putExtra("time", ticket.getTimestamp());
                    // sent is true exactly when a non-empty id came back; ticketId is whatever the
                    // ticket holds, which is unchanged when the send failed; saved is added later
                    // by the listener.
                    returnIntent.putExtra("sent", sent);
                    returnIntent.putExtra("ticketId", ticket.getTicketId());
                    Log.d(TAG, "saving to db");
                    // The ticket is written to the database whether or not the send succeeded.
                    databaseHelperApp.writeToDb(ticket, new DatabaseHelperAppDB.DBQueryListener() {
                        @Override
                        public void onWriteComplete(long rowId) {
                            returnIntent.putExtra("saved", true);
                            context.sendBroadcast(returnIntent);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            returnIntent.putExtra("saved", false);
                            context.sendBroadcast(returnIntent);
                        }

                        @Override
                        public void onResults(List<?> results) {

                        }
                    });
                }
            });
    }

    /**
     * Wraps data in an envelope of apiKey, version 3 and data, then POSTs it as UTF-8 JSON and
     * returns the id from a 201 response. Every other outcome returns an empty string: no API key,
     * a JSON error, another status, a malformed body or an exception. Callers therefore only need
     * to test isEmpty.
     */
    private String sendTicket(JSONObject data) {
        String ticketId = "";
        JSONObject sendData;
        String jsonStr;

        String apiKey = InternalSettings.getApiKey();
        // Without an API key no request is made.
        if (apiKey == null || apiKey.isEmpty()) {
            Log.w(TAG, "API key is " +(apiKey == null ? "null" : "empty") + " cannot send ticket!!!");
            return ticketId;
        }

        sendData = new JSONObject();
        try {

            sendData.put("apiKey", InternalSettings.getApiKey());
            sendData.put("version", 3);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return ticketId;
        }

        try {
            sendData.put("data", data);
            jsonStr = sendData.toString();
            Log.d(TAG, data.toString());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return ticketId;
        }

        try
        {
            // The default endpoint is the configured API URL with /ticket appended.
            URL url = new URL(InternalSettings.getApiURLStatic() + "/ticket");
            // The license key, compared case-insensitively, selects another receiver; otherwise
            // the API URL the SDK was given is used.
            if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_1")) {
                url = new URL("https://poc-receiver-one.example/csv/ticket");
            }
            if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_2")) {
                url = new URL("https://receiver-two.example/csv/ticket");
            }
            Log.d(TAG, url.toString());
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // timed; the cast requires the URL to be HTTPS.
            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            // The whole envelope is written and the stream closed before getResponseCode, which
            // waits for the server's reply.
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.write(jsonStr.getBytes("UTF8"));
            dataOutputStream.flush();
            dataOutputStream.close();

            int stat = urlConnection.getResponseCode();
            Log.d(TAG, "" + stat);
            if (stat == HttpsURLConnection.HTTP_CREATED) { // good, 201
                try {
                    String msg = readResponse(stat, urlConnection);
                    // The body must be a JSON string literal: a body of "A17", quote characters
                    // included, yields the id A17, while a null or unquoted body yields an empty
                    // id.
                    if (msg != null && msg.startsWith("\"") && msg.endsWith("\"")) {
                        msg = msg.substring(1, msg.length()-1);
                    } else {
                        return ticketId;
                    }
                    ticketId = msg;
                }
                catch (IOException e) {
                    Log.w(TAG, e.toString());
                }
            }
            urlConnection.disconnect();
        }
        catch (Exception ex)
        {
            // Network and URL errors are only logged, and the method returns the empty ticketId.
            Log.d(TAG, ex.toString());

        }
        return ticketId;
    }

    /**
     * Joins the body lines without line separators, reading the normal stream for 201 and the
     * error stream for any other status.
     */
    private String readResponse(int stat, HttpsURLConnection urlConnection) throws IOException {
        String msg, line;
        StringBuilder sb = new StringBuilder();
        BufferedReader in;
        if (stat ==HttpsURLConnection.HTTP_CREATED) {
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((line = in.readLine()) != null)
            {
                sb.append(line);
            }
        }
        else {
            in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            while ((line = in.readLine()) != null){
                sb.append(line);
            }
        }
        msg = sb.toString();
        return msg;
    }

    /**
     * A stored ticket not yet sent, holding its row id, timestamp and ticket JSON;
     * sendUnsentTickets replaces json with a version that carries ticket_id before marking the row
     * sent.
     */
    static class UnsentTicket {
        int id;
        long timestamp;
        String json;
        UnsentTicket(int id, long timestamp, String json) {
            this.id = id;
            this.timestamp = timestamp;
            this.json = json;
        }
    }
}
