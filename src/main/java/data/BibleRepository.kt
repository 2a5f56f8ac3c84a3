/*
 * Reads and writes the modules, plans and progress tables through the helper, opening the readable
 * or writable database on each call and closing every cursor with use. Module rows are mapped
 * column by column in toEntry. Plans are found by id or by their unique name. Progress is a set of
 * (plan_key, value) pairs, one per value read. beginBackup closes the database, and endBackup
 * opens it again.
 */
package data

import android.content.ContentValues
import android.database.Cursor
import android.util.Pair
import com.raltetra.bible.model.BibleEntry
import com.raltetra.bible.model.Plan
import yuku.alkitab.util.IntArrayList

/** Installed modules (BibleEntry), reading plans (Plan.PlanRecord) and reading progress. */
class BibleRepository(private val helper: DatabaseHelper) {

    fun getEntries(): List<BibleEntry> {
        val list = ArrayList<BibleEntry>()
        // Rows come back sorted by the ord column, and an empty table gives an empty list.
        helper.readableDatabase.query("modules", null, null, null, null, null, "ord").use { c ->
            while (c.moveToNext()) list.add(toEntry(c))
        }
        return list
    }

    /** The entry whose preset name or name is [name]. */
    fun findEntry(name: String?): BibleEntry? {
        if (name == null) return null
        // If one row has the preset name and another has the name, the first row returned is used,
        // and the query sets no order between them.
        helper.readableDatabase.query(
            "modules", null, "preset_name = ? OR name = ?", arrayOf(name, name), null, null, null
        ).use { c ->
            return if (c.moveToFirst()) toEntry(c) else null
        }
    }

