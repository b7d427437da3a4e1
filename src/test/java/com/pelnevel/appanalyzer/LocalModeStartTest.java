package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalModeStartTest {

    @Test
    public void startInLocalModeWritesRadioReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("package " + app.getPackageName() + " " + app.getClass());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);

        assertTrue(PelnevelSDK.start(app, "127.0.0.1", 4500, true, false));
        Intent intent = null;
        for (int i = 0; i < 50 && intent == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(intent);
        PelnevelService service = Robolectric.buildService(PelnevelService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File reports = new File(app.getFilesDir(), "pelnevel_qoe_monitor");
        System.out.println(Arrays.toString(reports.list()));
        printTree(reports, "");
    }

    private static void printTree(File f, String indent) {
        System.out.println(indent + f.getName() + (f.isFile() ? " " + f.length() : ""));
        File[] children = f.listFiles();
        if (children != null) for (File c : children) printTree(c, indent + "  ");
    }
}
