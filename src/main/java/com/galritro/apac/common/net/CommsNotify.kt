package com.galritro.apac.common.net

/**
 * What the app hears from its server connection (CommsClient). Every call arrives on the main
 * thread.
 */
interface CommsNotify {
    /** Once, on the first connection: the publisher to send records through. */
    fun onInit(publisher: CommsPublisher)

    /** On each connection; return false when nothing was requested, and the client asks for config. */
    fun onConnect(isReconnect: Boolean): Boolean

    fun onDisconnect()

    /** Every message the server sends to this device. */
    fun onMessage(msg: CommsMessage)

    fun requestConfig(payloadIds: ArrayList<String>?)

    /** The server's CONFIG-REQ for one service code. */
    fun requestConfigOnRequestedService(serviceType: String, payloadIds: ArrayList<String>)
}
