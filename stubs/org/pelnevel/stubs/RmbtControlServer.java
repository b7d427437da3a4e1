// Stand-in for the RMBT control server that com.pelnevel.speedtest.SpeedTest and the
// at.rtr.rmbt.client stand-in talk to over HTTPS; the real one can't be had here.
package org.pelnevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1 with the self-signed certificate in stubs/localhost.p12 (system property
 * rmbt.keystore names another file). Both calls take a JSON object by POST and answer one, with
 * an "error" array that is empty on success:
 * <ul>
 * <li>/RMBTControlServer/settings registers a client: needs terms_and_conditions_accepted true and
 * answers {"settings":[{"uuid":NEW_UUID}]}.</li>
 * <li>/RMBTControlServer/testRequest books a test for a registered "uuid" (an unknown one gets the
 * error "unknown client uuid") and answers test_server_name, test_server_address,
 * test_server_port, test_token, test_uuid, open_test_uuid, test_sn, test_numpings and
 * test_duration_ms (system properties rmbt.pings, default 5, and rmbt.duration.ms, default 1000,
 * read at each request).</li>
 * </ul>
 * A request that is not a POST gets 405, a body that is not a JSON object 400, another path 404.
 */
public class RmbtControlServer {
    public static final String PATH_PREFIX = "/RMBTControlServer";
    private static final String PASSWORD = "changeit";

    private final String testServerHost;
    private final int testServerPort;
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private final AtomicLong testCount = new AtomicLong();
    private HttpsServer server;
    private ExecutorService executor;

    private interface Call {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    /** The test server handed to every booked test. */
    public RmbtControlServer(String testServerHost, int testServerPort) {
        this.testServerHost = testServerHost;
        this.testServerPort = testServerPort;
    }

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        SSLContext sslContext;
        try (InputStream keys = new FileInputStream(System.getProperty("rmbt.keystore", "stubs/localhost.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keys, PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("can't load the control server's key", e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(PATH_PREFIX + "/settings", exchange -> handle(exchange, this::settings));
        server.createContext(PATH_PREFIX + "/testRequest", exchange -> handle(exchange, this::testRequest));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RmbtControlServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** -1 before start. */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : -1;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private JSONObject settings(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray settings = new JSONArray();
        if (request.optBoolean("terms_and_conditions_accepted")) {
            String uuid = UUID.randomUUID().toString();
            clients.add(uuid);
            settings.put(new JSONObject().put("uuid", uuid));
            answer.put("error", new JSONArray());
        } else {
            answer.put("error", new JSONArray().put("terms and conditions not accepted"));
        }
        return answer.put("settings", settings);
    }

    private JSONObject testRequest(JSONObject request) throws JSONException {
        if (!clients.contains(request.optString("uuid"))) {
            return new JSONObject().put("error", new JSONArray().put("unknown client uuid"));
        }
        String testUuid = UUID.randomUUID().toString();
        return new JSONObject()
                .put("error", new JSONArray())
                .put("test_server_name", "RMBT stub test server")
                .put("test_server_address", testServerHost)
                .put("test_server_port", testServerPort)
                .put("test_token", testUuid + "_" + System.currentTimeMillis() / 1000)
                .put("test_uuid", testUuid)
                .put("open_test_uuid", "O" + UUID.randomUUID())
                .put("test_sn", testCount.incrementAndGet())
                .put("test_numpings", Integer.getInteger("rmbt.pings", 5))
                .put("test_duration_ms", Long.getLong("rmbt.duration.ms", 1000));
    }

    private void handle(HttpExchange exchange, Call call) throws IOException {
        try (HttpExchange e = exchange) {
            if (!e.getRequestURI().getPath().equals(e.getHttpContext().getPath())) {
                reply(e, 404, new JSONObject().put("error", new JSONArray().put("not found")));
            } else if (!"POST".equals(e.getRequestMethod())) {
                reply(e, 405, new JSONObject().put("error", new JSONArray().put("POST only")));
            } else {
                JSONObject request;
                try (InputStream in = e.getRequestBody()) {
                    request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (JSONException badJson) {
                    reply(e, 400, new JSONObject().put("error", new JSONArray().put("not a JSON object")));
                    return;
                }
                reply(e, 200, call.answer(request));
            }
        } catch (JSONException e) {
            // only building an answer can get here, and that can't fail with these values
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Usage: RmbtControlServer [port [testServerHost testServerPort]]; runs until killed. Without a
     * test server it starts an RmbtTestServer of its own on a free port.
     */
    public static void main(String[] args) throws Exception {
        String testHost = "127.0.0.1";
        int testPort;
        if (args.length >= 3) {
            testHost = args[1];
            testPort = Integer.parseInt(args[2]);
        } else {
            RmbtTestServer testServer = new RmbtTestServer();
            testServer.start(0);
            testPort = testServer.getPort();
        }
        RmbtControlServer server = new RmbtControlServer(testHost, testPort);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RMBT control server on https://127.0.0.1:" + server.getPort() + PATH_PREFIX
                + ", test server " + testHost + ":" + testPort);
        Thread.currentThread().join();
    }
}
