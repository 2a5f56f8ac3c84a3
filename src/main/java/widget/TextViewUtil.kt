package widget

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat

/** Colouring helpers for the reading screen's labels and bars. */
object TextViewUtil {

    /** Sets the text colour and tints the compound drawables with it. */
    fun tintText(textView: TextView, color: Int) {
        textView.setTextColor(color)
        setDrawableTint(textView, color)
    }

    /** Tints the compound drawables of the text view. */
    fun setDrawableTint(textView: TextView, color: Int) {
        TextViewCompat.setCompoundDrawableTintList(textView, ColorStateList.valueOf(color))
    }

    /** Tints the background of the view. */
    fun tintBackground(view: View, color: Int) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }
}
