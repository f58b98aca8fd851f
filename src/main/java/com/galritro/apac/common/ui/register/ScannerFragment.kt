/*
 * Shows a full-screen dialog that takes a code either from the camera scanner or from a text field
 * and hands it to the RegisterViewModel shared with the activity. onCreate requests camera
 * permission and records whether the device has both a camera and autofocus. onViewCreated uses
 * that flag to swap the scanner for a notice, and wires three buttons that switch between scan
 * mode and manual mode. onResume registers this fragment as the result handler and starts the
 * camera after a short delay, and onPause cancels that start and stops the camera.
 */
package com.galritro.apac.common.ui.register

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.activityViewModels
import com.google.zxing.Result
import com.galritro.apac.common.R
import com.galritro.apac.common.permissions.TNPermissionRequest
import kotlinx.android.synthetic.main.registration_bar_code_layout.view.*
import me.dm7.barcodescanner.zxing.ZXingScannerView
import timber.log.Timber

/**
 * A simple scanner fragment to show a camera.
 *
 * Can receive manual code input as well.
 */
class ScannerFragment()
    : AppCompatDialogFragment(), ZXingScannerView.ResultHandler {
    /**
     * activityViewModels gives the same instance the host activity and its other fragments use, so
     * scanned and typed codes reach whatever observes it there.
     */
    val viewModel : RegisterViewModel by activityViewModels()

    // The view does not exist yet in onCreate, so the result is applied in onViewCreated
    private var isCameraSupported = true

    /**
     * Used only to delay the camera start in onResume.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            TNPermissionRequest.requestAppPermissions(it,
                TNPermissionRequest(Manifest.permission.CAMERA))
        }

        val pm: PackageManager? = activity?.packageManager
        // Both features are required; with no activity the package manager is null, null == true
        // is false, and the camera counts as unsupported.
        isCameraSupported =  pm?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true &&
                pm?.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) == true

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.registration_bar_code_layout, container);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!isCameraSupported) {
            requireView().scanner_view.visibility = View.GONE
            requireView().not_supported_txt.visibility = View.VISIBLE
        }

        // Switches to manual mode: shows the text field and its buttons and hides the scanner
        // layout, the manual button and the scan instructions.
        requireView().manual_input_btn.setOnClickListener {
           requireView().process_btn.visibility = View.VISIBLE
           requireView().scan_btn.visibility = View.VISIBLE
           requireView().bar_code_input_text.visibility = View.VISIBLE
           requireView().manual_instruction_text.visibility = View.VISIBLE
           requireView().scanner_layout.visibility = View.GONE
           requireView().manual_input_btn.visibility = View.GONE
           requireView().instruction_text.visibility = View.GONE
        }

        requireView().process_btn.setOnClickListener {
            // Empty or null input is ignored, so nothing reaches the view model.
            if (!requireView().bar_code_input_text.text.isNullOrEmpty()) {
                 viewModel.registerWithManualInput(requireView().bar_code_input_text.text.toString())
            }
        }

        // Reverses every visibility change made by manual_input_btn, returning to scan mode.
        requireView().scan_btn.setOnClickListener {
            requireView().process_btn.visibility = View.GONE
            requireView().scan_btn.visibility = View.GONE
            requireView().bar_code_input_text.visibility = View.GONE
            requireView().manual_instruction_text.visibility = View.GONE
            requireView().scanner_layout.visibility = View.VISIBLE
            requireView().manual_input_btn.visibility = View.VISIBLE
            requireView().instruction_text.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().scanner_view.setResultHandler(this)

        // The camera starts 300 ms after resume; onPause removes this callback, so a pause inside
        // that window never starts the camera.
        handler.postDelayed({
          requireView().scanner_view.startCamera()
        }, 300)
    }

    override fun onPause() {
        // Cancelling first stops a pending delayed start from opening the camera after stopCamera.
        handler.removeCallbacksAndMessages(null)
        requireView().scanner_view.stopCamera()
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Detaches this fragment so the scanner view stops delivering results to it.
        requireView().scanner_view.setResultHandler(null)
    }

    override fun handleResult(result: Result?) {
        // A null result is passed unchanged to processResult and logged as "QR null".
        viewModel.processResult(result)
        Timber.d("QR ${result?.text}")
    }

    /**
     * Resumes the preview and registers this fragment again as handler, so another code can be
     * scanned after a result.
     */
    fun resetCamera() {
        requireView().scanner_view.resumeCameraPreview(this)
    }
}
