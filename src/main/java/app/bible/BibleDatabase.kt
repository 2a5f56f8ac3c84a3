/*
 * Keeps one process-wide SQLiteOpenHelper, built over BibleDatabaseContext, and lets callers of
 * use share a single readable handle through a reference count. The first acquire opens the
 * database and the last release closes it. onCreate and onUpgrade do nothing, so no schema is
 * created here.
 */
package app.bible

import android.content.Context
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.raltetra.bible.App
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class BibleDatabase(ctx: Context) :
        SQLiteOpenHelper(BibleDatabaseContext(ctx), App.DATABASE_NAME, null, 1) {

    private var databaseFile: File? = null

    private var database: SQLiteDatabase? = null

    /**
     * Number of use calls in progress; the handle stays open while it is above zero.
     */
    private val openCount: AtomicInteger = AtomicInteger()

    @Synchronized
    private fun release() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            database?.close()
        }
    }

    @Synchronized
    private fun acquire(): SQLiteDatabase? {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            database = try {
                readableDatabase
            } catch (ex: SQLiteCantOpenDatabaseException) {
                ex.printStackTrace()
                null
            }
        }
        return database
    }

    /**
     * Runs f with the shared handle and returns its result, or null when the database cannot be
     * opened. release runs in finally, so the count drops even when f throws or opening fails, and
     * a later call tries to open again.
     */
    fun <T> use(f: (SQLiteDatabase) -> T): T? {
        var db: SQLiteDatabase? = null
        return try {
            db = acquire()
             if (db != null) f(db) else null
        } finally {
            release()
        }
    }

    override fun getDatabaseName(): String {
        return databaseFile?.name ?: ""
    }


    override fun onCreate(db: SQLiteDatabase) {


    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    companion object {
        // Singleton instance
        private var instance: BibleDatabase? = null

        @Synchronized
        fun obtain(ctx: Context): BibleDatabase {
            if (instance == null) {
                val appContext = ctx.applicationContext
                instance = BibleDatabase(appContext)
            }
            return instance!!
        }
    }


}
