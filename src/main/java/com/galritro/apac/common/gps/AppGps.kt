package com.galritro.apac.common.gps

import android.content.Context

import com.galritro.apac.common.location.GPSListener
import com.galritro.apac.common.location.LocationUpdateCallback
import com.galritro.apac.common.location.MovementListener
import com.galritro.apac.common.location.MovementUpdateCallback

/**
 * Listens to GpsService's position and movement broadcasts and hands each one that carries data to
 * every registered GpsNotify, on the main thread.
 */
class AppGps(context: Context) {

    private val callbacks = ArrayList<GpsNotify>()

    private val gpsListener = GPSListener(context)
    private val movementListener = MovementListener(context)

    init {
        gpsListener.callback = object : LocationUpdateCallback {
            override fun locationUpdated(gpsData: GpsData?) {
                if (gpsData == null) return
                lastGps = gpsData
                // A copy, so a callback may register or unregister while this runs.
                for (callback in snapshot()) {
                    callback.onGPS(gpsData)
                }
            }
        }
        movementListener.callback = object : MovementUpdateCallback {
            override fun movementUpdated(movementData: MovementData?) {
                if (movementData == null) return
                for (callback in snapshot()) {
                    callback.onMovement(movementData)
                }
            }
        }
    }

    /**
     * Kilometres, from the last fix's odometer.
     */
    val odo: Double
        get() = currentGps().odometer / 1000.0

    fun getOdoString(): String = GpsData.oneDecimalDigitFormat.format(odo)

    fun registerCallback(callback: GpsNotify) {
        synchronized(callbacks) {
            if (!callbacks.contains(callback)) callbacks.add(callback)
        }
    }

    fun unRegisterCallback(callback: GpsNotify) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }

    private fun snapshot(): List<GpsNotify> = synchronized(callbacks) { ArrayList(callbacks) }

    companion object {
        @Volatile
        private var lastGps: GpsData? = null

        /**
         * The last broadcast fix; an invalid one without location before any.
         */
        @JvmStatic
        fun currentGps(): GpsData = lastGps ?: GpsData(null, 0, 99f)
    }
}
