package com.raltetra.bible

import androidx.recyclerview.widget.RecyclerView
import app.bible.VerseAdapter
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 18: the start opens the reading screen on a chapter of the default Bible. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensReadingScreenWithDefaultBible() {
        val main = Screens.launchReader()
        assertEquals("Plain Bible", main.navigator.getBible()!!.name)
        val adapter = main.findViewById<RecyclerView>(R.id.verserecycler).adapter as VerseAdapter
        assertTrue(adapter.itemCount > 1)
    }
}
