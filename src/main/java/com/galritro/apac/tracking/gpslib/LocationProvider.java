/*
 * Serves the current position through a content provider as a cursor with nine columns and at most
 * one row. It uses GpsService's last fix, and if that is missing or invalid it falls back to the
 * passive provider's last known location when that is at most 900 seconds old. The write methods
 * do nothing, and getType returns null.
 */
package com.galritro.apac.tracking.gpslib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.tracking.util.GpsLogger;

public class LocationProvider extends ContentProvider {
    private Context context;
    /**
     * In seconds, the maximum age of a passive-provider fallback location.
     */
    int gpsValidAgeT2 = 900;

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor mc = new MatrixCursor(new String[]{"lat", "lon", "speed", "heading", "altitude", "hdop", "sats", "valid", "timestamp"});
        GpsData data = GpsService.getLastGps();

        Location l = null;
        // Defaults reported when GpsService has no data.
        float hdop = 99.0f;
        int numSats = 0;
        boolean valid = false;

        if (data != null) {
            l = data.getLocation();
            hdop = data.getHdop();
            numSats = data.getNumSatellites();
            valid = data.isValid();
        }

        // On fallback, valid stays false while hdop and sats still come from the service data, if
        // there is any.
        if (!valid) {
            LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
            l = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (l != null) {

                // A fix taken 1,000 seconds ago has age 1000 > 900, so it is dropped.
                long gpsAge = (System.currentTimeMillis() - l.getTime()) /1000;

                if (l != null && gpsAge > gpsValidAgeT2) {
                    GpsLogger.info("LocationProvider","Invalidating expired location: "+l);
                    l = null;
                }

            }
        }

        // With no usable location the cursor is returned empty.
        if (l != null)
            mc.addRow(new Object[]{l.getLatitude(), l.getLongitude(), l.getSpeed(), l.getBearing(), l.getAltitude(), hdop, numSats, valid, l.getTime()});

        return mc;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
