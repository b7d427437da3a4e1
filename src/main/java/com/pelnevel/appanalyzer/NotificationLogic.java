/*
 * Keeps the latest network, signal, voice, speed and location-accuracy readings in static fields
 * and renders them into one ongoing notification with id 11111. getNotification has to run first:
 * it builds the NotificationCompat builder, saves it in StaticSettings.Notification.builder and
 * marks the notification active. After that, the update methods for speeds, signal, network type,
 * Wi-Fi and voice compare each new value with the stored one and, on a change, call
 * updateNotification. That method rebuilds the title with buildNetworkText and the body with
 * buildSpeedsText plus location accuracy, edits the saved builder and reposts it. setActive,
 * removeNotification and showNotification switch the display off and on through the
 * notificationActive flag.
 */
package com.pelnevel.appanalyzer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

class NotificationLogic {

    private static final String TAG = "NotificationLogic";

    // Data strings and speed variables
    private static volatile String SSID = "";
    private static volatile String netType = "";
    private static String nrState = "";
    private static volatile String operator = "";
    private static volatile int signalStrength;

    private static volatile String voiceOperator = "";
    /**
     * Starts at 1, which buildNetworkText treats as no reading, because it appends the voice
     * signal only for values below 1.
     */
    private static volatile int voiceSignalStrength = 1;

    private static volatile boolean wifiConnected;
    private static volatile boolean dlConstrained;
    private static volatile boolean ulConstrained;

    private static volatile double ulSpeed;
    private static volatile double dlSpeed;

    private static volatile boolean ulSpeedUpdated;
    private static volatile boolean dlSpeedUpdated;
    private static volatile boolean netTypeUpdated;
    private static volatile boolean signalStrengthUpdated;

    /**
     * Shown with an m suffix, and only for 30000 ms after locationAccuracyUpdatedOn, a monotonic
     * timestamp.
     */
    private static double locationAccuracy;
    private static long locationAccuracyUpdatedOn;

    private static PendingIntent notificationIntent;
    private static int notificationIcon;
    private static String notificationChannelId;
    private static int notificationType;
    private static NotificationManager notificationManager;

    private static RemoteViews contentView;
    private static String titleText;
    private static String contentText;

    /**
     * Gates every refresh, since updateNotification returns at once while this is false; set by
     * getNotification and setActive, cleared by removeNotification and setActive(false).
     */
    private static boolean notificationActive = false;

    /**
     * Monotonic time of the last reading-driven refresh; together with UPDATE_INTERVAL it drops
     * refreshes less than 500 ms apart.
     */
    private static long updatedOn = 0;
    private static final long UPDATE_INTERVAL = 500;

    private static double agcVariance;
    private static boolean hasAgcVariance;

    protected static Notification getNotification(Context ctx, InternalSettings settings, boolean requestNotification) {
        // Preferences are read on every call: type 0 shows network heading and speeds, type 1
        // fixed labels, and any other value leaves title and text unset until the first refresh.
        notificationType = Util.getNotificationPeferences(ctx).getInt("notificationType", 0);
        titleText = Util.getNotificationPeferences(ctx).getString("notificationTitle", "Pelnevel Traffic Monitor");

        // The flags bring an existing instance of the launcher activity to the top instead of
        // stacking a new one.
        Intent notificationIntentTmp = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (notificationIntentTmp != null) {
            notificationIntentTmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent.
        notificationIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntentTmp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A negative configured icon means none was set, so the app's own icon is used.
        if (InternalSettings.getNotificationIcon() >= 0) {
            notificationIcon = InternalSettings.getNotificationIcon();
        } else {
            notificationIcon = ctx.getApplicationInfo().icon;
        }

        // Channels exist only from Android 8; creating one again with the same id keeps a single
        // channel, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = "qoe_monitor";
            String channelName = "QoE Monitor";
            NotificationChannel chan = new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "11111")
                .setSmallIcon(notificationIcon)
                .setContentIntent(notificationIntent)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle()) // big text style supports multi-line text
                .setChannelId("qoe_monitor")
        ;

        if (notificationType == 0) {
            builder.setContentTitle(buildNetworkText())
                    .setContentText(buildSpeedsText());
        }
        if (notificationType == 1) {
            titleText = "Download: ";
            contentText = "Upload: ";
            builder.setContentTitle(titleText)
                    .setContentText(contentText);
        }
        // The settings action is added only when the preference names a class that getActionIntent
        // can resolve.
        if (Util.getNotificationPeferences(ctx).getString("settingsActivity", null) != null) {
            PendingIntent settingsIntent = getActionIntent(ctx, Util.getNotificationPeferences(ctx).getString("settingsActivity", null));
            if (settingsIntent != null) {
                builder.addAction(notificationIcon, "SETTINGS", settingsIntent);
            }
        }

