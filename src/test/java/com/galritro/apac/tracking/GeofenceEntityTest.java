/*
 * Robolectric tests of GeofenceEntity: building it from server JSON, the columns it writes,
 * storing and reading back through the app's content provider, deleting by a row's own URI, Parcel
 * round trips, the short JSON form, the polygon parsed from Def and the time spent inside. Column
 * sets are compared as sorted strings taken from toContent, and rows are fetched through a
 * geofence's own URI.
 */
package com.galritro.apac.tracking;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.galritro.apac.tracking.geofence.GeofenceEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opengts.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public class GeofenceEntityTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() {
        new AppHost(false).close();
    }

    private GeofenceEntity row(int id) {
        GeofenceEntity byId = new GeofenceEntity();
        byId.setId(id);
        // An entity holding only an id supplies that row's URI; the query must return a row, and
        // the cursor closes once the entity has been read from it.
        try (Cursor cursor = resolver.query(byId.getURI(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new GeofenceEntity(cursor);
        }
    }

    /** Every column the geofence writes, sorted. */
    private static String columns(GeofenceEntity geofence) {
        // The TreeMap sorts by column name so the string does not depend on ContentValues order;
        // null values print as null.
        Map<String, Object> sorted = new TreeMap<>();
        geofence.toContent().valueSet().forEach(column -> sorted.put(column.getKey(), column.getValue()));
        return sorted.toString();
    }

    @Test
    public void jsonProviderRowAndParcelRoundTrip() throws Exception {
        JSONObject json = GeofenceTest.geofence("ADD", 7, 3);
        GeofenceEntity geofence = new GeofenceEntity(json);
        assertTrue(geofence.isExternalGeofence());
        // Server keys map to columns: Overtime and Undertime thresholds to OT_THRS and UT_THRS,
        // SpeedEvent fields to SE_*, SpdAssist true to 1, DriverNotification kept as JSON text,
        // and STATE starts as INIT.
        assertEquals("{CATEGORY=Site, CIRCLE_LAT=-33.8625, CIRCLE_LNG=151.201, CIRCLE_RAD=300, DEF=" + json.getString("Def")
                + ", ENTRY_ODO=0.0, ENTRY_TIME=null, FLAGS=0, GROUP_ID=null, NAME=Depot7, NOTIFICATION="
                + json.getJSONArray("DriverNotification") + ", OT_THRS=0, SE_OFFSET_SPD=5, SE_SPD_DUR=6, SE_THRS_SPD=40, "
                + "STATE=INIT, USE_IN_SPEED_ASSIST=1, UT_THRS=5, VERSION=3, _id=7}", columns(geofence));
        // Absent thresholds are -1.
        GeofenceEntity bare = new GeofenceEntity(new JSONObject().put("Id", 9).put("State", "INSIDE"));
        assertTrue(columns(bare).matches(".*OT_THRS=-1, .*SE_THRS_SPD=-1, STATE=INSIDE, .*UT_THRS=-1, .*"));

        geofence.setState(GeofenceEntity.GeofenceState.INSIDE);
        geofence.setEntryTime(new Date(1797500000000L));
        geofence.setEntryOdo(12.5f);
        geofence.setGrpId("GEO1");
        geofence.setFlag(4);
        resolver.insert(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, geofence.toContent());
        resolver.insert(GeofenceEntity.CONTENT_URI_NORMAL_GEOFENCE, bare.toContent());
        assertEquals(columns(geofence), columns(row(7)));
        // The external flag comes only from being built from JSON: the row read back is not
        // external, though its columns match.
        assertFalse(row(7).isExternalGeofence());
        assertEquals(columns(bare), columns(row(9)));
        // Deleting by a geofence's own URI deletes that row only.
        assertEquals(1, resolver.delete(bare.getURI(), null, null));
        assertEquals(columns(geofence), columns(row(7)));

        Parcel parcel = Parcel.obtain();
        geofence.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound before reading.
        parcel.setDataPosition(0);
        GeofenceEntity parcelled = GeofenceEntity.CREATOR.createFromParcel(parcel);
        assertEquals(columns(geofence), columns(parcelled));
        // Unlike the provider, the parcel keeps the external flag.
        assertTrue(parcelled.isExternalGeofence());

        assertEquals("{\"Id\":7,\"Version\":3,\"Name\":\"Depot7\",\"Category\":\"Site\",\"GrpID\":\"GEO1\",\"State\":\"INSIDE\"}",
                geofence.getGeofenceJson(false).toString());
    }

    @Test
    public void polygonOfDefAndTimeInside() {
        GeofenceEntity geofence = new GeofenceEntity();
        geofence.setDef("-33.861/151.199,-33.861/151.203,-33.864/151.203,-33.864/151.199");
        // Def lists lat/lng corners: LAT lies between -33.861 and -33.864, IN between 151.199 and
        // 151.203, and OUT west of them.
        assertTrue(geofence.getGeoPolygon().isPointInside(new GeoPoint(GeofenceTest.LAT, GeofenceTest.IN)));
        assertFalse(geofence.getGeoPolygon().isPointInside(new GeoPoint(GeofenceTest.LAT, GeofenceTest.OUT)));
        // A changed Def (a server update) moves the polygon.
        geofence.setDef("-33.861/151.195,-33.861/151.199,-33.864/151.199,-33.864/151.195");
        assertTrue(geofence.getGeoPolygon().isPointInside(new GeoPoint(GeofenceTest.LAT, GeofenceTest.OUT)));

        assertEquals(0, geofence.getTotalMinutesInside());
        geofence.setEntryTime(new Date(System.currentTimeMillis() - 150000));
        // 150 seconds is 2.5 minutes, reported as 2 whole minutes; the seconds range allows up to
        // 10 for the test's own runtime.
        assertEquals(2, geofence.getTotalMinutesInside());
        assertTrue(geofence.getTotalSecondsInside() >= 150 && geofence.getTotalSecondsInside() < 160);
    }
}
