/*
 * Requests Android runtime permissions through Dexter and acts on the combined result.
 * requestAppPermissions builds a list of TNPermissionRequest entries from the caller's requests
 * plus an optional common set, then passes their names to Dexter. From the report it either runs a
 * granted runnable or marks the denied entries and shows one of two dialogs. The re-request dialog
 * calls requestAppPermissions again with only the denied entries. On Android 11 and later, the
 * granted path can call it again for background location alone. The same entry objects move
 * through these calls, so their permanentlyDenied flags act as state shared across rounds.
 */
package com.galritro.apac.common.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galritro.apac.common.ui.showConfirmDialog
import timber.log.Timber

class TNPermissionRequest @JvmOverloads constructor(
    val requestedPermission: String,
    val mandatory: Boolean = true
) {
    /**
     * Set to true only when the result reports this permission as permanently denied. Nothing
     * resets it to false.
     */
    var permanentlyDenied: Boolean = false

    /**
     * The companion has no fields, so each call works on its own list and captured runnables; only
     * the flags on the passed entries outlive a call.
     */
    companion object {
        @JvmOverloads
        fun requestAppPermissions(
            activity: Activity,
            vararg permissions: TNPermissionRequest,
            includeCommonPermissions: Boolean = true,
            includeBackgroundLocation: Boolean = false,
            allPermissionsGrantedRunnable: Runnable? = null,
            deniedDialogHeader: String = "Permissions Required",
            deniedDialogText: String = "Access to the below Permission(s) were denied. These Permission(s) are required in order to use this application.",
            deniedDialogOkBtnTxt: String = "Grant",
            deniedDialogOkRunnable: Runnable? = null,
            deniedDialogCancelRunnable: Runnable? = null,
            deniedDialogCancelBtnTxt: String = "Exit"
        ) {
            // Copying the varargs into a mutable list lets the common set be appended. The entries
            // are still the caller's objects, so flags set later are visible to the caller.
            val permissionRequestList: MutableList<TNPermissionRequest> = permissions.toMutableList()

            // Each common permission gets a fresh entry with mandatory true, so any of them, when
            // denied, blocks the flow.
            if (includeCommonPermissions) {
                permissionRequestList.add(TNPermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION))
                permissionRequestList.add(TNPermissionRequest(Manifest.permission.READ_PHONE_STATE))

                // Background location is only added when both flags are true, and only on Q.
                // Android 11 and later ignore it when asked together with other permissions, so
                // there it is asked on its own once the others are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 with includeBackgroundLocation true, background location joins
                    // this same request. On API 30 and later this branch is skipped and the
                    // granted runnable below asks for it instead.
                    if (includeBackgroundLocation && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        permissionRequestList.add(TNPermissionRequest(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    }
                }

                // GET_ACCOUNTS is added only below API 24, so on Nougat and later the common set
                // never includes it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    permissionRequestList.add(TNPermissionRequest(Manifest.permission.GET_ACCOUNTS))
                }
            }

            // On API 30 and later with both flags set, success does not reach the caller directly.
            // It starts a second request for background location alone and passes every dialog
            // setting on, with the caller's runnable as that request's final step. Otherwise this
            // is simply the caller's runnable, which may be null.
            val grantedRunnable = if (includeCommonPermissions && includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Runnable {
                // includeCommonPermissions false keeps the common set out of this nested call.
                // Since the condition above also needs that flag, the nested call cannot start a
                // further background request.
                requestAppPermissions(activity, TNPermissionRequest(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    includeCommonPermissions = false, allPermissionsGrantedRunnable = allPermissionsGrantedRunnable,
                    deniedDialogHeader = deniedDialogHeader, deniedDialogText = deniedDialogText, deniedDialogOkBtnTxt = deniedDialogOkBtnTxt,
                    deniedDialogOkRunnable = deniedDialogOkRunnable, deniedDialogCancelRunnable = deniedDialogCancelRunnable,
                    deniedDialogCancelBtnTxt = deniedDialogCancelBtnTxt)
            } else allPermissionsGrantedRunnable

            // Resolved once here so both background-location dialog texts can name the app.
            val applicationName = getApplicationName(activity)

            // Dexter receives only the names, so results are matched back to entries by name
            // inside the listener.
            Dexter.withActivity(activity)
                .withPermissions(permissionRequestList.map { it.requestedPermission })
                .withListener(object : MultiplePermissionsListener {

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // No rationale is ever shown; continuing the token lets the system prompt
                        // appear straight away.
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // A null report falls into the else branch, where nothing happens, so
                        // neither a runnable nor a dialog follows.
                        if (report != null && report.areAllPermissionsGranted()) {

                            Timber.d("All requested permissions granted")
                            grantedRunnable?.run()
                        }
                        else {
                            // collect the denied permissions and mark the permanently denied ones
                            if (report != null) {
                                // If the report has no denied list, the flow ends here without a
                                // dialog or runnable.
                                report.deniedPermissionResponses?.let { deniedPermissions ->

                                    val deniedPermissionsStringBuilder = StringBuilder()
                                    val deniedTNPermissionRequestList = mutableListOf<TNPermissionRequest>()

                                    // Each denied response is matched to every entry with the same
                                    // name. A permission passed by the caller and also added by
                                    // the common set therefore marks and collects both entries.
                                    deniedPermissions.forEach { deniedPerm ->
                                        permissionRequestList.forEachIndexed { index, tnPermRequest ->
                                            if (tnPermRequest.requestedPermission == deniedPerm.permissionName) {
                                                // The label is the uppercased permission-group
                                                // label, or the raw permission name when the lookup
                                                // fails.
                                                val deniedPermLabel = getPermissionShortName(activity, deniedPerm.requestedPermission.name)

                                                // Only a permanent denial sets the flag; a plain
                                                // denial leaves any earlier true value in place.
                                                if (deniedPerm.isPermanentlyDenied) {
                                                    tnPermRequest.permanentlyDenied = true
                                                }

                                                // Checking the built text keeps each label once. Two
                                                // permissions whose group label is the same add just
                                                // one line.
                                                if (!deniedPermissionsStringBuilder.contains(deniedPermLabel)) {
                                                    // On Q and later, a label containing "undefined" in
                                                    // any letter case is replaced by a fixed instruction
                                                    // about the location choice.
                                                    if (deniedPermLabel.contains("undefined",true) && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
                                                        deniedPermissionsStringBuilder.append("Please choose ALLOW ALL THE TIME in location permission")
                                                    }
                                                    else {
                                                        deniedPermissionsStringBuilder.append(getPermissionShortName(activity, deniedPerm.requestedPermission.name))
                                                    }

                                                    // The optional tag follows whichever text was just
                                                    // appended.
                                                    if (!tnPermRequest.mandatory) {
                                                        deniedPermissionsStringBuilder.append(" [Optional]")
                                                    }

                                                    // Each appended label ends with a newline, giving
                                                    // one label per line in the dialog.
                                                    if (index < permissionRequestList.size) {
                                                        deniedPermissionsStringBuilder.append("\n")
                                                    }
                                                }

                                                // The entry is collected even when its label was
                                                // already in the text, so the retry list can hold
                                                // more entries than the dialog shows lines.
                                                deniedTNPermissionRequestList.add(tnPermRequest)
                                            }
                                        }
                                    }

                                    // A re-request dialog wins whenever any mandatory denial can
                                    // still be asked again. The settings dialog appears only when
                                    // every mandatory denial is permanent. If only optional
                                    // permissions were denied, neither dialog shows and the
                                    // granted runnable runs.
                                    if (deniedTNPermissionRequestList.any { it.mandatory && !it.permanentlyDenied }) {
                                        Timber.d("Permissions $deniedPermissionsStringBuilder were denied")
                                        var showDeniedPermHeader = deniedDialogHeader
                                        // The caller's text comes first, then the label list after
                                        // a blank line.
                                        var showDeniedPermText = "$deniedDialogText\n\n " +
                                                "$deniedPermissionsStringBuilder"

                                        // Only the first collected entry is checked, and its
                                        // position follows the order of the denied responses. In
                                        // the nested background-only request it is the sole entry,
                                        // so that request always gets this text.
                                        if (deniedTNPermissionRequestList[0].requestedPermission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                                            showDeniedPermHeader = "Background Location Permission Required"
                                            showDeniedPermText =  "$applicationName collects location data in background to enable location based tracking even when the app is closed or not in use.\n\n " +
                                                "$deniedDialogText\n\n " +
                                                "$deniedPermissionsStringBuilder"
                                        }

                                        // Passes grantedRunnable rather than the caller's
                                        // runnable, so a retry that then succeeds still goes
                                        // through the background-location step on API 30 and
                                        // later.
                                        showPermissionDeniedDialog(
                                            activity, showDeniedPermHeader, showDeniedPermText,
                                            deniedDialogOkBtnTxt, deniedDialogCancelBtnTxt, deniedDialogOkRunnable, deniedDialogCancelRunnable,
                                            grantedRunnable, deniedTNPermissionRequestList, deniedDialogHeader, deniedDialogText
                                        )
                                    }
                                    else if (deniedTNPermissionRequestList.any { it.mandatory && it.permanentlyDenied }) {
                                        Timber.d("Permissions $deniedPermissionsStringBuilder were denied")
                                        // Unlike the re-request dialog, this dialog ignores the
                                        // caller's header and text and uses fixed wording.
                                        var permPermanentlyDeniedHeader = "Permissions Required"
                                        var permPermanentlyDeniedText = "The below required Permissions were permanently denied.\n\n " +
                                                "Please enable these permission from the Settings menu and relaunch the application to continue: \n\n " +
                                                "$deniedPermissionsStringBuilder"

                                        if (deniedTNPermissionRequestList[0].requestedPermission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                                            permPermanentlyDeniedHeader = "Background Location Permission Required"
                                            permPermanentlyDeniedText = "$applicationName collects location data in background to enable location based tracking even when the app is closed or not in use.\n\n " +
                                                "Please enable these permission from the Settings menu and relaunch the application to continue: \n\n " +
                                                "$deniedPermissionsStringBuilder"
                                        }

                                        // This dialog gets the caller's cancel text and runnable
                                        // but no ok runnable, because its confirm button always
                                        // opens settings.
                                        showPermissionPermanentlyDeniedDialog(activity, permPermanentlyDeniedHeader, permPermanentlyDeniedText, deniedDialogCancelBtnTxt, deniedDialogCancelRunnable)
                                    }
                                    else {
                                        // Reached when every denied entry is optional, so optional
                                        // denials count as success.
                                        grantedRunnable?.run()
                                    }
                                }
                            }
                        }
                    }
                })
                .withErrorListener { error -> Timber.e("Dexter - Permission error: $error") }
                .check()
        }

        private fun getApplicationName(context: Context): String {
            val applicationInfo = context.applicationInfo
            // A labelRes of 0 means no string resource exists, so the plain nonLocalizedLabel is
            // used instead of a localized lookup.
            val stringId = applicationInfo.labelRes

            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        }

        /**
         * Maps a permission to its group's label in upper case for the denied dialogs. A
         * NameNotFoundException leaves the full permission name as the result.
         */
        fun getPermissionShortName(context: Context, permission: String): String {
            val pm: PackageManager = context.packageManager
            var permGroupLabel = permission

            try {
                // The first lookup gives the permission's group name, and the second turns that
                // group into a label loaded through the package manager.
                pm.getPermissionInfo(permission, PackageManager.GET_META_DATA).run {
                    pm.getPermissionGroupInfo(this.group, PackageManager.GET_META_DATA).run {
                        permGroupLabel = this.loadLabel(pm).toString().toUpperCase()
                    }
                }
            }
            catch(ex: PackageManager.NameNotFoundException) {
                // The exception is only logged and not rethrown, so the caller still receives a
                // string.
                Timber.e("Permission info not found for $permission, will use the full name for UI.")
            }

            return permGroupLabel
        }

        // used for showing only denied permissions at a point in time
        internal fun showPermissionDeniedDialog(
            activity: Activity,
            header: String, text: String,
            deniedDialogOkBtnTxt: String,
            deniedDialogCancelBtnTxt: String,
            deniedDialogOkRunnable: Runnable?,
            deniedDialogCancelRunnable: Runnable?,
            allPermissionsGrantedRunnable: Runnable?,
            deniedTNPermissionRequestList: MutableList<TNPermissionRequest>,
            deniedDialogHeader: String, deniedDialogText: String) {
            // by default, request the denied permissions again
            var okRunnable = Runnable {
                // The retry asks only for the denied permissions and keeps the common set out. The
                // caller's dialog texts and cancel runnable are passed on.
                requestAppPermissions(
                    activity,
                    *deniedTNPermissionRequestList.toTypedArray(),
                    includeCommonPermissions = false,
                    allPermissionsGrantedRunnable = allPermissionsGrantedRunnable,
                    deniedDialogHeader = deniedDialogHeader, deniedDialogText = deniedDialogText, deniedDialogOkBtnTxt = deniedDialogOkBtnTxt,
                    deniedDialogCancelRunnable = deniedDialogCancelRunnable, deniedDialogCancelBtnTxt = deniedDialogCancelBtnTxt
                )
            }
            // A caller-supplied ok runnable replaces the retry entirely, so no new request happens
            // unless that runnable makes one.
            if (deniedDialogOkRunnable != null) {
                okRunnable = deniedDialogOkRunnable
            }

            // The empty runnable means showConfirmDialog always receives a non-null cancel action.
            var cancelRunnable = Runnable { }
            if (deniedDialogCancelRunnable != null) {
                cancelRunnable = deniedDialogCancelRunnable
            }

            // setCancelable(false) turns off dismissal by back press or an outside touch on the
            // returned dialog, leaving the buttons as the way to respond.
            showConfirmDialog(activity, header, text, deniedDialogOkBtnTxt, deniedDialogCancelBtnTxt, cancelRunnable,  okRunnable).setCancelable(false)
        }

        // used for show ONLY permanently denied permissions at a point in time
        internal fun showPermissionPermanentlyDeniedDialog(
            activity: Activity,
            header: String, text: String,
            deniedDialogCancelBtnTxt: String,
            deniedDialogCancelRunnable: Runnable?) {
            // opens the app's settings page
            val settingsRunnable = Runnable {
                // The package URI points the app-details screen at this app. Nothing here rechecks
                // permissions on return, so the text asks the user to relaunch.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                activity.startActivity(intent)
            }

            var cancelRunnable = Runnable { }
            if (deniedDialogCancelRunnable != null) {
                cancelRunnable = deniedDialogCancelRunnable
            }

            // The confirm label is always "Settings", whatever ok text the caller passed
            // elsewhere.
            showConfirmDialog(activity, header, text,"Settings", deniedDialogCancelBtnTxt, cancelRunnable, settingsRunnable).setCancelable(false)
        }
    }
}
