package com.galritro.apac.common.drivernotification.models

/**
 * How a driver notification is coloured: NEGATIVE for critical ones, NEUTRAL otherwise.
 */
enum class NotificationType {
    NEUTRAL,
    NEGATIVE
}