        // updateNotification later edits this saved builder; without it every refresh returns
        // early.
        StaticSettings.Notification.builder = builder;
        notificationActive = true;
        // Posting is optional, but a notification is built and returned either way.
        if (requestNotification) {
            notificationManager.notify(11111, builder.build());
        }

        return builder.build();
    }


    /**
     * Resolves the class name through Util.getClassByName and returns null when that fails, so the
     * caller adds no action. The request code 0 matches the content intent's, but PendingIntents
     * with different target components stay separate.
     */
    protected static PendingIntent getActionIntent(Context ctx, String settingsActivity) {
        PendingIntent result = null;
        Class<?> settingsClass = Util.getClassByName(settingsActivity);
        if (settingsClass != null) {
            Intent intent = new Intent(ctx, settingsClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            result = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return result;
    }

    protected static void clearAgcVariance() {
    }

    /**
     * Stores the rate and refreshes only on an exact change, so an equal value leaves the flags
     * and the notification untouched; a new rate also clears the mark set by dlConstrained().
     */
    protected static void setDlSpeed(double dlSpeed) {
        if (NotificationLogic.dlSpeed != dlSpeed) {
            NotificationLogic.dlSpeed = dlSpeed;
            dlSpeedUpdated = true;
            updateNotification();
            dlConstrained = false;
        }
    }

    protected static void setUlSpeed(double ulSpeed) {
        if (NotificationLogic.ulSpeed != ulSpeed) {
            NotificationLogic.ulSpeed = ulSpeed;
            ulSpeedUpdated = true;
            updateNotification();
            ulConstrained = false;
        }
    }

    /**
     * Sets both rates and then calls updateNotification at most once, instead of once per rate as
     * the single setters would.
     */
    protected static void setSpeeds(double dlSpeed, double ulSpeed) {
        if (NotificationLogic.ulSpeed != ulSpeed) {
            NotificationLogic.ulSpeed = ulSpeed;
            ulSpeedUpdated = true;
            ulConstrained = false;
        }
        if (NotificationLogic.dlSpeed != dlSpeed) {
            NotificationLogic.dlSpeed = dlSpeed;
            dlSpeedUpdated = true;
            dlConstrained = false;
        }

        if (ulSpeedUpdated || dlSpeedUpdated) {
            updateNotification();
        }
    }

    /**
     * Only records the value and its monotonic timestamp; the accuracy shows on the next refresh
     * that another reading triggers.
     */
    protected static void setLocationAccuracy(double locationAccuracy) {
        NotificationLogic.locationAccuracyUpdatedOn = Time.getMonotonicTimeInMillis();
        NotificationLogic.locationAccuracy = locationAccuracy;
    }

    /**
     * Adds a (!) mark to the download rate in the speed text until a changed rate clears it; no
     * refresh is made here.
     */
    protected static void dlConstrained() {
        dlConstrained = true;
    }

    protected static void ulConstrained() {
        ulConstrained = true;
    }

    protected static void setAgcVariance(double agcVariance) {
        hasAgcVariance = true;
        NotificationLogic.agcVariance = agcVariance;
    }

    protected static void setSignalStrength(int signalStrength) {
        if (NotificationLogic.signalStrength != signalStrength) {
            NotificationLogic.signalStrength = signalStrength;
            signalStrengthUpdated = true;
            updateNotification();
        }
    }

    /**
     * Refreshes only when the type text differs from the stored one, compared with equals.
     */
    protected static void setNetType(String netType) {
        if (!NotificationLogic.netType.equals(netType)) {
            NotificationLogic.netType = netType;
            updateNotification();
        }
    }

    /**
     * Stored without a refresh; the name appears on the next refresh, and an empty or null name
     * makes the mobile part show a dash.
     */
    protected static void updateOperator(String operator) {
        NotificationLogic.operator = operator;
    }

    /**
     * Refreshes when connected or ssid differs from the stored values; buildNetworkText takes
     * Wi-Fi details from NetInfo, not from these fields.
     */
    protected static void updateWifiInfo(boolean connected, String ssid) {
        boolean notificationUpdate = false;
        if (NotificationLogic.wifiConnected != connected)
            notificationUpdate = true;
        if (!NotificationLogic.SSID.equals(ssid)) {
            notificationUpdate = true;
            NotificationLogic.SSID = ssid;
        }
        if (notificationUpdate)
            updateNotification();
    }

    /**
     * Checks all three values, stores each one that changed and refreshes once if at least one
     * did; a change in NR state alone is enough, although that state only shows in the extended NR
     * line.
     */
    protected static void updateNetworkInfo(String nType, int ssignalStrength, String state) {
        boolean notificationUpdate = false;
        Log.d(TAG, "updateNetworkInfo: " + nType + " - " + ssignalStrength + " - " + state);
        if (NotificationLogic.signalStrength != ssignalStrength) {
            notificationUpdate = true;
            NotificationLogic.signalStrength = ssignalStrength;
            signalStrengthUpdated = true;

        }
        if (!NotificationLogic.netType.equals(nType)) {
            notificationUpdate = true;
            NotificationLogic.netType = nType;
        }
        if (!NotificationLogic.nrState.equals((state))) {
            notificationUpdate = true;
            NotificationLogic.nrState = state;
        }

        if (notificationUpdate)
            updateNotification();
    }

    protected static void updateVoiceSignal(String voiceOperator, int voiceSignalStrength) {
        boolean notificationUpdate = false;
        Log.d(TAG, "updateVoiceSignal: " + voiceOperator + " - " + voiceSignalStrength);
        if (!NotificationLogic.voiceOperator.equals(voiceOperator)) {
            notificationUpdate = true;
            NotificationLogic.voiceOperator = voiceOperator;
        }
        if (NotificationLogic.voiceSignalStrength != voiceSignalStrength) {
            notificationUpdate = true;
            NotificationLogic.voiceSignalStrength = voiceSignalStrength;
        }
        if (notificationUpdate)
            updateNotification();
    }

    /**
     * Passes an empty NR state, which replaces any stored one and so removes the NR line from
     * extended notifications.
     */
    protected static void updateNetworkInfo(String nType, int signalStrength) {
        Log.d(TAG, "updateNetworkInfo: " + nType + " - " + signalStrength);
        updateNetworkInfo(nType, signalStrength, "");
    }

    /**
     * Turning on only sets the flag, and later refreshes still need the builder saved by
     * getNotification. Turning off cancels every notification this app posted, not only 11111, and
     * fetches the manager first in case getNotification never ran.
     */
    protected static void setActive(Context ctx, boolean b) {
        NotificationLogic.notificationActive = b;

        if (!b) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    private static String getDlSpeed() {
        String speed = String.format(Locale.getDefault(), "%.2f", dlSpeed);
        if (dlConstrained)
            speed += "(!)";
        return speed;
    }

    private static String getUlSpeed() {
        String speed = String.format(Locale.getDefault(), "%.2f", ulSpeed);
        if (ulConstrained)
            speed += "(!)";
        return speed;
    }

    /**
     * Returns empty for 0 or positive values, which carry no reading; otherwise wraps the value in
     * one of three font colors by range. Example: -85 gets the first color, -95 the second, and
     * -100 or below the third.
     */
    private static String getSignalStrengthString(int signalStrength) {
        String result = "";
        if (signalStrength >= 0)
            return result;

        if (signalStrength > -90) {
            result = "<font color='#006400'>" + signalStrength + " dBm</font>";
        } else if (signalStrength > -100) {
            result = "<font color='#FF8C00'>" + signalStrength + " dBm</font>";
        } else {
            result = "<font color='#FF0000'>" + signalStrength + " dBm</font>";
        }

        return result;
    }

    /**
     * Wi-Fi state comes from NetInfo. On Wi-Fi the heading shows the frequency when NetInfo gives
     * one, plus the Wi-Fi signal. Otherwise it shows operator, net type and cellular signal, or a
     * red dash when there is no operator. After a separator symbol comes the voice operator with
     * its signal, or a red dash.
     */
    private static CharSequence buildNetworkText() {

        String text;
        if (NetInfo.isWifiConnected()) {
            String freq = NetInfo.getWifiFrequencyString();
            text = "\u21c5 Wi-Fi" + (freq.isEmpty() ? "  " : "  " + freq + " GHz  ") + getSignalStrengthString(NetInfo.getWifiSignalStrength());
        } else {
            if (operator != null && !operator.isEmpty()) {
                text = "\u21c5 " + operator + "  " + netType;

                // Values of 1 or more skip the signal; the initial 0 passes this check, but
                // getSignalStrengthString returns empty for it.
                if (signalStrength < 1) {
                    text += "  " + getSignalStrengthString(signalStrength);
                }
            }
            else text = "\u21c5  <font color='red'>-</font> ";
        }

        text += "  \u2706  ";
        if (!voiceOperator.isEmpty()) {
            text += voiceOperator;
            if (voiceSignalStrength < 1) {
                text += "  " + getSignalStrengthString(voiceSignalStrength);
            }

        } else
            text += " <font color='red'>-</font> ";

        // Html.fromHtml turns the font tags into styled spans; aggressive mode also bolds the
        // whole heading.
        if (InternalSettings.aggressiveMode) {
            return Html.fromHtml("<b>" + text + "</b>");
        }

        return Html.fromHtml(text);
    }

    /**
     * Example: accuracy 12.5 set at 10000 ms gives four spaces, a symbol and 12.50 m at 35000 ms
     * (25000 ms later), and empty text at 41000 ms; 0 or negative accuracy always gives empty
     * text.
     */
    private static String getLocationAccuracy() {
        String text = "";
        long currentTime =  Time.getMonotonicTimeInMillis();
        if (locationAccuracy > 0 && (currentTime - locationAccuracyUpdatedOn) < 30000) {
            text = "    \u2316 " + String.format(Locale.getDefault(), "%.2f", locationAccuracy) + " m";
        }

        return text;
    }

    /**
     * Example: download 12.3 marked constrained and upload 4 give a down-arrow part 12.30(!) Mbps
     * and an up-arrow part 4.00 Mbps; the default locale may use a comma as the decimal sign.
     */
    private static String buildSpeedsText() {

        String dlSpeed, ulSpeed;
        String dlc = (dlConstrained ? "(!)" : "");
        String ulc = (ulConstrained ? "(!)" : "");

        dlSpeed = String.format(Locale.getDefault(), "%.2f", NotificationLogic.dlSpeed) + dlc + " Mbps";
        ulSpeed = String.format(Locale.getDefault(), "%.2f", NotificationLogic.ulSpeed) + ulc + " Mbps";

        String speeds = "\u2193 " + dlSpeed + "  \u2191 " + ulSpeed;

        return speeds;
    }

    private static void updateNotification() {

        updateNotification(null);

    }

    /**
     * With null text this is a reading-driven refresh: it is throttled and rebuilds both body and
     * heading. With given text the throttle is skipped and the title is set empty. Either way it
     * edits and reposts the builder saved by getNotification, and returns if none was saved.
     */
    protected static void updateNotification(String notificationText) {
        if (!notificationActive) return;

        CharSequence heading = "";
        if (notificationText == null) {
            // Example: a refresh at 1000 ms stores 1000, calls at 1300 ms return, and the first
            // call at 1500 ms or later goes through; a skipped refresh is not repeated later.
            if (Time.getMonotonicTimeInMillis() - updatedOn < UPDATE_INTERVAL) {
                return;
            } else {
                updatedOn = Time.getMonotonicTimeInMillis();
            }

            notificationText = buildSpeedsText();
            notificationText += getLocationAccuracy();
            heading = buildNetworkText();
        }
        final NotificationCompat.Builder saveBuilder = StaticSettings.Notification.builder;
        if (saveBuilder == null)
            return;

        NotificationCompat.Builder builder = saveBuilder.setContentTitle(heading).setContentText(notificationText);
        // With extended mode and a known NR state, the expanded view gets an extra NR state line;
        // otherwise the expanded text matches the body.
        if (InternalSettings.extendedNotification && !nrState.isEmpty()) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notificationText + "\nNR state: " + nrState);
            builder.setStyle(bigTextStyle);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        }

        notificationManager.notify(11111, builder.build());
    }

    protected static boolean isNotificationActive() {
        return NotificationLogic.notificationActive;
    }

    /**
     * Cancels only id 11111, and the flag stays as it is when the manager was never obtained;
     * exceptions are logged, not thrown.
     */
    protected static void removeNotification() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(11111);
                notificationActive = false;
            }
        } catch (Exception ex) {
            Log.e("NotificationLogic", "Failed to remove notification:\n" + ex.toString());
        }
    }

    /**
     * Builds and posts only while inactive, so repeated calls neither rebuild nor repost.
     */
    protected static void showNotification(Context ctx, InternalSettings settings) {
        if (!NotificationLogic.notificationActive)
            getNotification(ctx, settings, true);
    }
}
