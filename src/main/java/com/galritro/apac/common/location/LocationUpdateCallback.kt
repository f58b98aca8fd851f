/*
 * Receives each position update, or null when the broadcast carried none.
 */
package com.galritro.apac.common.location

import com.galritro.apac.common.gps.GpsData

interface LocationUpdateCallback {
    fun locationUpdated(gpsData: GpsData?)
}
