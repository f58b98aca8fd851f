/*
 * Adapts the geofence speed controller for SpeedChangeListener. The constructor passes null as the
 * parent's listener, then sets the inherited speedListener to an adapter that forwards each
 * callback and wraps each GeofenceSpeedEvent in a SpeedEvent tagged with the current origin.
 * setSpeedLimit with an origin updates the tag together with the limit.
 */
package com.galritro.apac.common.speed;

import com.galritro.apac.tracking.geofence.GeofenceSpeedChangeListener;
import com.galritro.apac.tracking.geofence.GeofenceSpeedController;
import com.galritro.apac.tracking.geofence.GeofenceSpeedEvent;

/**
 * GeofenceSpeedController whose events reach a SpeedChangeListener as SpeedEvents carrying the
 * origin of the current limit.
 */
public class SpeedController extends GeofenceSpeedController {

    /**
     * Volatile so that an event converted on another thread sees the origin last written by
     * setSpeedLimit.
     */
    private volatile String origin;

    public SpeedController(float setSpeedLimit, float speedOffset, long timeLimit, final SpeedChangeListener listener,
                           boolean maintainStatus, boolean preciseSpeed, String origin) {
        super(setSpeedLimit, speedOffset, timeLimit, null, maintainStatus, preciseSpeed);
        this.origin = origin;
        speedListener = new GeofenceSpeedChangeListener() {
            @Override
            public void onSpeedUnderLimit(GeofenceSpeedEvent evt) {
                listener.onSpeedUnderLimit(toSpeedEvent(evt));
            }

            @Override
            public void onOverSpeed(GeofenceSpeedEvent evt) {
                listener.onOverSpeed(toSpeedEvent(evt));
            }

            @Override
            public void onOverSpeedTimeExceed(GeofenceSpeedEvent evt) {
                listener.onOverSpeedTimeExceed(toSpeedEvent(evt));
            }

            @Override
            public void onSpeedUnavailable() {
                listener.onSpeedUnavailable();
            }
        };
    }

    private SpeedEvent toSpeedEvent(GeofenceSpeedEvent evt) {
        // The origin is read at conversion time, so events after a limit change carry the new
        // origin. Speed is copied separately because the constructor does not take it.
        SpeedEvent event = new SpeedEvent(evt.getGPS(), evt.getEventType(), origin);
        event.speed = evt.getSpeed();
        return event;
    }

    public synchronized void setSpeedLimit(float setSpeedLimit, String origin) {
        this.origin = origin;
        setSpeedLimit(setSpeedLimit);
    }
}
