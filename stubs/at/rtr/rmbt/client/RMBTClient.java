// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses; written from those calls. It talks
// to org.pelnevel.stubs.RmbtControlServer and org.pelnevel.stubs.RmbtTestServer, whose javadoc
// describes the protocol.
package at.rtr.rmbt.client;

import at.rtr.rmbt.client.helper.IntermediateResult;
import at.rtr.rmbt.client.helper.JSONParser;
import at.rtr.rmbt.client.helper.TestStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * One speed test. getInstance books it at the control server; runTest then measures ping,
 * download and upload against the test server named in the answer, over one TCP connection.
 * getStatus and getIntermediateResult may be polled from any thread meanwhile.
 */
public class RMBTClient {
    private static final String DEFAULT_PATH_PREFIX = "/RMBTControlServer";
    private static final int DEFAULT_PINGS = 5;
    private static final long DEFAULT_DURATION_MILLIS = 1000;
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    private static final int CHUNK = 64 * 1024;
    private static final long CALLBACK_INTERVAL_NANOS = 250_000_000L;
    private static final String[] GEO_KEYS = {"time", "lat", "long", "accuracy", "altitude", "bearing", "speed", "provider"};

    /** Receives the test's events; may be null. */
    public RMBTClientCallback commonCallback;

    private final String testServerHost;
    private final int testServerPort;
    private final String testServerName;
    private final String testToken;
    private final String testUuid;
    private final String openTestUuid;
    private final long sn;
    private final int pingCount;
    private final long durationMillis;
    private final int timeoutMillis;

    private volatile boolean aborted;
    private volatile boolean keepResultOnAbort;
    private volatile Socket socket;

    // Guarded by lock: what getStatus, getIntermediateResult and the result read.
    private final Object lock = new Object();
    private TestStatus status = TestStatus.INIT;
    private double progress;
    private long pingNano;
    private long downBitPerSec;
    private long upBitPerSec;
    private final List<Ping> pings = new ArrayList<>();
    private long downBytes;
    private long downNanos;
    private long upBytes;
    private long upNanos;

    private RMBTClient(JSONObject answer, Integer pingCount, Long durationMillis, Integer timeoutMillis) {
        testServerHost = answer.optString("test_server_address");
        testServerPort = answer.optInt("test_server_port");
        testServerName = answer.optString("test_server_name", testServerHost + ":" + testServerPort);
        testToken = answer.optString("test_token");
        testUuid = answer.optString("test_uuid", null);
        openTestUuid = answer.optString("open_test_uuid", null);
        sn = answer.optLong("test_sn");
        this.pingCount = pingCount != null ? pingCount : answer.optInt("test_numpings", DEFAULT_PINGS);
        this.durationMillis = durationMillis != null ? durationMillis : answer.optLong("test_duration_ms", DEFAULT_DURATION_MILLIS);
        this.timeoutMillis = timeoutMillis != null ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
    }

    /**
     * Books a test for the registered client uuid: POSTs to (encryption ? https : http)://host:port
     * + pathPrefix + "/testRequest". Gives null if the control server can't be reached, answers an
     * error (such as an unknown uuid) or names no test server.
     *
     * @param pathPrefix       null for "/RMBTControlServer"
     * @param geoInfo          null, or time, latitude, longitude, accuracy, altitude, bearing, speed
     *                         and provider, in that order
     * @param additionalValues null, or extra fields for the test request
     * @param pingCount        null for the control server's number of pings
     * @param durationMillis   null for the control server's length of each transfer phase
     * @param timeoutMillis    null for 10 s, the test server's connect and read timeout
     */
    public static RMBTClient getInstance(String host, String pathPrefix, int port, boolean encryption,
                                         ArrayList<String> geoInfo, String uuid, String clientType,
                                         String clientName, String clientVersion, JSONObject additionalValues,
                                         Integer pingCount, Long durationMillis, Integer timeoutMillis) {
        JSONObject answer;
        try {
            URL url = new URL((encryption ? "https" : "http") + "://" + host + ":" + port
                    + (pathPrefix != null ? pathPrefix : DEFAULT_PATH_PREFIX) + "/testRequest");
            JSONObject request = new JSONObject();
            if (additionalValues != null) {
                for (Iterator<String> keys = additionalValues.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    request.put(key, additionalValues.get(key));
                }
            }
            request.put("uuid", uuid);
            request.put("type", clientType);
            request.put("client", clientName);
            request.put("version", clientVersion);
            if (geoInfo != null) {
                JSONObject geo = new JSONObject();
                for (int i = 0; i < Math.min(geoInfo.size(), GEO_KEYS.length); i++) {
                    geo.put(GEO_KEYS[i], geoInfo.get(i));
                }
                request.put("geo_info", geo);
            }
            answer = JSONParser.sendJSONToUrl(url, request);
        } catch (MalformedURLException | JSONException e) {
            return null;
        }
        if (answer == null) {
            return null;
        }
        JSONArray errors = answer.optJSONArray("error");
        if ((errors != null && errors.length() > 0) || answer.optString("test_server_address").isEmpty()
                || answer.optInt("test_server_port") <= 0 || answer.optString("test_token").isEmpty()) {
            return null;
        }
        return new RMBTClient(answer, pingCount, durationMillis, timeoutMillis);
    }

