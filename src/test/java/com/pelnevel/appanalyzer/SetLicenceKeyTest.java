package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.stubs.BackendServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SetLicenceKeyTest {

    @Test
    public void eachOverloadStoresKeyAndAddressesForTheNextUpload() throws Exception {
        BackendRun run = new BackendRun();
        BackendServer other = BackendRun.startServer();
        ShadowBuild.setModel("model-licence");
        PelnevelSDK.start(run.app, "key-a", BackendRun.endpoint(run.server), "127.0.0.1");
        run.deliver();
        run.awaitReceived("batches/key-a/1/.*/v1-device", "model-licence");

        // Each call has the device reported again, and the next upload carries it
        PelnevelSDK.setLicenceKey(run.app, "key-b", other.getApiUrl(), "127.0.0.2", 4602);
        run.deliver();
        assertStored(run, "key-b", other.getApiUrl(), "127.0.0.2", 4602);
        run.sendUntilReceived(other, "batches/key-b/1/.*/v1-device", "model-licence");

        PelnevelSDK.setLicenceKey(run.app, "key-c");
        run.deliver();
        assertStored(run, "key-c", other.getApiUrl(), "127.0.0.2", 4602);
        run.sendUntilReceived(other, "batches/key-c/1/.*/v1-device", "model-licence");

        // Addresses not given are removed: the probe falls back to none on port 4500
        PelnevelSDK.setLicenceKey(run.app, "key-d", run.server.getApiUrl());
        run.deliver();
        assertStored(run, "key-d", run.server.getApiUrl(), "", 4500);
        run.sendUntilReceived("batches/key-d/1/.*/v1-device", "model-licence");

        PelnevelSDK.setLicenceKey(run.app, "key-e", other.getApiUrl(), "127.0.0.3");
        run.deliver();
        assertStored(run, "key-e", other.getApiUrl(), "127.0.0.3", 4500);
        run.sendUntilReceived(other, "batches/key-e/1/.*/v1-device", "model-licence");
    }

    private static void assertStored(BackendRun run, String key, String apiUrl, String probeUrl, int probePort) {
        // read back from the preferences, as the next start of the service reads them
        InternalSettings stored = new InternalSettings(run.app, Util.getSharedpreferences(run.app));
        assertEquals(key, InternalSettings.getLicenseKey());
        assertEquals(apiUrl, stored.getApiURL());
        assertEquals(probeUrl, stored.getProbeURL());
        assertEquals(probePort, InternalSettings.getProbePort());
    }
}
