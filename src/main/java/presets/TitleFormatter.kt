package presets

import android.graphics.Color
import androidx.annotation.DrawableRes
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.DrawingItem

/**
 * Text and stroke colours that read well on each built-in background of the verse image: light
 * backgrounds get dark text with a white stroke, every other background white text with a black
 * stroke.
 */
class TitleFormatter private constructor() {

    class TitleOptions(val textColor: Int, val strokeColor: Int) {
        fun applyTo(items: ArrayList<DrawingItem>?) {
            items?.forEach {
                it.textColor = textColor
                it.borderColor = strokeColor
            }
        }
    }

    private val onDark = TitleOptions(Color.WHITE, Color.BLACK)
    private val onLight = TitleOptions(Color.parseColor("#212121"), Color.WHITE)
    private val lightBackgrounds = setOf(R.drawable.header_three, R.drawable.header_seven)

    fun optionsFor(@DrawableRes resId: Int): TitleOptions {
        return if (resId in lightBackgrounds) onLight else onDark
    }

    companion object {
        private val instance = TitleFormatter()

        @JvmStatic
        fun getInstance(): TitleFormatter = instance
    }
}
