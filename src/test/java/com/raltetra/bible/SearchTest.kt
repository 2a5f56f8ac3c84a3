/*
 * Exercises search against the bundled "Plain Bible". Each search reports its hits one at a time
 * through the shared callback, which collects them in found, and the tests then check which verses
 * arrived. Word searches are narrowed by SearchScope and MatchMode. References and Strong's
 * numbers have their own entry points and mark their hits with searchResultType 1 and 2.
 * SearchResultsAdapter is checked for the highlight on a match and for the order of rows put at
 * the top. The Ge'ez keyboard tests drive its keys by touch and read the attached field or, when
 * no field is attached, the variant key.
 */
package com.raltetra.bible

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.Navigator
import app.bible.SearchResultsAdapter
import app.bible.core.GeezKeyboard
import app.bible.core.MatchMode
import app.bible.core.SearchScope
import app.bible.core.VerseCallback
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.search
import com.raltetra.bible.util.searchReference
import com.raltetra.bible.util.searchStrongs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Collects every verse the callback receives. JUnit builds a new test instance for each test,
     * so this starts empty, but within one test it keeps growing until it is cleared.
     */
    private val found = ArrayList<Verse>()

    /** As the reading screen does on start: bibles, Strong's database, navigator. */
    @Before
    fun initializeApp() = App.instance.ensureInitialized()
    /**
     * A null verse fails the test at the !! instead of being skipped, so every report from a
     * search must be a real hit.
     */
    private val callback = object : VerseCallback {
        override fun onVerse(verse: Verse?) {
            found.add(verse!!)
        }
    }

    /** The reader's navigator on the bundled default Bible, at Genesis 1. */
    private fun navigator(): Navigator {
        // A new navigator is built on each call, so a test that changes the bible through one, as
        // the numbered-book test does, must undo the change itself.
        val bible = App.instance.findBible("Plain Bible")!!
        return Navigator(bible, 0, 0, 1)
    }

    /**
     * Returns the search result as well as filling found; the empty-query test reads that result.
     */
    private fun run(keyword: String, place: SearchScope, mode: MatchMode) =
        search(App.instance, navigator(), keyword, place, mode, callback, false, false)

    @Test
    fun wordIsFoundInTheBooksOfTheChosenTestamentOnlyAndListedWithTheMatchMarked() {
        run("lamp", SearchScope.OLD_TESTAMENT, MatchMode.WHOLE)

        // "lamp" is in Genesis 2:5, Exodus 1:5 and Mark 2:5
        assertEquals(listOf("Genesis 2:5", "Exodus 1:5"), found.map { "${it.bookName} ${it.chapter}:${it.verseNum}" })

        val adapter = SearchResultsAdapter(RuntimeEnvironment.getApplication(), ArrayList())
        found.forEach { adapter.appendResult(it, "lamp", MatchMode.WHOLE) }
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        // Row 0 is Genesis 2:5, the first result; single() also fails if the word is marked twice
        // or not at all.
        adapter.onBindViewHolder(holder, 0)
        val text = holder.itemView.findViewById<TextView>(R.id.verseText).text as Spanned
        val mark = text.getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        assertEquals("lamp", text.substring(text.getSpanStart(mark), text.getSpanEnd(mark)))
    }

    /** Results put at the top stay in the order they came, each row showing its own verse. */
    @Test
    fun resultsPutAtTheTopShowInTheirOwnRows() {
        run("lamp", SearchScope.ALL, MatchMode.WHOLE) // Genesis 2:5, Exodus 1:5, Mark 2:5
        val context = RuntimeEnvironment.getApplication()
        val adapter = SearchResultsAdapter(context, ArrayList())
        // The list needs a layout manager and an exact measure and layout before
        // findViewHolderForAdapterPosition returns any view holders.
        val list = RecyclerView(context).also { it.layoutManager = LinearLayoutManager(context); it.adapter = adapter }
        val size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        adapter.appendResult(found[0], "lamp", MatchMode.WHOLE)
        // The list is laid out before every insert, so each insert lands on a list that already
        // shows rows. The expected order is found[1], found[2], found[0]: rows put at the top keep
        // their arrival order above the appended row, instead of each new row going first.
        for (verse in listOf(found[1], found[2])) {
            list.measure(size, size); list.layout(0, 0, 1000, 1000)
            adapter.insertResultAtTop(verse, "lamp", MatchMode.WHOLE)
        }
        list.measure(size, size); list.layout(0, 0, 1000, 1000)
        // Each position's own text is read, so a row that shows another position's verse fails the
        // check.
        val shown = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.verseText).text.toString() }
        assertEquals(listOf(found[1], found[2], found[0]).map { it.verse }, shown)
    }

    @Test
    fun exactPhraseMatchesOnlyTheWordsInThatOrder() {
        run("quiet morning", SearchScope.CURRENT_BOOK, MatchMode.EXACT)
        assertEquals(3, found.size) // Genesis 1:2, 2:2, 3:2

        // Cleared so the next count holds only the hits for the reversed phrase.
        found.clear()
        run("morning quiet", SearchScope.CURRENT_BOOK, MatchMode.EXACT)
        assertEquals(0, found.size)

        // Not cleared: found is empty after the reversed exact search, so all 3 hits come from
        // this whole-word search, which ignores word order.
        run("morning quiet", SearchScope.CURRENT_BOOK, MatchMode.WHOLE)
        assertEquals(3, found.size)
    }

    @Test
    fun emptyQueryFindsNothing() {
        val result = run("", SearchScope.ALL, MatchMode.ANY)
        // Both the returned result and the callback are checked, so neither path may report
        // anything.
        assertTrue(result.result.isEmpty())
        assertTrue(found.isEmpty())
    }

    @Test
    fun referenceOpensThatChapter() {
        searchReference(navigator(), "Mark 2:5", callback)
        val hit = found.single()
        // 1 marks a reference hit. The chapter comes back as a number and the verse as text.
        assertEquals(1, hit.searchResultType)
        assertEquals(listOf("Mark", 2, "5"), listOf(hit.bookName, hit.chapter, hit.verseNum))
    }

    @Test
    fun referenceToANumberedBookKeepsTheNumberWithTheName() {
        val nav = navigator()
        val nt = nav.bible!!.parts[1]
        // A book whose name starts with a number is added to the navigator's bible for this test
        // only.
        nt.books.add(Book("1 Mark", 2, nt, "", 2))
        try {
            searchReference(nav, "1 Mark 2:5", callback)
            val hit = found.single()
            assertEquals(listOf("1 Mark", 2, "5"), listOf(hit.bookName, hit.chapter, hit.verseNum))
        } finally {
            // removeAt(2) undoes the add only if the part held two books before it. It runs in
            // finally, so a failed assertion still leaves the bible as the other tests expect it.
            nt.books.removeAt(2)
        }
    }

    @Test
    fun strongsNumberGivesItsLexiconEntry() {
        searchStrongs("H1", callback)
        val entry = found.single()
        // 2 marks a lexicon entry rather than a verse.
        assertEquals(2, entry.searchResultType)
        assertEquals("H1", entry.strongsNumber)
        assertTrue(entry.searchResultText.toString().contains("lumo"))

        // without a letter both the Greek and the Hebrew entry are given
        found.clear()
        searchStrongs("1", callback)
        // Sorted because the order in which the two entries arrive is not part of the check.
        assertEquals(listOf("G1", "H1"), found.map { it.strongsNumber!! }.sorted())
    }

    @Test
    fun geezKeyboardTypesASyllableIntoTheField() {
        val context = RuntimeEnvironment.getApplication()
        val field = EditText(context)
        val keyboard = GeezKeyboard(context)
        keyboard.attachTo(field, null, false)

        // As this test reads the keyboard, child 0 is the row of variant keys and child 1 the
        // first row of consonant keys.
        val variants = keyboard.getChildAt(0) as LinearLayout
        val firstRow = keyboard.getChildAt(1) as LinearLayout
        press(firstRow.getChildAt(0) as Button) // ሀ
        assertEquals("ሀ", field.text.toString())
        press(variants.getChildAt(2) as Button) // its third order replaces it
        assertEquals("ሂ", field.text.toString())
    }

    @Test
    fun geezKeyboardDigitAfterASyllableIsAddedBesideIt() {
        val context = RuntimeEnvironment.getApplication()
        val field = EditText(context)
        val keyboard = GeezKeyboard(context)
        keyboard.attachTo(field, null, false)

        val variants = keyboard.getChildAt(0) as LinearLayout
        // The digit that follows is put beside the syllable, where a variant key would replace it.
        press((keyboard.getChildAt(1) as LinearLayout).getChildAt(0) as Button) // ሀ
        press((keyboard.getChildAt(4) as LinearLayout).getChildAt(2) as Button) // the number key
        press(variants.getChildAt(1) as Button) // 1
        assertEquals("ሀ1", field.text.toString())
    }

    @Test
    fun geezKeyboardWithNoFieldAttachedTakesAVariantKey() {
        val context = RuntimeEnvironment.getApplication()
        val keyboard = GeezKeyboard(context)
        // as the reading screen does when it turns to a Bible that needs no Ge'ez keyboard
        keyboard.attachTo(null, null, false)

        press((keyboard.getChildAt(1) as LinearLayout).getChildAt(0) as Button) // ሀ
        val variant = (keyboard.getChildAt(0) as LinearLayout).getChildAt(2) as Button
        // With no field attached, pressing keys must not throw, and the variant row still follows
        // the last consonant pressed.
        press(variant)
        assertEquals("ሂ", variant.text.toString())
    }

    private fun press(key: Button) {
        // Each key gets a DOWN then an UP touch event at (1,1) through dispatchTouchEvent, the
        // path a finger takes, rather than performClick.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
}
