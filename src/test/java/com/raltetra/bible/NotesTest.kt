package com.raltetra.bible

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.bible.getAppDatabase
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
class NotesTest {

    private val verse = Verse("1", "1 In the beginning was a quiet morning.", 1, false, 0, 0, "Plain Bible", "Genesis")

    @Before
    fun handVerseOverAsTheReaderDoes() {
        App.instance.initialize(true)
        App.instance.getAppDatabase().use { delete("highlights", null, null) }
        App.instance.setLastVerse(verse)
    }

    private fun savedNotes(): List<String> = App.instance.getAppDatabase().use {
        rawQuery("SELECT note FROM highlights", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    /** Runs the main looper until the background loads have posted what [done] waits for. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("background work did not finish")
    }

    private fun firstRow(list: RecyclerView): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun savedNoteIsListedInTheNotesAndDeletedThere() {
        val editor = Robolectric.buildActivity(NoteActivity::class.java).setup().get()
        editor.findViewById<EditText>(R.id.note_et).setText("Read again #morning")
        shadowOf(editor).clickMenuItem(R.id.menu_save_note)
        assertEquals(listOf("Read again #morning"), savedNotes())

        val viewer = Robolectric.buildActivity(NoteVieweActivity::class.java).setup().get()
        val list = viewer.findViewById<RecyclerView>(R.id.notesRecycler)
        // The highlights list comes first; it is empty, the note has no colour.
        Thread.sleep(200)
        waitFor { list.adapter!!.itemCount == 0 }
        // The toggle's own title says which list it opens.
        viewer.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_toggle, 0)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("Notes", viewer.supportActionBar!!.title)

        // The first tap opens the note, the second selects the row.
        firstRow(list).performClick()
        firstRow(list).performClick()
        viewer.findViewById<View>(R.id.fab).performClick()
        waitFor { list.adapter!!.itemCount == 0 && savedNotes().isEmpty() }
    }

    @Test
    fun backSavesTheNoteAndDeleteEmptiesIt() {
        val editor = Robolectric.buildActivity(NoteActivity::class.java).setup().get()
        editor.findViewById<EditText>(R.id.note_et).setText("A line")
        // The first Back closes the Ge'ez keyboard, the second saves and leaves.
        editor.onBackPressed()
        editor.onBackPressed()
        assertEquals(listOf("A line"), savedNotes())

        // Deleting stores an empty note for the verse; the row stays, out of the notes list.
        val again = Robolectric.buildActivity(NoteActivity::class.java).setup().get()
        assertEquals("A line", again.findViewById<EditText>(R.id.note_et).text.toString())
        shadowOf(again).clickMenuItem(R.id.menu_delete_note)
        assertEquals(listOf(""), savedNotes())
        assertTrue(again.isFinishing)
    }
}
