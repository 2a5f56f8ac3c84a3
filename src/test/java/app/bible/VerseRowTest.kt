package app.bible

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.NoteActivity
import com.raltetra.bible.Screens
import com.raltetra.bible.Verse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 22: the reading screen's verse rows draw their highlights and run the links in their text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class VerseRowTest {

    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.verserecycler)
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
    private fun sheetButtons() = main.findViewById<ViewGroup>(R.id.colorContainer).let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) } }

    /** A finger's tap on [text] at the middle of its characters [start] to [end], placed by the text's Layout. */
    private fun tap(text: TextView, start: Int, end: Int) {
        val layout = text.layout
        val line = layout.getLineForOffset(start)
        val x = text.totalPaddingLeft + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end)) / 2
        val y = text.totalPaddingTop + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
        val at = IntArray(2).also { text.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50, action, at[0] - origin[0] + x, at[1] - origin[1] + y, 0))
        }
        Screens.idle(500)
    }

    private fun tapWord(text: TextView, word: String) = text.text.indexOf(word).let { tap(text, it, it + word.length) }

    private fun tapLink(text: TextView, name: String?) {
        val spanned = text.text as Spanned
        val link = spanned.getSpans(0, spanned.length, StrongsSpan::class.java).first { it.name == name }
        tap(text, spanned.getSpanStart(link), spanned.getSpanEnd(link))
    }

    private fun amberPixels(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val amber = main.getColor(R.color.md_amber_A)
        return pixels.count { it == amber }
    }

    @Test
    fun amberHighlightShowsOnTheRowAndTheNoteMarkerOpensTheNote() {
        // Genesis 1:2 of the default Bible has a note, saved as the note screen saves it.
        val noted = Verse("2", "", 1, true, 0, 0, "Plain Bible", "Genesis").apply { note = "Read again" }
        App.instance.getAppDatabase().use { upsertVerse("highlights", null, noted) }
        main = Screens.launchReader()

        // A tap on the text of verse 1 selects it; the sheet's amber swatch highlights it.
        val verse1 = row(0).findViewById<TextView>(R.id.verseText)
        assertEquals(0, amberPixels(row(0)))
        tapWord(verse1, "reader")
        assertEquals(1, (list.adapter as VerseAdapter).getSelectedCount())
        sheetButtons().first { it is ColorSwatchView && it.mainColor == main.getColor(R.color.md_amber_A) }.performClick()
        Screens.idle(500)
        assertTrue(amberPixels(row(0)) > 1000)
        // plain text put in its place carries no highlight
        verse1.text = "Plain words"
        assertEquals(0, amberPixels(row(0)))

        // A tap on the note marker of verse 2 opens its note and leaves the row unselected.
        tapLink(row(1).findViewById(R.id.verseText), null)
        assertEquals(0, (list.adapter as VerseAdapter).getSelectedCount())
        val note = Screens.follow(main, NoteActivity::class.java)
        assertEquals("Read again", note.findViewById<EditText>(R.id.note_et).text.toString())
    }

    @Test
    fun strongsButtonShowsTheNumbersOfTheStrongsBibleAndANumberOpensItsEntry() {
        main = Screens.launchReader()
        tapWord(row(0).findViewById(R.id.verseText), "reader")
        sheetButtons().first { it is TextView && it.text == "Strong's" }.performClick()
        Screens.idle(1000)

        // Genesis 1:1 of the bundled Strong's Bible, with its numbers H1 and H2.
        val strongs = row(0).findViewById<TextView>(R.id.strongsText)
        assertEquals(View.VISIBLE, strongs.visibility)
        assertTrue(strongs.text.toString(), strongs.text.contains("a lampH1 shines over the fieldH2."))

        tapLink(strongs, "H1")
        val results = main.findViewById<RecyclerView>(R.id.search_recycler)
        Screens.idle(1000)
        val entry = results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.verseText).text.toString()
        assertTrue(entry, entry.contains("H1") && entry.contains("lumo"))
    }
}
