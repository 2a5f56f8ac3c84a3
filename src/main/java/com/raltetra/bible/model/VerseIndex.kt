package com.raltetra.bible.model

import yuku.alkitab.model.Book

/** The verse store of a module Bible (Bible.store): its names and its books in order. */
open class VerseIndex(val longName: String, val shortName: String?, val books: List<Book>) {
    val firstBook: Book
        get() = books[0]
}
