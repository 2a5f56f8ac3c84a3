package com.raltetra.bible.expand

import ari.AriCodec

/**
 * One verse of a concordance group: its ari and the label shown for it.
 */
class VerseInfo {
    var ari: Int = 0
    var book: Int = 0
    var chapter: Int = 0
    var verse: Int = 0

    /** Heading of the verse's chapter, e.g. "Genesis 1". */
    var chapterTitle: String? = null

    private var label: String? = null

    /** Fills book, chapter and verse from the ari. */
    fun decode(ari: Int) {
        this.ari = ari
        book = AriCodec.book(ari)
        chapter = AriCodec.chapter(ari)
        verse = AriCodec.verse(ari)
    }

    /** Builds the label "<chapter title>:<verse>"; without a chapter title, "<book> <chapter>:<verse>". */
    fun buildLabel() {
        label = (chapterTitle ?: "$book $chapter") + ":" + verse
    }

    fun getLabel(): String? = label
}
