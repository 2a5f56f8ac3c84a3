/*
 * Runs the app's reading path on the JVM. setUp initialises the App singleton and takes its
 * navigator. The navigator's part, book and chapter position is what VerseUtils.loadVerses reads,
 * and the loaded verses go into a VerseAdapter on a RecyclerView. layOut measures and places that
 * list so its rows exist to inspect. Other checks step the navigator across book and part ends,
 * parse a Bible whose book lies past the named list, count BookAdapter rows, and open a place
 * saved to the recents table through RecentAdapter. The navigator is shared app state, so a
 * position set by one call is what the next loadVerses sees.
 */
package app.bible

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ari.AriCodec
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.RecentData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.text.Spanned
import com.raltetra.bible.Verse
import java.io.File

/**
 * Robolectric supplies Android views, resources and the application object without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    /**
     * Assigned in setUp; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var navigator: Navigator
    /**
     * Lazy, so App.instance is read only after Robolectric has created the application. The
     * AppTheme wrapper lets views built with this context resolve the theme's attributes.
     */
    private val context by lazy { ContextThemeWrapper(App.instance, R.style.AppTheme) }

    @Before
    fun setUp() {
        // Must run before the navigator is read, since the next line's !! throws if it is still
        // null.
        App.instance.initialize()
        // Throws NullPointerException if initialize left no navigator.
        navigator = App.instance.navigator!!
    }

    /**
     * RecyclerView creates and binds view holders only during layout. Without these two calls
     * findViewHolderForAdapterPosition returns null and the row casts fail.
     */
    private fun layOut(list: RecyclerView) {
        // EXACTLY specs fix the list at 1080 by 1920 px whatever its content, so the same rows are
        // laid out on every run.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Places the list at the origin with the measured size, which lays out and binds the
        // visible rows.
        list.layout(0, 0, 1080, 1920)
    }

    /** Genesis 1 of the default Bible, loaded by the navigator and shown by VerseAdapter as the screen does. */
    @Test
    fun showsChapterOfDefaultBible() {
        // No position is set here, so this reads whatever place initialize left the navigator at.
        val bible = navigator.bible!!
        assertEquals("Plain Bible", bible.name)
        // Verses come back in a zero-based list, so index 1 holds verse "2".
        val verses = VerseUtils.loadVerses(bible, navigator)
        assertEquals("1", verses[0].verseNum)
        assertEquals("2", verses[1].verseNum)
        // The verse's ari must equal what AriCodec.encode produces for 0, 1, 2.
        assertEquals(AriCodec.encode(0, 1, 2), verses[1].ari)

        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        // Bound in the same way as on the reading screen.
        val adapter = VerseAdapter(context, null)
        list.adapter = adapter
        adapter.setVerses(verses, bible.unlocked, bible.store != null, 0, bible)
        layOut(list)

        // The cast throws ClassCastException, and fails the check, if row 1 is bound as some other
        // holder type.
        val row = list.findViewHolderForAdapterPosition(1) as VerseAdapter.VerseViewHolder
        // The row text starts with the verse number, then a space, then the verse.
        assertTrue(row.verseText.text.toString().startsWith("2 In this verse of Genesis chapter 1"))
        // The first verse's row carries the chapter number beside it (the drop cap).
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1", first.findViewById<TextView>(R.id.flow_text).text.toString())
    }

    /** Stepping from Genesis 2 (five verses) to Genesis 3 (three) shows the shorter chapter. */
    @Test
    fun showsAShorterChapterAfterALongerOne() {
        val bible = navigator.bible!!
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        val adapter = VerseAdapter(context, null)
        list.adapter = adapter
        // The same adapter gets chapter 2's five verses first and then chapter 3's three. A second
        // setVerses that left rows from the longer list would show five rows or chapter 2 text.
        for (chapter in listOf(2, 3)) {
            // Arguments are part 0, book 0 and the chapter.
            navigator.setPosition(0, 0, chapter)
            adapter.setVerses(VerseUtils.loadVerses(bible, navigator), bible.unlocked, bible.store != null, 0, bible)
            // Laying out after each swap makes the list apply the adapter change before the next
            // one.
            layOut(list)
        }
        // Reads attached child views, not the adapter's item count, so stale rows left from
        // chapter 2 would be counted here.
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.verseText).text.toString() }
        assertEquals(3, shown.size)
        // The list of shown texts is the failure message.
        assertTrue(shown.toString(), shown.all { it.contains("Genesis chapter 3") })
    }

    /** A tap on a verse's footnote marker shows the whole footnote, commas and all. */
    @Test
    fun footnoteWithCommasIsShownWhole() {
        val bible = navigator.bible!!
        // The verse is built by hand rather than loaded. Its text carries the inline marker markup
        // that the adapter renders as one StrongsSpan.
        val verse = Verse("1", "1 A verse with a note@<f1@>@/", 1, true, 0, 0, bible.name, "Genesis")
        // Everything after the first comma holds further commas, which the check at the end
        // requires to survive.
        verse.footnote = "1,Or, in other words, light."
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        val adapter = VerseAdapter(context, null)
        list.adapter = adapter
        adapter.setVerses(arrayListOf(verse), bible.unlocked, bible.store != null, 0, bible)
        layOut(list)

        val row = list.findViewHolderForAdapterPosition(0) as VerseAdapter.VerseViewHolder
        val text = row.verseText.text as Spanned
        // single() fails if the marker produced no span or more than one. Calling onClick directly
        // stands in for a touch.
        text.getSpans(0, text.length, StrongsSpan::class.java).single().onClick(row.verseText)
        // Lays out again so the row shows the note that the click revealed.
        layOut(list)
        val note = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.strongsText)
        assertTrue(note.text.toString(), note.text.endsWith("Or, in other words, light."))
    }

    /** Next/previous chapter steps over a book's end and over the testament's end. */
    @Test
    fun movesAcrossBooks() {
        // Chapter 3 is the last of the first book here, so the next step must land on book 1,
        // chapter 1 of the same part.
        navigator.setPosition(0, 0, 3)
        navigator.nextChapter()
        assertEquals(listOf(0, 1, 1), listOf(navigator.partIndex, navigator.bookIndex, navigator.chapter))
        // Chapter 2 of book 1 is that part's last chapter, so the next step crosses into part 1.
        navigator.setPosition(0, 1, 2)
        navigator.nextChapter()
        assertEquals(listOf(1, 0, 1), listOf(navigator.partIndex, navigator.bookIndex, navigator.chapter))
        // The chapter now loaded must be Matthew 1 text, not only the new indices.
        assertTrue(VerseUtils.loadVerses(navigator.bible!!, navigator)[0].verse.contains("Matthew chapter 1"))
        // Stepping back across the part boundary returns to the last chapter of the previous book.
        navigator.previousChapter()
        assertEquals(listOf(0, 1, 2), listOf(navigator.partIndex, navigator.bookIndex, navigator.chapter))
    }

    /** A book past the app's list of book names (the 19th of an apocrypha part) is read from a folder of its own name. */
    @Test
    fun readsABookPastTheListOfBookNames() {
        // Builds 19 book elements, named "Extra 0" to "Extra 18" with pos 0 to 18.
        val books = (0..18).joinToString("") { """<book name="Extra $it" pos="$it"/>""" }
        // The XML is parsed from memory; !! fails if parseStream returns null.
        val bible = BibleParser.parseStream("""<bible name="Extra Bible" shortName="EB" assetPath="extra" extPath="" fonts="">
            <part name="Old" codeName="OT" path="ot" pos="0"><book name="Genesis"/></part>
            <part name="New" codeName="NT" path="nt" pos="1"><book name="Matthew"/></part>
            <part name="Other" codeName="AP" path="ap" pos="2">$books</part></bible>""".byteInputStream())!!
        // Enabled before loading.
        bible.metadata.enabled = true
        // The Bible's files are rooted in a folder under the app's files directory.
        bible.file = File(App.instance.filesDir, "extra-bibles")
        // The book folder sits under assetPath "extra" and part path "ap", named after the book.
        File(bible.file, "extra/ap/Extra 18").mkdirs()
        // The chapter file name is the book name followed by the chapter number, so "Extra 18"
        // chapter 1 gives "Extra 181.txt".
        File(bible.file, "extra/ap/Extra 18/Extra 181.txt").writeText("1 The last book's first verse.")
        // Part 2, book 18 (the nineteenth), chapter 1.
        val verses = VerseUtils.loadVerses(bible, Navigator(bible, 2, 18, 1))
        assertTrue(verses[0].verse.contains("The last book's first verse."))
    }

    /** The table of contents: the books of the chosen testament, and the chapters of the book. */
    @Test
    fun bookAdapterListsBooksOfTestament() {
        // Selects the second part, whose books the adapter should list.
        navigator.selectPart(1)
        // Both the true and false forms of the flag report two items for this part.
        val books = BookAdapter(navigator, true)
        val holder = books.onCreateViewHolder(FrameLayout(context), 0)
        // Binds position 1 only, which must be the part's second book.
        books.onBindViewHolder(holder, 1)
        assertEquals(2, books.itemCount)
        assertEquals("Mark", holder.itemView.findViewById<TextView>(R.id.title_tv).text.toString())
        // Built from the same navigator state with the flag false, it still reports two items.
        assertEquals(2, BookAdapter(navigator, false).itemCount)
    }

    /** A recent place saved in the recents table, read back and opened from the recents list. */
    @Test
    fun recentEntryOpensSamePlace() {
        // Retries for at most 20 seconds before giving up with saved still null.
        var saved: RecentData? = null
        val until = System.currentTimeMillis() + 20000
        while (saved == null && System.currentTimeMillis() < until) {
            // The app's start-up may still be loading the recents list in the background, which
            // replaces the list: set and save it until the row is read back.
            App.instance.recents = arrayListOf(RecentData("Plain Bible", "Exodus", 0, 2, 0, 1))
            // Writes the one-entry list to the recents table.
            App.instance.saveRecents()
            // Gives the write, or a competing start-up load, time to land before the read.
            Thread.sleep(200)
            // A failing query during start-up counts as no row yet, and the loop goes round again.
            saved = runCatching {
                // use closes the database handle once the cursor has been read.
                App.instance.getAppDatabase().use {
                    query(App.PREF_RECENT_READS, null, null, null, null, null, null).use { c ->
                        if (c.moveToFirst()) RecentData.fromCursor(c) else null
                    }
                }
            }.getOrNull()
        }

        // The adapter is fed the row read back from the database, not the object written.
        val recentsList = RecentAdapter(context, arrayListOf(saved!!))
        // The listener stands in for the screen's handler: it moves the navigator to the saved
        // part, book and chapter.
        recentsList.setListener(object : RecentCallback {
            override fun onRecentSelected(position: Int, data: RecentData?) {
                navigator.setPosition(data!!.partIndex, data.bookIndex, data.chapter)
            }
        })
        val holder = recentsList.onCreateViewHolder(FrameLayout(context), 0)
        recentsList.onBindViewHolder(holder, 0)
        // Clicking the bound row is expected to call onRecentSelected, possibly through a task
        // posted to the main looper.
        holder.itemView.performClick()
        // Runs anything the click posted to the main looper before the position is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // The navigator must be at Exodus chapter 2, as saved.
        assertEquals(listOf(0, 1, 2), listOf(navigator.partIndex, navigator.bookIndex, navigator.chapter))
        assertTrue(VerseUtils.loadVerses(navigator.bible!!, navigator)[0].verse.contains("Exodus chapter 2"))
    }
}
