package org.pelnevel.pelnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.facebook.react.bridge.ReactContext;
import com.pelnevel.appanalyzer.BackendRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @Test
    public void ticketFromTheAppReachesTheServerAndItsIdComesBackToTheApp() throws Exception {
        BackendRun run = launchApp("key-ticket");
        ReactModule module = ((MainApplication) run.app).getReactNativeHost().getNativeModule(ReactModule.class);
        ReactContext reactContext = ((MainApplication) run.app).getReactNativeHost().getReactContext();
        Supplier<List<Map<?, ?>>> results = () -> reactContext.getEmittedEvents().stream()
                .filter(event -> event.eventName.equals("TICKET_ADDED")).map(event -> (Map<?, ?>) event.data)
                .collect(Collectors.toList());

        // before any location is known, the ticket goes without one
        module.sendTicket("no_coverage", 2, "before any fix");
        run.deliver();
        String unlocated = run.awaitReceived("tickets/key-ticket/.*\\.json", "before any fix");
        assertFalse(Files.readString(run.server.getDataDir().toPath().resolve(unlocated)).contains("latitude"));
        Map<?, ?> unlocatedResult = BackendRun.await("the first TICKET_ADDED event",
                () -> results.get().isEmpty() ? null : results.get().get(0));
        assertEquals(true, unlocatedResult.get("sent"));
        assertEquals(unlocated.replaceAll(".*/|\\.json$", ""), unlocatedResult.get("ticketId"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.1699);
        location.setLongitude(24.9384);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(run.app.getSystemService(LocationManager.class)).simulateLocation(location);

        module.sendTicket("no_coverage", 3, "no signal in the cellar");
        run.deliver();
        String ticket = run.awaitReceived("tickets/key-ticket/.*\\.json", "no signal in the cellar");
        run.awaitReceived(ticket, "\"latitude\":60.1699,\"longitude\":24.9384");

        Map<?, ?> result = BackendRun.await("the second TICKET_ADDED event",
                () -> results.get().size() < 2 ? null : results.get().get(1));
        assertEquals(true, result.get("sent"));
        assertEquals(ticket.replaceAll(".*/|\\.json$", ""), result.get("ticketId"));
        // the ticket's time in microseconds, which the server got as a UTC timestamp
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        run.awaitReceived(ticket, utc.format(new Date(((Double) result.get("time")).longValue() / 1000)));
    }

    /**
     * Launches MainActivity with the app's licence settings pointing at the backend stand-in and
     * hands the service the intents the app sent, until the server has numbered the installation
     * and got the first batch of the monitoring service.
     */
    static BackendRun launchApp(String licenseKey) throws Exception {
        BackendRun run = new BackendRun();
        Util.getSharedPreferences(run.app).edit()
                .putString(Settings.SharedPreferenceKeys.LICENSE_KEY, licenseKey)
                .putString(Settings.SharedPreferenceKeys.LICENSE_API_ADDRESS, run.server.getApiUrl())
                .putString(Settings.SharedPreferenceKeys.LICENSE_PROBE_ADDRESS, "127.0.0.1")
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        run.deliver();
        run.awaitReceived("installations/1\\.json", "\"key\":\"" + licenseKey + "\"");
        run.awaitReceived("batches/" + licenseKey + "/1/.*/v1-device", "");
        return run;
    }
}
