package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.pelnevel.appanalyzer.DataListener;
import com.pelnevel.appanalyzer.PelnevelSDK;
import com.pelnevel.appanalyzer.PelnevelService;
import com.pelnevel.appanalyzer.ShadowFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.BackendServer;
import org.pelnevel.stubs.EchoProbeServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The map and statistics queries the JavaScript UI makes through ReactModule, over what the SDK
 * service wrote to pelnevel_traffic_monitor.db while the app ran it against the backend and the
 * echo/probe stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndStatisticsQueriesTest {
    private static final double LATITUDE = 60.1699;
    private static final double LONGITUDE = 24.9384;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private EchoProbeServer probe;
    private PelnevelService service;
    private int startId = 1;

    @Before
    public void startServers() throws Exception {
        backend = new BackendServer(folder.newFolder());
        backend.start(0);
        probe = new EchoProbeServer(0);
        probe.start();
    }

    @After
    public void stopServers() {
        backend.stop();
        probe.stop();
    }

    @Test
    public void queriesReturnTheTilesAndStatisticsOfMonitoredSessions() {
        ShadowFeed.grantPermissions(app);
        Settings.setLicense(app, "licence-7", "Map test", false, Util.getDate(90), System.currentTimeMillis() / 1000,
                backend.getApiUrl(), "127.0.0.1", probe.getPort());
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactModule module = ((ReactApplication) app).getReactNativeHost().getNativeModule(ReactModule.class);
        service = ShadowFeed.startService(ShadowFeed.nextStartedService(app));
        // Nothing written yet: the app does not open the SDK's DB.
        assertEquals("DB_NOT_READY", call(module::getSessionCount));

        // Bursts of traffic on the fed cell and place; the UI keeps asking, and each refused
        // query asks the SDK for its DB version, which the service answers.
        long start = System.currentTimeMillis();
        assertTrue(ShadowFeed.waitFor(90000, () -> {
            deliverStarts();
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            ShadowFeed.feedLocation(app, LATITUDE, LONGITUDE);
            if ((System.currentTimeMillis() - start) % 5000 < 3000) ShadowFeed.feedMobileTraffic(6000, 20, 150000, 100);
            Object count = call(module::getSessionCount);
            return count instanceof Integer && (Integer) count >= 2;
        }));
        // A host reading local data creates pelnevel_data.db; the version reply stays the app DB's.
        String[] data = new String[1];
        PelnevelSDK.getData(app, 0, Long.MAX_VALUE, new DataListener() {
            @Override
            public void onData(String json, long start, long end) {
                data[0] = json;
            }

            @Override
            public void onDataDeleted(int rows, long start, long end) {
            }
        });
        assertTrue(ShadowFeed.waitFor(10000, () -> data[0] != null));
        PelnevelSDK.queryDBVersion(app);
        PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion = -1;
        assertTrue(ShadowFeed.waitFor(10000, () -> {
            deliverStarts();
            return PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion != -1;
        }));
        assertEquals(4, PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion);
        service.onDestroy();
        // Writes already queued land; then the counts hold still.
        Object[] counts = new Object[1];
        assertTrue(ShadowFeed.waitFor(10000, () -> {
            Object previous = counts[0];
            counts[0] = call(module::getMapTileCounts);
            return counts[0].equals(previous);
        }));

        Map<?, ?> signalTiles = (Map<?, ?>) call(p -> module.getSignalStrengthTiles("4G", 15, 60.2, 25.0, 60.1, 24.9, p));
        assertEquals(1, signalTiles.size());
        Map<?, ?> signalTile = (Map<?, ?>) signalTiles.get("0");
        assertTrue(covers((List<?>) signalTile.get("tilePolygon")));
        assertEquals(-95.0, (Double) signalTile.get("lteSignal"), 0);
        int radios = (Integer) signalTile.get("lteRadioCount");
        assertTrue(radios > 0);
        assertEquals(Map.of("signal_tile-4G", radios), call(module::getMapTileCounts));

        // A speed tile needs a constrained (probe-estimated) speed, which loopback never gives, or
        // an echo latency, which Robolectric's clock gives only when it moved during a round trip.
        Map<?, ?> speedTiles = (Map<?, ?>) call(p -> module.getSpeedTiles(15, 60.2, 25.0, 60.1, 24.9, p));
        for (Object speedTile : speedTiles.values()) {
            assertEquals(signalTile.get("tilePolygon"), ((Map<?, ?>) speedTile).get("tilePolygon"));
            assertEquals(0.0, (Double) ((Map<?, ?>) speedTile).get("cellDlSpeed"), 0);
        }

        Map<?, ?> stats = (Map<?, ?>) call(p -> module.getLicenseStats(0, p));
        assertEquals(1, stats.get("tiles"));
        assertEquals(call(module::getSessionCount), stats.get("sessions"));
        assertEquals(radios, stats.get("samples4g"));
        assertEquals(0, stats.get("samples5g"));
        double weekAgo = System.currentTimeMillis() / 1000 - 6 * 86400;
        assertEquals(((Integer) stats.get("sessions")).doubleValue(), today(call(p -> module.getLicenseTrends("TRENDS_SESSION", weekAgo, p))).get("bar"));
        assertEquals((double) radios, today(call(p -> module.getLicenseTrends("TRENDS_4G", weekAgo, p))).get("bar"));
        assertEquals(1.0, today(call(p -> module.getLicenseTrends("TRENDS_TILE", weekAgo, p))).get("bar"));
        assertTrue((Double) today(call(p -> module.getLicenseTrends("TRENDS_BITRATE", weekAgo, p))).get("bar") > 0);

        // The location, cell and Wi-Fi speed lists hold sessions with a constrained speed only.
        assertEquals(List.of(), call(module::getLocationDlSpeeds));
        assertEquals(Map.of(), call(module::getCellSpeedHistory));
        assertEquals(Map.of(), call(module::getWifiSpeedHistory));
        // The week's history keeps the six days before today.
        List<?> cellular = (List<?>) ((Map<?, ?>) call(module::getOneWeekSpeedHistory)).get("cellular");
        assertEquals(6, cellular.size());
        assertEquals(Util.getDate(-1), ((Map<?, ?>) cellular.get(5)).get("date"));
    }

    /** Hands the running service the starts the app and the SDK sent, as Android does. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private static Object call(Consumer<Promise> method) {
        Object[] result = new Object[1];
        method.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = value;
            }

            @Override
            public void reject(String code, String message) {
                result[0] = code;
            }
        });
        return result[0];
    }

    private static Map<?, ?> today(Object trends) {
        List<?> days = (List<?>) trends;
        Map<?, ?> last = (Map<?, ?>) days.get(days.size() - 1);
        assertEquals(Util.getDate(0), last.get("date"));
        return last;
    }

    private static boolean covers(List<?> polygon) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Object corner : polygon) {
            double lat = (Double) ((Map<?, ?>) corner).get("latitude");
            double lon = (Double) ((Map<?, ?>) corner).get("longitude");
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        return minLat <= LATITUDE && LATITUDE <= maxLat && minLon <= LONGITUDE && LONGITUDE <= maxLon;
    }
}
