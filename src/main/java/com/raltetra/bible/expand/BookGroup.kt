package com.raltetra.bible.expand

/**
 * The concordance occurrences within one book. state is COLLAPSED or EXPANDED: an expanded group
 * shows its verses below its name.
 */
class BookGroup(val name: String?, val verses: ArrayList<VerseInfo>, var state: Int) {
    val isExpanded: Boolean
        get() = state == EXPANDED

    companion object {
        const val COLLAPSED = 0
        const val EXPANDED = 1
    }
}
