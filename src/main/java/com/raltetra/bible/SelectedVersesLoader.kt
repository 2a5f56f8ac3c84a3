/*
 * For each key in the adapter's selected-verse array, posts a UI-thread refresh of the verse at
 * that key as resolved by the activity; keys with no verse are skipped.
 */
package com.raltetra.bible

import android.util.SparseBooleanArray
import app.bible.VerseAdapter
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.util.ConcurrentModificationException

class SelectedVersesLoader(val adapter: VerseAdapter, val activity: MainActivity) :
    (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        saveSelectedVerses(asyncContext)
    }

    private fun saveSelectedVerses(asyncContext: AnkoAsyncContext<MainActivity>) {
        val keys: SparseBooleanArray = adapter.getSelectedVerses()
        val size = keys.size()

        for (i in 0..size - 1) {
            // Size is read once before the loop; if the array grows or shrinks mid-loop this
            // throws, but refreshes that were already posted still run.
            if (size != keys.size())
                throw ConcurrentModificationException()
            val key = keys.keyAt(i)
            val value = keys.valueAt(i)
            val verse = adapter.getVerseAt(key)

            if (verse == null)
                continue

            asyncContext.uiThread {
                adapter.refreshVerse(activity.resolveVerse(verse))
            }
        }
    }
}