    /**
     * Runs the test on the calling thread: INIT, PING, DOWN, INIT_UP, UP, SPEEDTEST_END, END. Gives
     * null on failure or abort (status ERROR), unless abortTest asked to keep the partial result.
     * Does not call onTestCompleted.
     *
     * @throws InterruptedException if the calling thread is interrupted (status ERROR)
     */
    public TotalTestResult runTest() throws InterruptedException {
        callback(c -> c.onClientReady(testServerName, testUuid, openTestUuid, sn, (int) durationMillis));
        callback(c -> c.onTestStatusUpdate(TestStatus.INIT));
        try (Socket s = new Socket()) {
            socket = s;
            checkStop();
            s.setTcpNoDelay(true);
            s.setSoTimeout(timeoutMillis);
            s.connect(new InetSocketAddress(testServerHost, testServerPort), timeoutMillis);
            setStatus(TestStatus.INIT, 0.5);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            expect(readLine(in), "RMBTSTUB");
            send(out, "TOKEN " + testToken);
            expect(readLine(in), "OK");
            setStatus(TestStatus.INIT, 1);
            runPings(in, out);
            runDownload(in, out);
            runUpload(in, out);
            setStatus(TestStatus.SPEEDTEST_END, 1);
            try {
                send(out, "QUIT");
                readLine(in);
            } catch (IOException ignore) {
                // everything is measured; a lost goodbye doesn't matter
            }
        } catch (IOException e) {
            setStatus(TestStatus.ERROR, -1);
            return aborted && keepResultOnAbort ? result() : null;
        } catch (InterruptedException e) {
            setStatus(TestStatus.ERROR, -1);
            throw e;
        } finally {
            socket = null;
        }
        setStatus(TestStatus.END, 1);
        return result();
    }

    public TestStatus getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    /** Fills result (a new one if null) with the current values and returns it. */
    public IntermediateResult getIntermediateResult(IntermediateResult result) {
        if (result == null) {
            result = new IntermediateResult();
        }
        synchronized (lock) {
            result.progress = progress;
            result.pingNano = pingNano;
            result.downBitPerSec = downBitPerSec;
            result.upBitPerSec = upBitPerSec;
        }
        return result;
    }

    /** The test server's name from the control server, known from getInstance on. */
    public String getServerName() {
        return testServerName;
    }

