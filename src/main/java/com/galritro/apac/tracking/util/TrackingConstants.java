package com.galritro.apac.tracking.util;

public class TrackingConstants {

    /**
     * Service codes whose records carry a driver, so a vehicle moving without one raises the
     * logged-off movement alert.
     */
    public static final String[] SERVICES_REQUIRES_LOGIN = {"SPEED", "GEOFENCE"};
}
