/*
 * Predicate that returns true only for a string with no characters.
 */
package com.raltetra.bible

object EmptyStringFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it == ""
    }

}
