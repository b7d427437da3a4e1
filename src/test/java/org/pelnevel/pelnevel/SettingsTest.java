package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setLicenseKeepsProbeAddressAndPortApartAndRemoveLicenseClearsThem() {
        Settings.setLicense(context, "key", "licence", true, "2099-01-01", 1000, "https://127.0.0.1:8443/csv", "127.0.0.1", 4600);
        SharedPreferences preferences = Util.getSharedPreferences(context);
        assertEquals("127.0.0.1", preferences.getString(Settings.SharedPreferenceKeys.LICENSE_PROBE_ADDRESS, null));
        assertEquals(4600, preferences.getInt(Settings.SharedPreferenceKeys.LICENSE_PROBE_PORT, 0));
        assertEquals("key", Settings.getLicenseKey(context));
        assertTrue(Settings.getLicenseTicketingEnabled(context));

        Settings.removeLicense(context);
        assertNull(Settings.getLicenseKey(context));
        assertEquals("", Settings.getLicenseValidUntil(context));
        assertEquals(-1, Settings.getLicenseActivatedOn(context));
    }

    @Test
    public void checkAndUpdateLicenseFillsMissingDatesButKeepsAnExpiry() {
        Settings.checkAndUpdateLicense(context);
        assertEquals("", Settings.getLicenseValidUntil(context));

        Util.getSharedPreferences(context).edit().putString(Settings.SharedPreferenceKeys.LICENSE_KEY, "key").commit();
        Settings.checkAndUpdateLicense(context);
        assertEquals(Util.getDate(90), Settings.getLicenseValidUntil(context));
        assertTrue(Settings.getLicenseActivatedOn(context) > 0);

        Util.getSharedPreferences(context).edit().putString(Settings.SharedPreferenceKeys.LICENSE_VALID_UNTIL, "2000-01-01").commit();
        Settings.checkAndUpdateLicense(context);
        assertEquals("2000-01-01", Settings.getLicenseValidUntil(context));
    }
}
