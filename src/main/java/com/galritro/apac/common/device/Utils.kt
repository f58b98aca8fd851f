package com.galritro.apac.common.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import co.nstant.`in`.cbor.CborBuilder
import co.nstant.`in`.cbor.model.DataItem
import co.nstant.`in`.cbor.model.UnicodeString
import co.nstant.`in`.cbor.model.UnsignedInteger

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.gps.GpsData

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * Device, app and settings helpers. The constructor only keeps the context: activities build one
 * in a field initializer, before they have a context to use.
 */
class Utils(private val context: Context) {

    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    private var pendingSpeech: String? = null

    private val db: CommonDatabase
        get() = CommonDatabase.get(context)

    /**
     * The environment every other setting is keyed by: row (ALL, COMMON, environment).
     */
    fun environment(): String =
        db.configDao().findConfig("ALL", "COMMON", "environment")?.value ?: "production"

    /**
     * Null when the IMEI can't be read (no permission, no phone).
     */
    fun deviceImei(): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei
    } catch (e: Exception) {
        Timber.e("Unable to read the IMEI: ${e.message}")
        null
    }

    fun deviceProduct(): String = Build.PRODUCT

    @Suppress("DEPRECATION")
    fun deviceSerialNo(): String? = try {
        Build.getSerial()
    } catch (e: Exception) {
        Build.SERIAL
    }

    fun getIVUId(): String? = getString("COMMON", "ivu.id")

    fun isApplicationInstalled(pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun applicationName(): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * The label of another installed package; its package name when it is not installed.
     */
    fun applicationName(pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        pkg
    }

    /**
     * The value of row (current environment, scope, key), null when there is none.
     */
    fun getString(scope: String, key: String): String? =
        db.configDao().findConfig(environment(), scope, key)?.value

    fun toJsonGps(gps: GpsData?): JSONObject = GpsData.createLocationJSON(gps)

    /**
     * One map per fix: Lat, Lng (degrees), Spd (km/h), Hdg (degrees), Alt (metres), Sat, HDOP,
     * V (valid) and T (tag 1, epoch seconds).
     */
    fun toCborGps(list: List<GpsData>): DataItem {
        val fixes = CborBuilder().addArray()
        for (gps in list) {
            val loc = gps.location ?: continue
            fixes.addMap()
                .put("Lat", loc.latitude)
                .put("Lng", loc.longitude)
                .put("Spd", gps.speed * 3.6f)
                .put("Hdg", loc.bearing)
                .put("Alt", loc.altitude)
                .put("Sat", gps.numSatellites.toLong())
                .put("HDOP", gps.hdop)
                .put("V", gps.isValid())
                .put(UnicodeString("T"), UnsignedInteger(loc.time / 1000L).apply { setTag(1) })
                .end()
        }
        return fixes.end().build()[0]
    }

    /**
     * ISO-8601 with offset, e.g. 2019-03-06T15:22:00+11:00. A new formatter each time, as
     * SimpleDateFormat is not thread safe. It formats a Date or a Long of epoch milliseconds.
     */
    val dateTimeFormatter: DateFormat
        @JvmName("dateTimeFormatterValue")
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    // Kotlin callers use both forms (TrackingSettings calls the getter by name).
    fun getDateTimeFormatter(): DateFormat = dateTimeFormatter

    /**
     * Speaks the text; the engine is created on the first request and speaks once ready.
     */
    fun requestTextToSpeech(text: String?) {
        if (text.isNullOrEmpty()) return
        if (textToSpeech == null) {
            pendingSpeech = text
            textToSpeech = TextToSpeech(context.applicationContext) { status ->
                textToSpeechReady = status == TextToSpeech.SUCCESS
                pendingSpeech?.let { if (textToSpeechReady) speak(it) }
                pendingSpeech = null
            }
        } else if (textToSpeechReady) {
            speak(text)
        } else {
            pendingSpeech = text
        }
    }

    private fun speak(text: String) {
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utils.tts")
    }

    fun closeTextToSpeech() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        textToSpeechReady = false
        pendingSpeech = null
    }
}

/**
 * Starts one of this app's services; its intents name only an action, so the package is set here.
 */
fun Context.startServiceNow(intent: Intent) {
    intent.setPackage(packageName)
    ContextCompat.startForegroundService(this, intent)
}
