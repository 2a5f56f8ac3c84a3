package com.raltetra.bible.util

/**
 * Splits a search query into terms and widens terms for the "smart" search.
 */
object QueryParser {

    /**
     * Families of Ge'ez letters that sound alike and are spelled one for another: each base
     * letter starts a row of seven vowel orders (base + 0 .. base + 6).
     */
    private val soundAlikeFamilies = arrayOf(
        intArrayOf(0x1200, 0x1210, 0x1280), // ሀ ሐ ኀ
        intArrayOf(0x1230, 0x1220),         // ሰ ሠ
        intArrayOf(0x12A0, 0x12D0),         // አ ዐ
        intArrayOf(0x1338, 0x1340)          // ጸ ፀ
    )

    /**
     * Whitespace separates terms; text in double quotes stays one term (without the quotes).
     * Empty terms are dropped and a repeated term is kept once.
     */
    @JvmStatic
    fun parse(query: String): List<String> {
        val terms = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false
        for (c in query) {
            if (c == '"') {
                addTerm(terms, current)
                quoted = !quoted
            } else if (c.isWhitespace() && !quoted) {
                addTerm(terms, current)
            } else {
                current.append(c)
            }
        }
        addTerm(terms, current)
        return terms
    }

    private fun addTerm(terms: ArrayList<String>, current: StringBuilder) {
        val term = current.toString().trim()
        if (term.isNotEmpty() && term !in terms) terms.add(term)
        current.setLength(0)
    }

    /**
     * The spellings of the terms that differ from them only by sound-alike Ge'ez letters (same
     * vowel order, other letter of the family). The terms themselves are not included, so a query
     * without such letters widens to nothing.
     */
    @JvmStatic
    fun expand(terms: List<String>): List<String> {
        val widened = ArrayList<String>()
        for (term in terms) {
            var spellings = listOf("")
            for (c in term) {
                val options = soundAlikes(c)
                spellings = spellings.flatMap { prefix -> options.map { prefix + it } }
            }
            for (spelling in spellings) {
                if (spelling != term && spelling !in terms && spelling !in widened) widened.add(spelling)
            }
        }
        return widened
    }

    private fun soundAlikes(c: Char): List<Char> {
        for (family in soundAlikeFamilies) {
            for (base in family) {
                val order = c.code - base
                if (order in 0..6) return family.map { (it + order).toChar() }
            }
        }
        return listOf(c)
    }
}
