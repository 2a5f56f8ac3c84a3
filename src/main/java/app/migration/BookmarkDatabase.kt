package app.migration

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** The bookmarks database of earlier versions of the app ("BookMarkDB"), read once by migrate. */
class BookmarkDatabase(private val context: Context) {
    private var db: SQLiteDatabase? = null

    fun open() {
        db = SQLiteDatabase.openDatabase(context.getDatabasePath("BookMarkDB").path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /** Every bookmark row: Language, Verse, Chapter, BookPosition, BiblePart, BookName, Notes. */
    fun query(): Cursor? = db?.query("Bookmarks", null, null, null, null, null, null)

    fun close() {
        db?.close()
    }
}
