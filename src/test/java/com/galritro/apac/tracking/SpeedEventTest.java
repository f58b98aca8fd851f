/*
 * Runs the whole app with only the SPEED service enabled and checks the speed event (SE) records
 * it publishes on tracking.se: START, UPDATE and END with their group id, threshold, offset,
 * duration and event data, the effect of lead-in and lead-out, a service restart during a
 * lead-out, the smallest-limit rule with signposted limits from the map app, filters and end
 * types. configure stores a config answer and waits until it is applied, drive feeds one fix a
 * second until a matching record arrives, and start combines short default SPEED settings with a
 * test's own before launching the app.
 */
package com.galritro.apac.tracking;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galritro.apac.tracking.settings.TrackingSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeedEventTest extends AppTest {

    /** The back-end's CONFIG with the given services and settings, stored before the app is launched. */
    static void configure(AppHost host, Broker broker, String[] enabled, String... settings) throws Exception {
        // A running back-end stand-in answers the app's config request as well; ours goes after it.
        broker.await(host, 10000, r -> r.routingKey.equals("tracking.config"));
        // settings is a flat list of scope, key, value triples.
        broker.sendConfig(enabled, settings);
        TrackingSettings stored = new TrackingSettings(host.app);
        // The enabled list is compared as the JSON array text the app stores, e.g. ["SPEED"].
        String services = new JSONArray(List.of(enabled)).toString();
        // last indexes the final triple's scope; with no settings it is negative and only the
        // services are checked. E.g. 9 strings give last 6, so settings[8] must be stored under
        // key settings[7] in scope settings[6].
        int last = settings.length - 3;
        assertTrue(host.runUntil(10000, () -> services.equals(stored.getString("enabled.services", "COMMON"))
                && (last < 0 || settings[last + 2].equals(stored.getString(settings[last + 1], settings[last])))));
    }

    static Broker.Record drive(AppHost host, Broker broker, double kmh, int seconds, Predicate<Broker.Record> match) {
        return drive(host, broker, -33.8625, 151.196, kmh, seconds, match);
    }

    /** Drives at a place at speed (km/h), one fix a second, until a record matches. */
    static Broker.Record drive(AppHost host, Broker broker, double lat, double lon, double kmh, int seconds,
                               Predicate<Broker.Record> match) {
        for (int i = 0; i < seconds; i++) {
            // 80 km/h becomes about 22.2 m/s; each round waits up to 1 s for a record, so seconds
            // bounds how many fixes are sent.
            host.gps(lat, lon, (float) (kmh / 3.6), 0.9f, 9);
            Broker.Record found = broker.await(host, 1000, match);
            if (found != null) return found;
        }
        // null if no record matched within the given number of fixes.
        return null;
    }

    static Predicate<Broker.Record> se(String state) {
        // Matches records on tracking.se of type SE whose State field equals the given state.
        return r -> r.routingKey.equals("tracking.se") && "SE".equals(r.type()) && state.equals(r.json().optString("State"));
    }

    /** SPEED settings with short times; the lead-in takes 3 fixes, the lead-out 2 seconds. */
    private void start(String... settings) throws Exception {
        // A test's own settings follow these defaults in the answer, and the no-lead-in test shows
        // that the later value of a key wins.
        List<String> all = new ArrayList<>(List.of("TRACKING", "filter.speed.delta", "300", "SPEED", "speedevent.offset", "5",
                "SPEED", "speedevent.duration", "2", "SPEED", "se_idle_time", "3", "SPEED", "speedevent.leadin", "3",
                "SPEED", "speedevent.leadout", "2"));
        all.addAll(List.of(settings));
        // The config is stored before launch, so the app starts with it.
        configure(host, broker, new String[] {"SPEED"}, all.toArray(new String[0]));
        host.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The map app, which gives the signposted limits; installed before the app starts. */
    private void installMapApp() {
        PackageInfo map = new PackageInfo();
        map.packageName = "com.galritro.apac.smartnav3d";
        // Registers the package with the shadow package manager so the app finds it installed.
        shadowOf(host.app.getPackageManager()).installPackage(map);
    }

    private void signpostedLimit(int kmh) {
        // Sends the broadcast that reports a signposted limit in km/h.
        host.app.sendBroadcast(new Intent("com.galritro.apac.smartnav3d.action.speed_limit")
                .putExtra("com.galritro.apac.smartnav3d.extra.current_limit", kmh));
    }

    private JSONObject speedEvent(Predicate<JSONObject> match) {
        // Returns the first recorded SE body that matches, or null if there is none yet.
        return broker.all().stream().filter(r -> "SE".equals(r.type())).map(Broker.Record::json).filter(match).findFirst().orElse(null);
    }

    @Test
    public void speedingSendsStartUpdatesAndEnd() throws Exception {
        start("SPEED", "speedevent.threshold", "50");
        // Three fixes under the threshold of 50 fill the lead-in, which START carries as its three
        // EvtData entries.
        drive(host, broker, 40, 3, r -> false);
        JSONObject start = drive(host, broker, 80, 20, se("START")).json();
        String group = start.getString("GrpID");
        // The group id is SE, then the device IMEI, then ten digits.
        assertTrue(group, group.matches("SE" + AppHost.IMEI + "\\d{10}"));
        assertEquals(50, start.getInt("ThrshSpd"));
        assertEquals("Config", start.getString("ThrshType"));
        assertEquals(5, start.getInt("OffsetSpd"));
        assertEquals(3, start.getJSONArray("EvtData").length());

        // Staying at 80 gives an UPDATE in the same group whose first data point is at 80.
        JSONObject update = drive(host, broker, 80, 10, se("UPDATE")).json();
        assertEquals(group, update.getString("GrpID"));
        assertTrue(update.getJSONArray("EvtData").length() > 0);
        assertEquals(80, update.getJSONArray("EvtData").getJSONObject(0).getDouble("Spd"), 0.1);

        // Dropping to 30 ends the event with EndType Normal, and its first data point is at 30.
        JSONObject end = drive(host, broker, 30, 10, se("END")).json();
        assertEquals(group, end.getString("GrpID"));
        assertEquals("Normal", end.getString("EndType"));
        assertTrue(end.getInt("Dur") >= 3);
        assertEquals(30, end.getJSONArray("EvtData").getJSONObject(0).getDouble("Spd"), 0.1);
    }

    @Test
    public void noLeadInOrOutStillGivesEvents() throws Exception {
        start("SPEED", "speedevent.leadin", "0", "SPEED", "speedevent.leadout", "0", "SPEED", "speedevent.threshold", "50");
        // With lead-in 0, START carries no EvtData.
        assertEquals(0, drive(host, broker, 80, 20, se("START")).json().getJSONArray("EvtData").length());
        assertEquals("Normal", drive(host, broker, 30, 10, se("END")).json().getString("EndType"));
    }

    @Test
    public void restartDuringTheLeadOutKeepsTheEnd() throws Exception {
        start("SPEED", "speedevent.threshold", "50");
        String group = drive(host, broker, 80, 20, se("START")).json().getString("GrpID");
        // One fix at 30 starts the end, so the restart arrives while the lead-out is pending.
        drive(host, broker, 30, 1, r -> false);
        // The END waits 2 s for its lead-out.
        host.app.startService(new Intent("speedassist.speedEvents.restart").setPackage(host.app.getPackageName()));
        JSONObject end = drive(host, broker, 30, 10, se("END")).json();
        assertEquals(group, end.getString("GrpID"));
        // The END still reports the threshold of 50 from before the restart.
        assertEquals(50, end.getInt("ThrshSpd"));
    }

    @Test
    public void limitIsTheSmallestAndItsChangeEndsTheEvent() throws Exception {
        installMapApp();
        start("SPEED", "signposted.disable", "false", "SPEED", "speedevent.threshold", "60");
        TrackingSettings settings = new TrackingSettings(host.app);
        // Vehicle type and a 50 limit are set in the SMARTNAV3D scope and announced by broadcast;
        // 50 is below the configured 60, so it becomes the limit.
        settings.setString("vehicle.type", "Truck", "SMARTNAV3D");
        settings.setString("vehicle.speed.limit", "50", "SMARTNAV3D");
        host.app.sendBroadcast(new Intent("com.galritro.apac.smartnav3d.action.vehicle_changed"));
        JSONObject start = drive(host, broker, 70, 20, se("START")).json();
        assertEquals(50, start.getInt("ThrshSpd"));
        // The vehicle limit is reported with ThrshType Config.
        assertEquals("Config", start.getString("ThrshType"));

        // A signposted 40 lowers the limit again, which must end the event with ThrshChge and open
        // a new group at 40 of type SignPosted.
        signpostedLimit(40);
        // The END waits for its lead-out; the next event's START (the last fix goes on) may come first.
        String first = start.getString("GrpID");
        Predicate<JSONObject> end = e -> "END".equals(e.optString("State")), next = e -> "START".equals(e.optString("State"))
                && !first.equals(e.optString("GrpID"));
        // Polls the recorded messages until both appear, in either order.
        assertTrue(host.runUntil(20000, () -> speedEvent(end) != null && speedEvent(next) != null));
        assertEquals(first, speedEvent(end).getString("GrpID"));
        assertEquals("ThrshChge", speedEvent(end).getString("EndType"));
        start = speedEvent(next);
        assertEquals(40, start.getInt("ThrshSpd"));
        assertEquals("SignPosted", start.getString("ThrshType"));
    }

    @Test
    public void filtersAndEndTypes() throws Exception {
        installMapApp();
        start("SPEED", "signposted.disable", "false", "SPEED", "speedevent.filters", "[\"SignPosted\"]",
                "SPEED", "speedevent.threshold", "60");
        Predicate<Broker.Record> anySpeedEvent = r -> "SE".equals(r.type());
        // With only SignPosted events kept and no signposted limit yet, eight fixes at 80 against
        // the configured 60 must send no SE.
        assertNull("events against the configured limit are filtered", drive(host, broker, 80, 8, anySpeedEvent));

        signpostedLimit(50);
        assertEquals("SignPosted", drive(host, broker, 80, 20, se("START")).json().getString("ThrshType"));
        // A fix with 9 and 2 as its last two values, the pair the speed tests use for invalid
        // fixes, ends the event with InvalidSpd.
        host.gps(-33.8625, 151.196, 80 / 3.6f, 9f, 2);
        assertEquals("InvalidSpd", broker.await(host, 10000, se("END")).json().getString("EndType"));

        // Valid fixes at 80 open a new event.
        assertNotNull(drive(host, broker, 80, 20, se("START")));
        // Unplugging power ends the event with IgnOff.
        host.plug(false);
        assertEquals("IgnOff", broker.await(host, 10000, se("END")).json().getString("EndType"));
        // Every SE recorded during the test was measured against the signposted limit.
        for (Broker.Record r : broker.all()) {
            if (anySpeedEvent.test(r)) assertEquals("SignPosted", r.json().getString("ThrshType"));
        }
    }
}
