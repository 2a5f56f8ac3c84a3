/*
 * Opens StrongsActivity on a number passed in its intent, then checks the entry text, the
 * concordance of occurrences, links between entries, Back and Copy. The concordance loads in the
 * background, so waitFor runs the main looper until a condition holds. Rows are grouped by book,
 * and opening a group inserts that book's verses beneath it.
 */
package com.raltetra.bible

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bible.StrongsSpan
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StrongsTest {

    @Before
    fun initializeApp() {
        App.instance.initialize(true)
    }

    /**
     * Tries up to 200 times, idling the main looper and sleeping 10 ms between checks, which gives
     * background work about two seconds before the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("background work did not finish")
    }

    private fun open(number: String): StrongsActivity {
        val intent = Intent(App.instance, StrongsActivity::class.java).putExtra(StrongsActivity.getExtraKey(), number)
        return Robolectric.buildActivity(StrongsActivity::class.java, intent).setup().get()
    }

    private fun labelsOf(list: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // A row is either a book group, which has group_name, or a verse, which has verse_label;
        // the elvis reads whichever one is there.
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            (row.findViewById<TextView>(R.id.group_name) ?: row.findViewById(R.id.verse_label)).text.toString()
        }
    }

    @Test
    fun entryConcordanceLinkBackAndCopy() {
        val activity = open("H1")
        val title = activity.findViewById<TextView>(R.id.main_title)
        assertTrue(title.text.contains("lumo"))
        assertTrue(title.text.contains("LOO-mo"))

        // H1 occurs in Genesis 1:1 and Exodus 1:2: one group per book; a book opens its verses.
        val list = activity.findViewById<RecyclerView>(R.id.strongs_occurance_rv)
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Genesis", "Exodus"), labelsOf(list))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Opening Genesis puts its one verse under it, while Exodus stays closed.
        assertEquals(listOf("Genesis", "Genesis 1:1", "Exodus"), labelsOf(list))
        // Position 1 is now the Genesis 1:1 verse row, which opens the panel with that verse's
        // text.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.occ_panel).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.occ_verse).text.isNotEmpty())
        // Back closes the panel first instead of leaving the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.occ_panel).visibility)

        // The description links H2; Back returns to H1.
        val description = activity.findViewById<TextView>(R.id.maindescription)
        val link = (description.text as Spanned).getSpans(0, description.text.length, StrongsSpan::class.java).single()
        // Clicking the span shows H2 in the same activity, and the Back after it returns to H1
        // instead of closing the activity.
        link.onClick(description)
        assertTrue(title.text.contains("farun"))
        activity.onBackPressed()
        assertTrue(title.text.contains("lumo"))

        shadowOf(activity).clickMenuItem(R.id.action_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied text starts with the number on its own line, followed by the entry.
        assertTrue(copied.startsWith("H1\n"))
        assertTrue(copied.contains("lumo"))
    }

    @Test
    fun numberMissingFromTheDatabaseShowsNoMatch() {
        val activity = open("G9999")
        assertEquals("No Match Found.", activity.findViewById<TextView>(R.id.main_title).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.strongs_occurance_rv)
        // Waits for the progress view to disappear rather than for a row count, because 0 rows is
        // also the state before the load ends.
        waitFor { activity.findViewById<View>(R.id.concordance_progress).visibility == View.GONE }
        assertEquals(0, list.adapter!!.itemCount)
    }
}
