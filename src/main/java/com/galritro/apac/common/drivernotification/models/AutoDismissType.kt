package com.galritro.apac.common.drivernotification.models

/**
 * Whether the notification dialog closes by itself: AUTO_DISMISS_POPUP and NO_LIST close it after
 * 30 s, NEVER waits for a button.
 */
enum class AutoDismissType {
    AUTO_DISMISS_POPUP,
    NEVER,
    NO_LIST
}
