/*
 * Listens for position-update broadcasts from construction until destroy is called, caching each
 * GpsData extra and passing it to the optional callback.
 */
package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.galritro.apac.common.gps.GpsData

class GPSListener(val ctx: Context) {

    var currentGps: GpsData? = null
        private set

    var callback: LocationUpdateCallback? = null

    private val gpsBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra sets currentGps to null, and the callback still receives
            // that null.
            currentGps = intent?.getParcelableExtra(GpsData.EXTRA_GALRITRO_GPS_DATA)
            callback?.locationUpdated(currentGps)
        }
    }

    init {
        ctx.registerReceiver(gpsBroadcastReceiver, IntentFilter("com.galritro.gps.action.POSITION_UPDATE"))
    }

    fun destroy() {
        ctx.unregisterReceiver(gpsBroadcastReceiver)
    }
}
