/*
 * Robolectric tests of App.initialize and the app's databases. Each test takes the Robolectric
 * application as App and may first seed preferences, a fonts folder or an old highlights database.
 * It then calls initialize(true) or opens HighlightDatabase and checks the result. The tests cover
 * which bundled Bibles load and which one is current, and that the highlights table and database
 * file exist. They also check that a version-4 highlight row gains its verse number, that a font
 * file is offered with a label, and that the saved Bible and chapter are restored.
 */
package com.raltetra.bible

import android.database.sqlite.SQLiteDatabase
import app.bible.HighlightDatabase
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

        // Sorting makes the check independent of the order in which the Bibles load.
        assertEquals(listOf("Plain Bible", "Simple Bible", "Strongs Bible"), app.bibles.map { it.name }.sorted())
        assertEquals("Plain Bible", app.navigator!!.getBible()!!.name)
        assertEquals("Plain Bible", app.readerState.getBible()!!.name)

        val highlights = app.getAppDatabase().use {
            // sqlite_master lists the schema, so a count of 1 means the highlights table was
            // created.
            rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("highlights")).use { it.count }
        }
        assertEquals(1, highlights)
        assertTrue(app.getDatabaseFile().length() > 0)

        // The verses table names a verse of one of the bundled chapters: "book@chapter@verse".
        val verse = app.getRandomVerse(true)!!
        // The verse text must begin with its verse number and carry more text after it.
        assertTrue(verse.verse.startsWith(verse.verseNum))
        assertTrue(verse.verse.length > verse.verseNum.length)
    }

    /** A highlights table of version 4 with a row whose verse number was never filled in. */
    @Test
    fun upgradeFillsAMissingVerseNumberFromTheVerseText() {
        val app = RuntimeEnvironment.getApplication() as App
        // The databases folder may not exist before the app has opened any database, so it is
        // created first.
        val file = app.getDatabasePath("db.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, partIndex INTEGER, bookIndex INTEGER, " +
                    "chapter INTEGER, verseNum TEXT, verse TEXT, note TEXT, highlight INTEGER DEFAULT 0, bible_name TEXT, " +
                    "time TEXT, title TEXT, col2 TEXT, col3 TEXT, col4 TEXT, col5 TEXT)")
            // The row leaves verseNum out, so it stays null, while the verse text begins with "3".
            it.execSQL("INSERT INTO highlights (partIndex, bookIndex, chapter, verse, highlight, bible_name, time) " +
                    "VALUES (0, 0, 1, '3 And there was light.', 5, 'Plain Bible', '1000')")
            // The file is stamped version 4. Opening it through HighlightDatabase must fill
            // verseNum from the leading number of the verse text, giving "3".
            it.version = 4
        }

        val verseNum = HighlightDatabase(app).use {
            query("highlights", arrayOf("verseNum"), null, null, null, null, null).use { c -> c.moveToFirst(); c.getString(0) }
        }
        assertEquals("3", verseNum)
    }

    @Test
    fun aFontInTheFontsFolderIsOffered() {
        val app = RuntimeEnvironment.getApplication() as App
        // fontsDir is a static field read by reflection, so the test writes into the same folder
        // initialize scans.
        val folder = App::class.java.getDeclaredField("fontsDir").apply { isAccessible = true }.get(null) as File
        folder.mkdirs()
        // The asset is copied in under a .ttf name and overwrites any earlier copy. The offered
        // font's label is that name without its extension.
        File("src/main/assets/fonts/CharterBT").copyTo(File(folder, "Charter.ttf"), true)

        app.initialize(true)

        val font = App.fontMap["Charter.ttf"]!!
        assertEquals("Charter", font.label)
        assertNotNull(font.typeface)
    }

    @Test
    fun savedBibleIsRestoredAtStart() {
        val app = RuntimeEnvironment.getApplication() as App
        // commit() writes at once, so initialize reads the saved Bible and chapter.
        app.pref.edit().putString(App.PREF_LAST_BIBLE, "Simple Bible").putInt(App.PREF_LAST_CHAPTER, 2).commit()

        app.initialize(true)

        assertEquals("Simple Bible", app.readerState.getBible()!!.name)
        assertEquals(2, app.readerState.getChapter())
        // The shared navigator stays on the default Bible.
        assertEquals("Plain Bible", app.navigator!!.getBible()!!.name)
    }
}
