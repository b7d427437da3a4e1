package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelnevel.appanalyzer.BackendRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's preference setters reach the SDK that is already running: aggressive mode in its
 * settings, the HUD moved or removed, the next upload under the new key.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settersChangeTheRunningSdk() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        BackendRun run = TicketTest.launchApp("key-before");
        ReactModule module = ((MainApplication) run.app).getReactNativeHost().getNativeModule(ReactModule.class);
        SharedPreferences sdk = run.app.getSharedPreferences("PelnevelTrafficMonitorPrefs", 0);

        module.setAggressiveMode(true);
        run.deliver();
        assertTrue(sdk.getBoolean("aggressiveMode", false));
        module.setAggressiveMode(false);
        run.deliver();
        assertFalse(sdk.getBoolean("aggressiveMode", true));

        module.setShowHUD(true);
        run.deliver();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, hudGravity(run));
        module.setPlaceOfHUD(5);
        run.deliver();
        assertEquals(Gravity.BOTTOM | Gravity.END, hudGravity(run));
        module.setShowHUD(false);
        run.deliver();
        assertTrue(overlays(run).isEmpty());

        module.setLicenseKey("key-after");
        run.deliver();
        run.sendUntilReceived("batches/key-after/1/.*/v1-device", "");
    }

    private static List<View> overlays(BackendRun run) {
        // the HUD is the one overlay window; the activity and the splash have windows of their own
        return ((ShadowWindowManagerImpl) Shadow.extract(run.app.getSystemService(WindowManager.class))).getViews().stream()
                .filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    private static int hudGravity(BackendRun run) {
        assertEquals(1, overlays(run).size());
        return ((WindowManager.LayoutParams) overlays(run).get(0).getLayoutParams()).gravity;
    }
}
