package com.raltetra.bible.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.util.SparseBooleanArray
import app.bible.Navigator
import app.bible.core.VerseCallback
import ari.AriCodec
import com.raltetra.bible.Verse
import com.raltetra.bible.model.VerseIndex
import yuku.alkitab.util.IntArrayList

/**
 * Finds search terms in text (chapters, verses, a module store) and marks them for display.
 */
object SearchEngine {

    /**
     * The terms of one query. [tokens] are the single words of all terms; with [exact] set a term
     * only matches where it starts and ends on a word boundary.
     */
    class Token(val terms: List<String>) {
        val tokens: List<String> = terms.flatMap { it.split(' ').filter { w -> w.isNotEmpty() } }
        var exact: Boolean = false
    }

    /** The query of a store search: the query text and the books (absolute indexes) to search. */
    class Query {
        var query_string: String = ""
        var books: SparseBooleanArray = SparseBooleanArray()
    }

    /**
     * Where the terms of [token] occur in [text] from [start]: with [allTerms] every term must
     * occur (the index of the first one found is returned), otherwise any term. -1 when nothing
     * matches or the token has no terms. [found], when given, receives the index of each term
     * found.
     */
    @JvmStatic
    fun find(text: String, token: Token, start: Int, found: IntArrayList?, allTerms: Boolean): Int {
        var first = -1
        for (term in token.terms) {
            val at = indexOfTerm(text, term, start, token.exact)
            if (at < 0) {
                if (allTerms) return -1
                continue
            }
            found?.add(at)
            if (first < 0 || at < first) first = at
        }
        return first
    }

    private fun indexOfTerm(text: String, term: String, start: Int, exact: Boolean): Int {
        var at = text.indexOf(term, start)
        if (!exact) return at
        while (at >= 0) {
            val end = at + term.length
            val startsWord = at == 0 || !text[at - 1].isLetterOrDigit()
            val endsWord = end >= text.length || !text[end].isLetterOrDigit()
            if (startsWord && endsWord) return at
            at = text.indexOf(term, at + 1)
        }
        return -1
    }

    /** [text] with a background of [color] behind every occurrence of the token's terms, in any case. */
    @JvmStatic
    fun highlight(text: String, token: Token, color: Int): CharSequence {
        val builder = SpannableStringBuilder(text)
        val lower = text.lowercase()
        for (term in token.terms) {
            val needle = term.lowercase()
            var at = indexOfTerm(lower, needle, 0, token.exact)
            while (at >= 0) {
                builder.setSpan(BackgroundColorSpan(color), at, at + needle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                at = indexOfTerm(lower, needle, at + needle.length, token.exact)
            }
        }
        return builder
    }

    /**
     * Searches the verses of a module [store] in the books of [query] for all of its terms and
     * returns the aris of the verses found; each verse found is also given to [listener].
     */
    @JvmStatic
    fun searchStore(nav: Navigator, store: VerseIndex?, query: Query, listener: VerseCallback): IntArrayList {
        val aris = IntArrayList()
        if (store == null) return aris
        val token = Token(QueryParser.parse(query.query_string))
        for (bookIndex in store.books.indices) {
            if (!query.books.get(bookIndex)) continue
            val book = store.books[bookIndex]
            for (chapter in 1..book.f) {
                var verse = 1
                while (true) {
                    val text = store.getVerseText(book, chapter, verse) ?: break
                    if (find(text.lowercase(), token, 0, null, true) > -1) {
                        aris.add(AriCodec.encode(bookIndex, chapter, verse))
                        listener.onVerse(Verse(verse.toString(), text, chapter, false,
                            nav.toLocalIndex(bookIndex), Navigator.classify(bookIndex),
                            nav.bible?.name, book.shortName))
                    }
                    verse++
                }
            }
        }
        return aris
    }
}
