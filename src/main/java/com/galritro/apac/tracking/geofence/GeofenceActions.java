/*
 * Holds string constants that name geofence intent actions and the extra keys carried with them,
 * with no logic of its own. A sender and a receiver that both use these constants match on
 * identical strings.
 */
package com.galritro.apac.tracking.geofence;

public class GeofenceActions {
	public static final String ACTION_SYNC = "com.galritro.geofence.ACTION_SYNC";
	public static final String ACTION_SYNC_RESPONSE = "com.galritro.geofence.ACTION_SYNC_RESPONSE";
	/**
	 * Key under which the content of a sync response is carried, paired with ACTION_SYNC_RESPONSE.
	 */
	public static final String EXTRA_SYNC_RESPONSE_CONTENT = "com.galritro.geofence.content";
	public static final String ACTION_GENERATE_SHORTLIST = "com.galritro.geofence.ACTION_GENERATE_SHORTLIST";
	public static final String ACTION_ENTRY_EVENT = "com.galritro.geofence.ACTION_ENTRY_EVENT";
	public static final String ACTION_EXIT_EVENT = "com.galritro.geofence.ACTION_EXIT_EVENT";
	public static final String ACTION_OVERTIME_EVENT = "com.galritro.geofence.ACTION_OVERTIME_EVENT"; 
	public static final String ACTION_UNDERTIME_EVENT = "com.galritro.geofence.ACTION_UNDERTIME_EVENT";
	public static final String ACTION_CALCULATE_GEOFENCE = "com.galritro.geofence.ACTION_CALCULATE_GEOFENCE";
	public static final String ACTION_GEOFENCE_BOOT_COMPLETE = "com.galritro.geofence.ACTION_GEOFENCE_BOOT_COMPLETE";
	public static final String ACTION_GEOFENCE_ON_IGN = "com.galritro.geofence.ACTION_GEOFENCE_ON_IGN";
	public static final String ACTION_PROCESS_EXTERNAL_GEOFENCE_NOTIFICATION = "com.galritro.geofence.ACTION_PROCESS_EXTERNAL_GEOFENCE_NOTIFICATION";
	
	/**
	 * Extra keys name values placed in an Intent's extras bundle; they are not actions to match
	 * on.
	 */
	public static final String EXTRA_GEOFENCE_URI = "com.galritro.geofence.EXTRA_GEOFENCE_URI";
	public static final String EXTRA_EVENT_TYPE = "com.galritro.geofence.EXTRA_EVENT_TYPE";
	public static final String EXTRA_GEOFENCE = "com.galritro.geofence.EXTRA_GEOFENCE";
		
}
