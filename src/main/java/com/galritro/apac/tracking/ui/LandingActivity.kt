/*
 * Serves as the tracking landing and diagnostics screen. It shows live GPS and movement state from
 * the application's AppGps through gpsCallBack, and mirrors the latest five messages from each of
 * five loggers into fixed TextViews. It also offers register, environment-change, start-services
 * and exit controls. onCreate wires everything up. checkServiceEnabled then either runs
 * updateRegisterUI or closes the screen. showRegister links the ScannerFragment to
 * RegisterViewModel, so that once readyToRegister becomes true, register() runs and its result
 * either resets the camera or opens a loading dialog that updateRegisterUI dismisses. env is
 * filled in the background by loadEnvironment and is read by the environment dialog and by
 * showRegister.
 */
package com.galritro.apac.tracking.ui

import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.gps.GpsNotify
import com.galritro.apac.common.gps.MovementData
import com.galritro.apac.common.permissions.OverlayPermissionActivity
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.register.RegisterViewModel
import com.galritro.apac.common.ui.register.ScannerFragment
import com.galritro.apac.common.ui.showAppMenu
import com.galritro.apac.common.ui.showChoiceDialog
import com.galritro.apac.common.ui.showCustomViewDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.tracking.R
import com.galritro.apac.tracking.TrackingApplication
import com.galritro.apac.tracking.settings.TrackingSettings
import com.galritro.apac.tracking.util.GeofenceLogger
import com.galritro.apac.tracking.util.GpsLogger
import com.galritro.apac.tracking.util.GpsTrackingLogger
import com.galritro.apac.tracking.util.RouteLogger
import com.galritro.apac.tracking.util.SpeedEventsLogger
import com.galritro.apac.tracking.util.startAllTrackingServices

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Date

class LandingActivity : OverlayPermissionActivity() {
    private lateinit var viewModel: RegisterViewModel
    /**
     * Loading dialog opened after a successful register() result. The next time updateRegisterUI
     * runs while it is showing, it is dismissed and a success toast appears.
     */
    var initDialog: Dialog? = null
    private var backFromRegistration = false
    /**
     * The scanner currently on screen. Each register click replaces it. A registration error
     * resets its camera, and both a registration success and onDestroy dismiss it.
     */
    private var scannerFragment: ScannerFragment? = null
    lateinit var appGps: AppGps
    val commonDB = CommonDatabase.get(this)
    val utils = Utils(this)
    /**
     * Stays empty until the background read in loadEnvironment completes, so anything that reads
     * it earlier sees "".
     */
    var env = ""
    val settings = TrackingSettings(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_landing)
        viewModel = ViewModelProvider(this).get(RegisterViewModel::class.java)
        appGps = (application as TrackingApplication).appGPS
        // Paired with unRegisterCallback in onDestroy. The callback writes to views, so it must be
        // registered after setContentView. gpsCallBack is already non-null here because property
        // initializers run at construction, before onCreate.
        appGps.registerCallback(gpsCallBack)
        loadEnvironment()

