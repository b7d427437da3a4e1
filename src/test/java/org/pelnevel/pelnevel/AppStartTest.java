package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.pelnevel.appanalyzer.PelnevelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.BackendServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the app as Android does (MainApplication, then MainActivity) and follows what it hands
 * to the SDK: the start intent with the app's settings, the receiver for the SDK's replies and the
 * database version query that the SDK's service answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchStartsTheSdkWithTheAppSettingsAndGetsTheDbVersion() throws Exception {
        BackendServer backend = new BackendServer(Files.createTempDirectory("backend").toFile());
        backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Util.getSharedPreferences(app).edit()
                .putBoolean("aggressiveMode", true)
                .putBoolean("showHUD", true)
                .putInt("placeOfHUD", 2)
                .putString("licenseKey", "key-from-app")
                .putBoolean("notificationEnabled", true)
                .putString(Settings.SharedPreferenceKeys.LICENSE_API_ADDRESS, backend.getApiUrl())
                .putString(Settings.SharedPreferenceKeys.LICENSE_PROBE_ADDRESS, "127.0.0.1")
                .commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Splash shown: " + (ShadowDialog.getLatestDialog() != null));
        assertNotNull(ShadowDialog.getLatestDialog());

        Intent start = null;
        Intent dbVersionQuery = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.hasExtra("settingsChanged")) start = intent;
            if (intent.hasExtra("actionDbVersionQuery")) dbVersionQuery = intent;
        }
        assertNotNull(start);
        System.out.println("SDK started with " + start.getExtras());
        assertEquals(2, start.getIntExtra("hud", 0));
        assertEquals("key-from-app", start.getStringExtra("licenseKey"));
        assertTrue(start.getBooleanExtra("aggressiveMode", false));
        assertEquals(backend.getApiUrl(), start.getStringExtra("apiURL"));
        assertEquals("127.0.0.1", start.getStringExtra("probeURL"));

        String action = app.getPackageName() + ".PelnevelSDK";
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof PelnevelSDKBroadcastReceiver && wrapper.intentFilter.hasAction(action);
        }
        System.out.println("Receiver registered for " + action + ": " + registered);
        assertTrue(registered);

        // The service creates the SDK's database, then answers the app's version query.
        Robolectric.buildService(PelnevelService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 400 && !app.getDatabasePath("pelnevel_traffic_monitor.db").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertNotNull(dbVersionQuery);
        Robolectric.buildService(PelnevelService.class, dbVersionQuery).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("DB version reply: " + PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion);
        assertEquals(4, PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion);
        assertNotNull(PelnevelSDKDatabaseHelper.getInstance(app));

        List<?> events = new ArrayList<>(((ReactApplication) app).getReactNativeHost().getReactContext().getEmittedEvents());
        System.out.println("Events emitted: " + events);
        backend.stop();
    }
}
