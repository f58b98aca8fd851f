/*
 * Tests the messages GPSTrackingService sends to the server through the broker: CBOR position
 * records on tracking.pr2, ignition records (IOR), trip summaries (SUM), comms status (CSR) and
 * alerts (AR), plus the movement dialogs it opens. ShadowSystemClock.advanceBy moves the clock, so
 * intervals of minutes or hours pass at once. configure sends the server config and waits until
 * every setting is stored and the service's serviceEnabled field matches. seen and awaitSeen read
 * other private fields by reflection, so an assertion only runs after a config change has reached
 * the running service. The static configure is also used by GpsServiceTest.
 */
package com.galritro.apac.tracking;

import android.content.Intent;
import android.location.Location;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.drivernotification.NotificationDialogActivity;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.tracking.gpstracking.GPSTrackingService;
import com.galritro.apac.tracking.settings.TrackingSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.DoublePrecisionFloat;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GpsTrackingTest extends AppTest {
    private static final double LAT = -33.8625;
    private static final double LAT_B = -33.87;
    private static final String[] TRACKING = {"TRACKING"};
    /**
     * Adding SPEED gives the app a service that needs a login, which the movement-alert tests
     * depend on.
     */
    private static final String[] WITH_SPEED = {"TRACKING", "SPEED"};


    /** Launches the app; returns once it asked the server for its config. */
    private void launch() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        // launch returns only once the app has sent its tracking.config request.
        assertNotNull(broker.await(host, 30000, r -> r.routingKey.equals("tracking.config")));
    }

    /** The server's CONFIG (settings as scope, key, value triples); returns once stored and seen by tracking. */
    static void configure(AppHost host, Broker broker, String[] enabled, String... settings) throws Exception {
        broker.sendConfig(enabled, settings);
        TrackingSettings stored = new TrackingSettings(host.app);
        boolean tracking = Arrays.asList(enabled).contains("TRACKING");
        assertTrue(host.runUntil(20000, () -> {
            // Settings are walked in threes, as scope, key and value: ("TRACKING",
            // "transmit.interval", "30") checks getString("transmit.interval", "TRACKING") equals
            // "30". The bound i + 2 < length means configure(TRACKING) with no settings only waits
            // for serviceEnabled.
            for (int i = 0; i + 2 < settings.length; i += 3) {
                if (!settings[i + 2].equals(stored.getString(settings[i + 1], settings[i]))) return false;
            }
            // serviceEnabled is expected to be true exactly when TRACKING is among the enabled
            // services.
            return seen(host, "serviceEnabled", tracking);
        }));
    }

    private void configure(String[] enabled, String... settings) throws Exception {
        configure(host, broker, enabled, settings);
    }

    /** Whether GPSTrackingService holds the value in the field (its settings observer has run). */
    private static boolean seen(AppHost host, String name, Object value) {
        GPSTrackingService service = host.service(GPSTrackingService.class);
        try {
            java.lang.reflect.Field field = GPSTrackingService.class.getDeclaredField(name);
            field.setAccessible(true);
            // Gives false while the service is not running. A missing field surfaces as
            // IllegalStateException, which fails the test at once rather than timing out.
            return service != null && value.equals(field.get(service));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void awaitSeen(String name, Object value) {
        assertTrue(name, host.runUntil(20000, () -> seen(host, name, value)));
    }

    /** One external fix; returns its time once the app's services have it (and its movement state). */
    private long fix(double lat, float speed) {
        // The send time is taken first so that the time check rejects an older fix with the same
        // latitude and speed.
        long sent = System.currentTimeMillis();
        host.gps(lat, 151.196, speed, 0.9f, 9);
        assertTrue(host.runUntil(20000, () -> {
            Location l = AppGps.currentGps().getLocation();
            return l != null && l.getTime() >= sent && l.getLatitude() == lat && l.getSpeed() == speed;
        }));
        // The fix's own time is returned so tests can match it against a record's timestamp.
        return AppGps.currentGps().getLocation().getTime();
    }

    /** A fresh fix, then the clock moves on by the interval: the PR that brings, or null. */
    private Broker.Record nextPr(int seconds, long waitMs) {
        fix(LAT, 10f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Gives null if no position record arrives within waitMs; assertNoPr relies on that with a
        // 3 s wait.
        return broker.await(host, waitMs, r -> r.routingKey.equals("tracking.pr2"));
    }

    private Broker.Record nextPr(int seconds) {
        return nextPr(seconds, 20000);
    }

    private void assertNoPr(int seconds) {
        assertNull(nextPr(seconds, 3000));
    }

    private JSONObject await(String type) {
        return broker.await(host, 20000, type).json();
    }

    private static DataItem get(DataItem map, String key) {
        // Looks up a text key in a CBOR map; an absent key gives null.
        return ((Map) map).get(new UnicodeString(key));
    }

    private void driver(boolean loggedIn) {
        // A login carries user id 42, which the position records later report.
        host.app.sendBroadcast(loggedIn ? new Intent("com.galritro.user.logged.in").putExtra("user.id", 42L)
                : new Intent("com.galritro.user.logged.out"));
        assertTrue(host.runUntil(10000, () -> (TNUserManager.Companion.getLoggedInUser(host.app) != null) == loggedIn));
    }

    private long dialogs() {
        // The host is pumped first so newly started dialog activities are counted.
        host.pump();
        return host.activities.stream().filter(a -> a instanceof NotificationDialogActivity).count();
    }

    @Test
    public void positionRecordsCarryTheFixesEveryIntervalAndTheDriver() throws Exception {
        launch();
        configure(TRACKING, "TRACKING", "transmit.interval", "30");
        awaitSeen("prInterval", 30);
        long time = fix(LAT, 10f);
        // Nothing is sent before the 30 s interval has elapsed.
        assertTrue("no PR before the interval", broker.all().stream().noneMatch(r -> r.routingKey.equals("tracking.pr2")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Broker.Record pr = broker.await(host, 20000, r -> r.routingKey.equals("tracking.pr2"));
        assertEquals("application/cbor+gzip", String.valueOf(pr.headers.get("messageFormat")));
        DataItem body = pr.cbor();
        // T carries CBOR tag 1 with the fix time in whole seconds: a fix at 12345 ms gives 12.
        assertEquals(1, get(body, "T").getTag().getValue());
        assertEquals(time / 1000, ((UnsignedInteger) get(body, "T")).getValue().longValue());
        assertEquals(AppHost.IMEI, ((UnicodeString) get(body, "D")).getString());
        assertEquals("PR", ((UnicodeString) get(body, "M")).getString());
        assertTrue(get(body, "O") instanceof DoublePrecisionFloat);
        DataItem first = ((Array) get(body, "G")).getDataItems().get(0);
        assertEquals(LAT, ((DoublePrecisionFloat) get(first, "Lat")).getValue(), 0);
        // Without a logged-in driver the record has no U entry.
        assertNull(get(body, "U"));

        // A driver logs on, and the server shortens the interval: it applies at once.
        driver(true);
        configure(TRACKING, "TRACKING", "transmit.interval", "2");
        awaitSeen("prInterval", 2);
        pr = nextPr(2);
        // A second record 2 s later shows the shortened interval keeps repeating; the first record
        // is the one checked for U.
        assertNotNull(nextPr(2));
        DataItem user = get(pr.cbor(), "U");
        // The driver appears as the user id 42 under tag 39.
        assertEquals(39, user.getTag().getValue());
        assertEquals(42, ((UnsignedInteger) user).getValue().longValue());
    }

    @Test
    public void positionRecordsOnlyWhilePoweredEnabledAndNotDisabled() throws Exception {
        launch();
        configure(TRACKING, "TRACKING", "transmit.interval", "30");
        awaitSeen("prInterval", 30);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // past the boot minute: unplugging sends IOR N
        assertNotNull(nextPr(30));

        host.plug(false);
        // Unplugging sends an ignition-off record and stops position records.
        assertEquals("N", await("IOR").getString("Ign"));
        assertNoPr(30);
        host.plug(true);
        assertEquals("Y", await("IOR").getString("Ign"));
        assertNotNull(nextPr(30));

        configure(TRACKING, "TRACKING", "disabled", "true");
        awaitSeen("isDisabled", true);
        assertNoPr(30);
        configure(TRACKING, "TRACKING", "disabled", "false");
        awaitSeen("isDisabled", false);
        assertNotNull(nextPr(30));

        // With no service enabled, serviceEnabled turns false and records stop.
        configure(new String[0]);
        assertNoPr(30);

        // Power ignored: records go on while unplugged.
        configure(TRACKING, "TRACKING", "power.ignore", "true");
        awaitSeen("ignorePower", true);
        host.plug(false);
        assertEquals("N", await("IOR").getString("Ign"));
        assertNotNull(nextPr(30));
    }

    @Test
    public void ignitionRecordsAndTripSummaryWithTheIgnitionOnValues() throws Exception {
        launch();
        // A stationary fix at LAT is in place before tracking starts, so the first ignition record
        // carries it.
        fix(LAT, 0f);
        configure(TRACKING);
        JSONObject on = await("IOR");
        assertEquals("Y", on.getString("Ign"));
        assertEquals(LAT, on.getJSONObject("GPS").getDouble("Lat"), 0);

        // Unplugged within a minute of boot: a cold boot, no IOR N and no SUM.
        host.plug(false);
        host.plug(true);
        // The first IOR or SUM after replugging must be an IOR with Ign Y, so no off record or
        // summary came before it.
        on = broker.await(host, 20000, r -> r.type().equals("IOR") || r.type().equals("SUM")).json();
        assertEquals("Y", on.getString("Ign"));

        // The car is now at LAT_B, and the clock is moved past the first minute so the next unplug
        // counts.
        fix(LAT_B, 0f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        host.plug(false);
        JSONObject off = await("IOR");
        assertEquals("N", off.getString("Ign"));
        assertEquals(LAT_B, off.getJSONObject("GPS").getDouble("Lat"), 0);
        JSONObject sum = await("SUM");
        // The summary holds the ignition-on position from the start of the trip and the
        // ignition-off position at LAT_B.
        assertEquals(LAT, sum.getJSONObject("IgnOnGPS").getDouble("Lat"), 0);
        assertEquals(LAT_B, sum.getJSONObject("IgnOffGPS").getDouble("Lat"), 0);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        long ignOn = iso.parse(sum.getString("IgnOn")).getTime();
        // on now holds the IOR from replugging, so IgnOn must match that record's time to within a
        // second.
        assertTrue(Math.abs(ignOn - iso.parse(on.getString("EventDateTime")).getTime()) <= 1000);
        assertEquals("0.0", sum.getString("GPSOdoSt"));
    }

    @Test
    public void tripSummaryIsPlausibleOnlyForATripStartedWhileTheAppRan() throws Exception {
        launch();
        configure(TRACKING);
        assertEquals("Y", await("IOR").getString("Ign"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        host.plug(false);
        // Pls is false for a trip whose ignition was already on when tracking started.
        assertFalse("ignition was on before the app started", await("SUM").getBoolean("Pls"));

        host.plug(true);
        assertEquals("Y", await("IOR").getString("Ign"));
        host.plug(false);
        // A trip begun by plugging in while the app runs gets Pls true.
        assertTrue(await("SUM").getBoolean("Pls"));
    }

    @Test
    public void commsStatusEveryQuarterHourWithIgnitionOffAndEveryFourHoursWithItOn() throws Exception {
        launch();
        configure(TRACKING);
        assertEquals("Y", await("IOR").getString("Ign"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        host.plug(false);
        // After 15 minutes with ignition on, the next CSR-or-IOR record is the IOR from
        // unplugging, so no CSR was due yet.
        Broker.Record next = broker.await(host, 20000, r -> r.type().equals("CSR") || r.type().equals("IOR"));
        assertEquals("no CSR after 15 min with ignition on", "IOR", next.type());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        // Another 15 minutes with ignition off brings a CSR.
        JSONObject off = await("CSR");
        assertEquals("N", off.getString("Ign"));
        assertEquals("4.123", off.getString("BupBatVolt"));
        assertEquals(90, off.getInt("BupBatChrg"));
        assertEquals(AppHost.IMEI, off.getString("DeviceId"));

        host.plug(true);
        assertEquals("Y", await("IOR").getString("Ign"));
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        // With ignition on, the next CSR comes after four hours.
        assertEquals("Y", await("CSR").getString("Ign"));

        host.stopService(GPSTrackingService.class);
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        // Once the service is stopped, four more hours bring no CSR.
        assertNull("CSR after the service stopped", broker.await(host, 3000, "CSR"));
    }

    @Test
    public void movingWithoutADriverAlertsTwiceUntilTheDriverLogsOn() throws Exception {
        launch();
        // A threshold of 0 with a login-requiring service enabled turns movement alerts on.
        configure(WITH_SPEED, "COMMON", "logged.off.movement.event.threshold", "0");
        awaitSeen("alertsEnabled", true);
        fix(LAT, 10f);
        // Moving with no driver logged in opens one dialog.
        assertTrue(host.runUntil(20000, () -> dialogs() == 1));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // SecondMovementAlertAfterInterval
        // The second alert is sent as code 1002 and opens a second dialog.
        assertEquals(1002, await("AR").getInt("Code"));
        assertTrue(host.runUntil(20000, () -> dialogs() == 2));

        driver(true);
        JSONObject ended = await("AR");
        // A driver logging on ends the event with code 1005, whose Desc is a non-negative number.
        assertEquals(1005, ended.getInt("Code"));
        assertTrue(Long.parseLong(ended.getString("Desc")) >= 0);
    }

    @Test
    public void movementAlertNeedsALoginServiceAndNoDriverAndReportsOnlyLongEvents() throws Exception {
        launch();
        configure(TRACKING, "COMMON", "logged.off.movement.event.threshold", "3600");
        // With TRACKING alone alertsEnabled stays false, so moving opens no dialog.
        awaitSeen("alertsEnabled", false);
        fix(LAT, 10f);
        assertEquals("no login-requiring service", 0, dialogs());

        driver(true);
        // Enabling SPEED alone is enough to turn alerts on.
        configure(new String[] {"SPEED"}); // one such service is enough
        awaitSeen("alertsEnabled", true);
        configure(WITH_SPEED, "COMMON", "logged.off.movement.event.threshold", "3600");
        awaitSeen("alertsEnabled", true);
        fix(LAT, 10f);
        // No dialog while a driver is logged in.
        assertEquals("driver logged in", 0, dialogs());

        driver(false);
        // The driver logging off while the car moves opens a dialog.
        assertTrue(host.runUntil(20000, () -> dialogs() == 1));
        fix(LAT, 0f); // stops well before the threshold: no AR

        configure(WITH_SPEED, "COMMON", "logged.off.movement.event.threshold", "0");
        // Moving at 4 m/s (14.4 km/h) with the threshold at 0 starts a new event with a dialog.
        fix(LAT_B, 4f);
        assertTrue(host.runUntil(20000, () -> dialogs() == 2));
        fix(LAT_B, 0f);
        JSONObject ended = await("AR");
        assertEquals(1005, ended.getInt("Code"));
        // Stopping at LAT_B ends the event with an AR of code 1005 that carries the stopping
        // position.
        assertEquals(LAT_B, ended.getJSONObject("GPS").getDouble("Lat"), 0);
    }
}
