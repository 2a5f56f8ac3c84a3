/*
 * Runs as an Anko async task body: for each bible name in list other than the navigator's current
 * bible, it looks that bible up through App.instance and has the activity add its verse rows into
 * layout at index.
 */
package com.raltetra.bible

import android.view.LayoutInflater
import android.widget.LinearLayout
import org.jetbrains.anko.AnkoAsyncContext

class BibleListLoader(
    val list: ArrayList<String>,
    val activity: MainActivity,
    val layout: LinearLayout,
    val index: Int,
    val inflater: LayoutInflater
) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        loadBibles(asyncContext)
    }

    private fun loadBibles(asyncContext: AnkoAsyncContext<MainActivity>) {
        for (name in list) {
            if (name == activity.navigator.bible!!.name)
                continue
            val otherBible = App.instance.findBible(name)

            activity.addVerseRows(otherBible, list, layout, index, inflater)
        }
    }
}
