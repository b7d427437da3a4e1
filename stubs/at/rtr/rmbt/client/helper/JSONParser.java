// Stand-in for the RMBT speed-test client library (at.rtr.rmbt.client), which no registry here
// serves. Holds only what com.pelnevel.speedtest.SpeedTest uses.
package at.rtr.rmbt.client.helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON over HTTP(S). HTTPS uses the default trust store (javax.net.ssl.trustStore).
 */
public final class JSONParser {
    private static final int TIMEOUT_MILLIS = 10000;

    private JSONParser() { }

    /**
     * POSTs json to url and returns the parsed answer. Never throws: gives null if the request
     * fails, the status is not 2xx or the answer is not a JSON object.
     */
    public static JSONObject sendJSONToUrl(URL url, JSONObject json) {
        HttpURLConnection connection = null;
        try {
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            }
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
