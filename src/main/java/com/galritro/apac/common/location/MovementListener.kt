/*
 * Listens for movement-update broadcasts from construction until destroy is called, storing each
 * MovementData extra and passing it to the optional callback.
 */
package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.galritro.apac.common.gps.MovementData

class MovementListener(val ctx: Context) {

    private var currentMovementData: MovementData? = null

    var callback: MovementUpdateCallback? = null

    private val movementBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            currentMovementData = intent?.getParcelableExtra(MovementData.EXTRA_TN_MOVEMENT_DATA)
            // The callback is read when each broadcast arrives, so a callback set or replaced
            // later gets only the broadcasts after that, and null data is passed on as well.
            callback?.movementUpdated(currentMovementData)
        }
    }

    init {
        ctx.registerReceiver(movementBroadcastReceiver, IntentFilter("com.galritro.gps.action.MOVEMENT_UPDATE"))
    }

    fun destroy() {
        ctx.unregisterReceiver(movementBroadcastReceiver)
    }
}
