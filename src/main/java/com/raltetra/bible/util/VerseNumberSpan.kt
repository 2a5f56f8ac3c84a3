/*
 * Span that scales text through RelativeSizeSpan, then sets the paint color, fake bold and
 * underline on the same draw state.
 */
package com.raltetra.bible.util

import android.text.TextPaint
import android.text.style.RelativeSizeSpan

class VerseNumberSpan(
    private val color: Int,
    private val size: Float,
    private val bold: Boolean = false,
    private val underline: Boolean = false
) : RelativeSizeSpan(size) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)  // applies size
        ds.color = color
        ds.isFakeBoldText = bold
        ds.isUnderlineText = underline
    }
}
