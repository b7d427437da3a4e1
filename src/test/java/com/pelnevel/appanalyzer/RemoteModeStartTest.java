package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteModeStartTest {

    @Test
    public void eachStartRegistersMonitorsAndUploadsToTheServer() throws Exception {
        BackendRun run = new BackendRun();
        Application app = run.app;
        String endpoint = BackendRun.endpoint(run.server);

        // The start the app makes: the server numbers the installation, the periodic sender's
        // first pass uploads the device row, an exception goes up when send is asked for
        ShadowBuild.setModel("model-first");
        PelnevelSDK.start(app, startIntent(app, "key-first", run.server.getApiUrl()), true);
        run.deliver();
        run.awaitReceived("installations/1\\.json", "\"key\":\"key-first\"");
        run.awaitReceived("batches/key-first/1/.*/v1-device", "model-first");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash-first");
        });
        crash.start();
        crash.join();
        PelnevelSDK.send(app);
        run.deliver();
        run.awaitReceived("exceptions/key-first/1/.*\\.json", "crash-first");
        // A restart on the unchanged device keeps its id.
        run.stopService();
        PelnevelSDK.start(app, startIntent(app, "key-first", run.server.getApiUrl()), true);
        run.deliver();
        assertFalse(ShadowFeed.waitFor(5000, () -> app.getSharedPreferences("PelnevelTrafficMonitorDevicePrefs", 0).getInt("device_id", -1) != 200));

        // Every other start, each with its own key and a new device model
        Settings settings = new Settings();
        List<Runnable> starts = Arrays.asList(
                () -> PelnevelSDK.start(app, "key-0", endpoint, "127.0.0.1"),
                () -> PelnevelSDK.start(app, "key-1", endpoint, "127.0.0.1", false),
                () -> PelnevelSDK.start(app, "key-2", endpoint, "127.0.0.1", settings),
                () -> PelnevelSDK.start(app, "key-3", endpoint, "127.0.0.1", 4600, true),
                () -> PelnevelSDK.start(app, "key-4", endpoint, "127.0.0.1", 4600, settings),
                // keeps the endpoints stored by the start before
                () -> PelnevelAppAnalyzer.start(app, "key-5", true),
                () -> PelnevelServiceHandler.startTracker(app, false, true, startIntent(app, "key-6", run.server.getApiUrl())),
                // keeps all stored settings, key-6 among them
                () -> PelnevelServiceHandler.startTracker(app));
        for (int i = 0; i < starts.size(); i++) {
            ShadowBuild.setModel("model-" + i);
            run.stopService();
            starts.get(i).run();
            run.deliver();
            run.sendUntilReceived("batches/key-" + Math.min(i, 6) + "/1/.*/v1-device", "model-" + i);
        }
    }

    static Intent startIntent(Application app, String key, String apiUrl) {
        Intent intent = PelnevelSDK.getServiceIntent(app);
        intent.putExtra("settingsChanged", true);
        intent.putExtra("licenseKey", key);
        intent.putExtra("apiURL", apiUrl);
        intent.putExtra("probeURL", "127.0.0.1");
        intent.putExtra("saveExceptions", true);
        return intent;
    }
}
