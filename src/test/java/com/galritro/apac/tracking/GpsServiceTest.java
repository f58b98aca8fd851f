/*
 * Runs GpsService inside the launched app and watches what comes out. Fixes go in through host.gps
 * or the shadow LocationManager. They come out through the GpsNotify callback that launch
 * registers on appGPS, which appends every fix to fixes and every movement state to states.
 * Delivery is asynchronous, so assertions poll with until over last(), state() and the text of
 * notification 1007. Further tests cover the odometer's save alarm and stored row, a restart with
 * the service's static fields cleared, START_GPS/STOP_GPS broadcasts on power changes, releasing
 * location updates when stopped, and the location content provider. host and broker are inherited
 * from AppTest.
 */
package com.galritro.apac.tracking;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;
import com.galritro.apac.common.gps.MovementData.VehicleState;
import com.galritro.apac.common.gps.OdometerData;
import com.galritro.apac.tracking.gpslib.GpsService;

import org.junit.Test;
import org.opengts.util.GeoPoint;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GpsServiceTest extends AppTest {
    private static final double LAT = -33.8625;
    private static final double LON = 151.196;
    /**
     * One step of 0.0001 degrees of latitude is about 11 m, so the five steps of the odometer test
     * cover about 56 m.
     */
    private static final double STEP = 0.0001;

    /**
     * These lists grow across a whole test and are only emptied where a test clears them itself.
     */
    private final List<GpsData> fixes = new ArrayList<>();
    private final List<VehicleState> states = new ArrayList<>();
    private final List<String> gpsActions = new ArrayList<>();

    /** Launches the app, listening to AppGps as its services do. */
    private void launch() {
        host.launch(new Intent(Intent.ACTION_MAIN));
        ((TrackingApplication) host.app).appGPS.registerCallback(new GpsNotify() {
            @Override
            public void onGPS(GpsData gps) {
                fixes.add(gps);
            }

            @Override
            public void onMovement(MovementData movement) {
                states.add(movement.getCurrentState());
            }
        });
        // The callback is registered before waiting, so no fix from the service's first seconds is
        // missed.
        assertTrue(host.runUntil(30000, () -> host.service(GpsService.class) != null));
    }

    private boolean until(BooleanSupplier condition) {
        return host.runUntil(20000, condition);
    }

    private GpsData last() {
        // Returns null before any fix, which is why lastIs checks for null.
        return fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
    }

    private boolean lastIs(double lat, boolean valid) {
        GpsData gps = last();
        // The latitude is compared with ==, relying on the value passed to host.gps arriving
        // unchanged.
        return gps != null && gps.getLocation() != null && gps.getLocation().getLatitude() == lat && gps.isValid() == valid;
    }

    private VehicleState state() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1007);
        // String.valueOf turns a missing text into the string "null", so the comparisons with
        // expected text fail instead of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void externalFixesBecomeOnePositionUpdateASecondWithMovementAndNotification() {
        launch();
        // The arguments are latitude, longitude, speed in m/s, HDOP and satellites, as the
        // expected notification text shows.
        host.gps(LAT, LON, 10f, 0.9f, 9);
        // The fix, the MOVING state and the EXT-marked notification all have to be seen before the
        // test goes on.
        assertTrue(until(() -> lastIs(LAT, true) && state() == VehicleState.MOVING
                && "GPS Status: Valid (HDOP=0.9 Satellites=9) EXT".equals(notificationText())));
        GpsData fix = last();
        assertEquals(10f, fix.getSpeed(), 0);
        assertEquals(9, fix.getNumSatellites());

        // The last fix goes out again each second, not once per EXTERNAL_GPS broadcast.
        int before = fixes.size();
        long start = System.currentTimeMillis();
        host.run(5000);
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        int count = fixes.size() - before;
        // For a 5.0 s run this accepts between 2 and 6 updates, so one update per second passes
        // while a flood of updates would not.
        assertTrue(count + " updates in " + seconds + " s", count >= 2 && count <= seconds + 1);
        // The re-sent updates are equal by value to the fix first delivered.
        assertEquals(fix, last());

        host.gps(LAT, LON, 2f, 0.9f, 9); // 7.2 km/h, below filter.speed.min (10 km/h)
        assertTrue(until(() -> last().getSpeed() == 2f && state() == VehicleState.STATIONARY));
        // Only 3 satellites: the fix turns invalid, the state goes to UNKNOWN and the notification
        // reads Invalid.
        host.gps(LAT, LON, 2f, 0.9f, 3);
        assertTrue(until(() -> lastIs(LAT, false) && state() == VehicleState.UNKNOWN
                && "GPS Status: Invalid (HDOP=0.9 Satellites=3) EXT".equals(notificationText())));
    }

    @Test
    public void internalLocationTakesSatellitesAndHdopFromGgaSentences() {
        launch();
        ShadowLocationManager locationManager = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        // The GGA must arrive before the location, so the location takes 8 satellites and HDOP 0.8
        // from it.
        locationManager.simulateNmeaMessage("$GPGGA,101500,3351.750,S,15111.760,E,1,08,0.8,45.4,M,21.0,M,,*4B",
                System.currentTimeMillis());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setSpeed(10f);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        // Without the EXT suffix the notification marks the fix as coming from the internal
        // provider.
        assertTrue(until(() -> lastIs(LAT, true) && state() == VehicleState.MOVING
                && "GPS Status: Valid (HDOP=0.8 Satellites=8)".equals(notificationText())));
    }

    private long storedOdometer() {
        try (Cursor c = host.app.getContentResolver().query(OdometerData.CONTENT_URI, null, null, null, null)) {
            // Reads DISTANCE from the first row, or gives -1 when the provider has no row; the
            // cursor is closed by try-with-resources.
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("DISTANCE")) : -1;
        }
    }

    @Test
    public void drivingAddsToTheOdometerWhichIsStoredAndReadBackOnRestart() throws Exception {
        launch();
        // Six fixes for i = 0 to 5, each one STEP further north and one second apart.
        for (int i = 0; i <= 5; i++) {
            host.gps(LAT + i * STEP, LON, 10f, 0.9f, 9);
            host.run(1000);
        }
        double end = LAT + 5 * STEP;
        assertTrue(until(() -> lastIs(end, true)));
        long odometer = last().getOdometer();
        double route = new GeoPoint(LAT, LON).metersToPoint(new GeoPoint(end, LON));
        // For a route of about 56 m this accepts an odometer over 28 m and no more than the route
        // itself.
        assertTrue(odometer + " m of " + route, odometer > route / 2 && odometer <= route);

        // The save alarm GpsService set fires.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // Picks the alarm whose PendingIntent carries ACTION_SAVE_ODOMETER; get() throws, and so
        // fails the test, if GpsService scheduled none.
        ShadowAlarmManager.ScheduledAlarm save = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null
                        && GpsService.ACTION_SAVE_ODOMETER.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().get();
        alarms.fireAlarm(save);
        // Firing the alarm must store exactly the odometer the last fix reported.
        assertTrue(until(() -> storedOdometer() == odometer));

        // A new process starts GpsService again: it carries on from the stored odometer.
        host.stopService(GpsService.class);
        // Clearing these static fields gives the restarted service the same start a fresh process
        // would. started is set to false because setting a primitive boolean field to null throws.
        for (String name : new String[] {"odoLastLocation", "odoLastLocationTime", "odometer", "lastGps", "started"}) {
            java.lang.reflect.Field field = GpsService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("started") ? false : null);
        }
        UtilsKt.startServiceNow(host.app, new Intent(GpsService.ACTION_ENABLE_GPS));
        assertTrue(until(() -> host.service(GpsService.class) != null));
        fixes.clear();
        host.gps(end, LON, 10f, 0.9f, 9);
        assertTrue(until(() -> lastIs(end, true)));
        // The restarted service reads the stored value back, and a fix at the same point as the
        // last one adds no distance.
        assertEquals(odometer, last().getOdometer());
    }

    @Test
    public void unpluggingStopsBroadcastsUnlessPowerIsIgnoredAndPluggingRestartsThem() throws Exception {
        launch();
        // The receiver records every START_GPS and STOP_GPS broadcast the app sends.
        IntentFilter filter = new IntentFilter("com.galritro.gps.action.START_GPS");
        filter.addAction("com.galritro.gps.action.STOP_GPS");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gpsActions.add(intent.getAction());
            }
        }, filter);
        host.gps(LAT, LON, 10f, 0.9f, 9);
        assertTrue(until(() -> lastIs(LAT, true)));

        host.plug(false);
        assertTrue(until(() -> gpsActions.contains("com.galritro.gps.action.STOP_GPS")));
        int stopped = fixes.size();
        host.run(3000);
        assertTrue("position updates after STOP_GPS", fixes.size() <= stopped + 1); // one already under way
        // After STOP_GPS the service's periodic odometer save is gone: its timer field is null.
        java.lang.reflect.Field persist = GpsService.class.getDeclaredField("odometerPersistTimer");
        persist.setAccessible(true);
        assertEquals(null, persist.get(host.service(GpsService.class)));

        gpsActions.clear();
        host.plug(true);
        // Plugging in again must both broadcast START_GPS and resume updates beyond the count at
        // the stop.
        assertTrue(until(() -> gpsActions.contains("com.galritro.gps.action.START_GPS") && fixes.size() > stopped + 1));

        // With power.ignore from the server, unplugging changes nothing.
        broker.await(host, 30000, r -> r.routingKey.equals("tracking.config"));
        GpsTrackingTest.configure(host, broker, new String[] {"TRACKING"}, "TRACKING", "power.ignore", "true");
        gpsActions.clear();
        host.plug(false);
        int unplugged = fixes.size();
        // More than three further updates while unplugged show the broadcasts went on.
        assertTrue(until(() -> fixes.size() > unplugged + 3));
        assertFalse(gpsActions.contains("com.galritro.gps.action.STOP_GPS"));
    }

    @Test
    public void aStoppedServiceReleasesTheGpsAndARecreatedOneTakesItAgain() {
        launch();
        ShadowLocationManager locations = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        host.stopService(GpsService.class);
        // Stopping the service must leave no location-update registration behind.
        assertTrue(locations.getLocationUpdatePendingIntents().isEmpty());
        UtilsKt.startServiceNow(host.app, new Intent(GpsService.ACTION_ENABLE_GPS));
        assertTrue(until(() -> host.service(GpsService.class) != null));
        // The recreated service registers for location updates again.
        assertFalse(locations.getLocationUpdatePendingIntents().isEmpty());
        host.gps(LAT, LON, 10f, 0.9f, 9);
        assertTrue(until(() -> lastIs(LAT, true)));
    }

    @Test
    public void locationProviderGivesTheCurrentFixOrNoRow() {
        launch();
        Uri uri = Uri.parse("content://com.galritro.gpslib.locationprovider");
        // With no fix yet the provider returns a cursor with no rows.
        try (Cursor none = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
        host.gps(LAT, LON, 10f, 0.9f, 9);
        assertTrue(until(() -> lastIs(LAT, true)));
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(LAT, c.getDouble(c.getColumnIndex("lat")), 0);
            assertEquals(LON, c.getDouble(c.getColumnIndex("lon")), 0);
            assertEquals(10f, c.getFloat(c.getColumnIndex("speed")), 0);
            assertEquals(9, c.getInt(c.getColumnIndex("sats")));
            // Validity comes back as the string "true".
            assertEquals("true", c.getString(c.getColumnIndex("valid")));
            // The timestamp column is the delivered fix's own location time.
            assertEquals(last().getLocation().getTime(), c.getLong(c.getColumnIndex("timestamp")));
        }
    }
}
