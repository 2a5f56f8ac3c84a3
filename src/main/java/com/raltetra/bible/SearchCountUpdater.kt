/*
 * Replaces the table of contents with a count line built from the search results adapter, then
 * reports a completed action to the app's ad helper.
 */
package com.raltetra.bible

import android.view.View
import android.widget.TextView

class SearchCountUpdater(
    private val activity: MainActivity,
    private val countView: TextView
) : (MainActivity) -> Unit {
    override fun invoke(it: MainActivity) {
        showSearchCount(it)
    }

    /**
     * Hides the table of contents, then shows the search results count as verses found.
     */
    private fun showSearchCount(it: MainActivity) {
        val navigator =
            activity.navigator
        // navigator.bible, tocView and searchResultsAdapter must all be non-null here, or !!
        // throws.
        val bible = navigator.bible!!
        bible.isPasswordRequired()
        activity.tocView!!.visibility = View.GONE
        val searchResultsAdapter =
            activity.searchResultsAdapter!!
        countView.text = "Found: " + searchResultsAdapter.itemCount + " verses"
        App.instance.adHelper.onActionCompleted()
    }
}