        findViewById<Button>(R.id.changeEnvBtn).setOnClickListener {
            // Labels and Runnables match by position: choosing "STAGING", the second entry, runs
            // changeEnv("staging").
            showChoiceDialog(this, "Change Environment", arrayOf(
                "PRODUCTION", "STAGING",
                "TEST", "QA"
            ), arrayOf(
                Runnable { changeEnv("production") },
                Runnable { changeEnv("staging") },
                Runnable { changeEnv("test") },
                Runnable { changeEnv("qa") }
            ), message = "Current Env: $env")
        }
        findViewById<ImageButton>(R.id.header_menu_btn).setOnClickListener {
            // The menu has a single ADMIN entry, and its action asks for a password before
            // revealing the developer options.
            showAppMenu(this, arrayListOf("ADMIN"), arrayListOf(Runnable {
                val passwordView = layoutInflater.inflate(R.layout.password_text, null) as CustomInputText
                showCustomViewDialog(this, "Password Required", passwordView, positiveAction = Runnable {
                    // The entry is compared with the "admin.password" setting in COMMON scope. On
                    // a match, devOptionLayout becomes visible, and nothing shown here hides it
                    // again for this activity instance.
                    if (passwordView.text.toString() == settings.getString("admin.password", "COMMON")) {
                        findViewById<LinearLayout>(R.id.devOptionLayout).visibility =
                            View.VISIBLE
                    } else {
                        showToast(this, "Incorrect Password", Toast.LENGTH_LONG);
                    }
                })
            }))

        }
        // Called after the layout is set, because both of its outcomes touch views or finish the
        // activity.
        checkServiceEnabled()
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        // Ends the whole process at once, so lifecycle callbacks such as onDestroy do not get to
        // run.
        findViewById<Button>(R.id.exitBtn).setOnClickListener { android.os.Process.killProcess(android.os.Process.myPid()) }
        findViewById<Button>(R.id.startServicesBtn).setOnClickListener {
            startAllTrackingServices(
                this
            )
        }
        // Positions 0 to 4 of each emission map to logsTxt1 to logsTxt5. A null entry leaves its
        // TextView holding the previous text, and entries past position 4 are not displayed.
        SpeedEventsLogger.messagesObs.observe(this, Observer {
            it[0]?.let { msg ->
                findViewById<TextView>(R.id.logsTxt1).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[1]?.let { msg ->
                findViewById<TextView>(R.id.logsTxt2).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[2]?.let { msg ->
                findViewById<TextView>(R.id.logsTxt3).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[3]?.let { msg ->
                findViewById<TextView>(R.id.logsTxt4).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[4]?.let { msg ->
                findViewById<TextView>(R.id.logsTxt5).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
        })
        // Same slot mapping as above, with GpsLogger messages going to logsTxtG1 to logsTxtG5.
        GpsLogger.messagesObs.observe(this, Observer {
            it[0]?.let { msg ->
                findViewById<TextView>(R.id.logsTxtG1).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[1]?.let { msg ->
                findViewById<TextView>(R.id.logsTxtG2).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[2]?.let { msg ->
                findViewById<TextView>(R.id.logsTxtG3).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[3]?.let { msg ->
                findViewById<TextView>(R.id.logsTxtG4).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[4]?.let { msg ->
                findViewById<TextView>(R.id.logsTxtG5).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
        })

        // Same slot mapping, with geofence messages going to geoLogsTxt1 to geoLogsTxt5.
        GeofenceLogger.messagesObs.observe(this, Observer {
            it[0]?.let { msg ->
                findViewById<TextView>(R.id.geoLogsTxt1).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[1]?.let { msg ->
                findViewById<TextView>(R.id.geoLogsTxt2).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[2]?.let { msg ->
                findViewById<TextView>(R.id.geoLogsTxt3).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[3]?.let { msg ->
                findViewById<TextView>(R.id.geoLogsTxt4).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[4]?.let { msg ->
                findViewById<TextView>(R.id.geoLogsTxt5).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
        })
        // Assigning the text property here has the same effect as the setText calls in the other
        // observers.
        RouteLogger.messagesObs.observe(this, Observer {
            it[0]?.let { msg -> findViewById<TextView>(R.id.rLogsTxt1).text = getSpannedText(msg) }
            it[1]?.let { msg -> findViewById<TextView>(R.id.rLogsTxt2).text = getSpannedText(msg) }
            it[2]?.let { msg -> findViewById<TextView>(R.id.rLogsTxt3).text = getSpannedText(msg) }
            it[3]?.let { msg -> findViewById<TextView>(R.id.rLogsTxt4).text = getSpannedText(msg) }
            it[4]?.let { msg -> findViewById<TextView>(R.id.rLogsTxt5).text = getSpannedText(msg) }
        })
        // Same slot mapping, with GpsTrackingLogger messages going to tLogsTxt1 to tLogsTxt5.
        GpsTrackingLogger.messagesObs.observe(this, Observer {
            it[0]?.let { msg ->
                findViewById<TextView>(R.id.tLogsTxt1).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[1]?.let { msg ->
                findViewById<TextView>(R.id.tLogsTxt2).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[2]?.let { msg ->
                findViewById<TextView>(R.id.tLogsTxt3).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[3]?.let { msg ->
                findViewById<TextView>(R.id.tLogsTxt4).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
            it[4]?.let { msg ->
                findViewById<TextView>(R.id.tLogsTxt5).setText(
                    getSpannedText(
                        msg
                    )
                )
            }
        })
    }

    /**
     * Colours a "prefix | tag | body" line. For example, in "12:00 | GPS | fix ok" the first bar
     * is at 6 and the last at 12. Dark gray covers 0 to 12, blue covers 6 to 13 and so includes
     * the last bar, and the body after it keeps the default colour. With a single bar, the blue
     * span covers only that bar.
     */
    private fun getSpannedText(msg: String): Spannable {
        // The text is trimmed, and the span indices are taken from the trimmed text.
        val string = SpannableString(msg.trim())
        try {
            string.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.darkGray)), 0,
                string.lastIndexOf("|"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            string.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.blue)),
                string.indexOf("|"), string.lastIndexOf("|") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            // span indices can fall outside the text, e.g. when there is no "|"
        }
        return string
    }

    fun changeEnv(newEnv: String) {
        doAsync {
            // Removes the stored ALL/COMMON/environment entry before adding the new one, so only a
            // single value is kept for that key. Both database calls run off the main thread
            // inside doAsync.
            commonDB.configDao().delete("ALL", "COMMON", "environment")
            commonDB.configDao().add(
                Config().apply {
                    environment = "ALL"
                    scope = "COMMON"
                    key = "environment"
                    value = newEnv
                    // The timestamp is taken at write time using the shared Utils formatter.
                    createdAt = utils.dateTimeFormatter.format(Date())
                    source = "USER"
                })
            uiThread {
                // Here it is the activity, handed over by uiThread. The stored value changes right
                // away, but the dialog asks for a restart for it to take effect. loadEnvironment
                // only refreshes the env label used by this screen.
                showMsgDialog(
                    it,
                    "CONFIG SET",
                    "Environment changed to $newEnv\n\n Please kill the app and start again."
                )
                loadEnvironment()
            }
        }
    }

    fun loadEnvironment() {
        // env is assigned on the background thread. Code that reads env right after this call may
        // still get the old value.
        doAsync {
            env = utils.environment();
        }
    }

    private fun checkServiceEnabled() {
        // The first lambda runs when the service is enabled and the second when it is not. Because
        // the first lambda runs updateRegisterUI, the pending loading dialog can be dismissed when
        // the enabled callback fires.
        settings.observeIsServiceEnabled(this, {
            updateRegisterUI()
        },
            { // not enabled
                // The PendingIntent reopens this activity, and FLAG_CANCEL_CURRENT cancels any
                // existing matching PendingIntent before a new one is made.
                showServiceDisabledDialog(
                    this, "TRACKING", pendingIntent = PendingIntent.getActivity(
                        this, 0, Intent(
                            this,
                            LandingActivity::class.java
                        ), PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
                finish()
            })

    }

    private fun updateRegisterUI() {
        // The register button is hidden only if all three services report enabled. If any one of
        // them is off, the registration flow is prepared instead.
        if (settings.isGpsTrackingServiceEnabledSync &&
            settings.isSpeedServiceEnabledSync &&
            settings.isGeofenceServiceEnabledSync
        ) {
            findViewById<Button>(R.id.registerBtn).visibility = View.GONE
        } else {
            showRegister()
        }
        // A loading dialog that is still showing at this point is taken as proof that registration
        // went through.
        initDialog?.let {
            if (it.isShowing) {
                showToast(this, "Registration success!")
                it.dismiss()
            }
        }
    }

    private fun showRegister() {
        // When no IMEI is available, the string "Error" is passed on instead. env may still be
        // empty if loadEnvironment has not finished yet.
        viewModel.setup(utils.deviceImei() ?: "Error", TNUserManager.getRegion(this), env)
        findViewById<Button>(R.id.registerBtn).visibility = View.VISIBLE
        findViewById<Button>(R.id.registerBtn).setOnClickListener {
            this.let {
                // Every click creates a new fragment, and the field then points to the newest one.
                scannerFragment = ScannerFragment()
                scannerFragment?.show(supportFragmentManager, "scanner")
            }
        }
        // showRegister can run again on each update. Clearing the old observers first stops them
        // from stacking up, which would otherwise call register() several times for one ready
        // event.
        viewModel.readyToRegister.removeObservers(this)
        viewModel.readyToRegister.observe(this, Observer { ready ->
            if (ready) {
                // A new result observation begins each time readyToRegister emits true.
                viewModel.register().observe(this, Observer { result ->
                    if (!result.success) {
                        showMsgDialog(
                            this,
                            "Registration Error",
                            "${result.message}\n\n Please contact your company administrator or Teletrac Navman support.",
                            "OK",
                            Runnable {
                                // Both dialog actions reset the scanner camera, so the user can
                                // scan again after an error.
                                scannerFragment?.resetCamera()
                            },
                            Runnable {
                                scannerFragment?.resetCamera()
                            }
                        )
                    } else {
                        backFromRegistration = true
                        (application as BaseApplication).reConfig()
                        // The dialog is stored in initDialog, and updateRegisterUI dismisses it
                        // once the enabled callback runs again.
                        initDialog = showLoadingDialog(
                            this,
                            "Please wait, Registering your device"
                        )
                        // Dismissing while allowing state loss avoids a failure if the result
                        // arrives after the activity's state has been saved.
                        scannerFragment?.dismissAllowingStateLoss()
                    }
                })
            }
        })
    }

    override fun onDestroy() {
        // Unregistering here stops AppGps from calling back into this activity's views once it has
        // been destroyed.
        appGps.unRegisterCallback(gpsCallBack)
        scannerFragment?.dismissAllowingStateLoss()
        super.onDestroy()
    }

    val gpsCallBack = object : GpsNotify {
        override fun onGPS(gpsData: GpsData) {
            findViewById<TextView>(R.id.gpsText).text =
                gpsData.toString()
            // A fix that passes isValid() is shown in green, and anything else in red.
            if (gpsData.isValid())
                findViewById<TextView>(R.id.gpsText).setTextColor(resources.getColor(R.color.green))
            else
                findViewById<TextView>(R.id.gpsText).setTextColor(resources.getColor(R.color.red))
        }

        override fun onMovement(movementData: MovementData) {
            // Only the current movement state is displayed, through its toString form.
            findViewById<TextView>(R.id.mvmText).text =
                movementData.currentState.toString()
        }

    }

}
