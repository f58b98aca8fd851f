/*
 * Reads a key, a notification and an optional message from the intent that newIntent builds, then
 * shows them in a dialog that can't be cancelled. Every way out goes through answer. Its answered
 * flag makes the reply broadcast happen exactly once, whether it comes from a button, from
 * navigate or from the timer. The timer runs on the main looper and is removed in both answer and
 * onDestroy, so it can't fire after the screen has gone. A missing key or notification finishes
 * the screen at once, with no broadcast.
 */
package com.galritro.apac.common.drivernotification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galritro.apac.common.R
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import com.galritro.apac.common.drivernotification.models.GeofenceNotification
import com.galritro.apac.common.drivernotification.models.NotificationType
import timber.log.Timber

/**
 * Shows one driver notification as a dialog. The positive button broadcasts
 * `<key without its last part>.ack`, the negative one `….dismiss`, both to the notification's
 * package with the notification's id, message, creation time and extra data; then the screen
 * closes. AUTO_DISMISS_POPUP and NO_LIST dismiss by themselves after 30 s.
 */
class NotificationDialogActivity : AppCompatActivity() {

    companion object {
        /**
         * These extra names are private, so callers must build the intent through newIntent.
         */
        private const val EXTRA_KEY = "notification.dialog.key"
        private const val EXTRA_NOTIFICATION = "notification.dialog.notification"
        private const val EXTRA_MESSAGE = "notification.dialog.message"
        /**
         * 30 000 ms, which is 30 s.
         */
        private const val AUTO_DISMISS_DELAY_MS = 30000L

        @JvmStatic
        fun newIntent(context: Context, key: String, notification: GeofenceNotification, message: String?): Intent {
            return Intent(context, NotificationDialogActivity::class.java).apply {
                // Services start this screen, so it needs a task of its own.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_KEY, key)
                // GeofenceNotification is Serializable, so it travels as a serializable extra and
                // is read back in onCreate with getSerializableExtra.
                putExtra(EXTRA_NOTIFICATION, notification)
                putExtra(EXTRA_MESSAGE, message)
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    /**
     * Both a button and the timer can reach answer, and navigate calls it too; only the first call
     * sends.
     */
    private var answered = false
    private lateinit var key: String
    private lateinit var notification: GeofenceNotification
    private var message: String? = null

    private val autoDismiss = Runnable { answer("dismiss") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentKey = intent.getStringExtra(EXTRA_KEY)
        // as? turns an extra of the wrong type into null, so that case takes the finish path too.
        val intentNotification = intent.getSerializableExtra(EXTRA_NOTIFICATION) as? GeofenceNotification
        if (intentKey == null || intentNotification == null) {
            Timber.e("NotificationDialogActivity started without a notification")
            finish()
            return
        }
        key = intentKey
        notification = intentNotification
        // The message extra wins. When it is null the notification's own message is used, and if
        // both are null the body holds only the title label.
        message = intent.getStringExtra(EXTRA_MESSAGE) ?: notification.message

        val colour = ContextCompat.getColor(
            this,
            if (notification.type == NotificationType.NEGATIVE) R.color.red else R.color.darkGray
        )
        // The title falls back from title to titleLabel to "". The whole text is coloured red for
        // NEGATIVE and dark gray otherwise.
        val title = SpannableString(notification.title ?: notification.titleLabel ?: "")
        title.setSpan(ForegroundColorSpan(colour), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // With titleLabel "Zone" and message "Slow down" the body is "Zone\n\nSlow down". Empty
        // parts are dropped, so a label of "" with message "Hi" gives just "Hi".
        val body = listOfNotNull(notification.titleLabel, message)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")

        // Because the dialog can't be cancelled, back presses and outside touches don't close it;
        // only a button or the timer ends it.
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton(notification.positiveLabel) { _, _ -> answer("ack") }
            .setNegativeButton(notification.negativeLabel) { _, _ -> answer("dismiss") }
            .apply {
                // A notification with a position (Route-To) offers navigation in SmartNav3D, as
                // the notification list's rows do.
                if (notification.lat.isNotEmpty()) setNeutralButton(R.string.navigate) { _, _ -> navigate() }
            }
            .show()

        // Every type other than NEVER schedules the 30 s dismiss.
        if (notification.autoDismissType != AutoDismissType.NEVER) {
            handler.postDelayed(autoDismiss, AUTO_DISMISS_DELAY_MS)
        }
    }

    /**
     * Broadcasts `<key without its last part>.<action>` once, then closes the screen.
     */
    private fun answer(action: String) {
        if (answered) return
        answered = true
        handler.removeCallbacks(autoDismiss)
        // A key of "a.b.popup" gives a base of "a.b" and the action "a.b.ack". A key with no dot
        // is kept whole, giving "popup.ack". The id, message and created.at extras are named from
        // the full key, but extra.data is named from the base.
        val base = key.substringBeforeLast('.')
        val answerIntent = Intent("$base.$action").apply {
            // Limiting the broadcast to the notification's package means only that app receives
            // the answer.
            setPackage(notification.packageName)
            putExtra("$key.id", notification.id)
            putExtra("$key.message", message)
            putExtra("$key.created.at", notification.createdAt)
            putExtra("$base.extra.data", notification.extraData)
        }
        Timber.d("Driver notification ${notification.id}: $action")
        sendBroadcast(answerIntent)
        // The dialog is dismissed before finish, so its window doesn't outlive the activity.
        dialog?.dismiss()
        finish()
    }

    private fun navigate() {
        // This broadcast has no package set, so any receiver registered for the action gets it.
        // The coordinates go as text, and then the notification is dismissed.
        sendBroadcast(Intent("com.galritro.apac.smartnav3d.action.navigate_to").apply {
            putExtra("lat", notification.lat)
            putExtra("lon", notification.lng)
            putExtra("navigate", notification.navigate)
        })
        answer("dismiss")
    }

    override fun onDestroy() {
        // Removes a pending timer so answer can't run on a destroyed screen. This also runs after
        // the early finish in onCreate, where dialog is still null.
        handler.removeCallbacks(autoDismiss)
        dialog?.dismiss()
        super.onDestroy()
    }
}
