package com.galritro.apac.common.speed;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.tracking.geofence.GeofenceSpeedEvent;

/**
 * A GeofenceSpeedEvent that also carries the origin of the limit it was measured against
 * ("Config", "SignPosted").
 */
public class SpeedEvent extends GeofenceSpeedEvent {

    private final String origin;

    public SpeedEvent(GpsData latestGPS, EventType eventType, String origin) {
        super(latestGPS, eventType);
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }
}
