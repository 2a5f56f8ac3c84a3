/*
 * Describes a visual theme as colors and resource ids, then derives blended colors from them when
 * it is built. The derived values composite a shaded or translucent color over the background
 * color resource, falling back to md_amber_50 when background is not a color resource. They are
 * computed once from the constructor values, so later changes to the var properties do not update
 * them.
 */
package app.bible

import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import app.bible.core.BibleConverter
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App

data class Skin(
    val name: String = "default",
    val textColor: Int = Color.BLACK,
    val searchHighLightColorString: String = "#8dffee00",
    var primaryColor: Int = Color.parseColor("#aa1d05"),
    val backgroundType: BackgroundType = BackgroundType.COLOR,
    val background: Int = R.color.md_amber_50,
    var accentColor: String = "#FFAF0C0C",
    var noteBgColor: Int = Color.parseColor("#6DFFE563"),
    var buttonColor: Int = Color.WHITE,
    var barBackground: Int = R.drawable.red_bar,
    var redLetterColor: Int = Color.parseColor("#FF8E0101"), 
    var bottomSheetColor: Int = ContextCompat.getColor(App.instance, R.color.md_grey_50),
    val selectionColor: Int = Color.parseColor("#61939CA1"),

    val isLightTheme: Boolean = true,

    var barTextColor: Int = Color.WHITE,
    val highlightColor: Int = Color.parseColor(searchHighLightColorString),
    val dividerColor: Int = Color.LTGRAY) {


    /**
     * Returns a color resource id, not a color: background itself when it names a color resource,
     * otherwise md_amber_50. For example, a drawable id yields md_amber_50.
     */
    val resolveBgColor: Int get() {

        return if (App.instance.resources.getResourceTypeName(background) == "color") {
            // Resource is a color
            background
        } else R.color.md_amber_50
    }

    val noteBg: Int = ColorUtils.compositeColors(noteBgColor, ContextCompat.getColor(App.instance, resolveBgColor))

    val noteBgShade: Int = ColorUtils.compositeColors(
        BibleConverter.shade(noteBgColor, 0.3f),
        ContextCompat.getColor(App.instance, resolveBgColor)
    )

    // Red letter color as it was when the skin was created
    val redLetter: Int = redLetterColor

    /**
     * Same test as resolveBgColor, stored once; accentShade uses it to choose its base color.
     */
    val isColorResource: Boolean = App.instance.resources.getResourceTypeName(background) == "color"
    val textColorResolved: Int = ColorUtils.compositeColors(
        BibleConverter.shade(textColor, 0.66f),
        ContextCompat.getColor(App.instance, resolveBgColor)
    )

    var textColorMuted: Int = textColorResolved
    /**
     * accentColorInt and accentColorSource start equal, and accentShade is built from
     * accentColorSource only.
     */
    var accentColorInt: Int = Color.parseColor(""+accentColor)
    var accentColorSource: Int = Color.parseColor(""+accentColor)
    val searchHighlightColorInt = Color.parseColor(searchHighLightColorString)


    val accentShade = ColorUtils.compositeColors(BibleConverter.shade(accentColorSource, 0.8f), ContextCompat.getColor(App.instance, if (isColorResource) background else R.color.md_amber_50))
}
