/*
 * Wraps a Context so that any SQLite database opened through it, under any name, resolves to the
 * app's one database file. That file is opened read-write with write-ahead logging.
 */
package app.bible

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase

import com.raltetra.bible.App

import java.io.File

class BibleDatabaseContext(context: Context) : ContextWrapper(context) {
    // Every database name resolves to the app's own database file
    override fun getDatabasePath(name: String?): File {
        return App.instance.getDatabaseFile()
    }

    /**
     * Both overloads ignore name and mode. Without CREATE_IF_NECESSARY, openDatabase fails when
     * the file does not exist.
     */
    override fun openOrCreateDatabase(name: String?, mode: Int, factory: SQLiteDatabase.CursorFactory?): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(getDatabasePath(name).path, factory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING)
    }

    override fun openOrCreateDatabase(name: String?, mode: Int, factory: SQLiteDatabase.CursorFactory?,
                                      errorHandler: DatabaseErrorHandler?): SQLiteDatabase {
        // Same as the overload above, but passes errorHandler through to openDatabase.
        return SQLiteDatabase.openDatabase(getDatabasePath(name).path, factory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING, errorHandler)
    }
}
