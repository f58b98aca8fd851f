package com.galritro.apac.common.vehicle

import android.content.Context

import com.galritro.apac.common.device.Utils

/**
 * The vehicle type SmartNav3D keeps in the settings; speedLimit in km/h, 0 when unset.
 */
class VehicleType(val type: String?, val speedLimit: Int) {

    fun isValid(): Boolean = !type.isNullOrEmpty()

    companion object {
        /**
         * Rows (environment, SMARTNAV3D, vehicle.type) and (environment, SMARTNAV3D, vehicle.speed.limit).
         */
        @JvmStatic
        fun getCurrentVehicleType(context: Context): VehicleType {
            val utils = Utils(context)
            return VehicleType(
                utils.getString("SMARTNAV3D", "vehicle.type"),
                utils.getString("SMARTNAV3D", "vehicle.speed.limit")?.toFloatOrNull()?.toInt() ?: 0
            )
        }
    }
}
