/*
 * Tests titles, which are named lists of verses kept in App.instance.titles and saved as files
 * under filesDir/titles. Each test starts with no titles. The tests then drive TitleActivity (its
 * list, add, share, and a chooser mode that returns an index), TitleViewer (opened by index or by
 * file Uri, with rename and delete) and NoteActivity started from a title. Results are checked in
 * app.titles, in the files on disk and, for notes, in the highlights table.
 */
package com.raltetra.bible

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.bible.getAppDatabase
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TitlesTest {

    /**
     * A getter, so each use reads App.instance at that moment.
     */
    private val app get() = App.instance

    @Before
    fun startWithNoTitles() {
        app.initialize(true)
        app.loadTitles(true)
        // Loops over a copy because each deleteTitle may change app.titles while the loop runs.
        for (title in ArrayList(app.titles)) app.deleteTitle(title)
    }

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("background work did not finish")
    }

    private fun rowsOf(activity: Activity, listId: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(listId)
        // The adapter is set once the background load finishes; until then the list has none.
        waitFor { list.adapter != null }
        return list
    }

    private fun firstRow(list: RecyclerView): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** Types [name] into the open name dialog and presses its positive button. */
    private fun answerDialog(name: String) {
        // Takes the latest dialog shown and treats the first child of its view as the name field.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The file a title with this name is saved to; rename and delete are checked by whether it
     * exists.
     */
    private fun titleFile(name: String) = File(app.filesDir, "titles/$name.lbl")

    @Test
    fun titleIsCreatedFilledReopenedRenamedAndDeleted() {
        val titles = Robolectric.buildActivity(TitleActivity::class.java).setup().get()
        rowsOf(titles, R.id.titleRecycler)
        shadowOf(titles).clickMenuItem(R.id.add_new_title)
        answerDialog("Morning")
        assertEquals(listOf("Morning"), app.titles.map { it.title })
        assertTrue(titleFile("Morning").exists())

        // The reader's "add to title": pick the title, then add the selected verses and save.
        val chooserIntent = Intent(app, TitleActivity::class.java).setAction(TitleActivity.chooseTitleAction())
        // With chooseTitleAction the activity picks a title for its caller instead of managing
        // titles. A tap finishes with RESULT_OK and puts the title's index in app.titles under
        // resultExtra.
        val chooser = Robolectric.buildActivity(TitleActivity::class.java, chooserIntent).setup().get()
        firstRow(rowsOf(chooser, R.id.titleRecycler)).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        val index = shadowOf(chooser).resultIntent.getIntExtra(TitleActivity.resultExtra(), -1)
        val title = app.titles[index]
        title.verses.add(Verse("1", "1 In the beginning", 1, false, 0, 0, "Plain Bible", "Genesis"))
        title.verses.add(Verse("2", "2 A quiet morning", 1, false, 0, 0, "Plain Bible", "Genesis"))
        // The verses are added to the object held in app.titles and then written to its file, so
        // both viewers below see them.
        app.saveTitle(title, null, true)

        val byIndex = Robolectric.buildActivity(TitleViewer::class.java,
            Intent(app, TitleViewer::class.java).putExtra(TitleViewer.EXTRA_TITLE, index)).setup().get()
        assertEquals(2, rowsOf(byIndex, R.id.notesRecycler).adapter!!.itemCount)
        assertEquals("Morning", byIndex.supportActionBar!!.title)

        val byFile = Robolectric.buildActivity(TitleViewer::class.java,
            Intent(app, TitleViewer::class.java).setData(Uri.fromFile(titleFile("Morning")))).setup().get()
        // Opening from the file Uri reads the same two verses back from disk.
        assertEquals(2, rowsOf(byFile, R.id.notesRecycler).adapter!!.itemCount)

        // Renaming moves the file, so the file under the old name no longer exists.
        shadowOf(byIndex).clickMenuItem(R.id.rename_title)
        answerDialog("Evening")
        assertEquals("Evening", byIndex.supportActionBar!!.title)
        assertTrue(titleFile("Evening").exists())
        assertFalse(titleFile("Morning").exists())

        // Deleting removes the file and the list entry and closes the viewer.
        shadowOf(byIndex).clickMenuItem(R.id.delete_title)
        assertFalse(titleFile("Evening").exists())
        assertTrue(app.titles.isEmpty())
        assertTrue(byIndex.isFinishing)
    }

    @Test
    fun shareSendsTheTitleFileThroughTheFileProvider() {
        // Saved and then reloaded, so the list screen shows it in row 0.
        app.saveTitle(Title().apply { title = "Shared" }, null, true)
        app.loadTitles(true)
        val titles = Robolectric.buildActivity(TitleActivity::class.java).setup().get()
        firstRow(rowsOf(titles, R.id.titleRecycler)).findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(titles).nextStartedActivity
        // Share starts a chooser. The file travels inside the chooser's EXTRA_INTENT as a content
        // Uri from the FileProvider, not as a file path.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("com.fynsystem.amharic_bible.fileprovider", stream.authority)
        assertTrue(stream.toString(), stream.path!!.endsWith("titles/Shared.lbl"))
    }

    @Test
    fun blankNameAddsNoTitle() {
        val titles = Robolectric.buildActivity(TitleActivity::class.java).setup().get()
        rowsOf(titles, R.id.titleRecycler)
        shadowOf(titles).clickMenuItem(R.id.add_new_title)
        answerDialog("")
        // A blank name in the dialog adds no title.
        assertTrue(app.titles.isEmpty())
    }

    @Test
    fun noteEditedInATitleGoesIntoTheTitleNotTheDatabase() {
        val title = Title().apply {
            this.title = "Notes title"
            verses.add(Verse("1", "1 In the beginning", 1, false, 0, 0, "Plain Bible", "Genesis"))
        }
        // Put at index 0 so that EXTRA_TITLE 0 below refers to this title.
        app.titles.add(0, title)
        app.saveTitle(title, null, true)
        // Empties highlights, so a final count of 0 shows the note was stored only in the title.
        app.getAppDatabase().use { delete("highlights", null, null) }

        val viewer = Robolectric.buildActivity(TitleViewer::class.java,
            Intent(app, TitleViewer::class.java).putExtra(TitleViewer.EXTRA_TITLE, 0)).setup().get()
        // The row tap selects the verse that the note button then acts on.
        firstRow(rowsOf(viewer, R.id.notesRecycler)).performClick()
        viewer.findViewById<View>(R.id.noteFab).performClick()
        val request = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(NoteActivity::class.java.name, request.intent.component!!.className)

        val editor = Robolectric.buildActivity(NoteActivity::class.java, request.intent).setup().get()
        editor.findViewById<EditText>(R.id.note_et).setText("kept in the title")
        shadowOf(editor).clickMenuItem(R.id.menu_save_note)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // Robolectric does not pass a result between two separately built activities, so the
        // editor's result is handed to the viewer here. The viewer then writes the note into the
        // title's file.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, null)

        assertTrue(titleFile("Notes title").readText().contains("kept in the title"))
        assertEquals(0, app.getAppDatabase().use { rawQuery("SELECT * FROM highlights", null).use { it.count } })
    }
}
