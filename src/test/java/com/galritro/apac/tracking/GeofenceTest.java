/*
 * Robolectric tests of geofence handling in the running app: GEO-MFT manifests exchanged with the
 * broker, ADD and DELETE commands applied to the content provider, the periodic sync alarm,
 * notifications on boot, ignition and IVU events, entry, overtime, exit and undertime records from
 * simulated driving, the shortlist that limits which geofences are checked, and GEO-SE speed
 * events with their start, update and end reasons. Configuration and fixes come from
 * SpeedEventTest.configure and drive; the helpers here build server geofence JSON and read
 * provider rows, shown notifications and the last speed-limit broadcast.
 */
package com.galritro.apac.tracking;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galritro.apac.common.drivernotification.NotificationDialogActivity;
import com.galritro.apac.common.drivernotification.models.GeofenceNotification;
import com.galritro.apac.tracking.geofence.GeofenceEntity;
import com.galritro.apac.tracking.geofence.GeofenceService;
import com.galritro.apac.tracking.geofence.GeofenceSpeedEventService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.galritro.apac.tracking.SpeedEventTest.configure;
import static com.galritro.apac.tracking.SpeedEventTest.drive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeofenceTest extends AppTest {
    /**
     * LAT with IN lies inside the square that geofence() defines; LAT with OUT lies west of it,
     * about 370 m from the circle centre.
     */
    static final double LAT = -33.8625, IN = 151.201, OUT = 151.197;

    /** A geofence as the server sends it: the square around (LAT, IN), with its bounding circle. */
    static JSONObject geofence(String command, int id, int version) throws Exception {
        // Other tests rely on these values: Overtime threshold 0, Undertime 5, ThrsSpd 40 with
        // OffsetSpd 5 over SpdDur 6, an acknowledged GEO-EN Welcome and an IOR Still here.
        return new JSONObject("{\"Command\":\"" + command + "\",\"Id\":" + id + ",\"Version\":" + version
                + ",\"Name\":\"Depot" + id + "\",\"Category\":\"Site\",\"CircleLat\":-33.8625,\"CircleLng\":151.201,"
                + "\"CircleRad\":300,\"Def\":\"-33.861/151.199,-33.861/151.203,-33.864/151.203,-33.864/151.199\","
                + "\"Overtime\":{\"Threshold\":0},\"Undertime\":{\"Threshold\":5},"
                + "\"SpeedEvent\":{\"OffsetSpd\":5,\"SpdDur\":6,\"ThrsSpd\":40,\"SpdAssist\":true},"
                + "\"DriverNotification\":[{\"TriggerEvent\":\"GEO-EN\",\"Message\":\"Welcome\",\"Mode\":\"ACK\"},"
                + "{\"TriggerEvent\":\"IOR\",\"Message\":\"Still here\"}]}");
    }

    void sendGeofences(JSONObject... geofences) throws Exception {
        // A GEO-MFT record from the broker carries the server's commands for these geofences.
        broker.send(new JSONObject().put("RecordType", "GEO-MFT").put("Geofences", new JSONArray(List.of(geofences))));
    }

    List<GeofenceEntity> rows() {
        List<GeofenceEntity> rows = new ArrayList<>();
        // Sorted by _id, so rows().get(0) is the lowest id.
        try (Cursor c = host.app.getContentResolver().query(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, null, null, null, "_id")) {
            while (c.moveToNext()) rows.add(new GeofenceEntity(c));
        }
        return rows;
    }

    static Predicate<Broker.Record> type(String recordType) {
        return r -> recordType.equals(r.type());
    }

    /** Driver notifications shown (NotificationDialogActivity screens), as "title label: message". */
    List<String> notifications() {
        // Each NotificationDialogActivity in host.activities yields one entry, so a notification
        // shown twice is listed twice.
        return host.activities.stream().filter(a -> a instanceof NotificationDialogActivity).map(a -> (GeofenceNotification)
                a.getIntent().getSerializableExtra("notification.dialog.notification")).map(n -> n.getTitleLabel() + ": "
                + n.getMessage()).collect(Collectors.toList());
    }

    int lastSpeedLimitBroadcast() {
        // reduce keeps the last matching broadcast; get fails if none was sent, and an intent
        // without the extra reads as 0.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "action.geofence.speed.limit".equals(i.getAction()))
                .reduce((a, b) -> b).get().getIntExtra("extra.geofence.speed.limit", 0);
    }

    @Test
    public void syncSendsManifestsAndAppliesServerCommands() throws Exception {
        // An interval of 1 here gives the 60000 ms alarm interval checked below.
        configure(host, broker, new String[] {"GEOFENCE"}, "GEOFENCE", "geofence.sync.interval", "1");
        host.launch(new Intent(Intent.ACTION_MAIN));
        Broker.Record manifest = broker.await(host, 20000, type("GEO-MFT"));
        assertEquals("tracking.geofence", manifest.routingKey);
        // With no rows stored, the first manifest's array is empty.
        assertEquals("[]", manifest.json().getJSONArray("Geofences").toString());

        sendGeofences(geofence("ADD", 7, 1), geofence("ADD", 8, 1));
        assertTrue(host.runUntil(10000, () -> rows().size() == 2));
        // ADD with a higher version replaces row 7 and DELETE removes 8.
        sendGeofences(geofence("ADD", 7, 2).put("Name", "Depot Seven"), geofence("DELETE", 8, 1));
        assertTrue(host.runUntil(10000, () -> rows().size() == 1 && rows().get(0).getVersion() == 2));
        assertEquals("Depot Seven", rows().get(0).getName());

        // Every geofence.sync.interval minutes the alarm asks for a manifest of the local geofences.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm sync = alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && "com.galritro.geofence.ACTION_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
        assertEquals(60000, sync.interval);
        // Android sends the alarm's PendingIntent to the app's own service (Robolectric refuses its implicit intent).
        host.app.startService(new Intent(shadowOf(sync.operation).getSavedIntent()).setPackage(host.app.getPackageName()));
        // Skips any earlier manifest until one reflects the renamed geofence.
        manifest = broker.await(host, 10000, r -> type("GEO-MFT").test(r) && r.json().toString().contains("Depot Seven"));
        // Each row appears in short JSON form; GrpID is absent because none was set.
        assertEquals("[{\"Id\":7,\"Version\":2,\"Name\":\"Depot Seven\",\"Category\":\"Site\",\"State\":\"INIT\"}]",
                manifest.json().getJSONArray("Geofences").toString());
    }

    @Test
    public void bootIgnitionAndIvuEventsShowNotifications() throws Exception {
        configure(host, broker, new String[] {"GEOFENCE"});
        GeofenceEntity inside = new GeofenceEntity(geofence("ADD", 7, 1));
        inside.setState(GeofenceEntity.GeofenceState.INSIDE);
        // Stored directly as INSIDE, so the app starts already inside Depot7.
        host.app.getContentResolver().insert(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, inside.toContent());
        // Boot starts the app through its boot receiver.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String ior = "In Depot7 at ignition on: Still here";
        assertTrue(host.runUntil(15000, () -> notifications().contains(ior)));
        // Unplugging, waiting and plugging in again counts as a new ignition and must show the IOR
        // notification a second time.
        host.plug(false);
        host.run(1000);
        host.plug(true);
        assertTrue(host.runUntil(10000, () -> notifications().stream().filter(ior::equals).count() == 2));

        JSONObject yard = new JSONObject().put("Id", 9).put("Name", "Yard").put("DriverNotification",
                new JSONArray().put(new JSONObject().put("TriggerEvent", "GEO-EN").put("Message", "Slow down")));
        // The IVU event carries the geofence as a JSON string in GFence, and that geofence's own
        // DriverNotification supplies the message.
        host.app.sendBroadcast(new Intent("ivu.GEOEN").putExtra("ivu.response.extra", new JSONObject()
                .put("RecordType", "GEO-EN").put("GrpID", "GEO1").put("GFence", yard.toString()).toString()));
        assertTrue(host.runUntil(10000, () -> notifications().contains("Entering Yard: Slow down")));
    }

    @Test
    public void drivingInAndOutSendsEntryOvertimeExitAndUndertime() throws Exception {
        // Safety factor 0: the shortlist is made afresh from the provider's rows at every fix.
        configure(host, broker, new String[] {"GEOFENCE"}, "TRACKING", "filter.speed.delta", "300",
                "GEOFENCE", "geofence.safety.factor", "0");
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(broker.await(host, 20000, type("GEO-MFT")));
        sendGeofences(geofence("ADD", 7, 1));
        assertTrue(host.runUntil(10000, () -> rows().size() == 1));
        // Fixes outside first, with a predicate that matches no record, so the next fixes at IN
        // make an entry.
        drive(host, broker, LAT, OUT, 30, 3, r -> false);

        Broker.Record entered = drive(host, broker, LAT, IN, 30, 15, type("GEO-EN"));
        assertEquals("tracking.geofence", entered.routingKey);
        JSONObject entry = entered.json();
        assertEquals("Normal", entry.getString("Trig"));
        // GrpID is GEO, the IMEI and 13 digits; the exit below must reuse it.
        assertTrue(entry.getString("GrpID"), entry.getString("GrpID").matches("GEO" + AppHost.IMEI + "\\d{13}"));
        assertEquals(7, entry.getJSONObject("GFence").getInt("Id"));
        assertTrue(host.runUntil(5000, () -> notifications().contains("Entering Depot7: Welcome")));
        // Entry broadcasts the geofence's ThrsSpd as the speed limit, and exit broadcasts -1.
        assertEquals(40, lastSpeedLimitBroadcast());

        // Entered two minutes ago, past the overtime threshold (0 minutes), before the undertime one (5).
        ContentValues past = new ContentValues();
        // Moving ENTRY_TIME back 120000 ms makes the stay two minutes long without waiting.
        past.put("ENTRY_TIME", System.currentTimeMillis() - 120000);
        host.app.getContentResolver().update(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, past, "_id=?", new String[] {"7"});
        JSONObject overtime = drive(host, broker, LAT, IN, 30, 10, type("GEO-OT")).json();
        assertEquals(0, overtime.getInt("Threshold"));
        assertTrue(overtime.getLong("Dur") >= 120);
        // Overtime is sent only once per stay.
        assertNull("overtime once", drive(host, broker, LAT, IN, 30, 3, type("GEO-OT")));

        JSONObject exit = drive(host, broker, LAT, OUT, 30, 10, type("GEO-EX")).json();
        assertEquals(entry.getString("GrpID"), exit.getString("GrpID"));
        assertTrue(exit.getLong("Dur") >= 120);
        // Two minutes is under the undertime threshold of 5, so the exit also yields GEO-UT.
        assertEquals(5, broker.await(host, 5000, type("GEO-UT")).json().getInt("Threshold"));
        assertEquals(-1, lastSpeedLimitBroadcast());
    }

    @Test
    public void shortlistDistanceAndTimeThresholdRules() throws Exception {
        // The safety factor widens each circle for the shortlist: 7 is shortlisted from OUT
        // because 370 m is within 300 + 100 = 400 m, while 8 at 1110 m is not.
        configure(host, broker, new String[] {"GEOFENCE"}, "GEOFENCE", "geofence.safety.factor", "100");
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(broker.await(host, 20000, type("GEO-MFT")));
        drive(host, broker, LAT, OUT, 30, 2, r -> false);
        // Both squares hold the point IN; 7's circle is 370 m from OUT (radius 300, safety 100), 8's 1110 m.
        sendGeofences(geofence("ADD", 7, 1).put("Overtime", new JSONObject().put("Threshold", 5))
                        .put("Undertime", new JSONObject().put("Threshold", 0)),
                geofence("ADD", 8, 1).put("CircleLng", 151.209));
        // The list is read by reflection from the running service and locked while read, as it is
        // shared with the service.
        List<?> shortlist = (List<?>) ReflectionHelpers.getField(host.service(GeofenceService.class), "shortlistedGeofences");
        assertTrue(host.runUntil(10000, () -> {
            synchronized (shortlist) {
                return shortlist.size() == 1 && ((GeofenceEntity) shortlist.get(0)).getId() == 7;
            }
        }));
        assertEquals(7, drive(host, broker, LAT, IN, 30, 10, type("GEO-EN")).json().getJSONObject("GFence").getInt("Id"));
        // Inside for less than the overtime threshold, leaving after the undertime threshold (0 minutes).
        Predicate<Broker.Record> event = r -> r.type().startsWith("GEO-") && !"GEO-MFT".equals(r.type());
        // Three fixes inside stay under the 5-minute overtime, so no GEO- record is expected.
        assertNull(drive(host, broker, LAT, IN, 30, 3, event));
        assertEquals(7, drive(host, broker, LAT, OUT, 30, 10, type("GEO-EX")).json().getJSONObject("GFence").getInt("Id"));
        // With undertime 0 the stay has already met it, so no GEO-UT follows the exit.
        assertNull(drive(host, broker, LAT, OUT, 30, 3, event));
        // 8's square also holds IN, but since it was never shortlisted no record names it.
        assertTrue(broker.all().stream().noneMatch(r -> event.test(r) && r.json().optJSONObject("GFence").optInt("Id") == 8));
    }

    static Predicate<Broker.Record> geoSe(String state) {
        // Speed events go to tracking.se and are told apart by State: START, UPDATE or END.
        return r -> r.routingKey.equals("tracking.se") && "GEO-SE".equals(r.type()) && state.equals(r.json().optString("State"));
    }

    @Test
    public void speedingInsideGeofenceSendsSpeedEvents() throws Exception {
        configure(host, broker, new String[] {"GEOFENCE"}, "TRACKING", "filter.speed.delta", "300",
                "GEOFENCE", "se_idle_time", "2", "GEOFENCE", "speedevent.leadin", "2", "GEOFENCE", "speedevent.leadout", "1",
                "GEOFENCE", "geofence.safety.factor", "0");
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(broker.await(host, 20000, type("GEO-MFT")));
        sendGeofences(geofence("ADD", 7, 1));
        assertTrue(host.runUntil(10000, () -> rows().size() == 1));
        drive(host, broker, LAT, OUT, 30, 2, r -> false);
        assertNotNull(drive(host, broker, LAT, IN, 30, 15, type("GEO-EN")));

        // Over ThrsSpd 40 + OffsetSpd 5 for SpdDur 6 seconds (the controller's alarm comes a second early).
        long speeding = System.currentTimeMillis();
        // 60 is over ThrsSpd 40 plus OffsetSpd 5, so START must come after about SpdDur.
        Broker.Record start = drive(host, broker, LAT, IN, 60, 20, geoSe("START"));
        assertTrue("START after SpdDur", System.currentTimeMillis() - speeding >= 4500);
        assertEquals("transtech.geo-se", String.valueOf(start.headers.get("messageType")));
        String group = start.json().getString("GrpID");
        // The group is GSE, the IMEI and 10 digits, and every later record of the event reuses it.
        assertTrue(group, group.matches("GSE" + AppHost.IMEI + "\\d{10}"));
        assertEquals(7, start.json().getJSONObject("GFence").getInt("Id"));
        // ThrshSpd reports the geofence threshold, 40, not the 45 that triggers the event.
        assertEquals(40, start.json().getInt("ThrshSpd"));
        assertEquals(group, drive(host, broker, LAT, IN, 60, 10, geoSe("UPDATE")).json().getString("GrpID"));
        // Dropping to 30 ends the event with EndType Normal.
        JSONObject end = drive(host, broker, LAT, IN, 30, 10, geoSe("END")).json();
        assertEquals(group, end.getString("GrpID"));
        assertEquals("Normal", end.getString("EndType"));

        assertNotNull(drive(host, broker, LAT, IN, 60, 20, geoSe("START")));
        end = drive(host, broker, LAT, OUT, 60, 10, geoSe("END")).json();
        // Leaving while speeding ends the event as GFenceExit; deleting the geofence while
        // speeding ends it as Delete and removes the row.
        assertEquals("GFenceExit", end.getString("EndType"));

        assertNotNull(drive(host, broker, LAT, IN, 60, 20, geoSe("START")));
        sendGeofences(geofence("DELETE", 7, 1));
        end = drive(host, broker, LAT, IN, 60, 10, geoSe("END")).json();
        assertEquals("Delete", end.getString("EndType"));
        assertTrue(host.runUntil(5000, () -> rows().isEmpty()));
    }

    static JSONObject limit(JSONObject geofence, int kmh) throws Exception {
        // Replaces SpeedEvent on the given object and returns that same object, without SpdAssist.
        return geofence.put("SpeedEvent", new JSONObject().put("OffsetSpd", 5).put("SpdDur", 6).put("ThrsSpd", kmh));
    }

    @Test
    public void speedEventsFollowLimitUpdatesOverlapsAndStop() throws Exception {
        configure(host, broker, new String[] {"GEOFENCE"}, "TRACKING", "filter.speed.delta", "300",
                "GEOFENCE", "geofence.safety.factor", "0");
        // The app starts again inside 7: its speed events start once the server changes 7's limit.
        GeofenceEntity inside = new GeofenceEntity(geofence("ADD", 7, 1));
        inside.setState(GeofenceEntity.GeofenceState.INSIDE);
        host.app.getContentResolver().insert(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, inside.toContent());
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(broker.await(host, 20000, type("GEO-MFT")));
        drive(host, broker, LAT, IN, 30, 2, r -> false);
        sendGeofences(limit(geofence("ADD", 7, 2), 30));
        // The limit change alone, with no new entry, must set the static speedGeofence.
        assertTrue(host.runUntil(10000, () -> GeofenceSpeedEventService.speedGeofence != null));
        // An entry for a geofence no longer stored keeps 7.
        String pkg = host.app.getPackageName();
        // An entry for row 99, which does not exist; START below still names 7.
        host.app.startService(new Intent("geofence.speedEvents.entry").setPackage(pkg).putExtra("geofence",
                Uri.withAppendedPath(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, "99")));
        JSONObject start = drive(host, broker, LAT, IN, 60, 20, geoSe("START")).json();
        assertEquals(7, start.getJSONObject("GFence").getInt("Id"));
        // The threshold is the updated 30, so 60 is over 30 + 5.
        assertEquals(30, start.getInt("ThrshSpd"));

        // 8, over 7 with a lower limit, ends the event as Changed; a stop then stops the service.
        sendGeofences(limit(geofence("ADD", 8, 1), 20));
        // 8 overlaps 7 with a lower limit of 20, so the running event ends as Changed.
        assertEquals("Changed", broker.await(host, 10000, geoSe("END")).json().getString("EndType"));
        host.app.startService(new Intent("geofence.speedEvents.stop").setPackage(pkg));
        host.run(500);
        // After the stop intent the service must have stopped itself, not been stopped by the
        // test.
        assertTrue(shadowOf(host.service(GeofenceSpeedEventService.class)).isStoppedBySelf());
    }
}
