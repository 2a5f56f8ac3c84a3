package com.raltetra.bible.model

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import app.bible.StrongsSpan
import com.raltetra.bible.App
import com.raltetra.bible.Verse
import yuku.alkitab.util.IntArrayList

/**
 * Turns verse markup (see app.bible.core.BibleConverter) into styled, clickable text: `@^` indents
 * the line, footnote markers `@<f`n`@>…@/` and cross-reference markers `@<x`n`@>…@/` become
 * clickable marks, Strong's numbers `@[…@]` become small clickable numbers, other codes are dropped.
 */
object FormattedTextRenderer {

    private const val XREF_MARK = "\u203b"

    /**
     * Renders [text] at the end of [into] (a new builder when null) and returns that builder. With
     * [verseMode] the verse indent (App.verseIndent) comes first. Spans report clicks to [listener]
     * with [position] (the adapter row) and [ari]; [xrefIds] collects the cross-reference ids met.
     */
    @JvmStatic
    fun render(text: String, verseMode: Boolean, into: SpannableStringBuilder?, ari: Int, xrefIds: IntArrayList?,
               listener: StrongsSpan.Listener?, verse: Verse?, position: Int): SpannableStringBuilder {
        val sb = into ?: SpannableStringBuilder()
        val begin = sb.length
        if (verseMode) sb.append(App.verseIndent)
        val color = markerColor()
        var indented = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '@' || i + 1 >= text.length) {
                sb.append(c)
                i++
                continue
            }
            when (text[i + 1]) {
                '^' -> { indented = true; i += 2 }
                '<' -> {
                    val tagEnd = text.indexOf("@>", i + 2)
                    if (tagEnd < 0) { i += 2; continue }
                    val tag = text.substring(i + 2, tagEnd)
                    val close = text.indexOf("@/", tagEnd + 2)
                    val shown = if (close < 0) "" else text.substring(tagEnd + 2, close)
                    i = if (close < 0) tagEnd + 2 else close + 2
                    val id = tag.drop(1).toIntOrNull() ?: 0
                    val start = sb.length
                    when {
                        tag.startsWith("f") -> {
                            if (shown.isEmpty()) appendFootnoteMarker(sb, id, true) else sb.append(shown)
                            sb.setSpan(StrongsSpan(null, color, listener, position, StrongsSpan.SpanType.TYPE_FOOT_NOTE, ari, id), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        tag.startsWith("x") -> {
                            xrefIds?.add(id)
                            sb.append(if (shown.isEmpty()) XREF_MARK else shown)
                            sb.setSpan(StrongsSpan(null, color, listener, position, StrongsSpan.SpanType.TYPE_XREF, ari, id), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        else -> sb.append(shown)
                    }
                }
                '[' -> {
                    val close = text.indexOf("@]", i + 2)
                    val number = text.substring(i + 2, if (close < 0) text.length else close).trim()
                    i = if (close < 0) text.length else close + 2
                    if (number.isNotEmpty()) {
                        val start = sb.length
                        sb.append(number)
                        sb.setSpan(RelativeSizeSpan(0.7f), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        sb.setSpan(StrongsSpan(number, color, listener, position, StrongsSpan.SpanType.TYPE_NOTE_STRONG, ari, -1), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                else -> i += 2
            }
        }
        if (indented && App.indent1 > 0) {
            sb.setSpan(LeadingMarginSpan.Standard(App.indent1), begin, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /** Appends the mark of footnote [id]: a small raised number, or "[id]" when not [raised]. */
    @JvmStatic
    fun appendFootnoteMarker(sb: SpannableStringBuilder, id: Int, raised: Boolean) {
        val start = sb.length
        if (!raised) {
            sb.append("[").append(id.toString()).append("]")
            return
        }
        sb.append(id.toString())
        sb.setSpan(SuperscriptSpan(), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(RelativeSizeSpan(0.7f), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun markerColor(): Int = App.skin.accentColorInt
}
