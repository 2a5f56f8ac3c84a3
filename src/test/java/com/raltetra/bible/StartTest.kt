package com.raltetra.bible

import androidx.recyclerview.widget.RecyclerView
import app.bible.VerseAdapter
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

/** Issue 18: the start opens the reading screen on a chapter of the default Bible. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensReadingScreenWithDefaultBible() {
        // Android installs the manifest's content providers at start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        var next = Shadows.shadowOf(launcher).nextStartedActivity
        for (i in 0 until 100) {
            if (next != null) break
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            next = Shadows.shadowOf(launcher).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        for (i in 0 until 20) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertEquals("Plain Bible", main.navigator.getBible()!!.name)
        val adapter = main.findViewById<RecyclerView>(R.id.verserecycler).adapter as VerseAdapter
        assertTrue(adapter.itemCount > 1)
    }
}
