/*
 * Mutable outbound message: its id is fixed, eventAt is stamped at creation, and the other fields
 * are set afterward.
 */
package com.galritro.apac.common.net

import org.joda.time.DateTime

class CommsMessage(
    val id: String
) {
    var eventAt: String = DateTime.now().toString()
    var routingKey: String? = null
    var headers: Map<String, Any?>? = null
    var body: ByteArray? = null
}
