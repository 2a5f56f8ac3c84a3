package app.bible

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import app.bible.core.BibleConverter
import com.raltetra.bible.Verse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/*
 * Text and verse helper functions.
 */

/* ----------  private regex patterns (shared, compiled once)  ---------- */

private val HTML_TAG_PATTERN = Regex("<.*?>")
/**
 * Non-greedy, so "a @[x@] b @[y@]" gives two separate matches.
 */
private val BRACKETED_TEXT_PATTERN = Regex("(\\@\\[.*?\\@\\])")
/**
 * Each alternative is anchored and allows one leading character. The dot between numbers accepts
 * any separator, so 12:5, 12.5 and 12-5 all match the first form.
 */
private val VERSE_REFERENCE_PATTERN = Regex(
    "^.?([0-9]\\d*.[0-9]\\d*\u1364?)" +   // e.g. 12:5 with an optional Ethiopic semicolon
            "|^.?(\\([0-9]\\d*.[0-9]\\d*\\))" + // e.g. (12:5)
            "|^.?([0-9]\\d*\u1364?)"                   // e.g. 12
)
private val VERSE_RANGE_PATTERN = Regex(
    "^.?([0-9]\\d*.[0-9]\\d*\\D?\\S?)" +
            "|^.?(\\([0-9]\\d*.[0-9]\\d*\\)\\D?\\s?)" +
            "|^.?([0-9]\\d*\\D?\\s?)"
)
/**
 * Can match zero characters, so find succeeds even when there are no leading digits.
 */
val LEADING_DIGITS_PATTERN = Regex("^\\d*")
private val LEADING_NUMBER_PATTERN = Regex("^([0-9]+)")

/* --------------------------  public API  -------------------------- */

/**
 * Saves raw text to file `dest` as UTF-8, replacing its content.
 * I/O errors are printed; the stream is closed in every case.
 */
fun saveTextToFile(ctx: Context?, text: String?, dest: File?) {
    writeStringToFile(ctx, text, dest)
}

/**
 * Converts dp → px for the supplied resources.
 */
fun dpToPx(res: Resources, dp: Float): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        res.displayMetrics
    ).toInt()

/**
 * HTML → Spanned helper (handles pre-N).
 */
fun String.fromHtml(): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    else
        @Suppress("DEPRECATION") Html.fromHtml(this)

/* accessors for the shared patterns */

fun getLeadingDigitsPattern()   = LEADING_DIGITS_PATTERN
fun getBracketedTextPattern()   = BRACKETED_TEXT_PATTERN

/**
 * Extracts the verse number/token from a raw reference string.
 */
fun String.extractVerseNumber(): String {
    var text = this

    // Only text that begins with "@" is converted first.
    if (text.indexOf("@") == 0) {
        text = BibleConverter.convert(text, true, null, null)
    }

    // Returns "" when no form matches.
    return VERSE_REFERENCE_PATTERN.find(text, 0)?.value ?: ""
}

/**
 * Returns the compiled pattern used to detect verse references.
 */
fun getVerseReferencePattern() = VERSE_REFERENCE_PATTERN

/**
 * Replaces every match of [pattern] in this string with [substitute].
 */
fun String.replacePattern(
    pattern: Regex,
    substitute: String
): String = pattern.replace(this, substitute)

/* --------------------------  internals  -------------------------- */

private fun writeStringToFile(ctx: Context?, text: String?, out: File?) {
    var fos: FileOutputStream? = null
    try {
        fos = FileOutputStream(out)
        // Only IOException is caught.
        fos.write((text ?: "").toByteArray(charset("UTF-8")))
        fos.flush(); fos.close()
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        fos?.flush(); fos?.close()
    }
}

/**
 * bookName "John", chapter 3, rangeStart "16", verseNum 18 and no subText give "John  3 :16- 18
 * ".
 */
fun buildVerseTitle(verse: Verse, rangeStart: String? = null, subText: String? = null) =
    "${verse.bookName}  ${verse.chapter} :${rangeStart?.let { "$it-" } ?: ""} ${verse.verseNum} ${
        subText?.let { "-$it" } ?: ""
    } "
