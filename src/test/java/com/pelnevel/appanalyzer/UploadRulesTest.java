package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Test
    public void only201CountsAsSentAndBatchesOlderThanSevenDaysAreDropped() throws Exception {
        BackendRun run = new BackendRun();
        PelnevelSDK.start(run.app, "key-rules", BackendRun.endpoint(run.server), "127.0.0.1");
        run.deliver();
        run.awaitReceived("batches/key-rules/1/.*/v1-device", "");

        // Batches are named <batch number>_<creation time in ms>.zip; the server refuses a
        // batch that is no zip with 400
        File batches = new File(run.app.getFilesDir(), "pelnevel_qoe_monitor/batches");
        long now = System.currentTimeMillis();
        File refused = new File(batches, "90_" + now + ".zip");
        Files.write(refused.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        File refusedAndOld = new File(batches, "91_" + (now - 8L * 24 * 60 * 60 * 1000) + ".zip");
        Files.write(refusedAndOld.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        File accepted = new File(batches, "92_" + now + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(accepted))) {
            zip.putNextEntry(new ZipEntry("v1-device"));
            zip.write("row of batch 92".getBytes(StandardCharsets.UTF_8));
        }
        PelnevelSDK.send(run.app);
        run.deliver();
        run.awaitReceived("batches/key-rules/1/92-.*/v1-device", "row of batch 92");
        BackendRun.await("the sent batch deleted", () -> !accepted.exists());
        run.awaitReceived("requests\\.log", "/key-rules/1/90/batch 400");
        run.awaitReceived("requests\\.log", "/key-rules/1/91/batch 400");
        assertTrue("a refused batch is kept", refused.exists());
        assertFalse("a refused batch older than seven days is dropped", refusedAndOld.exists());
    }
}
