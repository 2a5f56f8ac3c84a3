package ui

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Drawable helpers of the reading screen. */
object DimensionUtils {

    /** Tints the drawable (when there is one) with the colour. */
    fun tint(drawable: Drawable?, color: Int) {
        if (drawable != null) DrawableCompat.setTint(drawable.mutate(), color)
    }
}
