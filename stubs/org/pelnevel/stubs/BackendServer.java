// Stand-in for the Pelnevel backend API, used on loopback by runs and tests. It serves what the
// SDK in com.pelnevel.appanalyzer asks of it (InstallationNumberRequestTask, TimeSyncTask and
// BlacklistCheckTask for /installation_number and /time, ReportsSender for uploads, TicketLogic for
// tickets) over HTTPS on 127.0.0.1 with the certificate in stubs/localhost.p12, and keeps every
// upload under a data folder. It holds no licence keys: any non-empty key is served, except keys
// added with blacklist(String).
//
// Paths, relative to getApiUrl() (the SDK's apiURL, e.g. https://127.0.0.1:PORT/csv; the /csv
// prefix is optional, since PelnevelSDK.start builds "https://" + endpoint):
//   GET  /installation_number?key=K&id=ID      200 {"installationNumber":N,"installationId":"uuid"}
//   GET  /time?key=K&id=N[&sdk=V]              200 {"time":<ms>,"blacklisted":bool}
//   POST /K/N/B/batch        (zip)             201, stored + unpacked in batches/K/N/B-seq[.zip]
//   POST /K/N/exception.json (gzip)            201, stored in exceptions/K/N/seq.json
//   POST /K/N/S/V/measurement.csv (gzip)       201, stored in measurements/K/N/S/V/seq.csv
//   POST /ticket {"apiKey","version","data"}   201 "ticketId", stored in tickets/K/ticketId.json
// A blacklisted key gets 200 with {"status":"blacklisted"} on uploads (ReportsSender reads the
// text-upload body for that word) and "blacklisted":true from /time; tickets get 403.
// POST /register (PelnevelServiceHelper.registerAndSyncTime, never called) is not served: its reply
// must carry SHA-256(licenceKey + t + val), and the request only carries SHA-256(licenceKey + t).
package org.pelnevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /**
     * Path prefix of the API URL, as in the SDK's example apiURL "https://.../csv".
     */
    public static final String PREFIX = "/csv";
    /**
     * Key store with the localhost certificate; override with -Dpelnevel.backend.keystore=FILE.
     */
    static final String KEYSTORE = System.getProperty("pelnevel.backend.keystore", "stubs/localhost.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern API_KEY = Pattern.compile("\"apiKey\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String BLACKLISTED = "{\"status\":\"blacklisted\"}";

    private final File dataDir;
    private final Set<String> blacklistedKeys = ConcurrentHashMap.newKeySet();
    private final AtomicInteger installations = new AtomicInteger();
    private final AtomicLong uploads = new AtomicLong();
    private HttpsServer server;
    private ExecutorService executor;

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer backend = new BackendServer(new File(args.length > 1 ? args[1] : "backend-data"));
        backend.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend API at " + backend.getApiUrl() + ", data in " + backend.getDataDir().getAbsolutePath());
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        Files.createDirectories(dataDir.toPath());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getApiUrl() {
        return "https://127.0.0.1:" + getPort() + PREFIX;
    }

    public File getDataDir() {
        return dataDir;
    }

    public void blacklist(String key) {
        blacklistedKeys.add(key);
    }

    public void unblacklist(String key) {
        blacklistedKeys.remove(key);
    }

    public boolean isBlacklisted(String key) {
        return blacklistedKeys.contains(key);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw new IOException("Cannot load " + new File(KEYSTORE).getAbsolutePath() + ": " + e, e);
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS from " + KEYSTORE + ": " + e, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            code = route(ex);
        } catch (Exception e) {
            try {
                reply(ex, 500, "{\"error\":" + quote(e.toString()) + "}");
            } catch (IOException alreadySent) {
                // headers already went out; the client sees a cut-off reply
            }
        } finally {
            ex.close();
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + code);
    }

    private int route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(PREFIX) || path.startsWith(PREFIX + "/")) path = path.substring(PREFIX.length());
        String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
        boolean get = ex.getRequestMethod().equals("GET");
        boolean post = ex.getRequestMethod().equals("POST");
        int n = seg.length;
        String last = seg[n - 1];
        if (n == 1 && (last.equals("installation_number") || last.equals("time"))) {
            if (!get) return reply(ex, 405, "{\"error\":\"GET only\"}");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String key = query.getOrDefault("key", "");
            if (key.isEmpty()) return reply(ex, 400, "{\"error\":\"missing key\"}");
            return last.equals("time") ? reply(ex, 200, "{\"time\":" + System.currentTimeMillis()
                    + ",\"blacklisted\":" + isBlacklisted(key) + "}") : register(ex, key, query.get("id"));
        }
        if (n == 1 && last.equals("ticket")) {
            return post ? ticket(ex) : reply(ex, 405, "{\"error\":\"POST only\"}");
        }
        boolean batch = n == 4 && last.equals("batch") && seg[2].matches("\\d+");
        boolean exception = n == 3 && last.equals("exception.json");
        boolean measurement = n == 5 && last.equals("measurement.csv");
        if (!batch && !exception && !measurement) return reply(ex, 404, "{\"error\":\"not found\"}");
        if (!post) return reply(ex, 405, "{\"error\":\"POST only\"}");
        String key = seg[0];
        if (key.isEmpty()) return reply(ex, 400, "{\"error\":\"missing key\"}");
        if (!seg[1].matches("-?\\d+")) return reply(ex, 400, "{\"error\":\"bad installation number\"}");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (isBlacklisted(key)) return reply(ex, 200, BLACKLISTED);
        String kind = batch ? "batches" : exception ? "exceptions" : "measurements";
        File dir = measurement ? dir(kind, key, seg[1], seg[2], seg[3]) : dir(kind, key, seg[1]);
        long seq = uploads.incrementAndGet();
        if (batch) {
            String name = seg[2] + "-" + seq;
            write(new File(dir, name + ".zip"), body);
            if (unzip(body, new File(dir, name)) == 0) return reply(ex, 400, "{\"error\":\"empty or invalid zip\"}");
            return reply(ex, 201, "{\"status\":\"created\"}");
        }
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding) || (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                return reply(ex, 400, "{\"error\":\"bad gzip body\"}");
            }
        }
        write(new File(dir, seq + (exception ? ".json" : ".csv")), body);
        return reply(ex, 201, "{\"status\":\"created\"}");
    }

    private int register(HttpExchange ex, String key, String clientId) throws IOException {
        int number = installations.incrementAndGet();
        String json = "{\"installationNumber\":" + number + ",\"installationId\":" + quote(UUID.randomUUID().toString()) + "}";
        write(new File(dir("installations"), number + ".json"), (json.substring(0, json.length() - 1)
                + ",\"key\":" + quote(key) + ",\"id\":" + quote(clientId == null ? "" : clientId) + "}").getBytes(StandardCharsets.UTF_8));
        return reply(ex, 200, json);
    }

    private int ticket(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher m = API_KEY.matcher(new String(body, StandardCharsets.UTF_8));
        String key = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
        if (key.isEmpty()) return reply(ex, 400, "{\"error\":\"missing apiKey\"}");
        if (isBlacklisted(key)) return reply(ex, 403, BLACKLISTED);
        String id = UUID.randomUUID().toString();
        write(new File(dir("tickets", key), id + ".json"), body);
        return reply(ex, 201, quote(id));
    }

    private int unzip(byte[] zip, File target) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                String name = safe(entry.getName().replaceAll(".*/", ""));
                File file = new File(target, name);
                for (int i = 1; file.exists(); i++) file = new File(target, name + "-" + i);
                Files.createDirectories(target.toPath());
                write(file, in.readAllBytes());
                count++;
            }
        } catch (IOException e) {
            return 0;
        }
        return count;
    }

    private File dir(String... parts) throws IOException {
        File dir = dataDir;
        for (String part : parts) dir = new File(dir, safe(part));
        Files.createDirectories(dir.toPath());
        return dir;
    }

    private static String safe(String name) {
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.matches("\\.+") ? "_" + s : s;
    }

    private static void write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    private synchronized void log(String line) {
        try {
            Files.write(new File(dataDir, "requests.log").toPath(), (System.currentTimeMillis() + " " + line + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static int reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        return code;
    }
}
