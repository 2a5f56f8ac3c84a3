package app.bible

import android.graphics.Color
import androidx.core.content.ContextCompat
import graphics.ColorMixer
import app.bible.core.BibleConverter
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App

data class Skin(
    val name: String = "default",
    val textColor: Int = Color.BLACK,
    val searchHighLightColorString: String = "#8dffee00",
    var selectColor: Int = Color.parseColor("#aa1d05"),
    val bgType: BackgroundType = BackgroundType.COLOR,
    val bg: Int = R.color.md_amber_50,
    var accentColorHex: String = "#FFAF0C0C",
    var noteBgColor: Int = Color.parseColor("#6DFFE563"),
    var buttonColor: Int = Color.WHITE,
    var toolBarBG: Int = R.drawable.red_bar,
    var redLetterColor: Int = Color.parseColor("#FF8E0101"), 
    var bottomSheetColor: Int = ContextCompat.getColor(App.appContext, R.color.md_grey_50),
    val selectColorShade: Int = Color.parseColor("#61939CA1"),

    val lightTheme: Boolean = true,

    var toolbarIconColor: Int = Color.WHITE) {


    /**
     * Falls back to md_amber_50 when bg is not a color resource (for example a drawable), because
     * ContextCompat.getColor below needs a color id.
     */
    val resolveBgColor: Int get() {

        return if (App.appContext.resources.getResourceTypeName(bg) == "color") {
            // Resource is a color
            bg
        } else R.color.md_amber_50
    }

    /**
     * Computed once at construction, so later changes to noteBgColor do not update noteBg or
     * noteBgShade.
     */
    val noteBg: Int = ColorMixer.mix(noteBgColor, ContextCompat.getColor(App.appContext, resolveBgColor))

    val noteBgShade: Int = ColorMixer.mix(
        BibleConverter.shade(noteBgColor, 0.3f),
        ContextCompat.getColor(App.appContext, resolveBgColor)
    )

    // Red letter color as it was when the skin was created
    val redLetter: Int = redLetterColor

    val isColorResource: Boolean = App.appContext.resources.getResourceTypeName(bg) == "color"
    val textColorResolved: Int = ColorMixer.mix(
        BibleConverter.shade(textColor, 0.66f),
        ContextCompat.getColor(App.appContext, resolveBgColor)
    )

    private var textColorMuted: Int = textColorResolved
    /**
     * Parsed once at construction. Color.parseColor throws IllegalArgumentException for a
     * malformed hex, and later changes to accentColorHex are not reflected.
     */
    var accentColorInt: Int = Color.parseColor(""+accentColorHex)
    var accentColorSource: Int = Color.parseColor(""+accentColorHex)
    val searchHighlightColorInt = Color.parseColor(searchHighLightColorString)


    /**
     * Uses the same amber fallback as resolveBgColor when bg is not a color resource.
     */
    val accentShade = ColorMixer.mix(BibleConverter.shade(accentColorSource, 0.8f), ContextCompat.getColor(App.appContext, if (isColorResource) bg else R.color.md_amber_50))
}
