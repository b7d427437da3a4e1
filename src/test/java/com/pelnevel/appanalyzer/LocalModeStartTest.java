package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalModeStartTest {

    /**
     * Starts the SDK in local mode as a host application does, runs the service with the intent
     * the SDK sent and reads the radio report it wrote from the cell Robolectric gives it.
     */
    @Test
    public void startInLocalModeWritesRadioReports() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        Intent intent = ShadowFeed.nextStartedService(app);
        assertNotNull(intent);
        assertTrue(intent.getBooleanExtra("localMode", false));
        ShadowFeed.startService(intent);
        System.out.println("PelnevelService started in local mode: " + intent.getExtras());

        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            return !ShadowFeed.reportLines(app, "radio_lte").isEmpty();
        }));
        List<String> rows = ShadowFeed.reportLines(app, "radio_lte");
        rows.forEach(row -> System.out.println("radio_lte: " + row));
        List<String> columns = Arrays.asList(rows.get(0).split(","));
        assertEquals("123456", columns.get(4));
        assertEquals("244", columns.get(8));
        assertEquals("05", columns.get(9));
        assertTrue(columns.contains("-95"));
        assertTrue(columns.contains("6300"));
        // Local mode leaves out the datasets that identify the device.
        assertTrue(ShadowFeed.reportLines(app, "device").isEmpty());
        assertTrue(ShadowFeed.reportLines(app, "sim_card").isEmpty());
    }
}