    /**
     * Stops a running or not yet started test: runTest then returns with status ERROR, giving the
     * part measured so far if keepResult, otherwise null.
     */
    public void abortTest(boolean keepResult) {
        keepResultOnAbort = keepResult;
        aborted = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
                // closing is all that is wanted
            }
        }
    }

    static long bitPerSec(long bytes, long nanos) {
        return nanos > 0 ? (long) (bytes * 8e9 / nanos) : 0;
    }

    private void runPings(DataInputStream in, OutputStream out) throws IOException, InterruptedException {
        setStatus(TestStatus.PING, 0);
        for (int i = 0; i < pingCount; i++) {
            checkStop();
            long start = System.nanoTime();
            send(out, "PING");
            expect(readLine(in), "PONG");
            long client = System.nanoTime() - start;
            send(out, "OK");
            long server = field(readLine(in), "TIME");
            synchronized (lock) {
                pings.add(new Ping(client, server));
                pingNano = pingNano == 0 ? client : Math.min(pingNano, client);
                progress = (i + 1) / (double) pingCount;
            }
            long index = i;
            callback(c -> c.onPingDataChanged(client, server, index));
        }
    }

    private void runDownload(DataInputStream in, OutputStream out) throws IOException, InterruptedException {
        setStatus(TestStatus.DOWN, 0);
        byte[] chunk = new byte[CHUNK];
        long start = System.nanoTime();
        long lastCallback = start;
        long bytes = 0;
        send(out, "GETTIME " + durationMillis + " " + CHUNK);
        do {
            checkStop();
            in.readFully(chunk);
            bytes += CHUNK;
            long nanos = System.nanoTime() - start;
            synchronized (lock) {
                downBytes = bytes;
                downNanos = nanos;
                downBitPerSec = bitPerSec(bytes, nanos);
                progress = phaseProgress(nanos);
            }
            lastCallback = speedCallback(lastCallback, bytes, nanos, false, chunk[CHUNK - 1] != 0);
        } while (chunk[CHUNK - 1] == 0);
    }

    private void runUpload(DataInputStream in, OutputStream out) throws IOException, InterruptedException {
        setStatus(TestStatus.INIT_UP, 0);
        send(out, "PUT " + CHUNK);
        expect(readLine(in), "OK");
        setStatus(TestStatus.UP, 0);
        byte[] chunk = new byte[CHUNK];
        long start = System.nanoTime();
        long lastCallback = start;
        long bytes = 0;
        boolean last;
        do {
            checkStop();
            last = System.nanoTime() - start >= durationMillis * 1_000_000L;
            chunk[CHUNK - 1] = last ? (byte) 0xFF : 0;
            out.write(chunk);
            bytes += CHUNK;
            long nanos = System.nanoTime() - start;
            synchronized (lock) {
                upBytes = bytes;
                upNanos = nanos;
                upBitPerSec = bitPerSec(bytes, nanos);
                progress = phaseProgress(nanos);
            }
            lastCallback = speedCallback(lastCallback, bytes, nanos, true, false);
        } while (!last);
        out.flush();
        // The server's count and time replace the client's, which only show what was buffered.
        String answer = readLine(in);
        long serverNanos = field(answer, "TIME");
        long serverBytes = field(answer, "BYTES");
        synchronized (lock) {
            upBytes = serverBytes;
            upNanos = serverNanos;
            upBitPerSec = bitPerSec(serverBytes, serverNanos);
            progress = 1;
        }
        callback(c -> c.onSpeedDataChanged(0, serverBytes, serverNanos, true));
    }

    private double phaseProgress(long nanos) {
        return durationMillis > 0 ? Math.min(1, nanos / (durationMillis * 1e6)) : 1;
    }

    private long speedCallback(long lastCallback, long bytes, long nanos, boolean upload, boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastCallback < CALLBACK_INTERVAL_NANOS) {
            return lastCallback;
        }
        callback(c -> c.onSpeedDataChanged(0, bytes, nanos, upload));
        return now;
    }

    /** progress < 0 keeps the current progress. */
    private void setStatus(TestStatus newStatus, double newProgress) {
        boolean changed;
        synchronized (lock) {
            changed = status != newStatus;
            status = newStatus;
            if (newProgress >= 0) {
                progress = newProgress;
            }
        }
        if (changed) {
            callback(c -> c.onTestStatusUpdate(newStatus));
        }
    }

    private TotalTestResult result() {
        synchronized (lock) {
            return new TotalTestResult(downBytes, downNanos, upBytes, upNanos, new ArrayList<>(pings));
        }
    }

    private void checkStop() throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (aborted) {
            throw new SocketException("test aborted");
        }
    }

    private void callback(Consumer<RMBTClientCallback> event) {
        RMBTClientCallback c = commonCallback;
        if (c != null) {
            event.accept(c);
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One line without its end, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return line.length() > 0 ? line.toString() : null;
            }
            if (b != '\r' && line.length() < 1024) {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void expect(String line, String prefix) throws IOException {
        if (line == null || !line.startsWith(prefix)) {
            throw new IOException("unexpected answer from test server: " + line);
        }
    }

    /** The number after name in a line such as "TIME 123 BYTES 456". */
    private static long field(String line, String name) throws IOException {
        String[] parts = line != null ? line.trim().split(" +") : new String[0];
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals(name)) {
                try {
                    return Long.parseLong(parts[i + 1]);
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IOException("unexpected answer from test server: " + line);
    }
}
