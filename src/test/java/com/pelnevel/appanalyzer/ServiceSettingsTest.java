package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    /**
     * Each setter's value is kept by the SDK and reaches the service's settings; the database
     * limits also go into the next local-mode start.
     */
    @Test
    public void settersReachTheServiceSettings() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);

        PelnevelSDK.setMaximumDatabaseSize(app, 120);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        PelnevelSDK.setDataExpiration(app, 10);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        PelnevelSDK.setLocationUpdateInterval(app, 30000);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        PelnevelSDK.setAggressiveMode(app, true, 1234567L);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());

        assertEquals(120, PelnevelSDK.getMaximumDatabaseSize(app));
        assertEquals(10, PelnevelSDK.getDataExpiration(app));
        SharedPreferences service = Util.getSharedpreferences(app);
        assertEquals(120000000, service.getInt("dbMaxSize", -1));
        assertEquals(120000000, InternalSettings.getDatabaseSizeLimit());
        assertEquals(10 * 24 * 60 * 60 * 1000, service.getInt("dbMaxAge", -1));
        assertEquals(10 * 24 * 60 * 60 * 1000, InternalSettings.getDatabaseAgeLimit());
        assertEquals(30000, service.getInt("locationUpdateFrequency", -1));
        assertTrue(service.getBoolean("aggressiveMode", false));
        assertEquals(1234567L, service.getLong("aggressiveModeEnabledOn", -1));

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        Intent start = ShadowFeed.nextStartedService(app);
        assertEquals(120000000, start.getIntExtra("dbMaxSize", -1));
        assertEquals(10 * 24 * 60 * 60 * 1000, start.getIntExtra("dbMaxAge", -1));

        // Aggressive mode started for an hour stays on while the radio monitor runs.
        start.putExtra("aggressiveMode", true);
        start.putExtra("aggressiveModeEnabledOn", Time.getWallClockTimeInMillis());
        start.putExtra("aggressiveModeDuration", 3600000L);
        ShadowFeed.deliver(start);
        assertFalse(ShadowFeed.waitFor(15000, 1000, () -> !InternalSettings.aggressiveMode));
    }
}
