package org.pelnevel.pelnevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the app (the SDK has its own Util).
 */
class Util {
    private static final String TAG = "Util";

    /**
     * getDate writes and dateStringToUnixTimestamp reads this local-time format. Parsing stops
     * after the date, so a stored "2024-05-31T12:00:00Z" reads as 2024-05-31.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    // Grouped as RadioLogicN groups the network types.
    private static final List<Integer> NET_TYPES_2G = Arrays.asList(1, 2, 4, 7, 11, 16);
    private static final List<Integer> NET_TYPES_3G = Arrays.asList(3, 5, 6, 8, 9, 10, 12, 14, 15, 17);
    private static final List<Integer> NET_TYPES_4G = Arrays.asList(13, 19);
    private static final List<Integer> NET_TYPES_5G = Arrays.asList(20);

    private Util() { }

    /**
     * The app's own settings file; null without a context.
     */
    static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) return null;
        return context.getSharedPreferences(Settings.SharedPreferenceKeys.SETTINGS_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Today plus daysFromNow in local time, e.g. getDate(90) on 2024-03-02 gives "2024-05-31".
     */
    static String getDate(int daysFromNow) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromNow);
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * Milliseconds since the epoch at local midnight starting the given date, for comparing with
     * System.currentTimeMillis(). An unreadable date gives 0, which is always in the past.
     */
    static long dateStringToUnixTimestamp(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            Log.w(TAG, "Cannot read date " + date + ": " + e);
            return 0;
        }
    }

    /**
     * Every local date from the day of startEpochSeconds to today, oldest first, in SQLite's
     * DATE() form yyyy-MM-dd. A start in the future gives an empty list.
     */
    static List<String> generateDateRange(long startEpochSeconds) {
        List<String> dates = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String today = format.format(Calendar.getInstance().getTime());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startEpochSeconds * 1000);
        String date = format.format(day.getTime());
        while (date.compareTo(today) <= 0) {
            dates.add(date);
            day.add(Calendar.DAY_OF_YEAR, 1);
            date = format.format(day.getTime());
        }
        return dates;
    }

    /**
     * The first address of a non-loopback interface of the wanted family, without an IPv6 zone;
     * "" when there is none.
     */
    static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return "";
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    boolean isIPv4 = address instanceof Inet4Address;
                    String hostAddress = address.getHostAddress();
                    if (useIPv4 && isIPv4) {
                        return hostAddress;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = hostAddress.indexOf('%');
                        return zone < 0 ? hostAddress : hostAddress.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return "";
    }

    /**
     * "2G", "3G", "4G" or "5G" for a TelephonyManager network type, "unknown" for any other.
     */
    static String getNetType(int networkType) {
        if (NET_TYPES_2G.contains(networkType)) return "2G";
        if (NET_TYPES_3G.contains(networkType)) return "3G";
        if (NET_TYPES_4G.contains(networkType)) return "4G";
        if (NET_TYPES_5G.contains(networkType)) return "5G";
        return "unknown";
    }

    /**
     * The number of SIM slots whose SIM is ready; 1 when the state cannot be read.
     */
    static int getActiveSimCount(TelephonyManager telephonyManager) {
        if (telephonyManager == null) return 0;
        try {
            if (Build.VERSION.SDK_INT < 26) {
                return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ? 1 : 0;
            }
            int slots = Build.VERSION.SDK_INT >= 30 ? telephonyManager.getActiveModemCount() : telephonyManager.getPhoneCount();
            int count = 0;
            for (int slot = 0; slot < slots; slot++) {
                if (telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return 1;
        }
    }
}
