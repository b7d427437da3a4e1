package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.EchoProbeServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Local mode keeps what the service measured for the host application: sessions reach the session
 * callback, getData returns them with their radio values, the optional values land in their rows
 * and deleteData removes them by time range.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EchoProbeServer probe = new EchoProbeServer(0);
    private PelnevelService service;

    @After
    public void stopProbe() {
        probe.stop();
    }

    @Test
    public void sessionsOfALocalRunReachCallbackGetDataAndDeleteData() throws Exception {
        ShadowFeed.grantPermissions(app);
        List<long[]> created = new ArrayList<>();
        SessionListener listener = (id, timestamp) -> created.add(new long[]{id, timestamp});
        PelnevelSDK.registerSessionCallback(app, listener);
        probe.start();
        assertTrue(PelnevelSDK.start(app, "127.0.0.1", probe.getPort(), true, false));
        service = ShadowFeed.startService(ShadowFeed.nextStartedService(app));

        // Optional values: columns 1-3 only; the next session carries them.
        assertFalse(PelnevelSDK.setOptional(app, "refused", 4));
        assertTrue(PelnevelSDK.setOptional(app, "route-7", 2));
        deliverStart();
        assertTrue(PelnevelAppAnalyzer.setOptionalBase64(app, "Åland, ö", 3));
        deliverStart();

        monitorSessions(() -> !created.isEmpty());
        PelnevelSDK.unregisterSessionCallback(app, listener);
        monitorSessions(() -> "2".equals(ShadowFeed.dataDbRow(app, "select count(*) from session")[0]));
        assertEquals(1, created.size());

        JSONArray both = sessions(0, Long.MAX_VALUE);
        JSONObject first = both.getJSONObject(0);
        JSONObject second = both.getJSONObject(1);
        // The callback names that session and its end (ms).
        assertEquals(Long.toString(created.get(0)[0]), first.getString("session_id"));
        assertEquals(created.get(0)[1], new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                .parse(first.getString("ended_wallclock")).getTime());
        // Radio, location, probing and traffic values as fed, in the second session (a whole burst).
        assertEquals("cell", second.getString("tech_type"));
        assertEquals(13, second.getInt("cell_tech"));
        assertEquals(123456, second.getLong("cell_id"));
        assertEquals("244", second.getString("network_mcc"));
        assertEquals("05", second.getString("network_mnc"));
        assertEquals(-95, second.getInt("rsrp"));
        assertEquals(-95, second.getInt("dbm"));
        assertEquals(-10, second.getInt("rsrq"));
        assertEquals(6300, second.getInt("earfcn"));
        assertEquals(123456 >> 8, second.getInt("base_station_id"));
        assertFalse(second.getBoolean("roaming"));
        assertEquals(60.1699, second.getDouble("latitude"), 1e-4);
        assertEquals(24.9384, second.getDouble("longitude"), 1e-4);
        assertEquals(Tile.calculateTileId(60.1699, 24.9384, 17.5), second.getLong("tile_id"));
        assertEquals("127.0.0.1", second.getString("probe_server_ip_address"));
        assertTrue(second.getInt("probes_received") > 0 && second.has("probe_relative_owd_average"));
        assertTrue(second.getInt("echos_received") > 0);
        assertTrue(second.getLong("download_total_bytes") > 0 && second.getLong("download_total_bytes") % RX_BYTES == 0);
        assertTrue(second.getLong("upload_total_bytes") > 0 && second.getLong("upload_total_bytes") % TX_BYTES == 0);
        assertTrue(second.getDouble("download_top_speed") > 0);
        // Packet totals as the session row stores them.
        String[] packets = ShadowFeed.dataDbRow(app, "select download_total_Packets, upload_total_Packets from session"
                + " where session_number = " + second.getString("session_id"));
        assertTrue(Long.parseLong(packets[0]) > 0);
        assertEquals(packets[0], second.getString("download_total_packets"));
        assertEquals(packets[1], second.getString("upload_total_packets"));
        for (String direction : new String[]{"download", "upload"}) {
            for (String deviation : new String[]{"bytes", "packets", "speed"}) {
                assertTrue(direction + " " + deviation, second.has(direction + "_" + deviation + "_average_deviation"));
            }
        }

        // Rows of the data DB: the optional values, and how many rows each range holds.
        assertEquals("route-7", column("select optional_2 from session where session_number = " + created.get(0)[0]));
        assertEquals(Base64.encodeToString("Åland, ö".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                column("select optional_3 from session where session_number = " + created.get(0)[0]));
        long firstEnd = created.get(0)[1];
        int inFirstRange = Integer.parseInt(column("select (select count(*) from session where started_wallclock <= " + firstEnd * 1000
                + ") + (select count(*) from radio_lte where timestamp <= " + firstEnd * 1000 + ")"));
        int all = Integer.parseInt(column("select (select count(*) from session) + (select count(*) from radio_lte)"));

        // deleteData by range: the first session goes, the second stays; then the rest.
        int[] deleted = new int[1];
        DataListener deletion = new DataListener() {
            @Override
            public void onData(String json, long start, long end) {
            }

            @Override
            public void onDataDeleted(int rows, long start, long end) {
                deleted[0] = rows;
            }
        };
        PelnevelSDK.deleteData(app, 0, firstEnd, deletion);
        assertEquals(inFirstRange, deleted[0]);
        JSONArray left = sessions(0, Long.MAX_VALUE);
        assertEquals(1, left.length());
        assertEquals(second.getString("session_id"), left.getJSONObject(0).getString("session_id"));
        PelnevelSDK.deleteData(app, 0, Long.MAX_VALUE, deletion);
        // The radio keeps being sampled, so rows may have come since the count.
        assertTrue(deleted[0] + " rows", deleted[0] >= all - inFirstRange);
        assertEquals(0, sessions(0, Long.MAX_VALUE).length());

        // A new-radio cell identity is 36 bits wide; getData hands it on whole.
        long nci = 38960826969L;
        SQLiteDatabase db = DatabaseHelperDataDB.getInstance(app).getWritableDatabase();
        db.execSQL("insert into session (session_number, cell_tech, cell_id, started_wallclock, duration)"
                + " values (1, 20, ?, 1000, 1000)", new Object[]{nci});
        db.execSQL("insert into radio_nr (session_number, nci) values (1, ?)", new Object[]{nci});
        assertEquals(nci, sessions(0, 3).getJSONObject(0).getLong("nci"));
    }

    private static final int RX_BYTES = 150000;
    private static final int TX_BYTES = 6000;

    /**
     * Feeds the cell, a location and bulk traffic in bursts of 3 s with 2 s of silence (each burst
     * makes a session) until the condition holds.
     */
    private void monitorSessions(BooleanSupplier done) {
        long start = System.currentTimeMillis();
        assertTrue(ShadowFeed.waitFor(60000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            ShadowFeed.feedLocation(app, 60.1699, 24.9384);
            if ((System.currentTimeMillis() - start) % 5000 < 3000) ShadowFeed.feedMobileTraffic(TX_BYTES, 20, RX_BYTES, 100);
            return done.getAsBoolean();
        }));
    }

    /** Hands the service the start intent the SDK sent, as Android does for a running service. */
    private void deliverStart() {
        service.onStartCommand(ShadowFeed.nextStartedService(app), 0, 2);
    }

    private JSONArray sessions(long start, long end) {
        String[] json = new String[1];
        PelnevelSDK.getData(app, start, end, new DataListener() {
            @Override
            public void onData(String data, long s, long e) {
                json[0] = data;
            }

            @Override
            public void onDataDeleted(int rows, long s, long e) {
            }
        });
        assertTrue(ShadowFeed.waitFor(10000, () -> json[0] != null));
        try {
            return new JSONArray(json[0]);
        } catch (Exception e) {
            throw new AssertionError(json[0], e);
        }
    }

    private String column(String query) {
        return ShadowFeed.dataDbRow(app, query)[0];
    }
}
