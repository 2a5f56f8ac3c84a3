package com.raltetra.bible

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view for verse text that may carry clickable spans (Strong's links).
 */
class VerseTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Drops the text, and with it the spans and the listeners they hold, when the view is recycled
     * or its screen is destroyed.
     */
    fun release() {
        text = null
    }
}
