package com.raltetra.bible

import app.bible.getAppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun initializeLoadsBundledBiblesAndDatabases() {
        val app = RuntimeEnvironment.getApplication() as App
        app.initialize(true)

        assertEquals(listOf("Plain Bible", "Simple Bible", "Strongs Bible"), app.bibles.map { it.name }.sorted())
        assertEquals("Plain Bible", app.navigator!!.getBible()!!.name)
        assertEquals("Plain Bible", app.readerState.getBible()!!.name)

        val highlights = app.getAppDatabase().use {
            rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("highlights")).use { it.count }
        }
        assertEquals(1, highlights)
        assertTrue(app.getDatabaseFile().length() > 0)

        // The verses table names a verse of one of the bundled chapters: "book@chapter@verse".
        val verse = app.getRandomVerse(true)!!
        assertTrue(verse.verse.startsWith(verse.verseNum))
        assertTrue(verse.verse.length > verse.verseNum.length)
    }

    @Test
    fun aFontInTheFontsFolderIsOffered() {
        val app = RuntimeEnvironment.getApplication() as App
        val folder = App::class.java.getDeclaredField("fontsDir").apply { isAccessible = true }.get(null) as File
        folder.mkdirs()
        File("src/main/assets/fonts/CharterBT").copyTo(File(folder, "Charter.ttf"), true)

        app.initialize(true)

        val font = App.fontMap["Charter.ttf"]!!
        assertEquals("Charter", font.label)
        assertNotNull(font.typeface)
    }

    @Test
    fun savedBibleIsRestoredAtStart() {
        val app = RuntimeEnvironment.getApplication() as App
        app.pref.edit().putString(App.PREF_LAST_BIBLE, "Simple Bible").putInt(App.PREF_LAST_CHAPTER, 2).commit()

        app.initialize(true)

        assertEquals("Simple Bible", app.readerState.getBible()!!.name)
        assertEquals(2, app.readerState.getChapter())
        // The shared navigator stays on the default Bible.
        assertEquals("Plain Bible", app.navigator!!.getBible()!!.name)
    }
}
