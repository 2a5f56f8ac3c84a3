// Stand-in for Anko's SQL table helpers (anko-sqlite, not served by any registry): only the members
// this app calls: createTable, SqlType (INTEGER, TEXT, SqlType.create) and the DEFAULT modifier.
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

/** A column definition: a type name plus any modifiers, as written after the column name. */
class SqlType private constructor(val name: String, val modifier: String?) {
    fun render(): String = if (modifier == null) name else "$name $modifier"

    operator fun plus(m: SqlTypeModifier): SqlType =
        SqlType(name, if (modifier == null) m.modifier else "$modifier ${m.modifier}")

    companion object {
        fun create(name: String): SqlType = SqlType(name, null)
    }
}

class SqlTypeModifier(val modifier: String)

val INTEGER: SqlType = SqlType.create("INTEGER")
val TEXT: SqlType = SqlType.create("TEXT")

fun DEFAULT(value: String): SqlTypeModifier = SqlTypeModifier("DEFAULT $value")

/** CREATE TABLE [tableName] with one column per pair, in the order given. */
fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escapedName = tableName.replace("`", "``")
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNotExistsText `$escapedName`(", ")") { (col, type) ->
        "$col ${type.render()}"
    })
}
