package com.galritro.apac.common.gps;

import android.net.Uri;

/**
 * The odometer row served by GPSodometerProvider.
 */
public final class OdometerData {

    public static final Uri CONTENT_URI = Uri.parse("content://com.galritro.gpslib.odometerprovider/odometer");

    private OdometerData() {
    }
}