    fun getLastModuleId(): Int {
        // This is the largest stored id, so ids 3 and 7 give 7, not the row count of 2.
        helper.readableDatabase.rawQuery("SELECT MAX(id) FROM modules", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /** With [replace], an entry with the same id is overwritten; otherwise it is kept. */
    fun addModule(entry: BibleEntry, replace: Boolean) {
        // These column names must match the table created in DatabaseHelper and the reads in
        // toEntry. The key is stored as entry_key and the order as ord.
        val values = ContentValues().apply {
            put("id", entry.id)
            put("identifier", entry.identifier)
            put("name", entry.name)
            put("title", entry.title)
            put("abbreviation", entry.abbreviation)
            put("description", entry.description)
            put("subtitle", entry.subtitle)
            put("region", entry.region)
            put("entry_key", entry.key)
            put("preset_name", entry.presetName)
            put("ord", entry.order)
            put("path", entry.path)
            put("status", entry.status)
            put("modify_time", entry.modifyTime)
        }
        // The conflict is on the primary key id. CONFLICT_REPLACE deletes the old row and inserts
        // this one, while CONFLICT_IGNORE leaves the old row and skips the insert.
        helper.writableDatabase.insertWithOnConflict(
            "modules", null, values,
            if (replace) android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE else android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    fun deleteModule(entry: BibleEntry) {
        // Only the id is matched, and the entry's other fields play no part.
        helper.writableDatabase.delete("modules", "id = ?", arrayOf(entry.id.toString()))
    }

    private fun toEntry(c: Cursor): BibleEntry {
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // cursor.
        val e = BibleEntry(c.getString(c.getColumnIndexOrThrow("identifier")))
        e.id = c.getInt(c.getColumnIndexOrThrow("id"))
        e.name = c.getString(c.getColumnIndexOrThrow("name"))
        e.title = c.getString(c.getColumnIndexOrThrow("title"))
        e.abbreviation = c.getString(c.getColumnIndexOrThrow("abbreviation"))
        e.description = c.getString(c.getColumnIndexOrThrow("description"))
        e.subtitle = c.getString(c.getColumnIndexOrThrow("subtitle"))
        e.region = c.getString(c.getColumnIndexOrThrow("region"))
        e.key = c.getString(c.getColumnIndexOrThrow("entry_key"))
        e.presetName = c.getString(c.getColumnIndexOrThrow("preset_name"))
        e.order = c.getInt(c.getColumnIndexOrThrow("ord"))
        e.path = c.getString(c.getColumnIndexOrThrow("path"))
        e.status = c.getInt(c.getColumnIndexOrThrow("status"))
        e.modifyTime = c.getInt(c.getColumnIndexOrThrow("modify_time"))
        return e
    }

    /** The file names of the stored plans. */
    fun getPlanNames(): List<String> {
        val names = ArrayList<String>()
        helper.readableDatabase.query("plans", arrayOf("name"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) names.add(c.getString(0))
        }
        return names
    }

    fun addPlan(name: String, title: String?, dayCount: Int, data: ByteArray) {
        val values = ContentValues().apply {
            put("name", name)
            put("title", title)
            put("day_count", dayCount)
            put("data", data)
        }
        // The name column is UNIQUE, so adding a plan whose name exists throws SQLException.
        // start_time and alarm_time take their default of 0.
        helper.writableDatabase.insertOrThrow("plans", null, values)
    }

    /** Replaces the plan's file; its start and alarm times are kept. */
    fun updatePlan(name: String, title: String?, dayCount: Int, data: ByteArray) {
        val values = ContentValues().apply {
            put("title", title)
            put("day_count", dayCount)
            put("data", data)
        }
        // When no plan has this name, no row changes and nothing is inserted.
        helper.writableDatabase.update("plans", values, "name = ?", arrayOf(name))
    }

    fun getAll(): ArrayList<Plan.PlanRecord> = queryPlans(null, null)

    /** The plans that have been started. */
    fun getActive(): ArrayList<Plan.PlanRecord> = queryPlans("start_time > 0", null)

    fun getPlan(name: String): Plan.PlanRecord? = queryPlans("name = ?", arrayOf(name)).firstOrNull()

    private fun queryPlans(selection: String?, args: Array<String>?): ArrayList<Plan.PlanRecord> {
        val list = ArrayList<Plan.PlanRecord>()
        // The values below are read by position, so the order of this projection must stay in step
        // with the indexes 0 to 5.
        helper.readableDatabase.query(
            "plans", arrayOf("id", "name", "title", "day_count", "start_time", "alarm_time"),
            selection, args, null, null, "id"
        ).use { c ->
            while (c.moveToNext()) {
                val r = Plan.PlanRecord()
                r.id = c.getInt(0)
                // The plan's file name is kept as planCode.
                r.planCode = c.getString(1)
                r.title = c.getString(2)
                r.dayCount = c.getInt(3)
                r.startTime = c.getLong(4)
                r.alarmTime = c.getLong(5)
                list.add(r)
            }
        }
        return list
    }

    /** The plan's file name and content. */
    fun getPlanPair(id: Int): Pair<String, ByteArray>? {
        // Returns null when no plan has this id.
        helper.readableDatabase.query(
            "plans", arrayOf("name", "data"), "id = ?", arrayOf(id.toString()), null, null, null
        ).use { c ->
            return if (c.moveToFirst()) Pair(c.getString(0), c.getBlob(1)) else null
        }
    }

    /** A time of 0 or less marks the plan as not started. */
    fun markStarted(id: Int, time: Long) {
        // Negative times are stored as 0, the same as the default, so getActive's start_time > 0
        // leaves the plan out.
        val values = ContentValues().apply { put("start_time", if (time > 0) time else 0L) }
        helper.writableDatabase.update("plans", values, "id = ?", arrayOf(id.toString()))
    }

    fun setAlarm(record: Plan.PlanRecord, time: Long) {
        // The record is updated in memory before the row, so the caller's copy holds the time even
        // when no row has this id.
        record.alarmTime = time
        val values = ContentValues().apply { put("alarm_time", time) }
        helper.writableDatabase.update("plans", values, "id = ?", arrayOf(record.id.toString()))
    }

    fun getProgressList(planKey: String): IntArrayList {
        val list = IntArrayList()
        // Values come back in ascending order.
        helper.readableDatabase.query(
            "progress", arrayOf("value"), "plan_key = ?", arrayOf(planKey), null, null, "value"
        ).use { c ->
            while (c.moveToNext()) list.add(c.getInt(0))
        }
        return list
    }

    fun setProgress(planKey: String, value: Int, read: Boolean) {
        if (read) {
            val values = ContentValues().apply {
                put("plan_key", planKey)
                put("value", value)
            }
            // The (plan_key, value) primary key makes a second mark of the same value a no-op.
            helper.writableDatabase.insertWithOnConflict(
                "progress", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
            )
        } else {
            // Removes just this pair, and does nothing if it was never marked.
            helper.writableDatabase.delete("progress", "plan_key = ? AND value = ?", arrayOf(planKey, value.toString()))
        }
    }

    fun resetProgress(planKey: String) {
        // Clears every read value of the plan, and the plan row itself stays.
        helper.writableDatabase.delete("progress", "plan_key = ?", arrayOf(planKey))
    }

    /** Closes the database so its file can be copied; the next call opens it again. */
    fun beginBackup() {
        helper.close()
    }

    /** Opens the database again after a backup. */
    fun endBackup() {
        // Reading writableDatabase opens, or creates, the file again. The returned database is not
        // kept.
        helper.writableDatabase
    }
}
