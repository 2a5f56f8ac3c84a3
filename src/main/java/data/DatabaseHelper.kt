/*
 * Creates the three tables on first open at version 1. onUpgrade does nothing, so raising the
 * version would leave an existing schema as it is.
 */
package data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The repository database "bibles_db": installed modules, reading plans and their progress. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE modules (id INTEGER PRIMARY KEY, identifier TEXT, name TEXT, title TEXT, " +
                "abbreviation TEXT, description TEXT, subtitle TEXT, region TEXT, entry_key TEXT, " +
                "preset_name TEXT, ord INTEGER DEFAULT 0, path TEXT, status INTEGER DEFAULT 0, modify_time INTEGER DEFAULT 0)"
        )
        // AUTOINCREMENT never reuses the id of a deleted plan. The UNIQUE name is what makes
        // addPlan throw on a duplicate.
        db.execSQL(
            "CREATE TABLE plans (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, title TEXT, " +
                "day_count INTEGER, data BLOB, start_time INTEGER DEFAULT 0, alarm_time INTEGER DEFAULT 0)"
        )
        // The composite key stores each read value once per plan.
        db.execSQL("CREATE TABLE progress (plan_key TEXT, value INTEGER, PRIMARY KEY (plan_key, value))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_NAME = "bibles_db"
    }
}
