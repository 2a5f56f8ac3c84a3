/*
 * Fills a caller-supplied map with sixteen named color skins, each keyed by the same string passed
 * as that skin's first constructor argument. Entries are assigned by key, so an existing entry
 * under one of these names is replaced, other keys are left alone, and the map is never cleared
 * first. Each skin mixes inline ARGB literals, Android Color constants and resource ids from R.
 * barBackground is given a drawable id in some skins and a color id in others, both as plain Int
 * ids. Because the map is a java.util.HashMap, lookups go by name and iteration will not follow
 * the order written here.
 */
package app.bible.core

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import app.bible.BackgroundType
import app.bible.Skin
import com.fynsystem.amharic_bible.R
import java.util.HashMap

/**
 * App themes/skins registration.
 */
class SkinPresets {
    /**
     * registerSkins sits in the companion so callers reach it through the class name with no
     * instance; the class keeps no state, so a call only writes into the map it is given. Teal2,
     * Blue2, Coffee and Night pass isLightTheme = false, while every other skin leaves it to the
     * constructor default. Amber2, Lime2, Teal2, Blue2, Pink, Coffee, White, Grey and Gold pass
     * the same resource id for background and barBackground, so page and bar share one color
     * resource.
     */
    companion object {
        /**
         * Color.parseColor runs during registration and throws IllegalArgumentException on a
         * malformed string, so one bad literal stops every later skin from being added. It accepts
         * #RRGGBB or #AARRGGBB; a value such as #8AF8F681 has alpha 0x8A. accentColor is passed as
         * a string and is not parsed in this function. Night passes its arguments by position, so
         * they must follow the Skin constructor order exactly. context is used only there, to
         * resolve a color resource. Skins that omit the second positional color or backgroundType
         * get the constructor defaults.
         */
        fun registerSkins(skins: HashMap<String, Skin>, context: Context) {
            // Vintage
            skins["Vintage"] = Skin(
                "Vintage", primaryColor = Color.parseColor("#aa1d05"),
                backgroundType = BackgroundType.RESOURCE, background = R.drawable.vintage, accentColor = "#7c4f01",
                barBackground = R.drawable.wood
            )
            // Amber
            skins["Amber"] = Skin("Amber", primaryColor = Color.parseColor("#aa1d05"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_amber_50, accentColor = "#ae2003")
            // Amber2
            skins["Amber2"] = Skin(
                "Amber2", primaryColor = Color.parseColor("#aa1d05"),
                background = R.color.md_amber_50, accentColor = "#ae2003",
                barBackground = R.color.md_amber_50, barTextColor = Color.BLACK
            )
            // Lime
            skins["Lime"] = Skin(
                "Lime", primaryColor = Color.parseColor("#1B5E20"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_lime_theme, accentColor = "#FF2B5000",
                selectionColor = Color.parseColor("#8AF8F681"), barBackground = R.drawable.green_bar
            )
            // Lime2
            skins["Lime2"] = Skin(
                "Lime2", Color.BLACK, primaryColor = Color.parseColor("#8AF8F681"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_lime_theme, accentColor = "#FF2C4601",
                selectionColor = Color.parseColor("#8AC7F18C"), barBackground = R.color.md_lime_theme, barTextColor = Color.BLACK
            )
            // Teal
            skins["Teal"] = Skin(
                "Teal", primaryColor = Color.parseColor("#019063"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_teal_theme, accentColor = "#FF103F31",
                selectionColor = Color.parseColor("#ABA2E4DA"), barBackground = R.drawable.teal_bar
            )
            // Teal2
            skins["Teal2"] = Skin(
                "Teal2", Color.LTGRAY, primaryColor = Color.parseColor("#019063"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_teal_1000, accentColor = "#FFFAC31C",
                selectionColor = Color.parseColor("#6D68AA73"), barBackground = R.color.md_teal_1000,
                highlightColor = Color.parseColor("#FFF9A342"), isLightTheme = false
            )
            // Blue
            skins["Blue"] = Skin(
                "Blue", primaryColor = Color.parseColor("#056d99"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_blue_theme, accentColor = "#024564",
                selectionColor = Color.parseColor("#8A96DDE4"), barBackground = R.drawable.blue_bar
            )
            // Blue2
            skins["Blue2"] = Skin(
                "Blue2", Color.LTGRAY, primaryColor = Color.parseColor("#056d99"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_light_blue_1900, accentColor = "#FFAAE2FC",
                selectionColor = Color.parseColor("#8A447D96"), barBackground = R.color.md_light_blue_1900,
                highlightColor = Color.parseColor("#FFF9A342"), isLightTheme = false
            )
            // Pink
            skins["Pink"] = Skin(
                "Pink", primaryColor = Color.parseColor("#FFbE5aa4"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_pink_theme, accentColor = "#FFA0545F",
                selectionColor = Color.parseColor("#8AF1C6CC"), barBackground = R.color.md_pink_theme,
                barTextColor = Color.BLACK
            )
            // Coffee
            skins["Coffee"] = Skin(
                "Coffee", Color.WHITE, primaryColor = Color.parseColor("#FFB47D73"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_coffee_bar, accentColor = "#FFFAC09C",
                selectionColor = Color.parseColor("#AB8B604A"), barBackground = R.color.md_coffee_bar,
                highlightColor = Color.parseColor("#FFFEE66E"), isLightTheme = false
            )
            // White
            skins["White"] = Skin(
                "White", primaryColor = Color.parseColor("#d34102"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_white_100, accentColor = "#FF7E0A0A",
                barBackground = R.color.md_white_100,
                barTextColor = Color.BLACK
            )
            // Grey
            skins["Grey"] = Skin(
                "Grey", Color.parseColor("#FF292929"), primaryColor = Color.parseColor("#d34102"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_grey_theme, accentColor = "#000000",
                selectionColor = Color.parseColor("#8AFFFFF1"), barBackground = R.color.md_grey_theme,
                barTextColor = Color.BLACK
            )
            // Antique
            skins["Antique"] = Skin(
                "Antique", primaryColor = Color.parseColor("#d34102"),
                backgroundType = BackgroundType.COLOR, background = R.color.md_white_100, accentColor = "#aa6d02",
                barBackground = R.drawable.wood
            )
            // Gold
            skins["Gold"] = Skin(
                "Gold", primaryColor = Color.parseColor("#d34102"),
                backgroundType = BackgroundType.COLOR, background = R.color.gold_theme, accentColor = "#FF942F01",
                barBackground = R.color.gold_theme,
                dividerColor = Color.parseColor("#58878786"), barTextColor = Color.parseColor("#FF584D3C")
            )
            // Night
            skins["Night"] = Skin(
                "Night", ContextCompat.getColor(context, R.color.md_grey_300),"#afff8800", Color.parseColor("#edddc814"),BackgroundType.COLOR,
                R.color.md_grey_850, "#dda814",
                Color.parseColor("#FF474747"), Color.GRAY, R.drawable.black_bar,
                Color.parseColor("#F57F17"), Color.GRAY, isLightTheme = false
            )
        }
    }
}
