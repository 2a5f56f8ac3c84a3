package helpers

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Builds an e-mail intent (mailto: with recipient, subject and body). */
class MailIntentBuilder private constructor(private val context: Context) {
    private var to = ""
    private var subject = ""
    private var body = ""

    fun to(address: String) = apply { to = address }
    fun subject(text: String) = apply { subject = text }
    fun body(text: String) = apply { body = text }

    fun build(): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to) +
            "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)))

    companion object {
        fun from(context: Context) = MailIntentBuilder(context)
    }
}
