/*
 * Sets up the low-importance notification channel that service notifications share and builds
 * ongoing notifications on it. On Android O and later, the channel must be created before a
 * notification from getServiceNotificationBuilder is posted, because the builder names the channel
 * only by its id.
 */
package com.galritro.apac.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

private const val SERVICE_CHANNEL_ID = "galritro_services"
private const val SERVICE_CHANNEL_NAME = "Services"

/**
 * The channel every service's foreground notification is posted on; creating it again is a no-op.
 */
fun createServiceNotificationChannel(context: Context) {
    // Channels exist only from Android O; on earlier versions the channel id is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(SERVICE_CHANNEL_ID, SERVICE_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}

fun getServiceNotificationBuilder(context: Context, icon: Int, title: String?, text: String?, pendingIntent: PendingIntent?): NotificationCompat.Builder =
    NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
