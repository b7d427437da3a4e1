package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlTest {

    private static Intent bootRestart(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static boolean jobScheduled(Application app) {
        return !app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty();
    }

    /**
     * stop, disable, disable with blacklist and enable, each sent to a running service: the
     * service stops, boot restarts are ignored while isDisabled says so, and enable lets them
     * run again.
     */
    @Test
    public void stopDisableAndEnableControlTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);
        ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        ShadowFeed.startService(ShadowFeed.nextStartedService(app));
        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            return ShadowFeed.dataDbRow(app, "select cell_id from radio_lte") != null;
        }));

        PelnevelSDK.stop(app);
        assertTrue(ShadowFeed.deliver(shadowOf(app).getNextStartedService()));
        assertFalse(PelnevelService.started);
        assertFalse(PelnevelSDK.isDisabled(app));
        Intent restart = bootRestart(app);
        assertNotNull(restart);
        assertFalse(restart.getBooleanExtra("runAsJobService", true));
        ShadowFeed.startService(restart);
        assertTrue(ShadowFeed.waitFor(10000, () -> PelnevelService.started));

        PelnevelSDK.disable(app);
        assertTrue(ShadowFeed.deliver(shadowOf(app).getNextStartedService()));
        assertTrue(PelnevelSDK.isDisabled(app));
        assertNull(bootRestart(app));
        assertFalse(jobScheduled(app));
        // The app's own start goes ahead once the stopped service has terminated.
        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        Intent start = ShadowFeed.nextStartedService(app);
        assertNotNull(start);
        ShadowFeed.startService(start);
        assertTrue(ShadowFeed.waitFor(10000, () -> PelnevelService.started));

        PelnevelSDK.disable(app, true);
        assertTrue(ShadowFeed.deliver(shadowOf(app).getNextStartedService()));
        assertTrue(PelnevelSDK.isDisabled(app));
        assertNull(bootRestart(app));

        PelnevelSDK.enable(app);
        ShadowFeed.deliver(shadowOf(app).getNextStartedService());
        assertFalse(PelnevelSDK.isDisabled(app));
        assertNotNull(bootRestart(app));
    }
}
