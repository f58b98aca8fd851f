package com.galritro.apac.common.permissions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber

/**
 * Base screen that, once per process, opens the system's draw-over-other-apps settings for this
 * app when the app lacks that permission (the service-disabled dialog needs it).
 */
open class OverlayPermissionActivity : AppCompatActivity() {

    companion object {
        private var overlayPermissionAsked = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!overlayPermissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.canDrawOverlays(this)
        ) {
            overlayPermissionAsked = true
            try {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                )
            } catch (e: ActivityNotFoundException) {
                Timber.e(e, "No screen for the overlay permission")
            }
        }
    }
}
