package com.galritro.apac.tracking.geofence;

import com.galritro.apac.common.gps.GpsData;

/**
 * Listener interface for hooking up class to be notified
 * when {@link GpsData} has been received,
 * which can then be used by the geofence manager.
 */
public interface GeofenceGPSListener {

	/**
	 * Called when new {@link GpsData} has
	 * been received.
	 * @param latestGPS the latest {@link GpsData}
	 */
	public void onGPSUpdate(GpsData latestGPS);
}
