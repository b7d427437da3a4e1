/*
 * Holds fixed endpoint constants and keeps license data in the SharedPreferences returned by
 * Util.getSharedPreferences. Readers return a default (null, "", -1 or false) when the preferences
 * are unavailable or the key is unset. setLicense and removeLicense change the license keys
 * together in one editor and commit synchronously. checkAndUpdateLicense acts only on an already
 * stored key, filling in a missing activation time and validity without overwriting existing ones.
 */
package org.pelnevel.pelnevel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Common settings for the module.
 *
 */
public abstract class Settings {
    /**
     * Compile-time endpoint defaults; per-license API and probe addresses are stored separately by
     * setLicense under their own preference keys.
     */
    static final String API_KEY = "YOUR_API_KEY";
    static final String API_URL = "https://api.radio-probe.example/csv";
    static final String PROBE_URL = "probe.radio-probe.example";
    static final String SPEED_TEST_SERVER = "rmbt-ctrl-srv.radio-probe.example";
    static final int SPEED_TEST_SERVER_PORT = 443;

    /**
     * Names under which values are stored; changing a string here orphans values already saved
     * under the old name.
     */
    abstract static class SharedPreferenceKeys {
        static final String LICENSE_KEY = "licenseKey";
        static final String LICENSE_DESCRIPTION = "licenseDescription";
        static final String LICENSE_API_ADDRESS = "licenseApiAddress";
        static final String LICENSE_PROBE_ADDRESS = "licenseProbeAddress";
        static final String LICENSE_PROBE_PORT = "licenseProbePort";
        static final String LICENSE_ACTIVATED_ON = "licenseActivatedOn";
        static final String LICENSE_VALID_UNTIL = "licenseValidUntil";
        static final String LICENSE_TICKETING_ENABLED = "ticketingEnabled";
        static final String SETTINGS_SHARED_PREF = "SETTINGS_SHARED_PREF";
        static final String SPEED_TEST_SERVER = "speedTestServer";
        static final String SPEED_TEST_SERVER_PORT = "speedTestServerPort";
        static final String CONNECTION_TEST_ADDRESS = "connectionTestAddress";
        static final String CONNECTION_TEST_PORT = "connectionTestPort";
        static final String CONNECTION_TEST_DNS_HOST = "connectionTestDnsHost";
    }

    /**
     * An empty stored key is treated like a missing one and yields null, as does an
     * IllegalStateException from the preference access, which is swallowed.
     */
    public static String getLicenseKey(Context context){
        try {
            SharedPreferences preferences = Util.getSharedPreferences(context);
            if (preferences == null) return null;
            String key = preferences.getString(SharedPreferenceKeys.LICENSE_KEY, "");
            if (!key.equals("")) return key;
        } catch (IllegalStateException e) {
        }
        return null;
    }

    /**
     * -1 means never activated; checkAndUpdateLicense stores seconds since the epoch here, not
     * milliseconds.
     */
    public static long getLicenseActivatedOn(Context context){
        try {
            SharedPreferences preferences = Util.getSharedPreferences(context);
            if (preferences == null) return -1;
            return preferences.getLong(SharedPreferenceKeys.LICENSE_ACTIVATED_ON, -1);
        } catch (IllegalStateException e) {
        }
        return -1;
    }

    /**
     * Unlike the two getters above, this and the next two do not catch IllegalStateException; an
     * unset value reads as "" or false.
     */
    public static String getLicenseDescription(Context context){
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if (preferences == null) return "";
        return preferences.getString(SharedPreferenceKeys.LICENSE_DESCRIPTION, "");
    }

    public static boolean getLicenseTicketingEnabled(Context context){
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if (preferences == null) return false;
        return preferences.getBoolean(SharedPreferenceKeys.LICENSE_TICKETING_ENABLED, false);
    }

    public static String getLicenseValidUntil(Context context){
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if (preferences == null) return "";
        return preferences.getString(SharedPreferenceKeys.LICENSE_VALID_UNTIL, "");
    }

