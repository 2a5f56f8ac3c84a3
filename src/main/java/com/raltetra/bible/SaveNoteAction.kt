/*
 * Writes a verse, including its note, into the "highlights" table with upsertVerse when called
 * with a database, then shows a short confirmation toast and returns it.
 */
package com.raltetra.bible

import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import app.bible.upsertVerse

class SaveNoteAction(
        private val verse: Verse,
        private val activity: NoteActivity
) : Function1<SQLiteDatabase, Toast> {
    override operator fun invoke(db: SQLiteDatabase): Toast {
        db.upsertVerse("highlights", null, verse)

        val savedToast = Toast.makeText(activity, "successfully saved", Toast.LENGTH_SHORT)
                .apply { show() }

        return savedToast
    }
}
