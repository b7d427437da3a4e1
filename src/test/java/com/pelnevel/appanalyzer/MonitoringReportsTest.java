package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
// The SDK's classes are instrumented so that their wall clock is the device's clock, which the
// test moves on by a day for the daily data usage.
@Config(instrumentedPackages = "com.pelnevel.appanalyzer")
public class MonitoringReportsTest {

    private static List<String> columns(String row) {
        return Arrays.asList(row.split(",", -1));
    }

    /**
     * One run of the service, started as a host app starts it with all datasets, fed a cell, GPS
     * fixes and satellites, mobile traffic, the host app's activity, a day later more traffic,
     * then Wi-Fi and a loss of cell coverage: each measured part writes rows of the values fed.
     */
    @Test
    public void measuredValuesReachTheReports() throws Exception {
        BackendRun run = new BackendRun();
        Application app = run.app;
        ShadowFeed.grantPermissions(app);
        ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
        ShadowFeed.feedLocation(app, 60.1699, 24.9384);
        // Remote mode: only the CSV reports (uploaded in batches) hold all these datasets.
        Intent intent = RemoteModeStartTest.startIntent(app, "key-reports", run.server.getApiUrl());
        intent.putExtra("probePort", 4500);
        intent.putExtra("saveTrafficSamples", true);
        intent.putExtra("collectRadioWifiData", true);
        intent.putExtra("reportUnregisteredCells", true);
        PelnevelSDK.start(app, intent, false);
        ShadowFeed.startService(ShadowFeed.nextStartedService(app));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        GnssStatus satellites = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 30f, 180f, true, true, true, false, 0f, false, 0f)
                .build();
        assertTrue(ShadowFeed.waitFor(60000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95, ShadowFeed.lteNeighbour("244", "05", 123500, 6300, -104));
            ShadowFeed.feedLocation(app, 60.1699, 24.9384);
            ShadowFeed.feedMobileTraffic(20000, 20, 200000, 150);
            shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(satellites);
            return !run.reportLines("gnss").isEmpty();
        }));
        // The counters are sampled for the daily data usage once the session is over.
        assertTrue(ShadowFeed.waitFor(10000, () -> app.getSharedPreferences("PelnevelTrafficMonitorDataUsagePrefs", 0)
                .getLong("lastSampleWallclock", 0) > 0));
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        assertTrue(ShadowFeed.waitFor(60000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            ShadowFeed.feedLocation(app, 60.1699, 24.9384);
            ShadowFeed.feedMobileTraffic(20000, 20, 200000, 150);
            return !run.reportLines("data_usage").isEmpty();
        }));

        ShadowFeed.feedWifi(app, "TestNet", -55, 5180, 433, true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertTrue(ShadowFeed.waitFor(30000, () -> {
            ShadowFeed.feedOutOfService(app);
            ShadowFeed.feedLocation(app, 60.1699, 24.9384);
            return !run.reportLines("radio_wifi").isEmpty()
                    && !run.reportLines("missing_coverage").isEmpty();
        }));

        String tile = Long.toString(Tile.calculateTileId(60.1699, 24.9384));
        assertTrue(run.reportLines("radio_lte").stream().anyMatch(row -> columns(row)
                .containsAll(Arrays.asList("123456", "244", "05", "6300", "-95", "60.16990", "24.93840", tile))));
        // The periodic rows (no session) of one pass: the serving cell and its neighbour, each with its own values.
        Map<String, List<List<String>>> passes = run.reportLines("radio_lte").stream().map(MonitoringReportsTest::columns)
                .filter(row -> row.get(1).isEmpty()).collect(Collectors.groupingBy(row -> row.get(2)));
        assertTrue(passes.values().stream().anyMatch(pass -> pass.stream().anyMatch(row -> row.get(4).equals("123456") && row.get(20).equals("-95"))
                && pass.stream().anyMatch(row -> row.get(4).equals("123500") && row.get(20).equals("-104"))));
        assertTrue(columns(run.reportLines("sim_card").get(0)).containsAll(Arrays.asList("Operator 24405", "244", "05")));
        assertTrue(columns(run.reportLines("device").get(0)).contains("35"));
        List<String> hostApplication = columns(run.reportLines("host_application").get(0));
        assertEquals(app.getPackageName(), hostApplication.get(3));
        // The activity's time in the foreground, under the host application's id.
        List<String> hostActivity = columns(run.reportLines("host_activity").get(0));
        assertEquals(hostApplication.get(1), hostActivity.get(2));
        assertTrue(Long.parseLong(hostActivity.get(5)) > 0);
        List<String> session = columns(run.reportLines("session").get(0));
        assertTrue(session.containsAll(Arrays.asList("60.1699", "24.9384", tile, "cell", "123456")));
        // Downlink samples: 200,000 bytes for each 150 packets fed.
        assertTrue(run.reportLines("traffic_sample").stream().map(MonitoringReportsTest::columns)
                .anyMatch(sample -> sample.get(3).equals("down") && Long.parseLong(sample.get(6)) > 0
                        && Long.parseLong(sample.get(6)) * 150 == Long.parseLong(sample.get(7)) * 200000));
        List<String> gnss = run.reportLines("gnss");
        assertTrue(gnss.stream().anyMatch(row -> row.endsWith(",GPS") && columns(row).contains("35.0")));
        assertTrue(gnss.stream().anyMatch(row -> row.endsWith(",Galileo") && columns(row).contains("30.0")));
        assertTrue(run.reportLines("app_usage").get(0).contains("NO_PERMISSION"));
        // The day's mobile traffic between the samples taken after the two sessions.
        List<String> cellUsage = columns(run.reportLines("data_usage").stream()
                .filter(row -> row.contains(",cell,")).findFirst().get());
        assertTrue(Long.parseLong(cellUsage.get(3)) > 0 && Long.parseLong(cellUsage.get(5)) > 0);
        assertTrue(columns(run.reportLines("radio_wifi").get(0)).containsAll(Arrays.asList("-55", "5180", "433")));
        List<String> missing = columns(run.reportLines("missing_coverage").get(0));
        assertTrue(missing.containsAll(Arrays.asList("60.1699", "24.9384", tile)));
        // Active apps are read from /proc/net only up to Android 9.
        assertTrue(run.reportLines("active_app").isEmpty());
    }
}
