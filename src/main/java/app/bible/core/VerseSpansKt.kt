/*
 * Builds styled verse text for a reader list. formatVerseWithFlow renders a verse through
 * FormattedTextRenderer into a builder, then layers verse-number, note, drop-cap, title, footnote
 * and highlight spans onto it. formatVerse only reapplies highlights to a builder that already
 * holds the text. Both measure highlight offsets from App.verseIndent, plus one character when an
 * alternate-line verse carries a leading newline, and pass that start to applyHighlights.
 * applyHighlights removes earlier highlight spans before adding new ones, so it can run again on
 * the same builder, and it hands per-range coloring to applyHighlightRanges.
 */
package app.bible.core

import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.bible.AudioHelper
import app.bible.DropCapSpan
import app.bible.HighlightRange
import app.bible.StrongsSpan
import app.bible.dpToPx
import com.raltetra.bible.App
import com.raltetra.bible.HighlightDrawer
import com.raltetra.bible.Verse
import com.raltetra.bible.model.FormattedTextRenderer
import com.raltetra.bible.util.VerseNumberSpan

/**
 * Reapplies highlight spans to the given builder and returns that same builder; no text is
 * rendered or inserted here.
 */
fun formatVerse(
    vers: Verse,
    highlightVerse: Boolean,
    highlightAll: Boolean,
    verseNumber: Int,
    isAlternateLine: Boolean,
    spannableStringBuilder: SpannableStringBuilder,
    currentChapter: Int,
): SpannableStringBuilder {
    // Check if the verse has notes
    val hasNotes: Boolean = vers.note?.isNotEmpty() == true
    // Only the length of this marker reaches applyHighlights; it is empty when the verse has no
    // note.
    val notes = if(hasNotes) "\uD83D\uDCDD  " else ""
    // A verse counts as an alternate line when "@^" starts within its first four characters. For
    // "ab@^x" the index is 2, so true; at index 4, or absent (-1), it is false.
    val alternateLine: Boolean = vers.verse.indexOf("@^").let { it>=0 && it<4 }
    val prefixLength: Int = App.verseIndent.length
    val verseNum = vers.verseNum ?: ""

    // The last argument adds one to the start offset to step over the newline that precedes such a
    // verse.
    applyHighlights(verseNum, highlightVerse, highlightAll, spannableStringBuilder, prefixLength,
        notes.length,vers, alternateLine && verseNumber != currentChapter)
    return spannableStringBuilder
}
/**
 * Renders one verse and returns the builder that FormattedTextRenderer.render produced. Steps run
 * in a fixed order: verse number, note marker, drop cap, leading newline, then the whole-text
 * size, style and highlight spans. The newline must come before those spans, because text inserted
 * at offset 0 afterwards would fall outside their EXCLUSIVE_EXCLUSIVE start.
 */
