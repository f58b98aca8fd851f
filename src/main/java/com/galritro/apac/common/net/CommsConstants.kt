/*
 * Holds shared string and integer constants for outbound messages: header keys, exchange names,
 * message-type values, MIME types, JSON field names, intent actions and extras, and alarm-record
 * codes. CommonProtocol reads its header keys, the MDM exchange name and the JSON MIME type from
 * here, so renaming a value changes what goes on the wire.
 */
package com.galritro.apac.common.net

object CommsConstants {
     const val API_REFERRER = "vendor.example"

    // AMQP Header Items
     const val AMQP_API_KEY = "apiKey"
     const val AMQP_APPLICATION_NAME = "applicationName"
     const val AMQP_APPLICATION_VERSION = "applicationVersion"
     const val AMQP_COMPANY_SLUG = "companySlug"
     const val AMQP_CORRELATION_ID = "correlationId"
     const val AMQP_DEVICE_ID = "deviceId"
     /**
      * CommonProtocol sets this key on its MDM reply together with messageFormat.
      */
     const val AMQP_EXCHANGE_NAME = "exchangeName"
     const val AMQP_HTTP_METHOD = "httpMethod"
     const val AMQP_MESSAGE_FORMAT = "messageFormat"
     const val AMQP_MESSAGE_ID = "messageId"
     const val AMQP_MESSAGE_TYPE = "messageType"
     const val AMQP_MESSAGE_VERSION = "messageVersion"
     const val AMQP_ONE_WAY = "httpOneWay"
     const val AMQP_REDELIVERED = "redelivered"
     const val AMQP_REFERENCE_KEY = "referenceKey"
     const val AMQP_ROUTING_KEY = "routingKey"
     const val AMQP_USER_ID = "userId"
     const val AMQP_VEHICLE_ID = "vehicleId"

    // Controller/Exchange
    const val EXCHANGE_MDM = "MDM"
    /**
     * Exchange names are sent as the value of the exchangeName header.
     */
    const val EXCHANGE_NGT = "NGT"

    // Message Types
    const val AMQP_MSG_TYPE_ALARM_RECORD = "transtech.ar"
    const val AMQP_MSG_TYPE_CSR = "transtech.csr"
    const val AMQP_MSG_TYPE_GEOFENCE = "transtech.geofence"
    const val AMQP_MSG_TYPE_GEOFEENCE_SPEED_EVENT = "transtech.geo-se"
    const val AMQP_MSG_TYPE_IOR = "transtech.ior"
    const val AMQP_MSG_TYPE_POS_RECORD = "transtech.pr2"
    const val AMQP_MSG_TYPE_ROUTE_TRIP = "transtech.trip"
    const val AMQP_MSG_TYPE_SPEED_EVENT = "transtech.se"
    const val AMQP_MSG_TYPE_SUM = "transtech.sum"

    // MIME Types
    const val MIME_TYPE_CBOR = "application/cbor"
    const val MIME_TYPE_CBORGZIP = "application/cbor+gzip"
    /**
     * Used as the messageFormat header value on MDM replies.
     */
    const val MIME_TYPE_JSON = "application/json"

    // Message object field names
    const val COMMS_RECORD_TYPE_FIELD = "RecordType"
    const val COMMS_DRIVER_ID_FIELD = "DriverId"
    const val COMMS_EVENT_DATE_TIME_FIELD = "EventDateTime"
    // Common Protocol values
    const val MSG_RECORD_TYPE = "RecordType"
    /**
     * MSG_RECORD_TYPE repeats the string in COMMS_RECORD_TYPE_FIELD, and both match the literal
     * field names that CommonProtocol writes.
     */
    const val MSG_DEVICE_ID = "DeviceId"

    // Event Type Codes
    const val COMMS_EVENT_TYPE_POSITION_RECORD = "PR"
    const val COMMS_EVENT_TYPE_IO_RECORD = "IOR"
    const val COMMS_EVENT_TYPE_SUM_RECORD = "SUM"
    const val COMMS_EVENT_TYPE_DRIVER = "DE"

    enum class ApiResponseCodes {
        SUCCESS,
        EMPTY_RESPONSE,
        CONFLICT,
        UNAUTHORIZED,
        COMMS_ERROR
    }

    //==========================================================
    // PTC Messages
    //==========================================================

    const val PTC_RECORD_TYPE_ATTACH = "PTC-ATCH"

    // Intent actions
    const val IVU_SEND_MSG_ACTION = "com.galritro.ivu.action.SEND_MSG"

    // Inbound IVU Message types
    const val IVU_INBOUND_MSG_PREFIX = "ivu."

    // Intent extras
    const val IVU_OUTBOUND_MSG_EXTRA = "ivu.request.extra"
    /**
     * Inbound and outbound IVU payloads use separate extra keys.
     */
    const val IVU_INBOUND_MSG_EXTRA = "ivu.response.extra"
    /**
     * This is the same package name that CommonProtocol checks as a literal, so changing it here
     * does not change those checks.
     */
    const val IVU_SHELL_PACKAGE_NAME = "com.galritro.apac.shell"

    //==========================================================
    // Edge Device Alarm Records
    //==========================================================

    const val AR_CODE_DEVICE_START_UP_AFTER_HARD_RESET = 1012
    /**
     * Alarm-record codes are listed out of numeric order, and each value is distinct, so check for
     * collisions when adding one.
     */
    const val AR_CODE_DEVICE_START_UP = 1013
    const val AR_CODE_IAP_USER_PROMPT = 1004
    const val AR_CODE_VEHICLE_MOVING = 1002
    const val AR_CODE_VEHICLE_MOVING_LOG_OFF_BREACH = 1005
    const val AR_CODE_MASS_OVERWEIGHT = 1016
    const val AR_CODE_DEVICE_SHUTDOWN = 1001
    const val AR_CODE_SHUTDOWN_ON_HIGH_TEMP = 1008
}
