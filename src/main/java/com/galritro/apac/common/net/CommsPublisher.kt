package com.galritro.apac.common.net

/**
 * Sends a message to the server; never blocks the caller's thread.
 */
interface CommsPublisher {
    fun publish(msg: CommsMessage)
}
