package com.galritro.apac.tracking.geofence;

/**
 * Listener for warning when speed has exceeded. To be used by Geofences
 */
public interface GeofenceSpeedChangeListener {

	/**
	 * Speed of Vehicle is Under the Limit
	 * @param evt object that provided this event
	 */
	public void onSpeedUnderLimit(GeofenceSpeedEvent evt);
	
	/**
	 * Speed of vehicle has exceeded the warning threshold.
	 * @param evt object that provided this event
	 */
	public void onOverSpeed(GeofenceSpeedEvent evt);
	
	/**
	 * Speed of vehicle has exceeded the warning threshold for a given time.
	 * @param evt object that provided this event
	 */
	public void onOverSpeedTimeExceed(GeofenceSpeedEvent evt);
	
	/**
	 * Sent for an invalid GPS fix. Unlike the other callbacks, it carries no event. All callbacks
	 * run on the controller's handler thread.
	 */
	public void onSpeedUnavailable();
	
}
