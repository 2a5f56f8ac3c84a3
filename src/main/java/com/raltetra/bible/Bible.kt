/*
 * Holds one Bible version: its name, path, parts of books, metadata and encryption flag, plus
 * mutable state such as the unlock flag, store, password and display names. A custom Parceler
 * writes only the constructor values and each part's fields, so none of the mutable properties
 * survive parcelling. formatReference turns a start and end code from AriCodec into readable
 * reference text, looking up book names through findBook.
 */
package com.raltetra.bible

import android.os.Parcelable
import com.raltetra.bible.model.BibleEntry
import com.raltetra.bible.model.VersionPreset
import com.raltetra.bible.model.VerseIndex
import java.io.File
import java.util.ArrayList
import kotlinx.android.parcel.Parcelize
import ari.AriCodec
import android.os.Parcel
import kotlinx.parcelize.Parceler

@Parcelize
data class Bible(
    val name: String,
    val path: String,
    val parts: ArrayList<Part>,
    val metadata: BibleMetadata,
    val encrypted: Boolean
) : Parcelable {
    var file: File? = null
    var unlocked: Boolean = false
    var store: VerseIndex? = null
    var info: BibleEntry? = null
    var extra: VersionPreset? = null
    var password: String? = null
    var shortName: String? = null
    var displayName: String? = null
    /**
     * Filled only by computeCounts; they stay zero until it is called.
     */
    private var partCount: Int = 0
    private var part0BookCount: Int = 0
    private var part1BookCount: Int = 0
    private var part2BookCount: Int = 0
    private var totalBookCount: Int = 0
    var language: String? = "en"
    var subtitle: String? = ""

    /**
     * Absolute indexes up to 38 go to part 0 and higher ones to part 1 at index minus 39: 40 gives
     * part 1, book 1. A missing part or book gives null, and part 2 is never reached.
     */
    private fun findBook(absoluteIndex: Int): Book? {
        val partIndex = if (absoluteIndex > 38) 1 else 0
        val localIdx = absoluteIndex.let { if (it > 38) it - 39 else it }
        return if (parts.size > partIndex && parts[partIndex].books.size > localIdx)
            parts[partIndex].books[localIdx] else null
    }

    private fun bookName(absoluteIndex: Int): String {
        val book = findBook(absoluteIndex)
        return book?.displayName ?: "(unknown book)"
    }

    /**
     * Returns "" when the chapter lies within the book's chapter count, else "end"; with 50
     * chapters, chapter 51 gives "end". An unknown book also gives "end".
     */
    private fun verseSuffix(bIdx: Int, chapter: Int): String {
        val book = findBook(bIdx) ?: return "end"
        return if (chapter in 1..book.chapterCount) "" else "end"
    }

    /**
     * A null, empty or whitespace-only password counts as none.
     */
    fun hasPassword(): Boolean = !password.isNullOrBlank()

    /**
     * Only the first three parts are counted; the book totals of any further parts are left out of
     * totalBookCount.
     */
    fun computeCounts() {
        partCount = parts.size
        for (i in 0 until partCount) {
            when (i) {
                0 -> part0BookCount = parts[i].books.size
                1 -> part1BookCount = parts[i].books.size
                2 -> part2BookCount = parts[i].books.size
            }
        }
        totalBookCount = part0BookCount + part1BookCount + part2BookCount
    }

    /**
     * True when a store or preset is set, or when info is set and its identifier is not "ethiopia"
     * in any letter case.
     */
    fun isPasswordRequired(): Boolean {
        return store != null || (info != null && !info!!.identifier.equals("ethiopia", ignoreCase = true)) || extra != null
    }

    fun formatReference(ari: Int, endAri: Int): String {
        var verseStart = ""
        val fromString: String
        val toString: String
        val sameChapter: Boolean
        // When AriCodec.part matches for both codes, only the start chapter is printed and the end
        // verse follows without ":".
        if (AriCodec.part(ari) == AriCodec.part(endAri)) {
            val bookIdx = AriCodec.book(ari)
            val firstChapter = AriCodec.chapter(ari)
            fromString = Book.format(bookName(bookIdx), firstChapter)
            toString = ""
            sameChapter = true
        } else {
            if (AriCodec.book(ari) == AriCodec.book(endAri)) {
                val bookIdx = AriCodec.book(ari)
                val firstChapter = AriCodec.chapter(ari)
                val secondChapter = AriCodec.chapter(endAri)
                fromString = Book.format(bookName(bookIdx), firstChapter)
                toString = "$secondChapter"
            } else {
                val firstBook = AriCodec.book(ari)
                val lastBook = AriCodec.book(endAri)
                val firstChapter = AriCodec.chapter(ari)
                val lastChapter = AriCodec.chapter(endAri)
                fromString = Book.format(bookName(firstBook), firstChapter)
                toString = Book.format(bookName(lastBook), lastChapter)
            }
            sameChapter = false
        }

        // The dash is left out only when both codes are equal.
        val verseStartSymbol = if (ari == endAri) "" else "–"
        val firstVerse = AriCodec.verse(ari)
        val lastVerse = AriCodec.verse(endAri)
        // Encodes which verses are set: 2 for a start verse, plus 1 for an end verse. In one
        // chapter with verses 3 and 7, the case is 3 and the text is the book and chapter followed
        // by ":3–7".
        val selectVerseCount = (if (firstVerse != 0) 2 else 0) + (if (lastVerse != 0) 1 else 0)
        // Within a single chapter the end verse needs no ":" before it
        val verseSeparator = if (sameChapter) "" else ":"
        val verseEnd: String
        when (selectVerseCount) {
            0 -> {
                verseEnd = ""
            }

            // Only an end verse is set, so the range is taken to begin at verse 1.
            1 -> {
                verseEnd = verseSeparator + lastVerse
                verseStart = ":1"
            }

            2 -> {
                verseStart = ":$firstVerse"
                // Only a start verse is set, so the end shows verseSuffix's text, which is "" for
                // a valid chapter.
                verseEnd = verseSeparator + verseSuffix(AriCodec.book(endAri), AriCodec.chapter(endAri))
            }

            3 -> {
                verseStart = ":$firstVerse"
                verseEnd = if (ari != endAri) verseSeparator + lastVerse else ""
            }

            else -> {
                verseEnd = ""
            }
        }
        return fromString + verseStart + verseStartSymbol + toString + verseEnd
    }

    /**
     * The Bible is the root of its parcel: its fields, then each part's and book's own fields, so
     * that no child writes its parent again. A Part or Book parcels its Bible and its own index.
     */
    companion object : Parceler<Bible> {
        /**
         * Write order must match create: name, path, metadata, encrypted flag, part count, then
         * each part.
         */
        override fun Bible.write(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(path)
            metadata.writeToParcel(parcel, flags)
            parcel.writeInt(if (encrypted) 1 else 0)
            parcel.writeInt(parts.size)
            parts.forEach { it.writeFields(parcel) }
        }

        override fun create(parcel: Parcel): Bible {
            val bible = Bible(parcel.readString()!!, parcel.readString()!!, ArrayList(),
                BibleMetadata.CREATOR.createFromParcel(parcel), parcel.readInt() != 0)
            // Each part is read with the new Bible passed in, so parts are linked to it without
            // the Bible being parcelled again.
            repeat(parcel.readInt()) { bible.parts.add(Part.readFields(parcel, bible)) }
            return bible
        }
    }
}
