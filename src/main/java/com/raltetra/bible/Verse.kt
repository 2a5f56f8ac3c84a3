/*
 * Represents one verse, or a title or footnote line, of a book and chapter, with its display,
 * search, note and highlight state. The init block calls updateIfTitle, so isTitle and isFootNote
 * follow the constructor's verse text and number. Because verse and verseNum are mutable,
 * updateIfTitle must be called again after either is changed. Parceling, equals and hashCode use
 * only the eight constructor fields, so notes, highlights and other mutable state are neither
 * carried across a parcel nor compared. getContentValue maps the verse to database columns,
 * including a highlight string in col3.
 */
package com.raltetra.bible

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.SparseArray
import app.bible.HighlightRange
import com.google.gson.annotations.Expose
import app.bible.buildVerseTitle
import app.bible.stripSpecialCodes

data class Verse(
    @field:Expose var verseNum: String = "",
    @field:Expose var verse: String = "",
    @field:Expose val chapter: Int = 1,
    @field:Expose val spanned: Boolean = false,
    @field:Expose val bookIndex: Int = 0,
    @field:Expose val partIndex: Int = 0,
    @field:Expose val bibleName: String? = "",
    @field:Expose val bookName: String? = ""
) : Parcelable {

    var searchResultType: Int = 0

    var showxref: Boolean = false

    var footnote: String = ""

    var footNoteIndex: Int = -1

    @field:Expose
    var note: String? = ""

    private var preservedVar3: String = ""

    /** Stored in the DB column `col4`. */
    private var preservedVar4: String = ""

    /** Stored in the DB column `col5`. */
    private var preservedVar5: String = ""

    @field:Expose
    var titleCategory: String? = ""

    var kjvStrongs: String = ""

    var strongsNumber: String? = null

    var smartSearchResult: Boolean = false

    var searchResultText: Spanned? = null

    var htmled: SpannableStringBuilder? = null

    var xrefdata: SpannableStringBuilder? = null

    var footnoteSparce: SparseArray<String>? = null

    var dismissStrongs: Boolean = false

    var iSyesBible: Boolean = false

    /** Highlighted ranges on the verse. */
    val highlights: ArrayList<HighlightRange> = ArrayList()

    @field:Expose
    var dateAdded: Long = 0L

    /** Single highlight color (0 = none). */
    @field:Expose
    var highlightColor: Int = 0

    /**
     * Only updateIfTitle sets this, so it reflects verse and verseNum as of its last call.
     */
    var isTitle: Boolean = false
        private set

    var isFootNote: Boolean = false
        private set

    /**
     * This runs after the isTitle and isFootNote initializers above. If it were placed before
     * them, their false initializers would overwrite the flags it sets.
     */
    init {
        updateIfTitle()
    }

    /**
     * This is true when either the single color is set or at least one range exists, so a verse
     * with ranges but highlightColor 0 still counts as highlighted.
     */
    val isHighLighted: Boolean
        get() = highlightColor != 0 || highlights.isNotEmpty()

    var ari: Int = 0


    /** Serializes the highlight ranges as `start,end,color` entries separated by `@`. */
    private fun getHighlightDataString(): String {
        // For ranges (0,5,3) and (10,12,7) this returns "0,5,3@10,12,7", and with no ranges it
        // returns an empty string.
        if (highlights.isEmpty()) return ""
        val sb = StringBuilder()
        for (i in highlights.indices) {
            if (i > 0) sb.append("@")
            sb.append(highlights[i].start).append(",").append(highlights[i].end)
                .append(",").append(highlights[i].color)
        }
        return sb.toString()
    }

    fun getContentValue(): ContentValues {
        val values = ContentValues()
        values.put("title", titleCategory)
        values.put("partIndex", partIndex)
        values.put("bookIndex", bookIndex)
        values.put("chapter", chapter)
        values.put("verse", verse)
        values.put("note", note)
        values.put("highlight", highlightColor)
        values.put("bible_name", bibleName)
        values.put("verseNum", verseNum)
        // This stores the time of the call as a string, not dateAdded, so each new ContentValues
        // gets a fresh time.
        values.put("time", System.currentTimeMillis().toString())
        values.put("col2", bookName)
        values.put("col3", getHighlightDataString())
        values.put("col4", preservedVar4)
        values.put("col5", preservedVar5)
        return values
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // Special codes are stripped, then verseNum is removed where it leads the text, and the
        // result is trimmed.
        val verseTrimmed = ImageCreaterActivity.trimSpaces(
            ImageCreaterActivity.trimSpaces(verse.stripSpecialCodes()).removePrefix(verseNum)
        )
        builder.append("“").append(verseTrimmed).append("”")
        builder.append("\n")
        builder.append("   —").append(buildVerseTitle(this))
        return builder.toString()
    }

    /**
     * A verse is a title when it contains the book marker or has a blank verse number;
     * it is a footnote when '[' or a zero-width space appears in its first two characters
     * and it has no verse number.
     */
    fun updateIfTitle() {
        // The marker counts anywhere in the text, not just at the start.
        val markerIndex = verse.indexOf("📖")
        isTitle = markerIndex >= 0 || verseNum.isBlank()

        val footnoteIndex = verse.indexOf('[')
        val zeroWidthSpaceIndex = verse.indexOf('\u200B')
        // Example: verse "[a] note" with verseNum "" gives index 0, so it is a footnote, and it is
        // also a title because the number is blank. A verseNum of " " makes a title but not a
        // footnote, because isBlank and isEmpty differ here.
        isFootNote =
            ((footnoteIndex in 0..1) || (zeroWidthSpaceIndex in 0..1)) && verseNum.isEmpty()
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in VerseCreator.createFromParcel, and booleans are
     * written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.verseNum)
        dest.writeString(this.verse)
        dest.writeInt(this.chapter)
        dest.writeInt(if (this.spanned) 1 else 0)
        dest.writeInt(this.bookIndex)
        dest.writeInt(this.partIndex)
        dest.writeString(this.bibleName)
        dest.writeString(this.bookName)
    }

    /**
     * Equality ignores note, highlights, highlightColor and every other non-constructor field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Verse)
            return false

        if (this.verseNum != other.verseNum)
            return false

        if (this.verse != other.verse)
            return false

        if (this.chapter != other.chapter)
            return false

        if (this.spanned != other.spanned)
            return false

        if (this.bookIndex != other.bookIndex)
            return false

        if (this.partIndex != other.partIndex)
            return false

        if (this.bibleName != other.bibleName)
            return false

        return this.bookName == other.bookName
    }

    /**
     * This combines the same eight fields that equals compares, with null names counted as 0, so
     * equal verses hash the same.
     */
    override fun hashCode(): Int {
        var result: Int = this.verseNum.hashCode()
        result = result * 31 + this.verse.hashCode()
        result = result * 31 + this.chapter
        result = result * 31 + if (this.spanned) 1 else 0
        result = result * 31 + this.bookIndex
        result = result * 31 + this.partIndex
        result = result * 31 + (this.bibleName?.hashCode() ?: 0)
        result = result * 31 + (this.bookName?.hashCode() ?: 0)
        return result
    }

    class VerseCreator : Parcelable.Creator<Verse> {
        /**
         * The !! on the first two reads relies on writeToParcel having written non-null verseNum
         * and verse strings.
         */
        override fun createFromParcel(parcel: Parcel): Verse = Verse(
            parcel.readString()!!, parcel.readString()!!,
            parcel.readInt(), parcel.readInt() != 0,
            parcel.readInt(), parcel.readInt(),
            parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int): Array<Verse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Verse> = VerseCreator()
    }
}
