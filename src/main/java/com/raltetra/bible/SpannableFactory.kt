/*
 * Returns a Spannable source itself instead of a copy; other sources get the default wrapping.
 */
package com.raltetra.bible

import android.text.Spannable

class SpannableFactory() : Spannable.Factory() {
    override fun newSpannable(source: CharSequence?): Spannable {
        return if (source is Spannable) source else super.newSpannable(source)
    }

}
