/*
 * Checks the app's start. Launcher leads to the reading screen, showing the default Bible with
 * more than one row, and on API 28 Launcher asks for the storage permission.
 */
package com.raltetra.bible

import android.Manifest
import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import app.bible.VerseAdapter
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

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

    @Test
    fun launcherAsksForStorageUpToApi28() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by the whole test run. Setting it to P makes Launcher
        // see API 28, and the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
            Screens.idle(300)
            val asked = shadowOf(launcher).lastRequestedPermission
            assertNotNull(asked)
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
