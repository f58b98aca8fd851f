package com.galritro.apac.common.drivernotification.models

import java.io.Serializable

/**
 * A driver notification as NotificationDialogActivity shows it. Title, title label and message
 * come from Java getters and may be null.
 */
data class GeofenceNotification(
    val documentRef: String,
    val ptcRef: String,
    val lat: String,
    val lng: String,
    val navigate: Boolean,
    val requiresAck: Boolean,
    val onlyOnIgnition: Boolean,
    val interval: Int,
    val extraData: String,
    val id: String?,
    val packageName: String,
    val title: String?,
    val titleLabel: String?,
    val message: String?,
    val createdAt: Long,
    val type: NotificationType,
    val autoDismissType: AutoDismissType,
    val positiveLabel: String,
    val negativeLabel: String
) : Serializable
