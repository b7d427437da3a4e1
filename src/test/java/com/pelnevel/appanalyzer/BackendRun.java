package com.pelnevel.appanalyzer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.pelnevel.stubs.BackendServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test support for runs against the backend stand-in: the server on loopback with its data in a
 * temporary folder, the intents the SDK queued handed to PelnevelService as Android would hand
 * them, and polling with a deadline for what the server received.
 */
public class BackendRun {
    private static final long DEADLINE_MILLIS = 60000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public ServiceController<PelnevelService> service;
    private int startId;

    public BackendRun() throws IOException {
        ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        server = startServer();
    }

    public static BackendServer startServer() throws IOException {
        BackendServer server = new BackendServer(Files.createTempDirectory("backend").toFile());
        server.start(0);
        return server;
    }

    /**
     * The endpoint argument of the SDK's start calls (they put "https://" in front).
     */
    public static String endpoint(BackendServer server) {
        return server.getApiUrl().substring("https://".length());
    }

    /**
     * Hands every queued service intent to PelnevelService, creating the service for the first.
     */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(PelnevelService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the service, so that the next start delivered creates a new one.
     */
    public void stopService() {
        service.destroy();
        service = null;
        // PelnevelService ignores a start that comes less than 200 ms after the previous one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls with ShadowFeed.waitFor, the device clock left alone, until the value is neither null
     * nor false.
     */
    @SuppressWarnings("unchecked")
    public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        Object[] result = new Object[1];
        if (!ShadowFeed.waitFor(DEADLINE_MILLIS, 0, () -> (result[0] = value.get()) != null && !Boolean.FALSE.equals(result[0]))) {
            fail("Timed out waiting for " + what);
        }
        return (T) result[0];
    }

    /**
     * Waits until a file the server keeps under a path matching pathRegex contains text, and
     * returns that path.
     */
    public String awaitReceived(String pathRegex, String text) throws InterruptedException {
        return await(pathRegex + " with " + text, () -> received(server, pathRegex, text));
    }

    /**
     * As awaitReceived, asking for an upload with PelnevelSDK.send once a second meanwhile.
     */
    public String sendUntilReceived(String pathRegex, String text) throws InterruptedException {
        return sendUntilReceived(server, pathRegex, text);
    }

    public String sendUntilReceived(BackendServer server, String pathRegex, String text) throws InterruptedException {
        long[] nextSend = {0};
        return await(pathRegex + " with " + text, () -> {
            if (System.currentTimeMillis() >= nextSend[0]) {
                nextSend[0] = System.currentTimeMillis() + 1000;
                PelnevelSDK.send(app);
                deliver();
            }
            return received(server, pathRegex, text);
        });
    }

    /**
     * All rows of a report type: those the server received in batches, oldest batch first, then
     * those still in the device's reports folder. Read while no batch is on its way (none on the
     * device, and no new one at the server by the end of the read), so that no row is missed.
     */
    public List<String> reportLines(String type) {
        Pattern name = Pattern.compile("v\\d+-" + Pattern.quote(type) + "(-\\d+)?");
        File device = new File(app.getFilesDir(), "pelnevel_qoe_monitor/batches");
        Supplier<Boolean> noneOnDevice = () -> device.list() == null || device.list().length == 0;
        try {
            return await(type + " rows with no batch on its way", () -> {
                List<Path> batches = receivedBatches();
                if (!noneOnDevice.get()) return null;
                List<String> kept = ShadowFeed.reportLines(app, type);
                List<String> rows = new ArrayList<>();
                try {
                    for (Path batch : batches) {
                        for (File file : batch.toFile().listFiles((dir, n) -> name.matcher(n).matches())) {
                            rows.addAll(Files.readAllLines(file.toPath()));
                        }
                    }
                } catch (IOException e) {
                    return null; // a batch being unpacked: the next round reads it whole
                }
                rows.addAll(kept);
                return noneOnDevice.get() && batches.equals(receivedBatches()) ? rows : null;
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The folders of the batches the server received (batches/KEY/INST/BATCH-SEQ), in the order received. */
    private List<Path> receivedBatches() {
        Path root = server.getDataDir().toPath().resolve("batches");
        if (!Files.isDirectory(root)) return new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root, 3)) {
            return paths.filter(p -> root.relativize(p).getNameCount() == 3 && Files.isDirectory(p))
                    .sorted(Comparator.comparingLong(p -> Long.parseLong(p.getFileName().toString().replaceAll(".*-", ""))))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String received(BackendServer server, String pathRegex, String text) {
        Path root = server.getDataDir().toPath();
        try (Stream<Path> files = Files.walk(root)) {
            for (Iterator<Path> it = files.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
                Path file = it.next();
                String path = root.relativize(file).toString();
                if (path.matches(pathRegex) && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text)) {
                    return path;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }
}
