// Stand-in for small Anko helpers (anko-commons and anko-sdk, not served by any registry): only the
// members this app calls: Context.share, Context.clipboardManager and TextView.textColor.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView

/** Offers [text] to other apps through the system chooser; false when no app can take it. */
fun Context.share(text: String, subject: String = ""): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        startActivity(chooser)
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
