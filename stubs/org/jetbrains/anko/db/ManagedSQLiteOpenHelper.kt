// Stand-in for Anko's ManagedSQLiteOpenHelper (anko-sqlite, not served by any registry): only the
// members this app calls. use { } opens the database, runs the block on it and closes it again once
// no other use { } block is running.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0
    private var database: SQLiteDatabase? = null

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        return database ?: writableDatabase.also { database = it }
    }

    @Synchronized
    private fun closeDatabase() {
        openCount--
        if (openCount == 0) {
            database?.close()
            database = null
        }
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }
}
