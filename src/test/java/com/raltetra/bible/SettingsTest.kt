/*
 * Each test opens the reader's settings bottom sheet from the bottom navigation and finds it by
 * its fragment tag. The first test drags the font-size and line-spacing bars with touch events,
 * closes the sheet by tapping outside it and checks every visible verse row. The second recreates
 * the screen while the sheet is open. The third toggles the red-letter switch and picks another
 * skin, then checks the preferences and the App fields they feed.
 */
package com.raltetra.bible

import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Issues 15 and 23: the reader's settings sheet saves a switch, applies a skin, and restyles the open chapter. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * 100 ms of main-looper time lets the tap's fragment transaction run. The !! fails the test if
     * the sheet has no view by then.
     */
    private fun openSheet(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.bottuNavBar).findViewById<View>(R.id.menu_setting).performClick()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return (main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet") as DialogFragment).view!!
    }

    /** Drags the bar's thumb from where it stands to [progress]. */
    private fun drag(bar: SeekBar, progress: Int) {
        // Maps a progress value to the thumb's x position along the track between the paddings.
        // For example, a bar 300 px wide with 20 px padding on each side and a max of 20 puts
        // progress 11 at 20 + 260 × 11 / 20 = 163.
        val xOf = { p: Int -> bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * p / bar.max.toFloat() }
        val t = SystemClock.uptimeMillis()
        // The press starts where the thumb stands, then moves and lifts at the target, and all
        // three events share one timestamp.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to xOf(bar.progress), MotionEvent.ACTION_MOVE to xOf(progress), MotionEvent.ACTION_UP to xOf(progress))) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        }
    }

    @Test
    fun fontSizeAndSpacingBarsRestyleTheOpenChapterWhenTheSheetCloses() {
        val main = Screens.launchReader()
        // A function rather than a list, so the rows are read again after the sheet closes, from
        // whatever children the list holds then.
        val rows = {
            val list = main.findViewById<RecyclerView>(R.id.verserecycler)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.verseText) }
        }
        val before = rows().first().textSize

        val sheet = openSheet(main)
        val fontBar = sheet.findViewById<SeekBar>(R.id.fontSizeSB)
        // The sheet opens at progress 8, the stored size these expectations start from.
        assertEquals(8, fontBar.progress)
        drag(fontBar, 11)
        drag(sheet.findViewById(R.id.lineSpace), 5)
        val dialog = (main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet") as DialogFragment).dialog!!
        // Tapping outside the sheet closes it, which is when the test expects the open chapter to
        // be restyled.
        dialog.findViewById<View>(com.google.android.material.R.id.touch_outside).performClick()
        Screens.idle(300)

        // The test expects progress 11 to give 21sp text and line-space progress 5 to give a
        // multiplier of 1.5, compared in pixels for the screen's density.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21f, main.resources.displayMetrics)
        // Stops a restyle that leaves the size unchanged from passing by accident.
        assertTrue(size > before)
        // Without this, the loop below would pass on an empty list.
        assertTrue(rows().isNotEmpty())
        for (row in rows()) {
            assertEquals(size, row.textSize, 0.01f)
            assertEquals(1.5f, row.lineSpacingMultiplier, 0.001f)
        }
    }

    @Test
    fun sheetOpenWhenTheScreenIsRecreatedClosesAndTheReaderStays() {
        App.instance.ensureInitialized()
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        openSheet(screen.get())
        screen.recreate()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // After recreate the sheet is gone rather than restored, and the reader is not finishing.
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("settings_bottom_sheet"))
        assertFalse(screen.get().isFinishing)
    }

    @Test
    fun switchIsSavedAndSkinChoiceRestylesTheReader() {
        App.instance.ensureInitialized()
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

        val sheet = openSheet(main)
        val redLetter = sheet.findViewById<SwitchCompat>(R.id.toggle_red_letter)
        redLetter.isChecked = !redLetter.isChecked
        // The switch writes the preference at once; true is only the default used when nothing is
        // stored.
        assertEquals(redLetter.isChecked, App.instance.pref.getBoolean(App.PREF_RED_LETTER_ON, true))
        assertEquals(redLetter.isChecked, App.isRedLetterOn)

        val skins = sheet.findViewById<LinearLayout>(R.id.themeScrollView)
        // Any skin other than the current one, so the click has a change to make.
        val other = App.instance.getSkinMap().values.first { it != App.skin }
        val chip = (0 until skins.childCount).map { skins.getChildAt(it) }
            .first { (it as android.widget.TextView).text == other.name }
        chip.performClick()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(other, App.skin)
        assertEquals(other.name, App.instance.pref.getString(App.PREF_CURRENT_SKIN, null))
        // The sheet may still be in the fragment manager, but it must not be visible.
        assertNull(main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet")?.takeIf { it.isVisible })
        assertFalse(main.isFinishing)
    }
}
