/*
 * Bundles the verses a search matched with a count and a multiword flag.
 */
package app.bible.core

import com.raltetra.bible.Verse

data class SearchResult(
    val result: ArrayList<Verse>,
    val count: Int,
    val multiword: Boolean,
)
