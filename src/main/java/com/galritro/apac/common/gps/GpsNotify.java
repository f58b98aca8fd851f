package com.galritro.apac.common.gps;

/**
 * Receives every position and movement update that AppGps hands on; neither argument is null.
 */
public interface GpsNotify {

    void onGPS(GpsData gpsData);

    void onMovement(MovementData movementData);
}
