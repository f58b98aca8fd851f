/*
 * Builds three outbound JSON messages: a device registration, a configuration request and a reply
 * to a device-management request. Each method fills a fresh CommsMessage with a random UUID id, a
 * UTF-8 JSON body, a header map keyed by CommsConstants names and a routing key. The methods share
 * no state beyond the context and Utils, so they can be called in any order.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommsConstants.AMQP_APPLICATION_NAME
import com.galritro.apac.common.net.CommsConstants.AMQP_APPLICATION_VERSION
import com.galritro.apac.common.net.CommsConstants.AMQP_EXCHANGE_NAME
import com.galritro.apac.common.net.CommsConstants.AMQP_MESSAGE_FORMAT
import com.galritro.apac.common.net.CommsConstants.AMQP_MESSAGE_TYPE
import com.galritro.apac.common.net.CommsConstants.AMQP_MESSAGE_VERSION
import com.galritro.apac.common.net.CommsConstants.EXCHANGE_MDM
import com.galritro.apac.common.net.CommsConstants.MIME_TYPE_JSON

import java.util.ArrayList
import java.util.UUID

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class CommonProtocol(ctx: Context) {
    val context = ctx
    val utils = Utils(ctx)

    fun registrationReq(): CommsMessage {
        val msg = CommsMessage(UUID.randomUUID().toString())
        val jo =  JSONObject()

        jo.put("RecordType", "REG")
        jo.put("DeviceId", utils.deviceImei())
        jo.put("EventDateTime", DateTime.now().toString())

        val gpsObj = utils.toJsonGps(AppGps.currentGps())
        jo.put("GPS", gpsObj)

        val deviceObj = JSONObject()
        deviceObj.put("Product", utils.deviceProduct())
        deviceObj.put("Device", Build.DEVICE)
        deviceObj.put("Manufacturer", Build.MANUFACTURER)
        deviceObj.put("ModelName", Build.MODEL)
        deviceObj.put("AndroidVersion", Build.VERSION.RELEASE)
        deviceObj.put("BuildNumber", Build.DISPLAY)
        deviceObj.put("AndroidSDK", Build.VERSION.SDK)

        // The build facts go under iFaceVersion when the shell package is installed and under
        // DeviceVersion otherwise, and the same check picks iFaceInfo or DeviceInfo below.
        if (utils.isApplicationInstalled("com.galritro.apac.shell")) {
            jo.put("iFaceVersion", deviceObj)
        }
        else {
            jo.put("DeviceVersion", deviceObj)
        }

        try {
            val ts = JSONObject()
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simSerialNo = tm.simSerialNumber
                // If the serial is null, org.json's put removes the key instead of storing null,
                // so SIM is then absent from the object.
                ts.put("SIM", simSerialNo)
            }
            catch (sne: Exception) {
                ts.put("SIM SerialError", "Unable to get SIM serial number: ${sne.message}")
            }

            try {
                val serial = utils.deviceSerialNo()
                // Falls back to the IMEI when the serial is null, blank or the literal "unknown".
                // For example, a blank serial sends the IMEI as Serial.
                if (serial.isNullOrBlank() || serial == "unknown") {
                    ts.put("Serial", utils.deviceImei())
                }
                else {
                    ts.put("Serial", serial)
                }
            }
            catch (e: Exception) {
                ts.put("SerialError", "Unable to get device serial number ${e.message}. Using IMEI/DeviceId")
                ts.put("Serial", utils.deviceImei())
            }

            val ivuId: String? = utils.getIVUId()
            // JSONObject.NULL keeps IVUID present with a JSON null, whereas a plain null would
            // drop the key.
            ts.put("IVUID", ivuId ?: JSONObject.NULL)

            if (utils.isApplicationInstalled("com.galritro.apac.shell")) {
                jo.put("iFaceInfo", ts)
            }
            else {
                jo.put("DeviceInfo", ts)
            }
        }
        catch ( e: Exception) {
            // Only failures outside the two inner catches land here, such as one from getIVUId.
            // The whole info object is then dropped and replaced by this error string.
            Timber.e("Getting iFace Info Failed!")
            e.printStackTrace()
            jo.put("iFaceDeviceInfoError", "Getting iFace Info Failed! ${e.message}")
        }

        // This block is added only for one specific application name, compared after lowercasing,
        // and it reads two stored values into SmartNavInfo.
        if (utils.applicationName().toLowerCase() == "smartnav3d") {
            val sno = JSONObject()
            sno.put("DeviceId", utils.getString("SMARTNAV3D", "device.id"))
            sno.put("MapVersion", utils.getString("SMARTNAV3D", "current.map.version"))
            sno.put("Type", "3D")
            jo.put("SmartNavInfo", sno)
        }

        val av = JSONObject()
        val pInfos = context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        val matches = ArrayList<PackageInfo>()
        pInfos.forEach() { pi ->
            if (pi.packageName.startsWith("com.galritro.apac") || pi.packageName.startsWith("transtech.AF.Android")) {
                matches.add(pi)
            }
        }

        // Keys are application names, so two packages sharing a name leave only the later version,
        // and a null versionName removes its key.
        matches.forEach() { pi ->
            av.put(utils.applicationName(pi.packageName), pi.versionName)
        }
        jo.put("AppVersion", av)

        msg.body = jo.toString().toByteArray(Charsets.UTF_8)

        msg.headers = mapOf(
            AMQP_APPLICATION_NAME to utils.applicationName(),
            AMQP_APPLICATION_VERSION to "1.9.0",
            AMQP_MESSAGE_TYPE to "transtech.reg",
            AMQP_MESSAGE_VERSION to "1.0.0"
            )

        // The routing key is the lowercased application name plus a suffix, so an app named Fleet
        // gives fleet.reg.
        msg.routingKey = "${utils.applicationName().toLowerCase()}.reg"

        return msg
    }

    fun configReq(services: Array<String>): CommsMessage {
        val msg = CommsMessage(UUID.randomUUID().toString())
        val jo = JSONObject()

        jo.put("RecordType", "CONFIG")
        jo.put("DeviceId", utils.deviceImei())
        jo.put("EventDateTime", DateTime.now().toString())

        val serviceArray = JSONArray()
        var commonFound = false
        // Each code is uppercased and kept even if repeated. For input [nav, Common] the array is
        // NAV, COMMON and nothing is appended, while [nav] or an empty array gets COMMON added.
        services.forEach { serviceName ->
            val so = JSONObject()
            so.put("Code", serviceName.toUpperCase())
            serviceArray.put(so)
            if (serviceName.equals("COMMON", true)) commonFound = true
        }

        if (!commonFound) {
            // Always make sure that COMMON is included in config request.
            val so = JSONObject()
            so.put("Code", "COMMON")
            serviceArray.put(so)
        }

        jo.put("Services", serviceArray)

        msg.body = jo.toString().toByteArray(Charsets.UTF_8)

        msg.headers = mapOf(
            AMQP_APPLICATION_NAME to utils.applicationName(),
            AMQP_APPLICATION_VERSION to "1.9.0",
            AMQP_MESSAGE_TYPE to "transtech.config",
            AMQP_MESSAGE_VERSION to "1.0.0"
        )

        msg.routingKey = "${utils.applicationName().toLowerCase()}.config"

        return msg
    }

    fun mdmResponse(recType: String, replyTo: String, data: JSONObject?): CommsMessage {
        val msg = CommsMessage(UUID.randomUUID().toString())

        // The caller's JSONObject is changed in place, and these four keys overwrite any
        // same-named values it already held.
        data?.put("DeviceId", utils.deviceImei())
        data?.put("EventDateTime", DateTime.now().toString())
        data?.put("RecordType", recType)
        data?.put("ReplyTo", replyTo)
        // With null data no fields are set and the body stays null, while the headers and routing
        // key are still filled.
        msg.body = data?.toString()?.toByteArray(Charsets.UTF_8)

        // Unlike the other two messages, this one names the MDM exchange and a JSON message format
        // in its headers.
        msg.headers = mapOf(
            AMQP_APPLICATION_NAME to utils.applicationName(),
            AMQP_APPLICATION_VERSION to "1.9.0",
            AMQP_MESSAGE_TYPE to "mdm.response",
            AMQP_MESSAGE_VERSION to "1.0.0",
            AMQP_MESSAGE_FORMAT to MIME_TYPE_JSON,
            AMQP_EXCHANGE_NAME to EXCHANGE_MDM
        )

        msg.routingKey = replyTo

        return msg
    }
}