    /**
     * Writes the whole license through one editor and commit, which blocks until stored. Blank
     * optional values are removed instead of stored: null or empty addresses and a port of 0 or
     * less. This way stale endpoints from an earlier license do not survive.
     */
    public static void setLicense(Context context,
                                  String key, String description, boolean ticketingEnabled,
                                  String validUntil, long activatedOn,
                                  String apiAddress, String probeAddress, int probePort) {
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if(preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SharedPreferenceKeys.LICENSE_KEY, key);
        editor.putString(SharedPreferenceKeys.LICENSE_DESCRIPTION, description);
        editor.putLong(SharedPreferenceKeys.LICENSE_ACTIVATED_ON, activatedOn);
        editor.putString(SharedPreferenceKeys.LICENSE_VALID_UNTIL, validUntil);
        editor.putBoolean(SharedPreferenceKeys.LICENSE_TICKETING_ENABLED, ticketingEnabled);
        if (apiAddress != null && !apiAddress.isEmpty()) {
            editor.putString(SharedPreferenceKeys.LICENSE_API_ADDRESS, apiAddress);
        } else {
            editor.remove(SharedPreferenceKeys.LICENSE_API_ADDRESS);
        }
        if (probeAddress != null && !probeAddress.isEmpty()) {
            editor.putString(SharedPreferenceKeys.LICENSE_PROBE_ADDRESS, probeAddress);
        } else {
            editor.remove(SharedPreferenceKeys.LICENSE_PROBE_ADDRESS);
        }
        if (probePort > 0) {
            editor.putInt(SharedPreferenceKeys.LICENSE_PROBE_PORT, probePort);
        } else {
            editor.remove(SharedPreferenceKeys.LICENSE_PROBE_PORT);
        }
        editor.commit();
    }

    /**
     * Removes all eight license keys, leaving speed-test and connection-test settings in place.
     */
    public static void removeLicense(Context context) {
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if(preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(SharedPreferenceKeys.LICENSE_KEY);
        editor.remove(SharedPreferenceKeys.LICENSE_DESCRIPTION);
        editor.remove(SharedPreferenceKeys.LICENSE_API_ADDRESS);
        editor.remove(SharedPreferenceKeys.LICENSE_PROBE_ADDRESS);
        editor.remove(SharedPreferenceKeys.LICENSE_PROBE_PORT);
        editor.remove(SharedPreferenceKeys.LICENSE_ACTIVATED_ON);
        editor.remove(SharedPreferenceKeys.LICENSE_VALID_UNTIL);
        editor.remove(SharedPreferenceKeys.LICENSE_TICKETING_ENABLED);
        editor.commit();
    }

    /**
     * Does nothing without a non-empty stored key. Otherwise it fills in the current time in
     * seconds as activation time and the result of Util.getDate(90) as validity, each only when
     * none is stored.
     */
    public static void checkAndUpdateLicense(Context context) {
        SharedPreferences preferences = Util.getSharedPreferences(context);
        if(preferences == null) return;
        String key = preferences.getString(SharedPreferenceKeys.LICENSE_KEY, "");

        if (key.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        long activatedOn = preferences.getLong(SharedPreferenceKeys.LICENSE_ACTIVATED_ON, -1);
        if (activatedOn < 0){
            // The activation time is applied at once; the validity put on the same editor is saved
            // by the final apply.
            editor.putLong(SharedPreferenceKeys.LICENSE_ACTIVATED_ON, System.currentTimeMillis() / 1000).apply();
        }

        String validUntil = preferences.getString(SharedPreferenceKeys.LICENSE_VALID_UNTIL, "");
        if (validUntil.isEmpty()){
            editor.putString(SharedPreferenceKeys.LICENSE_VALID_UNTIL, Util.getDate(90));
        }
        editor.apply();
    }
}
