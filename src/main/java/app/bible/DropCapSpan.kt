package app.bible

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

/**
 * Indents the first [lines] lines of a verse by [margin] pixels, leaving room for the large chapter
 * number drawn beside them (the drop cap); later lines start at the edge.
 */
class DropCapSpan(private val lines: Int, private val margin: Int) : LeadingMarginSpan.LeadingMarginSpan2 {

    override fun getLeadingMarginLineCount(): Int = lines

    override fun getLeadingMargin(first: Boolean): Int = if (first) margin else 0

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
    }
}
