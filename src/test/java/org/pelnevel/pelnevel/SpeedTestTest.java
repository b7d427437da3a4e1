package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.RmbtControlServer;
import org.pelnevel.stubs.RmbtTestServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The speed test as the JavaScript UI runs it through ReactModule, against the RMBT control and
 * test server stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private static final long PHASE_MILLIS = 2000;

    private RmbtTestServer testServer;
    private RmbtControlServer controlServer;
    private ReactContext reactContext;

    @Before
    public void startTestServer() throws Exception {
        System.setProperty("rmbt.pings", "3");
        System.setProperty("rmbt.duration.ms", Long.toString(PHASE_MILLIS));
        testServer = new RmbtTestServer();
        testServer.start(0);
    }

    @After
    public void stopServers() {
        testServer.stop();
        if (controlServer != null) controlServer.stop();
    }

    @Test
    public void speedTestMeasuresPingDownloadAndUpload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperator("24491");
        ReactModule module = launchApp(startControlServer(0));
        module.startSpeedTest();
        // The serving LTE cell is reported while the test runs, and its RSRP goes into the results.
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).build();
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lte)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("244").setMnc("91").setCi(1234).setTac(56).build()).build());
        telephony.setAllCellInfo(cells);
        telephony.setCallbackCellInfos(cells);
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, 0));
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build());
        Map<?, ?> results = awaitEvent("SPEED_TEST_RESULTS", 1);

        assertNull(results.get("error"));
        assertEquals("[1, 1, 1]", lastEvent("CONNECTION_TEST").values().toString());
        double downMbps = value(results, "Speeds", "Download");
        double upMbps = value(results, "Speeds", "Upload");
        double pingMs = value(results, "Ping", "Ping");
        double downMB = value(results, "Data transferred", "Download");
        double upMB = value(results, "Data transferred", "Upload");
        assertTrue(pingMs > 0 && pingMs < 1000);
        assertEquals(-95, value(results, "Connection", "RSRP"), 0);
        // Speed and amount agree: each transfer took at least the phase the servers were given.
        double downSeconds = downMB * 1e6 * 8 / (downMbps * 1024 * 1024);
        double upSeconds = upMB * 1e6 * 8 / (upMbps * 1024 * 1024);
        assertTrue(downSeconds + " s", downSeconds > PHASE_MILLIS / 2000.0 && downSeconds < 60);
        assertTrue(upSeconds + " s", upSeconds > PHASE_MILLIS / 2000.0 && upSeconds < 60);
        assertEquals("RMBT stub test server", lastEvent("SPEED_TEST").get("server"));
        assertFalse(events("SPEED_TEST").stream().allMatch(e -> "N/A".equals(e.get("downloadSpeed"))));
        assertFalse(events("SPEED_TEST").stream().allMatch(e -> "N/A".equals(e.get("uploadSpeed"))));
    }

    @Test
    public void speedTestCanBeCancelled() throws Exception {
        ReactModule module = launchApp(startControlServer(0));
        module.startSpeedTest();
        long deadline = System.currentTimeMillis() + 30000;
        while (events("SPEED_TEST").stream().allMatch(e -> "N/A".equals(e.get("ping")))) {
            if (System.currentTimeMillis() > deadline) fail("no ping measured");
            Thread.sleep(20);
        }
        module.cancelSpeedTest();

        assertEquals("Test cancelled", awaitEvent("SPEED_TEST_RESULTS", 1).get("error"));
    }

    @Test
    public void failedRegistrationIsReportedAndTheNextStartWorks() throws Exception {
        int controlPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controlPort = free.getLocalPort();
        }
        ReactModule module = launchApp(controlPort);
        module.startSpeedTest();
        assertEquals("Failed to start the speed test", awaitEvent("SPEED_TEST_RESULTS", 1).get("error"));

        startControlServer(controlPort);
        module.startSpeedTest();
        Map<?, ?> results = awaitEvent("SPEED_TEST_RESULTS", 2);
        assertNull(results.get("error"));
        assertTrue(value(results, "Speeds", "Download") > 0);
    }

    private int startControlServer(int port) throws Exception {
        controlServer = new RmbtControlServer("127.0.0.1", testServer.getPort());
        controlServer.start(port);
        return controlServer.getPort();
    }

    /** Points the app's speed-test and connection-test settings at loopback and launches the app. */
    private ReactModule launchApp(int controlPort) {
        Util.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Settings.SharedPreferenceKeys.SPEED_TEST_SERVER, "127.0.0.1")
                .putInt(Settings.SharedPreferenceKeys.SPEED_TEST_SERVER_PORT, controlPort)
                .putString(Settings.SharedPreferenceKeys.CONNECTION_TEST_ADDRESS, "127.0.0.1")
                .putInt(Settings.SharedPreferenceKeys.CONNECTION_TEST_PORT, testServer.getPort())
                .putString(Settings.SharedPreferenceKeys.CONNECTION_TEST_DNS_HOST, "127.0.0.1")
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        reactContext = host.getReactContext();
        return host.getNativeModule(ReactModule.class);
    }

    private List<Map<?, ?>> events(String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (ReactContext.EmittedEvent event : reactContext.getEmittedEvents()) {
            if (event.eventName.equals(name)) found.add((Map<?, ?>) event.data);
        }
        return found;
    }

    private Map<?, ?> lastEvent(String name) {
        List<Map<?, ?>> found = events(name);
        return found.get(found.size() - 1);
    }

    private Map<?, ?> awaitEvent(String name, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (events(name).size() < count) {
            if (System.currentTimeMillis() > deadline) fail("no " + name + " event " + count);
            Thread.sleep(50);
        }
        return events(name).get(count - 1);
    }

    /** The number of a "value" in the results' data, e.g. "12.5 Mb/s" gives 12.5. */
    private static double value(Map<?, ?> results, String category, String label) throws Exception {
        for (Object c : (List<?>) results.get("data")) {
            Map<?, ?> map = (Map<?, ?>) c;
            if (!category.equals(map.get("categoryLabel"))) continue;
            for (Object p : (List<?>) map.get("pairs")) {
                Map<?, ?> pair = (Map<?, ?>) p;
                if (label.equals(pair.get("label"))) {
                    return NumberFormat.getInstance().parse(((String) pair.get("value")).split(" ")[0]).doubleValue();
                }
            }
        }
        throw new AssertionError(category + "/" + label + " not in " + results);
    }
}
