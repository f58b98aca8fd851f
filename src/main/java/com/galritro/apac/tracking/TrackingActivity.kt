/*
 * A transparent, untitled activity that, once the permission helper reports every request granted,
 * sends a GPS disable action and then an enable action, starts the tracking services, opens the
 * landing screen unless another app launched it, and finishes. The top-level flag is shared state
 * held only in process memory, so tracking services start at most once per process and start again
 * after the process is recreated.
 */
package com.galritro.apac.tracking

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.galritro.apac.common.device.startServiceNow
import com.galritro.apac.common.permissions.OverlayPermissionActivity
import com.galritro.apac.common.permissions.TNPermissionRequest
import com.galritro.apac.tracking.ui.LandingActivity
import com.galritro.apac.tracking.util.startAllTrackingServices

/**
 * Set after the first call to startAllTrackingServices so later launches in the same process skip
 * it.
 */
var allServicesStarted = false

class TrackingActivity : OverlayPermissionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_tracking)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Empty, so no specific permissions are named; only the granted callback below matters
        // here.
        val requests = arrayOf<TNPermissionRequest>()

        TNPermissionRequest.requestAppPermissions(
            this,
            *requests,
            allPermissionsGrantedRunnable = Runnable {
                // Restart the GPS library service.
                startServiceNow(
                    Intent("com.galritro.gps.action.LIB_DISABLE_GPS")
                )
                startServiceNow(
                    Intent("com.galritro.gps.action.LIB_ENABLE_GPS")
                )

                if (!allServicesStarted) {
                    startAllTrackingServices(this)
                    allServicesStarted = true
                }
                // Callers from another app pass EXTERNAL_APP true to get the GPS and service setup
                // without the landing screen.
                if (!intent.getBooleanExtra("EXTERNAL_APP", false)) {
                    startActivity(Intent(this, LandingActivity::class.java))
                }
                finish()
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
