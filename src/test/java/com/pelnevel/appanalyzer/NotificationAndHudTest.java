package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndHudTest {

    private static List<View> overlays(Application app) {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    private static String notification(Application app, String extra) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11111);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(extra));
    }

    /**
     * The notification settings and a foreground start give the ongoing notification with its
     * settings action; it then shows the fed cell's operator and signal for data and voice.
     * showHud puts the overlay up with the signal and the speeds of the fed traffic.
     */
    @Test
    public void notificationAndHudShowTheMeasuredValues() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
        assertTrue(PelnevelAppAnalyzer.setNotificationSettings(app, "Network monitor", null, null,
                "org.pelnevel.pelnevel.MainActivity"));

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        PelnevelService service = ShadowFeed.startService(ShadowFeed.nextStartedService(app));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(ongoing);
        assertEquals("SETTINGS", ongoing.actions[0].title.toString());

        PelnevelSDK.showHud(app, true);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        assertTrue(ShadowFeed.waitFor(30000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            ShadowFeed.feedMobileTraffic(20000, 20, 200000, 150);
            return overlays(app).size() == 1 && text(overlays(app).get(0), R.id.downText).endsWith(" Mbps")
                    && notification(app, Notification.EXTRA_TEXT).matches("\u2193 [1-9][0-9.]* Mbps.*")
                    && notification(app, Notification.EXTRA_TITLE).contains("\u2706 Operator 24405");
        }));
        // Data over the fed cell, then voice over it: operator and signal each.
        assertTrue(notification(app, Notification.EXTRA_TITLE).matches(
                "\u21c5 Operator 24405 +4G +-95 dBm +\u2706 +Operator 24405 +-95 dBm"));
        View hud = overlays(app).get(0);
        assertEquals("-95dBm", text(hud, R.id.signalText));
        assertEquals("4G", text(hud, R.id.techText));
        assertTrue(Double.parseDouble(text(hud, R.id.downText).replaceAll("[^0-9.]", "")) > 0);

        PelnevelSDK.showHud(app, false);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        assertTrue(overlays(app).isEmpty());
    }
}
