package com.galritro.apac.common.speed;

/**
 * GeofenceSpeedChangeListener's callbacks with SpeedEvents; all run on the controller's handler
 * thread.
 */
public interface SpeedChangeListener {

    void onSpeedUnderLimit(SpeedEvent evt);

    void onOverSpeed(SpeedEvent evt);

    void onOverSpeedTimeExceed(SpeedEvent evt);

    /**
     * Sent for an invalid GPS fix, without an event.
     */
    void onSpeedUnavailable();
}
