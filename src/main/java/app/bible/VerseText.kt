package app.bible

import android.os.Build
import android.text.Html
import com.raltetra.bible.Bible

fun String?.toSpannedText(): CharSequence {
    return this.fromHtmlCompat()
}


/**
 * Returns 0 when the pattern finds no match or the digits do not fit in an Int.
 */
private fun String.lookupVerseNumber(): Int {
    return LEADING_DIGITS_PATTERN.find(this, 0)?.value?.toIntOrNull() ?: 0
}


private fun String?.fromHtmlCompat(): CharSequence {
    // FROM_HTML_MODE_COMPACT is used on API 24 and above, the legacy overload below that.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    else Html.fromHtml(this)
}

fun String.hasVerseTag(): Boolean {
    return Regex("<[0-9]+>").containsMatchIn(this)
}

fun String.parseVerseNumber(): Int {
    return this.toIntOrNull() ?: this.lookupVerseNumber()
}

/**
 * Testament 0 holds global books 0–38, testament 1 starts at 39, and any other testament starts at
 * 66. For example, local 5 in testament 1 gives 44.
 */
fun Int.toGlobalBookIndex(testament: Int, bible: Bible?): Int {
    return when (testament) {
        0 -> this
        1 -> this + 39
        else -> this + 66
    }
}

fun Int.testamentOf(bible: Bible?): Int {
    return when {
        this < 39 -> 0
        this < 66 -> 1
        else -> 2
    }
}

/**
 * Inverse of toGlobalBookIndex: 44 gives local 5, with testamentOf returning 1.
 */
fun Int.toLocalBookIndex(bible: Bible?): Int {
    return when {
        this < 39 -> this
        this < 66 -> this - 39
        else -> this - 66
    }
}

/**
 * A name usable as one file or folder name in a chapter path: characters that file systems refuse
 * (/ \ : * ? " < > |) become '_'. "Genesis" and "Genesis1.txt" stay as they are.
 */
fun String.toFileName(): String = this.replace(Regex("[/\\\\:*?\"<>|]"), "_")
