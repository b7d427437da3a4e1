package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootAndJobServiceTest {

    private static Intent broadcast(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * After a start in job mode and a stop, a boot schedules the job again instead of starting
     * the service, and the job service then monitors; after a start in foreground mode an app
     * upgrade starts the service in foreground mode.
     */
    @Test
    public void restartsMonitorInTheModeLastChosen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);
        ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, true));
        Intent start = ShadowFeed.nextStartedService(app);
        assertTrue(start.getBooleanExtra("runAsJobService", false));
        ShadowFeed.startService(start);
        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            return ShadowFeed.dataDbRow(app, "select cell_id from radio_lte") != null;
        }));
        // A job refused while the service runs leaves the service's parts running when it ends.
        ServiceController<PelnevelJobService> refused = Robolectric.buildService(PelnevelJobService.class).create();
        assertFalse(refused.get().onStartJob(null));
        refused.destroy();
        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -88);
            return ShadowFeed.dataDbRow(app, "select rsrp from radio_lte where rsrp = -88") != null;
        }));
        PelnevelSDK.stop(app);
        assertTrue(ShadowFeed.deliver(shadowOf(app).getNextStartedService()));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(broadcast(app, Intent.ACTION_BOOT_COMPLETED));
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(PelnevelJobService.class.getName(), pending.get(0).getService().getClassName());

        assertTrue(Robolectric.buildService(PelnevelJobService.class).create().get().onStartJob(null));
        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -77);
            return ShadowFeed.dataDbRow(app, "select rsrp from radio_lte where rsrp = -77") != null;
        }));
        assertTrue(PelnevelJobService.started);

        PelnevelSDK.start(app, "127.0.0.1", 4500, true, false);
        assertFalse(ShadowFeed.nextStartedService(app).getBooleanExtra("runAsJobService", true));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        Intent upgrade = broadcast(app, Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNotNull(upgrade);
        assertFalse(upgrade.getBooleanExtra("runAsJobService", true));
    }
}
