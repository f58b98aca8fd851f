/*
 * Mirrors the sign-in app's broadcasts into the shared settings database and lets a subclass open
 * the server link. onCreate registers one receiver for the log-in and log-out actions. A log-in
 * writes user.id and user.name rows under ALL/COMMON with source USER, and a log-out deletes them.
 * startComms builds and starts a CommsClient on the comms_url string and keeps its notify, which
 * reConfig later asks for config.
 */
package com.galritro.apac.common.application

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.galritro.apac.common.R
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsClient
import com.galritro.apac.common.net.CommsNotify

import java.util.Date

import timber.log.Timber

open class BaseApplication : Application() {

    /**
     * Stays null until startComms runs, so until then reConfig does nothing.
     */
    private var commsNotify: CommsNotify? = null
    private var commsClient: CommsClient? = null

    /**
     * Keeps the driver the sign-in app announces in rows ALL/COMMON/user.id and user.name, and
     * deletes them on log out (TNUserManager.getLoggedInUser reads them).
     */
    private val signInReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dao = CommonDatabase.get(context).configDao()
            when (intent.action) {
                "com.galritro.user.logged.in" -> {
                    // A log-in without a user.id extra stores "-1", which toLongOrNull reads back
                    // as id -1 rather than as logged out.
                    val userId = intent.getLongExtra("user.id", -1L)
                    Timber.d("User logged in: $userId")
                    dao.add(userRow(context, "user.id", userId.toString()))
                    // A missing name extra is stored as a row with a null value.
                    dao.add(userRow(context, "user.name", intent.getStringExtra("user.name")))
                }
                "com.galritro.user.logged.out" -> {
                    Timber.d("User logged out")
                    // A DELETE that matches no row changes nothing, so a log-out with no stored
                    // user is harmless.
                    dao.delete("ALL", "COMMON", "user.id")
                    dao.delete("ALL", "COMMON", "user.name")
                }
            }
        }
    }

    /**
     * Environment, scope and key form the primary key, so add overwrites the earlier user.id or
     * user.name row instead of adding a second one.
     */
    private fun userRow(context: Context, key: String, value: String?) = Config().apply {
        environment = "ALL"
        scope = "COMMON"
        this.key = key
        this.value = value
        createdAt = Utils(context).dateTimeFormatter.format(Date())
        source = "USER"
    }

    override fun onCreate() {
        super.onCreate()
        // Exported: the sign-in app sends these.
        ContextCompat.registerReceiver(this, signInReceiver, IntentFilter().apply {
            addAction("com.galritro.user.logged.in")
            addAction("com.galritro.user.logged.out")
        }, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Connects to the server in the background, reconnecting as needed; notify hears of it.
     */
    protected fun startComms(notify: CommsNotify) {
        commsNotify = notify
        // The same notify goes to the client, and start() runs before the client is stored.
        commsClient = CommsClient(this, getString(R.string.comms_url), notify).also { it.start() }
    }

    /**
     * Asks for the config again (after registration).
     */
    fun reConfig() {
        commsNotify?.requestConfig(null)
    }
}
