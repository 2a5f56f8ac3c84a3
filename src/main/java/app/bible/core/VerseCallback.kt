/*
 * Callback interface that receives a single verse, which may be null.
 */
package app.bible.core

import com.raltetra.bible.Verse

interface VerseCallback {
    fun onVerse(verse: Verse?)
}
