package com.raltetra.bible.model

import ari.AriCodec
import pericope.Pericope
import verses.VerseSource
import yuku.alkitab.model.Book

/**
 * The verse store of a module Bible (Bible.store): its names, its books in order, and its verse
 * and footnote texts by ari (book = position in books).
 */
open class VerseIndex(
    val longName: String,
    val shortName: String?,
    val books: List<Book>,
    private val texts: Map<Int, String> = emptyMap(),
    private val footnotes: Map<Int, String> = emptyMap()
) {
    val firstBook: Book
        get() = books[0]

    /** The text of a verse; null when the store has no such verse. */
    open fun getVerseText(book: Book?, chapter: Int, verse: Int): String? =
        texts[AriCodec.encode(books.indexOf(book), chapter, verse)]

    /** The verses of a chapter, from verse 1 up to the first missing one; null when it has none. */
    open fun openVerseSource(book: Book?, chapter: Int): VerseSource? {
        val list = ArrayList<String>()
        while (true) list.add(getVerseText(book, chapter, list.size + 1) ?: break)
        return if (list.isEmpty()) null else VerseSource(List(list.size) { (it + 1).toString() }, list)
    }

    open fun findFootnote(ari: Int): Footnote? = footnotes[ari]?.let { Footnote(it) }

    /**
     * Fills the heading (pericope) aris and blocks of a chapter and returns how many there are.
     * Module stores carry no headings, so there are none.
     */
    open fun indexVerses(bookNumber: Int, chapter: Int, aris: IntArray, blocks: Array<Pericope?>, max: Int): Int = 0

    /** The texts are held in memory, so there is nothing to release. */
    open fun close() {}

    class Footnote(val text: String)
}
