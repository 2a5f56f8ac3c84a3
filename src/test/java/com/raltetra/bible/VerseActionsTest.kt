/*
 * Robolectric tests of the reader's verse actions. Two tests build the Genesis 1 list with
 * genesisOne; one saves highlights to the app database, and the other builds share text from
 * selected verses. A third test runs HighlightChipsLoader on an activity's views and checks the
 * chips and swatches that add and remove highlight ranges of one verse. Each test starts from the
 * app as ensureInitialized leaves it.
 */
package com.raltetra.bible

import android.graphics.Color
import android.text.Selection
import android.text.Spannable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.bible.HighlightRange
import app.bible.Navigator
import app.bible.VerseAdapter
import app.bible.VerseUtils
import app.bible.getAppDatabase
import app.bible.queryHighlights
import com.fynsystem.amharic_bible.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.raltetra.bible.widgets.MultiHighlightTextView
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class VerseActionsTest {

    /**
     * Looked up by name on each use; the !! fails the test with a NullPointerException if the
     * initialised app has no Bible of that name.
     */
    private val bible get() = App.instance.findBible("Plain Bible")!!

    /** As the reading screen does on start: bibles, Strong's database, navigator. */
    @Before
    fun initializeApp() = App.instance.ensureInitialized()

    /** The reader's list of Genesis 1 with every row bound, as the screen shows it. */
    private fun genesisOne(): Pair<VerseAdapter, Navigator> {
        val navigator = Navigator(bible, 0, 0, 1)
        val adapter = VerseAdapter(RuntimeEnvironment.getApplication(), null)
        adapter.setVerses(VerseUtils.loadVerses(bible, navigator), bible = bible)
        adapter.initSpans()
        return adapter to navigator
    }

    @Test
    fun highlightsOfTwoVersesAreSavedAndReadBackAfterReopening() {
        val (adapter, _) = genesisOne()
        // Verses are addressed by position in the list, so 0 and 1 are the chapter's first two
        // verses.
        adapter.setVerseHighlight(0, Color.YELLOW)
        adapter.setVerseHighlight(1, Color.GREEN)

        val database = App.instance.getAppDatabase()
        database.close()
        // The database is closed before the reads below, so the colours are read through a new
        // open of it; use closes it again when the block ends.
        val saved = database.use {
            (0..1).map { i ->
                queryHighlights(adapter.getVerseAt(i)!!, 1)!!.use { c ->
                    c.moveToFirst()
                    c.getInt(c.getColumnIndexOrThrow("highlight"))
                }
            }
        }
        // Order matters here: position 0 must come back YELLOW and position 1 GREEN.
        assertEquals(listOf(Color.YELLOW, Color.GREEN), saved)
    }

    @Test
    fun copyTextOfTwoSelectedVersesStartsWithTheirReference() {
        val (adapter, navigator) = genesisOne()
        adapter.toggleSelection(0, false)
        adapter.toggleSelection(1, false)

        val lines = adapter.buildShareText(navigator, bible).lines()
        assertEquals("Genesis 1", lines.first())
        assertEquals("1 In this verse of Genesis chapter 1 the reader finds a short line of sample text.", lines[2])
        assertEquals("2 In this verse of Genesis chapter 1 a quiet morning is told in plain words.", lines[3])
    }

    @Test
    fun advancedHighlightChipsAddAndRemoveRanges() {
        // get() without setup() returns the activity without running its lifecycle. Here it serves
        // only as the context for the views and as the source of colours.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        activity.highlightColors = intArrayOf(R.color.colorAccent)
        val verse = Verse("1", "In the beginning was the word", 1, false, 0, 0, "Plain Bible", "Genesis")
        // Ranges run from start inclusive to end exclusive over the verse text. In "In the
        // beginning was the word", 0..2 is "In" and 7..16 is "beginning", the two chip labels
        // asserted below.
        verse.highlights += HighlightRange(0, 2, Color.YELLOW)
        verse.highlights += HighlightRange(7, 16, Color.GREEN)
        val chips = ChipGroup(activity)
        val text = MultiHighlightTextView(activity, null)
        text.setText(verse.verse, TextView.BufferType.SPANNABLE)
        val swatches = LinearLayout(activity)
        // invoke is called directly with an AnkoAsyncContext that holds the activity, so the chips
        // exist before the next assertion.
        HighlightChipsLoader(verse, activity, chips, text, TextView(activity), verse.verse, swatches)
            .invoke(AnkoAsyncContext(WeakReference(activity)))
        assertEquals(listOf("In", "beginning"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })

        // closing a chip removes its range
        (chips.getChildAt(0) as Chip).performCloseIconClick()
        // Closing chip 0 removes the range 0..2; only the GREEN range 7..16 is left.
        assertEquals(listOf(HighlightRange(7, 16, Color.GREEN)), verse.highlights)

        // a selection made backwards becomes one range in the swatch colour
        Selection.setSelection(text.text as Spannable, 29, 24)
        // The selection runs backwards from 29 to 24, yet the expected range is (24, 29), so its
        // ends are put in order. Characters 24..29 are " word" with its leading space, hence the
        // trim in the label check.
        swatches.getChildAt(0).performClick()
        assertEquals(HighlightRange(24, 29, activity.getColor(R.color.colorAccent)), verse.highlights.last())
        assertEquals("word", (chips.getChildAt(chips.childCount - 1) as Chip).text.toString().trim())

        // no selection adds nothing
        Selection.setSelection(text.text as Spannable, 3)
        // A caret at 3 is an empty selection, so the list keeps its two ranges, 7..16 and 24..29.
        swatches.getChildAt(0).performClick()
        assertEquals(2, verse.highlights.size)
    }
}
