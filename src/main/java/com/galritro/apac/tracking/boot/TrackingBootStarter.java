/*
 * Reacts to a received broadcast by launching the tracking activity. It names the activity
 * explicitly by package and class, and sets an EXTERNAL_APP extra to true.
 */
package com.galritro.apac.tracking.boot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galritro.apac.tracking.util.GpsLogger;

/**
 * Broadcast receiver that is triggered when the device has booted. 
 */
public class TrackingBootStarter extends BroadcastReceiver {
	private static final String LOG_TAG = "TrackingBootStarter";

	@Override
	public void onReceive(Context context, Intent intent) {
		GpsLogger.debug(LOG_TAG, "Boot Completed. Notifying GPS service.");
		Intent intentToStart = new Intent();
		intentToStart.setComponent( new ComponentName( "com.galritro.apac.tracking", "com.galritro.apac.tracking.TrackingActivity"));
		intentToStart.putExtra("EXTERNAL_APP", true);
		// A receiver's Context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK or the call throws.
		intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentToStart);
	}

}
