package app.bible.core

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.bible.HighlightRange
import app.bible.buildVerseTitle
import app.bible.toSpannedText
import com.fynsystem.amharic_bible.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.raltetra.bible.HighlightDrawer
import com.raltetra.bible.Verse
import com.raltetra.bible.model.BibleEntry
import com.raltetra.bible.model.BibleStorage
import com.raltetra.bible.model.VerseIndex
import com.raltetra.bible.widgets.MultiHighlightTextView
import yuku.alkitab.util.IntArrayList
import java.util.Random

/**
 * Text, colour and store helpers shared by the reader, search, notes and widgets.
 *
 * Verse markup in chapter files and module stores:
 * - `@^` starts an indented (poetry) line;
 * - `@<` *tag* `@>` *text* `@/` is a marker: tag `x`n is cross reference n, tag `f`n is footnote n,
 *   the text between `@>` and `@/` is what the marker shows (often nothing);
 * - `@[` *number* `@]` is a Strong's number inside KJV+Strong's text;
 * - any other `@` followed by one character is a formatting code without text of its own.
 */
object BibleConverter {

    /** Plain texts already made from markup, dropped by [reset] when a new chapter is shown. */
    private val plainCache = HashMap<String, String>()

    /** Forgets the plain texts made for the chapter shown before. */
    @JvmStatic
    fun reset() {
        synchronized(plainCache) { plainCache.clear() }
    }

    /**
     * The text with its markup turned into plain text: markers and Strong's numbers are dropped, a
     * marker's own text is kept. With [force] false, text without any `@` is returned as it is.
     * The ids of the dropped footnote and cross-reference markers go to [footnoteIds] and [xrefIds]
     * when given.
     */
    @JvmStatic
    @JvmOverloads
    fun convert(text: String, force: Boolean = false, footnoteIds: IntArrayList? = null, xrefIds: IntArrayList? = null): String {
        if (!force && text.indexOf('@') < 0) return text
        if (footnoteIds == null && xrefIds == null) {
            synchronized(plainCache) { plainCache[text] }?.let { return it }
        }
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '@' || i + 1 >= text.length) {
                sb.append(c)
                i++
                continue
            }
            when (text[i + 1]) {
                '<' -> {
                    val tagEnd = text.indexOf("@>", i + 2)
                    if (tagEnd < 0) { i += 2; continue }
                    val tag = text.substring(i + 2, tagEnd)
                    val id = tag.drop(1).toIntOrNull() ?: 0
                    if (tag.startsWith("f")) footnoteIds?.add(id)
                    if (tag.startsWith("x")) xrefIds?.add(id)
                    i = tagEnd + 2
                }
                '[' -> {
                    val close = text.indexOf("@]", i + 2)
                    i = if (close < 0) i + 2 else close + 2
                }
                else -> i += 2
            }
        }
        val plain = sb.toString()
        if (footnoteIds == null && xrefIds == null) synchronized(plainCache) { plainCache[text] = plain }
        return plain
    }

    /** The verse text without its special codes (markers, Strong's numbers, formatting codes). */
    @JvmStatic
    @JvmOverloads
    fun removeSpecialCodes(text: String, force: Boolean = false, footnoteIds: IntArrayList? = null, xrefIds: IntArrayList? = null): String =
        convert(text, force, footnoteIds, xrefIds)

    /** A module verse as plain text, for lists, sharing and search. */
    @JvmStatic
    fun removeFormatting(text: String): String = convert(text, true)

    /** KJV+Strong's text without its Strong's numbers; the other markup stays. */
    @JvmStatic
    fun removeStrongs(text: String): String = text.replace(STRONGS_PATTERN, "")

    /** The verse store of a module Bible. */
    @JvmStatic
    fun convert(entry: BibleEntry): VerseIndex = toVerseIndex(entry)

    @JvmStatic
    fun toVerseIndex(entry: BibleEntry): VerseIndex = BibleStorage.openIndex(entry)

    /**
     * Reads the ranges saved in the `col3` column, "start,end,color" entries joined by '@' (see
     * Verse.getContentValue), into [into]; [clear] empties the list first. Broken entries are skipped.
     */
    @JvmStatic
    fun parseHighlights(data: String?, into: ArrayList<HighlightRange>, clear: Boolean) {
        if (clear) into.clear()
        if (data.isNullOrBlank()) return
        for (entry in data.split("@")) {
            val fields = entry.split(",")
            if (fields.size < 3) continue
            val start = fields[0].trim().toIntOrNull() ?: continue
            val end = fields[1].trim().toIntOrNull() ?: continue
            val color = fields[2].trim().toIntOrNull() ?: continue
            into.add(HighlightRange(start, end, color))
        }
    }

    /** [color] with its alpha set to [alpha] (0..1) of full opacity: 0.4f gives 40% opaque. */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int =
        (Math.round(255 * alpha.coerceIn(0f, 1f)) shl 24) or (color and 0x00ffffff)

    /** [color] made more see-through: its own alpha times [factor] (0..1). */
    @JvmStatic
    fun shade(color: Int, factor: Float): Int =
        (Math.round(Color.alpha(color) * factor.coerceIn(0f, 1f)) shl 24) or (color and 0x00ffffff)

    /** A highlight chip: the highlighted part of the verse on the range's colour, added to [group]. */
    @JvmStatic
    fun bindHighlightChip(range: HighlightRange, chip: Chip, group: ChipGroup, plainVerse: String) {
        val start = range.start.coerceIn(0, plainVerse.length)
        val end = range.end.coerceIn(start, plainVerse.length)
        chip.text = plainVerse.substring(start, end)
        chip.chipBackgroundColor = ColorStateList.valueOf(range.color)
        group.addView(chip)
    }

    /**
     * Shows [verse] in [textView] with its highlights: the verse colour as background and one
     * [HighlightDrawer] per saved range; [title] gets the verse reference and its Bible's name.
     */
    @JvmStatic
    fun showVerse(textView: MultiHighlightTextView, verse: Verse, highlightAll: Boolean, title: TextView, listener: View.OnClickListener?, textSize: Float) {
        val text = SpannableStringBuilder(convert(verse.verse, true))
        // As in applyHighlights: with highlightAll and no verse colour, the first range's colour.
        val background = if (verse.highlightColor != 0) verse.highlightColor
            else if (highlightAll && verse.highlights.isNotEmpty()) verse.highlights[0].color else 0
        if (background != 0 && text.isNotEmpty()) {
            text.setSpan(BackgroundColorSpan(background), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        for (range in verse.highlights) {
            val start = range.start.coerceIn(0, text.length)
            val end = range.end.coerceIn(start, text.length)
            if (end > start) text.setSpan(HighlightDrawer(range.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        textView.setText(text, TextView.BufferType.SPANNABLE)
        textView.setOnClickListener(listener)
        title.text = "${buildVerseTitle(verse).trimEnd()}  [ ${verse.bibleName}]"
    }

    /** Verse text ready to show outside the reader (widget): codes removed, HTML applied. */
    @JvmStatic
    fun formatVerseText(text: String): CharSequence = removeSpecialCodes(text, true).toSpannedText()

    /** One of the ten header pictures, picked at random. */
    @JvmStatic
    fun randomHeaderImage(): Int = arrayOf(
        R.drawable.header_eight, R.drawable.header_nine, R.drawable.header_ten,
        R.drawable.header_seven, R.drawable.header_six, R.drawable.header_five,
        R.drawable.header, R.drawable.header_two, R.drawable.header_three,
        R.drawable.header_four
    )[Random().nextInt(10)]

    private val STRONGS_PATTERN = Regex("@\\[.*?@\\]")
}