fun formatVerseWithFlow(verseTxt: TextView,vers: Verse, highlightVerse: Boolean, highlightAll: Boolean,
               adapterPos: Int, useFlow: Boolean,flowtxt: TextView,
               quickActionHandler: StrongsSpan.Listener?, currentChapter: Int,showVerseNumber: Boolean,
               isDropLetter: Int,flowVerseSpan: SpannableStringBuilder?,
               isAlternateLine:Boolean
) : SpannableStringBuilder {
    // Check if the verse has notes
    val hasNotes: Boolean = vers.note?.isNotEmpty() == true
    // This marker differs from the one in formatVerse because it is appended to the text and made
    // tappable below.
    val notes = if(hasNotes) "\uD83D\uDD16" else ""

    val verseNum = vers.verseNum ?: ""
    var chapterTitle = vers.isTitle
    val alternateLine: Boolean = vers.verse.indexOf("@^").let { it>=0 && it<4 }

    val prefixLength: Int = App.verseIndent.length
    // The number takes the skin's primary color only when both highlight flags are set; otherwise
    // it takes the resolved text color.
    val verseNumberColor = if(highlightAll && highlightVerse) App.skin.primaryColor else App.skin.textColorResolved

    try{
        // The reused builder is emptied of spans and text before rendering; an
        // IndexOutOfBoundsException here is printed and rendering continues.
        flowVerseSpan?.clearSpans()
        flowVerseSpan?.clear()
    }catch (e: IndexOutOfBoundsException){
        e.printStackTrace()
    }
    // With useFlow the kjvStrongs text is rendered, first passed through
    // BibleConverter.removeStrongs when dismissStrongs is set; without it the plain verse text is
    // rendered.
    val verse = if(useFlow){
        if(vers.dismissStrongs)
        FormattedTextRenderer.render(BibleConverter.removeStrongs(vers.kjvStrongs),
        true,flowVerseSpan, vers.ari,null,quickActionHandler,vers,adapterPos)
        else
            FormattedTextRenderer.render(vers.kjvStrongs,true,flowVerseSpan, vers.ari,null,quickActionHandler,vers,adapterPos)
    }else{
        FormattedTextRenderer.render(vers.verse,true,flowVerseSpan,vers.ari,null,quickActionHandler,vers,adapterPos)
    }


    // A footnote is never styled as a title, so it still gets its verse number and falls to the
    // footnote branch below.
    if(vers.isFootNote) chapterTitle = false
    if (!chapterTitle) {
        if (showVerseNumber) {
            verse.insert(0, vers.verseNum + " ")
        }
        // The span covers the first verseNum.length characters, which hold the inserted number
        // when showVerseNumber is true.
        applyVerseNumber(vers, verse, verseNumberColor, showVerseNumber)
    }

    if (hasNotes) {
        val startflow = verse.length
        verse.append(notes)
        // The appended marker gets a TYPE_NOTE_STRONG StrongsSpan in the accent color;
        // SPAN_EXCLUSIVE_INCLUSIVE lets text added right after it join the span.
        val dr = StrongsSpan(null, App.skin.accentColorInt, quickActionHandler,adapterPos, StrongsSpan.SpanType.TYPE_NOTE_STRONG,-1, -1)
        verse.setSpan(dr, startflow, startflow + notes.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    } else {
        if(verse.length < 0) return verse
    }

    // The drop cap is built only for the row whose adapterPos equals currentChapter, and only
    // while flowtxt is visible.
    if(adapterPos == currentChapter && flowtxt.visibility == View.VISIBLE){
        val marginSpans = verse.getSpans(0, verse.length, LeadingMarginSpan::class.java)

        val rect = Rect()
        flowtxt.paint.getTextBounds(vers.chapter.toString(), 0, vers.chapter.toString().length, rect)
        // The chapter number's bounds in flowtxt's paint give the drop cap's width, plus 18dp of
        // gap, and its height.
        val leadmar = rect.width() + dpToPx(App.instance.resources, 18f)
        val chapterHeight = rect.height()

        // An existing leading margin is subtracted so the total indent stays leadmar; with leadmar
        // 100 and a first-line margin of 30, mar is 70.
        val mar = if (!marginSpans.isEmpty()) leadmar - marginSpans[0].getLeadingMargin(true) else leadmar
        // A sample glyph measured in the verse paint gives one text line's height for the line
        // count.
        verseTxt.paint.getTextBounds("እ", 0, 1, rect)
        val glyphHeight = rect.height()
        // The number of lines is the ratio of the two glyph heights, rounded. With chapterHeight=60
        // and glyphHeight=25, 60/25=2 and 10<12.5, so 2 lines. When glyphHeight is 0 it falls back
        // to 3 lines.
        val lines = if (glyphHeight > 0) chapterHeight / glyphHeight + if (chapterHeight % glyphHeight >= glyphHeight / 2.0f) 1 else 0  else 3
        // The span covers the whole verse so every wrapped line can be indented beside the chapter
        // number.
        verse.setSpan(
            DropCapSpan(lines, mar), 0,
            verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }


    // Prepend alternate lines with newline
    if ((isAlternateLine && alternateLine && adapterPos != currentChapter) || chapterTitle) {
        // Titles, and alternate-line verses outside the drop-cap row, start on a new line.
        verse.insert(0, "\n")
    }

    // Apply chapter title formatting
    if ((adapterPos == 0 && currentChapter != 0) || chapterTitle) {
        // Row 0 when currentChapter is not 0, and any title, get bold text at 1.1x size over the
        // whole verse, with no highlights.
        verse.setSpan(RelativeSizeSpan(1.1f), 0, verse.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        verse.setSpan(StyleSpan(Typeface.BOLD), 0, verse.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    } else if (vers.isFootNote){
        // Footnotes shrink to 0.75x in the accent color and skip highlights.
        verse.setSpan(RelativeSizeSpan(0.75f), 0, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        verse.setSpan(ForegroundColorSpan(App.skin.accentColorInt), 0, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    } else {
        if(highlightVerse || highlightAll)
            // The start offset gains one character under the same condition that inserted the
            // newline above.
            applyHighlights(verseNum, highlightVerse, highlightAll, verse, prefixLength,
            notes.length,vers, isAlternateLine && alternateLine && adapterPos != currentChapter)
    }
    if(chapterTitle || vers.isFootNote){
        // Titles and footnotes are centered.
        verse.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    return verse
}

/**
 * With highlightVerse and highlightAll, only the number (plus its trailing space) is colored,
 * using the verse's color or, when that is 0, the first range's color. With highlightVerse alone,
 * the text after the number gets the verse color, as HighlightDrawer on modern SDKs or
 * BackgroundColorSpan otherwise, and then the stored ranges are applied. Afterwards highlightAll
 * adds the skin's selection color after the number.
 */
fun applyHighlights(
    verseNum: String, highlightVerse: Boolean, highlightAll: Boolean,
    spannableStringBuilder: SpannableStringBuilder, prefixLength: Int, notesLength: Int,
    vers: Verse, isAlternateLine: Boolean
) {
    try {
        // Empty text returns before any index lookup.
        if(spannableStringBuilder.length == 0) return
        val verseStart = prefixLength + if (isAlternateLine) 1 else 0
        // With an indent of 2, no newline and verseNum "12", index 4 is tested; if it is a space,
        // text spans start at 5.
        val spaceAfterNumber = spannableStringBuilder[verseNum.length + verseStart] == ' '
        spannableStringBuilder.getSpans(0,spannableStringBuilder.length-1,
            HighlightDrawer::class.java).forEach {spannableStringBuilder.removeSpan(it)}
        spannableStringBuilder.getSpans(0,spannableStringBuilder.length-1,
            BackgroundColorSpan::class.java).forEach {spannableStringBuilder.removeSpan(it)}
    when{
        highlightVerse -> {

            if(AudioHelper.helper.isModernSdk) {
                if (highlightAll) {
                    // highlights[0] is read only when highlightColor is 0; an empty list then
                    // throws an index error, which the catch below prints.
                    spannableStringBuilder.setSpan(
                        BackgroundColorSpan(
                        if(vers.highlightColor!=0) vers.highlightColor
                        else vers.highlights[0].color),
                        verseStart,
                        verseNum.length + verseStart + if(spaceAfterNumber) 1 else 0,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                } else {
                    spannableStringBuilder.setSpan(
                        HighlightDrawer(vers.highlightColor),verseNum.length + verseStart + if(spaceAfterNumber) 1 else 0, spannableStringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Stored ranges are offset by verseStart only, not by the number's length.
                    applyHighlightRanges(spannableStringBuilder, vers.highlights, verseStart)
                }
            } else{
                if (highlightAll) {
                    spannableStringBuilder.setSpan(
                        BackgroundColorSpan(
                            if(vers.highlightColor!=0) vers.highlightColor
                            else vers.highlights[0].color),
                        verseStart,
                        verseNum.length + verseStart + if(spaceAfterNumber) 1 else 0,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                } else {
                    spannableStringBuilder.setSpan(
                        BackgroundColorSpan(vers.highlightColor),verseNum.length + verseStart + if(spaceAfterNumber) 1 else 0, spannableStringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    applyHighlightRanges(spannableStringBuilder, vers.highlights, verseStart)

                }
            }
        }
    }
        // This runs after the when, so with both flags set the selection color covers the text
        // while the number keeps the verse color.
        if (highlightAll)
            spannableStringBuilder.setSpan(BackgroundColorSpan(App.skin.selectionColor),
                verseNum.length + verseStart + if(spaceAfterNumber) 1 else 0,
                spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

    }catch (e: IndexOutOfBoundsException){
        e.printStackTrace()
    }
}

/**
 * Applies a [HighlightDrawer] span for each entry of [Verse.highlights].
 *
 * Entries whose end lies before their start are skipped; an end beyond the
 * text is clamped on the entry itself before the span is set.
 */
private fun applyHighlightRanges(
    verseTxt: SpannableStringBuilder,
    ranges: List<HighlightRange>,
    verseStart: Int
) {
    for (hl in ranges) {
        if (hl.end < hl.start) continue
        if(hl.end+verseStart > verseTxt.length) {
            // For text of length 20 and verseStart 2, an entry ending at 25 becomes 17, so its
            // span ends at index 19.
            hl.end = verseTxt.length-verseStart-1 // truncate rest of verse.
        }
        // A start past the text still throws here; the error is printed and the loop goes on to
        // the next entry.
        try {
            verseTxt.setSpan(
            HighlightDrawer(hl.color), hl.start+verseStart,
                hl.end+verseStart,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
        }
    }
}
/**
 * Marks the first verseNum.length characters with a VerseNumberSpan built from color, 0.75f and
 * true, then returns the number string.
 */
fun applyVerseNumber(vers: Verse, spannableStringBuilder: SpannableStringBuilder, color: Int, showVerseNumber: Boolean): String {
    val verseNum = vers.verseNum

    spannableStringBuilder.setSpan(
        VerseNumberSpan(color, 0.75f, true),
        0, verseNum.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return verseNum
}
