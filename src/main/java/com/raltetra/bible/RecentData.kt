/*
 * Holds one recently read location (bible, book, chapter, and verse, part and book indexes) and
 * maps it to and from a database row. toContentValues writes six columns under the private
 * column-name constants, and fromCursor reads the same six back by name. The companion's getter
 * functions expose those names so code elsewhere can build matching queries. Equality and hashing
 * cover all six fields.
 */
package com.raltetra.bible

import android.content.ContentValues
import android.database.Cursor

class RecentData(
        val bibleName: String,
        val bookName: String,
        var verseIndex: Int,
        val chapter: Int,
        val partIndex : Int,
        val bookIndex : Int
)
{
    /**
     * Built once at construction from immutable fields only, so later changes to verseIndex never
     * show here; e.g. book "John", chapter 3, bible "X" gives "John 3 [X]".
     */
    private val toStr = "$bookName $chapter [${bibleName}]"



    /**
     * Keys must stay identical to the ones fromCursor reads, or a stored row will not round-trip.
     */
    fun toContentValues(): ContentValues = ContentValues().apply {
        put(DB_BOOK, bookName)
        put(DB_BIBLE, bibleName)
        put(DB_CHAPTER, chapter)
        put (DB_VERSE_INDEX, verseIndex)
        put (DB_PART_INDEX, partIndex)
        put(DB_BOOK_INDEX, bookIndex)
    }

    override fun toString(): String = toStr

    /**
     * Includes the mutable verseIndex, so changing it changes both equality and hashCode for an
     * existing instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecentData) return false

        if (bibleName != other.bibleName) return false
        if (bookName != other.bookName) return false
        if (verseIndex != other.verseIndex) return false
        if (chapter != other.chapter) return false
        if (partIndex != other.partIndex) return false
        if (bookIndex != other.bookIndex) return false

        return true
    }

    /**
     * Standard 31-multiplier combination over the same six fields equals compares; Int overflow
     * simply wraps, which keeps it consistent.
     */
    override fun hashCode(): Int {
        var result = bibleName.hashCode()
        result = 31 * result + bookName.hashCode()
        result = 31 * result + verseIndex
        result = 31 * result + chapter
        result = 31 * result + partIndex
        result = 31 * result + bookIndex
        return result
    }

    companion object {

        private const val DB_BOOK = "book_name"
        private const val DB_BIBLE = "bible_name"
        private const val DB_VERSE_INDEX = "verse_index"
        private const val DB_PART_INDEX = "part_index"
        private const val DB_CHAPTER = "chapter"
        private const val DB_BOOK_INDEX = "book_index"

        /**
         * The cursor must already be positioned on a row and contain all six columns, since
         * getColumnIndex yields -1 for a missing name.
         */
        fun fromCursor(c: Cursor): RecentData {
            val bible = c.getString(c.getColumnIndex(
                    getBibleColumn()))
            val book = c.getString(c.getColumnIndex(
                    getBookColumn()))
            val verseIndex = c.getInt(c.getColumnIndex(getVerseIndexColumn()))
            val chapter = c.getInt(c.getColumnIndex(getChapterColumn()))

            val partIndex  = c.getInt(c.getColumnIndex(getPartIndexColumn()))

            val bookIndex = c.getInt(c.getColumnIndex(getBookIndexColumn()))


            return RecentData(bible,
                    book,
                    verseIndex,
                    chapter, partIndex,
                    bookIndex)
        }

        fun getBibleColumn() = DB_BIBLE

        fun getBookColumn() = DB_BOOK

        fun getBookIndexColumn () = DB_BOOK_INDEX

        fun getChapterColumn() = DB_CHAPTER

        fun getPartIndexColumn() = DB_PART_INDEX

        fun getVerseIndexColumn() = DB_VERSE_INDEX
    }

}
