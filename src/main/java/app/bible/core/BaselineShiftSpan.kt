/*
 * Raises text by a fraction of its ascent, which is negative, in both drawing and measuring, so
 * layout matches what is drawn.
 */
package app.bible.core

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class BaselineShiftSpan(private val divisor: Float) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.baselineShift += (textPaint.ascent() / (2 * divisor)).toInt()
    }
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.baselineShift += (textPaint.ascent() / (2 * divisor)).toInt()
    }
}
