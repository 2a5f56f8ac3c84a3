/*
 * Top-level helpers that locate a verse from a packed location code and read or write verse
 * annotation rows in SQLite. Highlight rows are matched on five columns (partIndex, bible_name,
 * bookIndex, chapter, verseNum): upsertVerse counts matches through queryHighlights, then updates
 * or inserts. The query helpers catch SQLiteException, print it and return null or 0, so callers
 * must handle those results. getVerseAt moves the shared app navigator before reading, so calling
 * it changes global navigation state.
 */
package app.bible

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.SparseArray

import app.bible.core.BibleConverter

import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.Verse

import ari.AriCodec

/**
 * Splits verseLoc into a book index and chapter with AriCodec, points the navigator at that
 * chapter, then builds the verse: createVerse for password-required bibles, findVerseInChapter
 * otherwise. A null bible or navigator throws.
 */
fun getVerseAt(
    bible: Bible?,
    verseLoc: Int,
): Verse? {
    val bookIndex = AriCodec.bookIndexOf(verseLoc)
    val chapter = AriCodec.chapterOf(verseLoc)
    // Positioning must come first because both lookups below receive this navigator.
    App.instance.navigator!!.setPosition(
        bookIndex.testamentOf(bible),
        bookIndex.toLocalBookIndex(bible),
        chapter
    )
    return if (bible!!.isPasswordRequired()) {
        VerseUtils.createVerse(
            bible,
            App.instance.navigator!!,
            verseLoc,
            true
        )
    } else VerseUtils.findVerseInChapter(
        verseLoc,
        bible,
        App.instance.navigator!!,
        true
    )
}

/**
 * Callable on a null receiver, which counts as empty.
 */
fun <E> SparseArray<E>?.isEmpty(): Boolean {
    return isEmptyArray(this)
}

private fun <E> isEmptyArray(array: SparseArray<E>?): Boolean {
    return array == null || array.size() == 0
}

/**
 * With currentBibleMode this reads at most one indexr_availablity row with a bound parameter.
 * Otherwise it reads up to limit indexr rows, highest weight first, with a default of 8. It
 * returns null on SQLiteException, and the caller owns and must close the cursor.
 */
fun SQLiteDatabase.queryIndex(
    position: Int,
    limit: Int = 8,
    currentBibleMode: Boolean = false
): Cursor? {
    try {
        return if (currentBibleMode)
            this.query(
                "indexr_availablity",
                null,
                "from_end= ?",
                arrayOf(position.toString()),
                null,
                null,
                null,
                "1"
            )
        else this.query(
            "indexr",
            null,
            "from_end = '$position'",
            null,
            null,
            null,
            "weight desc",
            limit.toString()
        )
    } catch (e: SQLiteException) {
        e.printStackTrace()
    }

    return null
}

/**
 * Counts indexr_availablity rows whose from_end matches. A failed query also yields 0, so failure
 * looks the same as no rows.
 */
fun SQLiteDatabase.countIndexEntries(from_end: Int): Int {
    try {
        return DatabaseUtils.queryNumEntries(this, "indexr_availablity", "from_end='$from_end'")
            .toInt()
    } catch (e: SQLiteException) {
        e.printStackTrace()
        return 0
    }

}


/**
 * A limit of 1 or more caps the rows. Zero or a negative limit returns every matching row. It
 * returns null on SQLiteException.
 */
fun SQLiteDatabase.queryHighlights(vers: Verse, limit: Int): Cursor? {
    return try {
        if (limit >= 1) this.query(
            "highlights",
            null,
            "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
            arrayOf(
                vers.partIndex.toString(),
                vers.bibleName,
                vers.bookIndex.toString(),
                vers.chapter.toString(),
                vers.verseNum
            ),
            null,
            null,
            null,
            limit.toString()
        ) else this.query(
            "highlights",
            null,
            "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
            arrayOf(
                vers.partIndex.toString(),
                vers.bibleName,
                vers.bookIndex.toString(),
                vers.chapter.toString(),
                vers.verseNum
            ),
            null,
            null,
            null
        )
    } catch (e: SQLiteException) {
        e.printStackTrace()
        null
    }

}

private fun formatVerseTitle(
    verse: Verse,
    titleFormat: String? = null,
    subTitleFormat: String? = null
): String {
    return buildVerseTitle(verse, titleFormat, subTitleFormat)
}

fun String.stripSpecialCodes(): String =
    BibleConverter.removeSpecialCodes(this, true, null, null)

/**
 * Presence is checked in the highlights table. A match there updates the rows of table with the
 * same five keys. Otherwise a new row is inserted, which also happens when the check query fails
 * and returns null.
 */
fun SQLiteDatabase.upsertVerse(
    table: String, nullColHack: String?,
    vers: Verse
) {
    // A limit of 1 is enough because only whether a row exists matters.
    val cursor: Cursor? = queryHighlights(vers, 1)
    val cnt = cursor?.count ?: 0
    cursor?.close()

    if (cnt > 0) {

        this.update(
            table,
            vers.getContentValue(),
            "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
            arrayOf(
                vers.partIndex.toString(),
                vers.bibleName,
                vers.bookIndex.toString(),
                vers.chapter.toString(),
                vers.verseNum
            )
        )
    } else {
        this.insert(table, nullColHack, vers.getContentValue())
    }

}

/**
 * Overwrites the row whose id equals verseId with the verse's content values. If no row has that
 * id, nothing changes.
 */
fun SQLiteDatabase.updateVerseById(
    table: String,
    nullColHack: String?,
    vers: Verse,
    verseId: Int
) {
    this.update(
        table,
        vers.getContentValue(),
        "id = ?",
        arrayOf(verseId.toString())
    )
}
