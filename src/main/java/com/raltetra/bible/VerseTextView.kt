package com.raltetra.bible

import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.MotionEvent
import com.raltetra.bible.widgets.MultiHighlightTextView

/**
 * A text view for verse text that may carry clickable spans (Strong's links, note and footnote
 * markers) and highlight spans, which [MultiHighlightTextView] draws.
 */
class VerseTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MultiHighlightTextView(context, attrs) {

    /**
     * A touch on a link's text runs that link when the finger lifts on it. Any other touch is left
     * to the plain text view, so on a verse row it reaches the row (a tap selects the verse).
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val link = linkAt(event) ?: return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) link.onClick(this)
        return true
    }

    /** The link under the touch, or null when the touch is off the text or on plain text. */
    private fun linkAt(event: MotionEvent): ClickableSpan? {
        val spanned = text as? Spanned ?: return null
        val layout = layout ?: return null
        val x = event.x - totalPaddingLeft + scrollX
        val y = event.y.toInt() - totalPaddingTop + scrollY
        if (y < 0 || y >= layout.height) return null
        val line = layout.getLineForVertical(y)
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        // The nearest character boundary to x; the character under x is the one left of it when
        // the boundary lies right of x.
        var offset = layout.getOffsetForHorizontal(line, x)
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > x) offset--
        return spanned.getSpans(offset, minOf(offset + 1, spanned.length), ClickableSpan::class.java).firstOrNull()
    }

    /**
     * Drops the text, and with it the spans and the listeners they hold, when the view is recycled
     * or its screen is destroyed.
     */
    fun release() {
        text = null
    }
}
