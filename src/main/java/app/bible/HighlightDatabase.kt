/*
 * Opens the highlights database through Anko's ManagedSQLiteOpenHelper at version 5 and migrates
 * older versions in onUpgrade. onCreate creates nothing, so the highlights table must already
 * exist. obtain keeps one instance built on the application context.
 */
package app.bible

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.raltetra.bible.Verse
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class HighlightDatabase(ctx: Context):
        ManagedSQLiteOpenHelper(ctx, "db.db", null, 5) {


    override fun onCreate(db: SQLiteDatabase) {
    }



    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases older than version 3 lack the verseNum column; after this step, existing rows
        // hold its empty default.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE highlights ADD COLUMN verseNum INTEGER DEFAULT ''")
        }
        // Below version 5, every row is read back into a Verse. A row whose verseNum is null or
        // empty gets a number derived from its verse text by extractVerseNumber, written back by
        // id; rows that already have a number are left unchanged.
        if (oldVersion < 5) {
            // use closes the cursor, and an empty table returns at once.
            db.query("highlights", null, null, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                do {

                    val verseNum: String = cursor.getString(cursor.getColumnIndex("verseNum")) ?: ""
                    val verseBody: String = cursor.getString(cursor.getColumnIndex("verse"))
                    val chapter = cursor.getInt(cursor.getColumnIndex("chapter"))
                    val bookIndex = cursor.getInt(cursor.getColumnIndex("bookIndex"))
                    val partIndex = cursor.getInt(cursor.getColumnIndex("partIndex"))
                    val bibleName = cursor.getString(cursor.getColumnIndex("bible_name"))
                    val column2 = cursor.getString(cursor.getColumnIndex("col2"))

                    val ann = Verse(verseNum, verseBody, chapter, true,
                        bookIndex, partIndex, bibleName, column2)
                    ann.highlightColor = cursor.getInt(cursor.getColumnIndex("highlight"))
                    ann.note = cursor.getString(cursor.getColumnIndex("note"))
                    ann.titleCategory = cursor.getString(cursor.getColumnIndex("title"))
                    // The time column is read as text and must parse as a Long; otherwise toLong
                    // throws and the upgrade fails.
                    val timeString: String = cursor.getString(cursor.getColumnIndex("time"))

                    ann.dateAdded = timeString.toLong()

                    if (ann.verseNum.isNullOrEmpty()) {
                        ann.verseNum = ann.verse.extractVerseNumber()

                        val id = cursor.getInt(cursor.getColumnIndex("id"))

                        // update
                        db
                            .updateVerseById("highlights", null, ann, id)
                    }


                } while (cursor.moveToNext())

            }

        }
    }

    companion object {
        private var instance: HighlightDatabase? = null
        @Synchronized
        fun obtain(ctx: Context):HighlightDatabase {
            if (instance == null) {
                val appCtx = ctx.applicationContext
                instance = HighlightDatabase(appCtx)
            }
            return instance!!
        }

    }

}
