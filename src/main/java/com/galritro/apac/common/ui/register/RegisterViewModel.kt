/*
 * Registers the device with a server using a code taken from a barcode scan or typed in. setup
 * stores the device id, region and environment. A non-empty code from processResult or
 * registerWithManualInput is stored and sets readyToRegister to true for observers. register
 * builds a JSON body from the four stored values, posts it on a new thread and delivers one
 * RegisterResult through a LiveData of its own. The companion maps an HTTP status and body to an
 * ApiResponseCodes value and a message, and can be called without a view model.
 */
package com.galritro.apac.common.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galritro.apac.common.R
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.CommsConstants.ApiResponseCodes
import com.google.zxing.Result
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

data class RegisterResult(val success: Boolean, val message: String)

/**
 * Holds the registration code from the scanner or manual input and registers the device with it
 * over HTTP (registration_url).
 */
class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All four start empty, so a register call before setup or before any code sends empty
     * strings.
     */
    private var imei = ""
    private var region = ""
    private var environment = ""
    private var code = ""

    private val readyToRegisterData = MutableLiveData<Boolean>()
    val readyToRegister: LiveData<Boolean> = readyToRegisterData

    fun setup(imei: String, region: String, environment: String) {
        this.imei = imei
        this.region = region
        this.environment = environment
    }

    fun registerWithManualInput(code: String) {
        takeCode(code)
    }

    /**
     * A null result or one without text changes nothing.
     */
    fun processResult(result: Result?) {
        takeCode(result?.text)
    }

    private fun takeCode(newCode: String?) {
        // A null or empty code returns early, so the code stored before it stays and no ready
        // signal is posted.
        if (newCode.isNullOrEmpty()) return
        code = newCode
        readyToRegisterData.postValue(true)
    }

    /**
     * Posts the registration in the background; the returned LiveData gets its one result.
     * The ready flag is cleared so an observer added later does not register again.
     */
    fun register(): LiveData<RegisterResult> {
        val result = MutableLiveData<RegisterResult>()
        // postValue is used because register may run off the main thread and the flag has to drop
        // before the request starts.
        readyToRegisterData.postValue(false)
        val url = getApplication<Application>().getString(R.string.registration_url)
        val body = JSONObject()
            .put("DeviceId", imei)
            .put("Code", code)
            .put("Region", region)
            .put("Environment", environment)
            .toString()
        // The request runs on its own thread because network calls are not allowed on the main
        // thread. postValue hands the single result back to observers on the main thread.
        thread(name = "registration") {
            result.postValue(post(url, body))
        }
        return result
    }

    private fun post(url: String, body: String): RegisterResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Referer", CommsConstants.API_REFERRER)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // For 400 and above HttpURLConnection throws from inputStream, so the error stream is
            // read instead. It can be null, which gives an empty answer.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val answer = stream?.bufferedReader()?.use { it.readText() } ?: ""
            Timber.d("Registration answer $status: $answer")
            registerResult(status, answer)
        } catch (e: IOException) {
            Timber.e(e, "Registration failed")
            // A connection, timeout or write failure becomes status null, which maps to
            // COMMS_ERROR.
            registerResult(null, null)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000

        /**
         * 200 SUCCESS, 204 or an empty body EMPTY_RESPONSE, 409 CONFLICT, 401/403 UNAUTHORIZED,
         * anything else or no answer (null status) COMMS_ERROR.
         */
        @JvmStatic
        fun apiResponseCode(status: Int?, body: String?): ApiResponseCodes = when (status) {
            // A 200 with an empty or blank body counts as EMPTY_RESPONSE, not SUCCESS.
            200 -> if (body.isNullOrBlank()) ApiResponseCodes.EMPTY_RESPONSE else ApiResponseCodes.SUCCESS
            204 -> ApiResponseCodes.EMPTY_RESPONSE
            409 -> ApiResponseCodes.CONFLICT
            401, 403 -> ApiResponseCodes.UNAUTHORIZED
            else -> ApiResponseCodes.COMMS_ERROR
        }

        /**
         * Success only for SUCCESS; the message is the body's "Message", else the code's name.
         */
        @JvmStatic
        fun registerResult(status: Int?, body: String?): RegisterResult {
            val code = apiResponseCode(status, body)
            val message = try {
                // A body that is not JSON, or whose "Message" is missing or null, gives an empty
                // message.
                if (body.isNullOrBlank()) "" else JSONObject(body).let { if (it.isNull("Message")) "" else it.getString("Message") }
            } catch (e: JSONException) {
                ""
            }
            // For example, status 409 with {"Message":"In use"} gives (false, "In use"), and
            // status 200 with an empty body gives (false, "EMPTY_RESPONSE").
            return RegisterResult(code == ApiResponseCodes.SUCCESS, message.ifEmpty { code.name })
        }
    }
}
