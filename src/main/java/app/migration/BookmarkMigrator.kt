/*
 * Reads every legacy bookmark row by column name and builds a Verse from it, with its note and a
 * fixed highlight colour. Each Verse is upserted into highlights, then the legacy database is
 * closed and deleted.
 */
package app.migration

import android.content.Context
import android.graphics.Color
import android.util.Log
import app.bible.extractVerseNumber
import app.bible.getAppDatabase
import app.bible.upsertVerse
import com.raltetra.bible.Verse

// Copies the old bookmarks into the highlights table, then deletes the old database.
fun migrate(appContext: Context) {

    // Once BookMarkDB is deleted at the end, later calls return here and do nothing.
    if (!appContext.getDatabasePath("BookMarkDB").exists()) return

    val oldDB = BookmarkDatabase(appContext).also { it.open() }

    val cursor = oldDB.query()
    cursor?.apply {
        if (moveToFirst()) {
            do {
                val language = getInt(getColumnIndex("Language"))
                val verseNr = getString(getColumnIndex("Verse")).extractVerseNumber()
                val text = getString(getColumnIndex("Verse"))
                val chapter = getInt(getColumnIndex("Chapter"))
                val bookPos = getInt(getColumnIndex("BookPosition"))
                val biblePos = getInt(getColumnIndex("BiblePart"))
                // A language of 0 selects the first translation name; any other value becomes King
                // James Version.
                val translation = if (language == 0) "አማርኛ 1954" else "King James Version"
                val bookName = getString(getColumnIndex("BookName"))
                val verse = Verse(verseNr,text, chapter, false, bookPos, biblePos, translation, bookName)
                    .apply {
                        note = getString(getColumnIndex("Notes"))
                        highlightColor = Color.parseColor("#76ffd621")
                    }
                // use closes the app database after each row, so a fresh handle is opened per
                // verse.
                appContext.getAppDatabase().use {
                    upsertVerse("highlights", null, verse)
                }
                Log.d("MigrateTool", "adding verse ${verse.verse}")
            } while (moveToNext())
        }
        close()
    }
    oldDB.close()
    appContext.deleteDatabase("BookMarkDB")
}
