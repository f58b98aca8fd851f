/*
 * Provides tracking helpers that read the charger state, show a geofence driver notification and
 * report its acknowledgement, and start the tracking services. showGeofenceNotification does
 * nothing outside the notification's active window. Otherwise it stamps an id on the data,
 * launches NotificationDialogActivity and registers a receiver on the application context for ack
 * and dismiss broadcasts. That receiver matches broadcasts by the stamped id. On a matching ack it
 * builds a GEO-NTF JSON record and sends it through the application's comms.
 */
package com.galritro.apac.tracking.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.device.startServiceNow
import com.galritro.apac.common.drivernotification.GeofenceNotificationData
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import com.galritro.apac.common.drivernotification.models.GeofenceNotification
import com.galritro.apac.common.drivernotification.models.NotificationType
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.tracking.R
import com.galritro.apac.tracking.TrackingApplication

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Counts only AC or USB as connected, so any other EXTRA_PLUGGED value, such as wireless, returns
 * false.
 */
fun isPowerConnected(ctx: Context): Boolean {
    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED intent;
    // the !! throws if there is none.
    val batteryStatus = ctx.registerReceiver(null, ifilter)!!
    // A missing extra yields -1, which matches neither constant, so the result is false.
    val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
    return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
}

/**
 * Because autoDismissType follows the defaulted isCritical, Kotlin callers who omit isCritical
 * must pass autoDismissType by name.
 */
