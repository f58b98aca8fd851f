/*
 * Reads and writes configuration rows through the common database's config DAO, each row found by
 * the device environment, a scope and a key. Service flags exist as plain and Sync variants per
 * service name, and the typed getters fall back to hard-coded per-key defaults when no row exists.
 * Setters store every value as text, so getters parse it back; a stored row always wins over the
 * default, and a value that does not parse as the requested number type makes the getter throw.
 */
package com.galritro.apac.tracking.settings

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabledForTracking
import java.util.Date

class TrackingSettings(context: Context) {

    private val db: CommonDatabase = CommonDatabase.get(context)
    private val deviceUtils = Utils(context)

    val isSpeedServiceEnabled
        get() = db.configDao().isServiceEnabled(deviceUtils.environment(), "SPEED")

    val isGeofenceServiceEnabled
        get() = db.configDao().isServiceEnabled(
            deviceUtils.environment(),
            "GEOFENCE"
        )

    val isRouteComplianceServiceEnabled
        get() = db.configDao().isServiceEnabled(
            deviceUtils.environment(),
            "ROUTECOMPLIANCE"
        )

    val isGpsTrackingServiceEnabled
        get() = db.configDao().isServiceEnabled(
            deviceUtils.environment(),
            "TRACKING"
        )

    /**
     * Watches TRACKING, SPEED and GEOFENCE together through the shared helper; ROUTECOMPLIANCE is
     * not passed, so it does not affect which action runs.
     */
    fun observeIsServiceEnabled(
        lifecycleOwner: LifecycleOwner,
        enabledAction: () -> Unit,
        disabledAction: () -> Unit
    ) {
        observeIsServiceEnabledForTracking(
            lifecycleOwner,
            db,
            deviceUtils.environment(),
            "TRACKING",
            "SPEED",
            "GEOFENCE",
            enabledAction = enabledAction,
            disabledAction = disabledAction,
        )
    }

    val getAllEnabledServices
        get() = db.configDao().getAllEnabledServices(deviceUtils.environment())

    val isSpeedServiceEnabledSync
        get() = db.configDao().isServiceEnabledSync(
            deviceUtils.environment(),
            "SPEED"
        )

    val isGeofenceServiceEnabledSync
        get() = db.configDao().isServiceEnabledSync(
            deviceUtils.environment(),
            "GEOFENCE"
        )

    val isGpsTrackingServiceEnabledSync
        get() = db.configDao().isServiceEnabledSync(
            deviceUtils.environment(),
            "TRACKING"
        )

    /**
     * Example: with no row, "gps.valid.age" returns 60 and "route.alert.repeat.dur" returns 300;
     * an unknown key returns -1; a stored "120" returns 120 whatever the default.
     */
    fun getInt(key: String, scope: String): Int {
        val default = when (key) {
            "gps.valid.age" -> 60

            "transmit.interval" -> 60

            "odo.save.interval" -> 30

            "geofence.sync.interval" -> 360

            "speedevent.demo" -> 100

            "speedevent.threshold" -> 100

            "speedevent.duration" -> 5

            "speedevent.timeout" -> 10

            "speedevent.leadin" -> 10

            "speedevent.leadout" -> 10

            "geofence.safety.factor" -> 1000

            "se_idle_time" -> 30

            "gps.valid.age.t2" -> 900

            "logged.off.movement.event.threshold" -> 300

            "invalid.gps.thershold" -> 10

            "filter.speed.min" -> 10

            "filter.delay" -> 30000

            "filter.speed.delta" -> 15

            "route.alert.repeat.dur" -> 60 * 5
            else -> -1
        }
        // A row whose value is null fails on the non-null assertion, and text such as "1.5" throws
        // NumberFormatException instead of falling back.
        return db.configDao().findConfig(deviceUtils.environment(), scope, key)?.let { it.value!!.toInt() }
            ?: default
    }

    fun getBoolean(key: String, scope: String): Boolean {
        // "power.ignore" is checked before the scope; apart from the two SPEED keys defaulting to
        // true, every path yields false.
        val default = if (key == "power.ignore") false
        else when (scope) {
            "GEOFENCE" -> when (key) {
                "disable.events" -> false
                else -> false
            }

            "SPEED" -> when (key) {
                "signposted.disable" -> true

                "speedevent.use.vehicle.type.speed" -> true
                else -> false
            }

            "TRACKING" -> when (key) {
                "disabled" -> false
                "logged.off.movement.event.started" -> false
                else -> false
            }
            else -> false
        }

        // Only case-insensitive "true" reads as true, so a stored row holding anything else turns
        // a true SPEED default into false.
        return db.configDao().findConfig(deviceUtils.environment(), scope, key)?.let { it.value.toBoolean() }
            ?: default
    }

    fun getString(key: String, scope: String): String? {
        // The "ign.on.time" default is the current time formatted on each call, so two reads
        // without a stored row can differ.
        val default = when (key) {
            "admin.password" -> "<ADMIN_PASSWORD>"
            "ign.on.time" -> deviceUtils.getDateTimeFormatter().format(Date())

            "ign.on.gps" -> ""
            else -> ""
        }
        val config = db.configDao().findConfig(deviceUtils.environment(), scope, key)
        // The default applies only when no row exists; an existing row's value is returned as it
        // is, even if null.
        return if (config != null) config.value else default
    }

    fun getFloat(key: String, scope: String): Float {
        // "speedevent.threshold" and "speedevent.duration" also have defaults in getInt, so the
        // same key may be read as either type.
        val default = when (key) {

            "speedevent.threshold" -> 100.0f

            "speedevent.duration" -> 5.0f

            "speedevent.offset" -> 7.0f

            "ign.on.odo" -> 0.0f

            else -> 0.0f
        }

        return db.configDao().findConfig(deviceUtils.environment(), scope, key)?.let { it.value!!.toFloat() }
            ?: default
    }

    fun getLong(key: String, scope: String): Long {
        val default = when (key) {
            "SecondMovementAlertAfterInterval" -> 300000L
            "logged.off.movement.event.started.at" -> -1L
            else -> 0L
        }
        // Same parsing rule as getInt: a null value or non-numeric text throws rather than using
        // the default.
        return db.configDao().findConfig(deviceUtils.environment(), scope, key)?.let { it.value!!.toLong() }
            ?: default
    }

    fun setBoolean(
        key: String,
        value: Boolean,
        scope: String,
    ) {
        // Written as "true" or "false", which getBoolean reads back exactly.
        addOrUpdateConfig(key, value.toString(), scope)
    }

    fun setString(
        key: String,
        value: String,
        scope: String,
    ) {
        addOrUpdateConfig(key, value, scope)
    }

    fun setLong(
        key: String,
        value: Long,
        scope: String,
    ) {
        addOrUpdateConfig(key, value.toString(), scope)
    }

    /**
     * The row carries the current environment, matching the environment every getter filters on,
     * so a stored value is found only within that environment.
     */
    private fun addOrUpdateConfig(key: String, value: String, scope: String) {
        db.configDao().add(
            Config().apply {
                this.key = key
                this.value = value
                this.scope = scope
                this.environment = deviceUtils.environment()
            }
        )
    }

    /**
     * Returns the raw row rather than a parsed value, so none of the typed defaults apply here.
     */
    fun getConfig(scope: String, key: String): LiveData<Config?> {
        return db.configDao().findConfigLiveData(deviceUtils.environment(), scope, key)
    }
}
