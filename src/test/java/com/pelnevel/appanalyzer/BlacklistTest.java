package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Test
    public void replyWithBlacklistedStopsTheClientUntilTheServerLiftsIt() throws Exception {
        BackendRun run = new BackendRun();
        String apiUrl = run.server.getApiUrl();
        PelnevelSDK.start(run.app, RemoteModeStartTest.startIntent(run.app, "key-bl", apiUrl), true);
        run.deliver();
        run.awaitReceived("batches/key-bl/1/.*/v1-device", "");

        // The server answers the exception upload with {"status":"blacklisted"}
        run.server.blacklist("key-bl");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash-bl");
        });
        crash.start();
        crash.join();
        PelnevelSDK.send(run.app);
        run.deliver();
        BackendRun.await("the client blacklisted", () -> PelnevelSDK.isDisabled(run.app));

        // A blacklisted client asks /time at its next start and stops while the server says so
        run.stopService();
        PelnevelSDK.start(run.app, RemoteModeStartTest.startIntent(run.app, "key-bl", apiUrl), true);
        run.deliver();
        run.awaitReceived("requests\\.log", "GET /csv/time 200");
        BackendRun.await("the service stopped", () -> shadowOf(run.service.get()).isStoppedBySelf());
        assertTrue(PelnevelSDK.isDisabled(run.app));

        run.server.unblacklist("key-bl");
        run.stopService();
        PelnevelSDK.start(run.app, RemoteModeStartTest.startIntent(run.app, "key-bl", apiUrl), true);
        run.deliver();
        BackendRun.await("the service started again", () -> PelnevelService.started && !PelnevelSDK.isDisabled(run.app));
    }
}
