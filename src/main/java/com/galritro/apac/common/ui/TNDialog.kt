package com.galritro.apac.common.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import timber.log.Timber

/**
 * Dialogs shared by the app's screens. Every one but showServiceDisabledDialog needs an activity
 * with an AppCompat theme as its context.
 */

private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Two-button dialog; returns it already shown so the caller can change it (e.g. setCancelable).
 */
fun showConfirmDialog(
    activity: Activity,
    header: String,
    text: String,
    okText: String,
    cancelText: String,
    cancelRunnable: Runnable?,
    okRunnable: Runnable?
): AlertDialog {
    return AlertDialog.Builder(activity)
        .setTitle(header)
        .setMessage(text)
        .setPositiveButton(okText) { _, _ -> okRunnable?.run() }
        .setNegativeButton(cancelText) { _, _ -> cancelRunnable?.run() }
        .show()
}

/**
 * A list of choices under the title and the message; choosing one runs the action at the same
 * index and closes the dialog.
 */
fun showChoiceDialog(
    context: Context,
    title: String,
    items: Array<String>,
    actions: Array<Runnable>,
    message: String? = null
): AlertDialog {
    // AlertDialog shows either a message or items, so the title and message go in a custom title.
    val header = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(24), context.dp(20), context.dp(24), context.dp(8))
        addView(TextView(context).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        })
        if (!message.isNullOrEmpty()) {
            addView(TextView(context).apply {
                text = message
                setPadding(0, context.dp(8), 0, 0)
            })
        }
    }
    return AlertDialog.Builder(context)
        .setCustomTitle(header)
        .setItems(items) { dialog, which ->
            dialog.dismiss()
            actions.getOrNull(which)?.run()
        }
        .show()
}

/**
 * The header menu: one row a menu item; choosing one runs the action at the same index.
 */
fun showAppMenu(activity: Activity, items: List<String>, actions: List<Runnable>): AlertDialog {
    return AlertDialog.Builder(activity)
        .setItems(items.toTypedArray()) { dialog, which ->
            dialog.dismiss()
            actions.getOrNull(which)?.run()
        }
        .show()
}

/**
 * Shows the view with OK and Cancel; OK runs positiveAction.
 */
fun showCustomViewDialog(
    context: Context,
    title: String,
    view: View,
    positiveAction: Runnable? = null
): AlertDialog {
    val container = LinearLayout(context).apply {
        setPadding(context.dp(24), context.dp(8), context.dp(24), 0)
        addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setView(container)
        .setPositiveButton(android.R.string.ok) { _, _ -> positiveAction?.run() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * A spinner with the message that the user cannot close; the caller hides it.
 */
fun showLoadingDialog(context: Context, message: String): AlertDialog {
    val content = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(context.dp(24), context.dp(24), context.dp(24), context.dp(24))
        addView(ProgressBar(context))
        addView(TextView(context).apply {
            text = message
            setPadding(context.dp(16), 0, 0, 0)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
    }
    return AlertDialog.Builder(context)
        .setView(content)
        .setCancelable(false)
        .show()
}

/**
 * A message with one button. okAction runs on the button; dismissAction when the dialog is closed
 * otherwise (back or a tap outside).
 */
fun showMsgDialog(
    context: Context,
    title: String,
    message: String,
    okText: String = "OK",
    okAction: Runnable? = null,
    dismissAction: Runnable? = null
): AlertDialog {
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(okText) { _, _ -> okAction?.run() }
        .setOnCancelListener { dismissAction?.run() }
        .show()
}

/**
 * Says that the service [code] is not enabled; its button sends [pendingIntent]. It is drawn over
 * other apps (application context, overlay window), so it stays after the screen that showed it
 * has finished. Needs the draw-over-other-apps permission.
 */
fun showServiceDisabledDialog(context: Context, code: String, pendingIntent: PendingIntent): android.app.AlertDialog {
    val dialog = android.app.AlertDialog.Builder(
        context.applicationContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
    )
        .setTitle("Service Disabled")
        .setMessage("The $code service is not enabled on this device.\n\nPlease contact your company administrator.")
        .setCancelable(false)
        .setPositiveButton("OK") { _, _ ->
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                Timber.e(e, "Service disabled dialog: the pending intent was cancelled")
            }
        }
        .create()
    @Suppress("DEPRECATION")
    dialog.window?.setType(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
    )
    try {
        dialog.show()
    } catch (e: WindowManager.BadTokenException) {
        // Thrown when the draw-over-other-apps permission is missing.
        Timber.e(e, "Service disabled dialog could not be shown")
    }
    return dialog
}

fun showToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, text, duration).show()
}
