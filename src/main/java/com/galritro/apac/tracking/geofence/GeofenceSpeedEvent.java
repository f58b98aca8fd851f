package com.galritro.apac.tracking.geofence;

import com.galritro.apac.common.gps.GpsData;

public class GeofenceSpeedEvent {
	GpsData gps;
	public float speed;
	EventType eventType;

	/**
	 * getIntvalue gives -1 for unavailable, then 0 to 2 by severity.
	 */
	public enum EventType {
		SPEED_UNAVAILABLE(-1),
		SPEED_NORMAL(0),
		SPEED_EXCEED(1),
		SPEED_AND_TIME_EXCEED(2);

		int type;

		private EventType(int t)
		{
			type = t;
		}
		public int getIntvalue()
		{
			return type;
		}
	}
	/**
	 * Constructor.
	 * @param latestGPS {@link GpsData}
	 * @param evntType event type
	 */
	protected GeofenceSpeedEvent(GpsData latestGPS, EventType evntType) {
		gps = latestGPS;
		try {
			// Speed in km/h, not truncated, unlike the controller's default path. Any exception
			// from getSpeed leaves -1.
			speed = latestGPS.getSpeed() * 3.6f;
		} catch (Exception e) {
			// speed unavailable
			speed = -1.0f;
		}
		eventType = evntType;
	}
																		
	/** Get the GPS object used to generate this event. This is non-Null value. */
	public GpsData getGPS() {
		return gps;
	}

	/** Get speed in kph */
	public float getSpeed() {
		return speed;
	}
	
	public EventType getEventType() {
		return eventType;
	}
}
