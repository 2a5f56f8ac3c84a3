package com.raltetra.bible

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.fynsystem.amharic_bible.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Issue 15: the reader's settings sheet saves a switch and applies a skin. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openSheet(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.bottuNavBar).selectedItemId = R.id.menu_setting
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return (main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet") as DialogFragment).view!!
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
        assertEquals(redLetter.isChecked, App.instance.pref.getBoolean(App.PREF_RED_LETTER_ON, true))
        assertEquals(redLetter.isChecked, App.isRedLetterOn)

        val skins = sheet.findViewById<LinearLayout>(R.id.themeScrollView)
        val other = App.instance.getSkinMap().values.first { it != App.skin }
        val chip = (0 until skins.childCount).map { skins.getChildAt(it) }
            .first { (it as android.widget.TextView).text == other.name }
        chip.performClick()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(other, App.skin)
        assertEquals(other.name, App.instance.pref.getString(App.PREF_CURRENT_SKIN, null))
        assertNull(main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet")?.takeIf { it.isVisible })
        assertFalse(main.isFinishing)
    }
}
