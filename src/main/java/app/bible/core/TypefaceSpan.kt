/*
 * Span that swaps the paint's typeface for the one given at construction, so covered text is both
 * measured and drawn with it; a null draw paint is skipped.
 */
package app.bible.core

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(typeface: Typeface) : MetricAffectingSpan() {
    private val typeface: Typeface = typeface

    /**
     * Applies the [Typeface] to a [Paint].
     */
    private fun applyTypeface(paint: Paint) {
        paint.setTypeface(typeface)
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.let { applyTypeface(it) }
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }
}