@JvmOverloads
fun showGeofenceNotification(
    context: Context,
    notificationData: GeofenceNotificationData,
    isCritical: Boolean = false,
    autoDismissType: AutoDismissType
) {
    val deviceUtils = Utils(context)
    val appGps = (context.applicationContext as TrackingApplication).appGPS
    val currentDate = Date()

    //The notification is not active yet
    if (notificationData.activePeriodStart != null && notificationData.activePeriodEnd != null && notificationData.activePeriodStart.compareTo(notificationData.activePeriodEnd) != 0) {
        // The window applies only when both bounds are set and differ; both bounds are exclusive.
        // For example, with start 10:00, end 12:00 and now exactly 10:00, nothing is shown.
        if (notificationData.activePeriodStart.time >= currentDate.time) {
            Log.d(
                "GEO Notification",
                "Not showing driver notification because its outside the active time period"
            )
            return
        }
        //The notification expired
        if (notificationData.activePeriodEnd.time <= currentDate.time) {
            Log.d(
                "GEO Notification",
                "Not showing driver notification because its outside the active time period"
            )
            return
        }
    }
    // The id is built from the current epoch millis and written back into notificationData. It
    // must be set before the notification and receiver are created, since the receiver compares
    // against it.
    notificationData.id = "DRIVER_NOTIFICATION_" + currentDate.time
    // Null string fields become empty strings before being passed to GeofenceNotification.
    val documentRef = notificationData.documentRef ?: ""
    val ptcRef = notificationData.ptcRef ?: ""
    val lat = notificationData.lat ?: ""
    val lng = notificationData.lng ?: ""
    val isNavigate: Boolean = notificationData.isNavigate
    val isRequiresAck = notificationData.isRequiresAck
    val isOnlyOnIgnition = notificationData.isOnlyOnIgnition
    val interval = notificationData.interval
    val extraDataString = notificationData.extraData ?: ""
    val ackText = context.getString(R.string.acknowledge)
    val dismissText = context.getString(R.string.dismiss)
    // A critical notification is typed NEGATIVE and any other is typed NEUTRAL; the button labels
    // come from string resources.
    val notification = GeofenceNotification(
        documentRef,
        ptcRef,
        lat,
        lng,
        isNavigate,
        isRequiresAck,
        isOnlyOnIgnition,
        interval,
        extraDataString,
        id = notificationData.id,
        packageName = context.packageName,
        title = notificationData.title,
        titleLabel = notificationData.titleHint,
        message = notificationData.message,
        createdAt = currentDate.time,
        type = if (isCritical) NotificationType.NEGATIVE else NotificationType.NEUTRAL,
        autoDismissType = autoDismissType,
        positiveLabel = ackText,
        negativeLabel = dismissText
    )
    ContextCompat.startActivity(
        context,
        NotificationDialogActivity.newIntent(
            context, "com.galritro.geofence.notification",
            notification, notificationData.message
        ),
        null
    )
    //The activity is created so listen for ACK/DISMISS actions from it
    ContextCompat.registerReceiver(context.applicationContext, object : BroadcastReceiver() {
        // One receiver is registered per call. It stays registered until a broadcast carrying this
        // notification's id arrives, whether that broadcast is an ack or a dismiss.
        override fun onReceive(context: Context?, intent: Intent?) {
            //This notification is answered, so stop listening
            if (intent?.getStringExtra("com.galritro.geofence.notification.id") == notificationData.id) {
                // Unregistering happens before the action switch, so this same invocation still
                // handles the ack.
                context?.applicationContext?.unregisterReceiver(this)
            }
            when (intent?.action) {
                "com.galritro.geofence.ack" -> {
                    //Ignore acknowledgements that belong to another notification
                    if (intent.hasExtra("com.galritro.geofence.notification.id")) {
                        val id = intent.getStringExtra("com.galritro.geofence.notification.id")
                        // An ack with an id extra that belongs to another notification is ignored.
                        if (id != notificationData.id) return
                        val message = intent.getStringExtra("com.galritro.geofence.notification.message")
                        val extraData = intent.getStringExtra("com.galritro.geofence.extra.data")
                        // If the creation time extra is missing, -1 is formatted as NtfTime.
                        val createdAt = intent.getLongExtra("com.galritro.geofence.notification.created.at", -1)
                        try {
                            val geoAck = JSONObject()
                            val currentDate = Date()
                            // The GPS fix and odometer are read at acknowledgement time, not when
                            // the notification was shown.
                            geoAck.put("GPS", deviceUtils.toJsonGps(AppGps.currentGps()))
                            geoAck.put("Odo", appGps.odo)
                            geoAck.put("EventDateTime", deviceUtils.dateTimeFormatter.format(Date()))
                            geoAck.put("RecordType", "GEO-NTF")
                            geoAck.put("NtfMessage", message)
                            geoAck.put("NtfTime", deviceUtils.dateTimeFormatter.format(createdAt))
                            geoAck.put("AckTime", deviceUtils.dateTimeFormatter.format(currentDate))
                            try {
                                // The extra data is split so that GrpID sits at the top level and
                                // the rest goes under GFence. For example,
                                // {"GrpID":"7","Name":"Depot"} gives GrpID "7" and GFence
                                // {"Name":"Depot"}. If the text isn't a JSON object or has no
                                // GrpID, the record is still sent without those two keys.
                                val extraDataJson = JSONObject(extraData)
                                val groupId = extraDataJson.getString("GrpID")
                                extraDataJson.remove("GrpID")
                                geoAck.put("GrpID", groupId)
                                geoAck.put("GFence", extraDataJson)
                            } catch (e: JSONException) {
                                GeofenceLogger.error("GEO Notification", "Empty extra data")
                                e.printStackTrace()
                            }
                            (context?.applicationContext as TrackingApplication).comms.sendEvent(
                                "geofence",
                                geoAck,
                                "transtech.geofence"
                            )
                        } catch (e: Exception) {
                            // Any other failure while building or sending the record is only
                            // logged, and no event goes out.
                            GeofenceLogger.error("GEO Notification", "Error sending GEO-ACK to NextGen! " + e.message)
                            e.printStackTrace()
                        }
                    }
                }
                "com.galritro.geofence.dismiss" -> {
                }
            }
        }
    }, IntentFilter().apply {
        // Only these two actions are received, and RECEIVER_NOT_EXPORTED limits them to broadcasts
        // from this app.
        addAction("com.galritro.geofence.ack")
        addAction("com.galritro.geofence.dismiss")
    }, ContextCompat.RECEIVER_NOT_EXPORTED)
}

/**
 * Starts four services by implicit action intents, in the order shown; a null context throws at
 * the first call.
 */
fun startAllTrackingServices(context: Context?) {
    context!!.startServiceNow(Intent("com.galritro.gps.action.SEND_PR"))
    context.startServiceNow(Intent("speedassist.speedEvents.start"))
    context.startServiceNow(Intent("com.galritro.geofence.ACTION_SYNC"))
    context.startServiceNow(Intent("com.galritro.geofence.ACTION_GEOFENCE_BOOT_COMPLETE"))
}
