/*
 * Enumerates the five scopes to which a verse search can be limited.
 */
package app.bible.core

enum class SearchScope {
    CURRENT_BOOK,
    OLD_TESTAMENT,
    NEW_TESTAMENT,
    APOCRYPHA,
    ALL
}
