// Stand-in for the rating-dialog library this app uses (not served by any registry): only the
// builder members MainActivity calls, showing a plain rating dialog.
package rating

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog

/**
 * Asks the user to rate the app. A rating at or above the threshold opens the store page; a lower
 * one asks for written feedback, handed to the feedback callback. The dialog shows on every
 * session-th call (counted in the default preferences), or always when forced.
 */
class RateDialog private constructor(private val builder: Builder) {

    fun show() {
        val context = builder.context
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val count = prefs.getInt(SESSION_COUNT_KEY, 0) + 1
        prefs.edit().putInt(SESSION_COUNT_KEY, count).apply()
        if (!builder.force && count % builder.session != 0) return
        val ratingBar = RatingBar(context).apply { numStars = 5; stepSize = 1f }
        val layout = LinearLayout(context).apply { addView(ratingBar) }
        AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setView(layout)
            .setPositiveButton("Submit") { _, _ ->
                if (ratingBar.rating >= builder.threshold) openStore(context) else askFeedback(context)
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun openStore(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
        }
    }

    private fun askFeedback(context: Context) {
        val input = EditText(context)
        AlertDialog.Builder(context)
            .setTitle("Feedback")
            .setView(input)
            .setPositiveButton("Send") { _, _ -> builder.feedback?.invoke(input.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    class Builder(val context: Context) {
        var threshold = 3f
        var session = 1
        var force = false
        var feedback: ((String) -> Unit)? = null

        fun threshold(value: Float) = apply { threshold = value }
        fun session(value: Int) = apply { session = value }
        fun forceShow(value: Boolean) = apply { force = value }
        fun onFeedback(listener: (String) -> Unit) = apply { feedback = listener }
        fun build() = RateDialog(this)
    }

    companion object {
        private const val SESSION_COUNT_KEY = "rate_dialog_session_count"
    }
}
