/*
 * Checks, under Robolectric, the rules the GPS code applies to single fixes. It covers when a
 * GpsData counts as valid, how two fixes compare by value (also after a parcel round trip), which
 * NMEA sentences parseNMEA accepts, and how both the broadcast receiver and the internal location
 * handler mark a sudden speed jump invalid. Each test gets a fresh AppHost, so every receiver or
 * handler built from host.app lives for one test only. The helpers external and internal feed one
 * fix and return whether the handler's last fix came out valid, so each assertion is one step of a
 * speed sequence.
 */
package com.galritro.apac.tracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsUtilsKt;
import com.galritro.apac.tracking.gpslib.ExternalGPSReceiver;
import com.galritro.apac.tracking.gpslib.InternalGPSHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.LinkedHashSet;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the GPS library: fix validity and equality, NMEA, the speed-spike filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public class GpsRulesTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
    }

    @After
    public void tearDown() {
        // Closing the host after every test keeps one test's app from leaking into the next.
        host.close();
    }

    /**
     * Only speed and time vary between fixes built here, so any inequality between two of them
     * comes from those two values.
     */
    private static Location location(float speed, long time) {
        Location location = new Location("EXTERNAL_GPS");
        location.setLatitude(-33.8625);
        location.setLongitude(151.196);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }

    @Test
    public void fixIsValidWithFourSatellitesAndHdopFourAndEqualByValue() {
        // The bounds are inclusive: 4 satellites with HDOP 4.0 passes. 3 satellites fails even at
        // HDOP 1, HDOP 4.1 fails even with 9 satellites, and a null location fails whatever the
        // counts.
        assertTrue(new GpsData(location(10f, 1000), 4, 4f).isValid());
        assertFalse(new GpsData(location(10f, 1000), 3, 1f).isValid());
        assertFalse(new GpsData(location(10f, 1000), 9, 4.1f).isValid());
        assertFalse(new GpsData(null, 9, 1f).isValid());

        GpsData fix = new GpsData(location(10f, 1000), 9, 0.9f);
        // The explicit flag overrides what 9 satellites and HDOP 0.9 would otherwise make valid.
        fix.setIsValid(false);
        assertFalse(fix.isValid());
        GpsData same = new GpsData(location(10f, 1000), 9, 0.9f);
        // same gets the same override, so it differs from fix in no field the test sets.
        same.setIsValid(false);
        // As each broadcast delivers it: through a parcel.
        Parcel parcel = Parcel.obtain();
        fix.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // from the end of the written data.
        parcel.setDataPosition(0);
        GpsData delivered = GpsData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The set keeps one element only if equals and hashCode agree across both constructed
        // copies and the parcelled one.
        assertEquals(1, new LinkedHashSet<>(Arrays.asList(fix, same, delivered)).size());
        assertEquals(fix.hashCode(), delivered.hashCode());

        // A different location time alone is enough to make two fixes unequal.
        assertNotEquals(fix, new GpsData(location(10f, 2000), 9, 0.9f));
        // The odometer value also takes part in equality.
        same.setOdometer(15);
        assertNotEquals(fix, same);
    }

    @Test
    public void parseNmeaReadsSatellitesAndHdopOfGgaOnly() {
        // Satellites come from field 7 of GGA and HDOP from field 8, so "08" parses to 8 and "0.9"
        // to 0.9f. Either the GP or the GN talker prefix is accepted.
        assertEquals(new Pair<>(8, 0.9f),
                GpsUtilsKt.parseNMEA("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"));
        assertEquals(new Pair<>(12, 1.2f),
                GpsUtilsKt.parseNMEA("$GNGGA,092750.000,5321.6802,N,00630.3372,W,1,12,1.2,61.7,M,55.2,M,,*76\r\n"));
        // Sentences other than GGA give null, as do a GGA with empty fields, one cut short after
        // the time, and an empty string.
        assertNull(GpsUtilsKt.parseNMEA("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
        assertNull(GpsUtilsKt.parseNMEA("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39"));
        assertNull(GpsUtilsKt.parseNMEA("$GPGGA,123519,,,,,0,,,,,,,,*66"));
        assertNull(GpsUtilsKt.parseNMEA("$GPGGA,123519*4F"));
        assertNull(GpsUtilsKt.parseNMEA(""));
    }

    private boolean external(ExternalGPSReceiver receiver, float speed, int sats) {
        // The intent carries the extras the receiver reads, and onReceive is called directly
        // rather than through a broadcast. HDOP is fixed at 0.9, so validity depends only on the
        // satellite count and the speed history.
        Intent fix = new Intent("EXTERNAL_GPS").putExtra("lat", -33.8625).putExtra("lon", 151.196)
                .putExtra("speed", speed).putExtra("hdop", 0.9f).putExtra("sats", sats)
                .putExtra("timestamp", System.currentTimeMillis());
        receiver.onReceive(host.app, fix);
        return receiver.getLastGPS().isValid();
    }

    /**
     * Location carries no satellite count, so validity here relies on the last NMEA line passed to
     * processNMEA.
     */
    private boolean internal(InternalGPSHandler handler, float speed) {
        handler.onActionUpdateLocation(location(speed, System.currentTimeMillis()));
        return handler.getLastGPS().isValid();
    }

    @Test
    public void speedSpikesAreInvalidUntilTheSpeedFallsBackInBothHandlers() throws Exception {
        // filter.speed.delta is 15 km/h: from 36 km/h, 72 km/h a moment later is a spike.
        ExternalGPSReceiver receiver = new ExternalGPSReceiver(host.app);
        // With 3 satellites the fix is invalid whatever its speed.
        assertFalse(external(receiver, 10f, 3));
        assertTrue(external(receiver, 10f, 9));
        // A jump from 10 to 20 m/s is 36 to 72 km/h, well over the delta.
        assertFalse(external(receiver, 20f, 9));
        // The fix stays invalid while the speed stays high, even though 21 m/s is close to the
        // previous 20.
        assertFalse(external(receiver, 21f, 9));
        // 9 m/s is 32.4 km/h, back near the last valid speed, so fixes are valid again.
        assertTrue(external(receiver, 9f, 9));
        // From 9 to 13 m/s is 32.4 to 46.8 km/h, a rise of 14.4 km/h, under the 15 km/h delta.
        assertTrue(external(receiver, 13f, 9));

        InternalGPSHandler handler = new InternalGPSHandler(host.app);
        handler.enableListener(true);
        // This GGA supplies the 8 satellites and HDOP 0.9 that the following locations are judged
        // with.
        handler.processNMEA(0, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertTrue(internal(handler, 10f));
        assertFalse(internal(handler, 20f));
        assertFalse(internal(handler, 21f));
        assertTrue(internal(handler, 9f));
        assertTrue(internal(handler, 13f));
        Thread.sleep(2100); // more than 2 s after the last fix: no spike
        // A rise from 46.8 to 72 km/h (25.2 km/h) would be a spike, but the last fix is now too
        // old to compare against.
        assertTrue(internal(handler, 20f));
        handler.enableListener(false);
        // Disabling the listener must leave no location-update registration in the shadow
        // LocationManager.
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
    }
}
