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

@RunWith(RobolectricTestRunner.class)
public class LocalModeStartTest {

    /**
     * Starts the SDK in local mode as a host application does, runs the service with the intent
     * the SDK sent and reads the radio rows it kept in its data DB from the cell Robolectric gives
     * it.
     */
    @Test
    public void startInLocalModeKeepsRadioData() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFeed.grantPermissions(app);

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        Intent intent = ShadowFeed.nextStartedService(app);
        assertNotNull(intent);
        assertTrue(intent.getBooleanExtra("localMode", false));
        ShadowFeed.startService(intent);
        System.out.println("PelnevelService started in local mode: " + intent.getExtras());

        String query = "select cell_id, network_mcc, network_mnc, rsrp, earfcn from radio_lte";
        assertTrue(ShadowFeed.waitFor(20000, () -> {
            ShadowFeed.feedLteCell(app, "244", "05", 123456, 6300, -95);
            return ShadowFeed.dataDbRow(app, query) != null;
        }));
        String[] row = ShadowFeed.dataDbRow(app, query);
        System.out.println("radio_lte: " + Arrays.toString(row));
        assertEquals(Arrays.asList("123456", "244", "05", "-95", "6300"), Arrays.asList(row));
        // Local mode keeps its data on the device: no CSV reports, and none of the datasets that
        // identify the device.
        assertTrue(ShadowFeed.reportLines(app, "radio_lte").isEmpty());
        assertTrue(ShadowFeed.reportLines(app, "device").isEmpty());
        assertTrue(ShadowFeed.reportLines(app, "sim_card").isEmpty());
    }
}
