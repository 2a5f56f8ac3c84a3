/*
 * Exercises backup and restore through BackupActivity under Robolectric, checking one highlight
 * row and one saved title file as the data that must survive. A backup is made with the real
 * button and confirmation, a restore is started either from the list of backups or by picking a
 * zip in FileChooserActivity, whose result is handed back by hand. Work runs in the background and
 * posts to the main looper, some of it delayed, so each step is followed by settle until a list
 * grows or a dialog title appears. The follow-on checks run inside the one test because they
 * depend on the state the first part leaves.
 */
package app.bible

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.BackupActivity
import com.raltetra.bible.Screens
import com.raltetra.bible.Title
import com.raltetra.bible.Verse
import com.raltetra.bible.filechooser.FileChooserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    /**
     * The single verse that gets highlighted and put in the saved title.
     */
    private val verse = Verse("3", "Light", 1, true, 0, 0, "Plain Bible", "")
    /**
     * A getter, so the path is built from the app's files folder each time it is read.
     */
    private val titleFile get() = File(App.instance.filesDir, "titles/Creation.lbl")

    /**
     * Counts the highlight rows for the verse; a null cursor counts as 0, and both the cursor and
     * the database are closed.
     */
    private fun highlightCount(): Int =
        App.instance.getAppDatabase().use { queryHighlights(verse, 1)?.use { it.count } ?: 0 }

    /** Runs the main looper (background work posts there, some of it delayed) until [done] holds. */
    private fun settle(done: () -> Boolean) {
        // Unlike a plain idle, idleFor moves the clock forward, so delayed posts also run.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
    }

    private fun restoreCompleteShown() = latestTitle() == "Restore Complete"

    /**
     * Fails with a cast error if the latest dialog is not a MaterialDialog.
     */
    private fun latestTitle() = (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text

    private fun saveHighlightAndTitle() {
        App.instance.ensureInitialized()
        App.instance.loadTitles(true)
        verse.highlightColor = 0xffff0000.toInt()
        App.instance.getAppDatabase().use { upsertVerse("highlights", null, verse) }
        App.instance.saveTitle(Title().apply { title = "Creation"; verses.add(verse) }, null, false)
    }

    /** "Backup", confirmed; returns the new zip, first in the list (newest first). */
    private fun makeBackup(activity: BackupActivity): File {
        val recycler = activity.findViewById<RecyclerView>(R.id.backups_recycler)
        val before = recycler.adapter!!.itemCount
        activity.findViewById<Button>(R.id.backup_button).performClick()
        confirm()
        // The backup is done when the list has grown by one.
        settle { recycler.adapter!!.itemCount == before + 1 }
        // Index 0 is the new backup because the list is newest first.
        return (recycler.adapter as BackupAdapter).files!![0]
    }

    /** "Restore from file": picks [name] in the chooser and confirms. */
    private fun restoreFromFile(activity: BackupActivity, name: String) {
        // The chooser needs mounted external storage to list files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        activity.findViewById<Button>(R.id.restor_fromfile).performClick()
        // The intent the screen started for a result is used to build the chooser itself.
        val chooserIntent = shadowOf(activity).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(FileChooserActivity::class.java, chooserIntent.intent).setup().get()
        val list = chooser.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // first throws if no row's item equals the name, which fails the test.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == name }, 0)
        // The chooser's result is passed back by hand, since nothing routes it between the two
        // activities here.
        shadowOf(activity).receiveResult(chooserIntent.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        // Accepts the confirmation that the restore asks for.
        confirm()
    }

    @Test
    fun backupThenRestoreBringsHighlightAndTitleBack() {
        val main = Screens.launchReader()
        saveHighlightAndTitle()
        shadowOf(main).clickMenuItem(R.id.menu_backup_retsore)
        val activity = Screens.follow(main, BackupActivity::class.java)
        val recycler = activity.findViewById<RecyclerView>(R.id.backups_recycler)
        val backup = makeBackup(activity)
        assertTrue(backup.name, backup.name.startsWith("Amharic Bible_") && backup.name.endsWith(".zip"))
        // reading progress saved after the backup, in the repository's open database
        App.instance.getRepository()!!.setProgress("plan", 1, true)

        // a zip whose entry points outside the folder: the progress goes, the error shows
        ZipOutputStream(File(backup.parentFile, "bad.zip").outputStream()).use {
            // An entry name with ../ would be written outside the target folder.
            it.putNextEntry(ZipEntry("../outside.txt"))
            it.write(1)
        }
        restoreFromFile(activity, "bad.zip")
        // Captured now, before the error dialog becomes the latest one.
        val progress = ShadowDialog.getLatestDialog() as MaterialDialog
        settle { (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text == "Restore Error!" }
        assertEquals("Restore Error!", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text)
        assertFalse(progress.isShowing)

        // Highlight and title are removed, so only the restore can bring them back.
        App.instance.getAppDatabase().use { delete("highlights", null, null) }
        titleFile.delete()
        assertEquals(0, highlightCount())

        // Without a measure and layout the recycler has no holders, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.restore_now).performClick()
        confirm()
        settle { restoreCompleteShown() }
        assertTrue(restoreCompleteShown())
        assertEquals(1, highlightCount())
        assertTrue(titleFile.exists())
        // The progress was saved after the backup, so restoring the backup's database leaves none.
        assertEquals(0, App.instance.getRepository()!!.getProgressList("plan").size())

        restoringAFileThatIsNotABackupShowsAnError()
        aFailedBackupIsReported()
    }

    /** Runs in the same test as the backup above: the app's databases are one per process. */
    private fun restoringAFileThatIsNotABackupShowsAnError() {
        // Saved again; the highlight count stays at 1.
        saveHighlightAndTitle()
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // a file that is not a backup, next to a real one
        File(makeBackup(activity).parentFile, "notes.zip").writeText("not a zip")
        titleFile.delete()

        restoreFromFile(activity, "notes.zip")
        val progress = ShadowDialog.getLatestDialog() as MaterialDialog
        settle { latestTitle() == "Restore Error!" }

        // the restore ends with the error, and nothing came back
        assertEquals("Restore Error!", latestTitle())
        assertFalse(progress.isShowing)
        assertFalse(titleFile.exists())
        // The highlight still there is the one saved just before, and the title file stays gone.
        assertEquals(1, highlightCount())
    }

    /** A backup whose database file cannot be copied tells the user; no archive is added. */
    private fun aFailedBackupIsReported() {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        App.instance.getRepository()!!.beginBackup()
        // With its database file gone, the backup's copy fails.
        App.instance.deleteDatabase("bibles_db")
        val count = activity.findViewById<RecyclerView>(R.id.backups_recycler).adapter!!.itemCount
        activity.findViewById<Button>(R.id.backup_button).performClick()
        confirm()
        settle { latestTitle() == "Backup Error!" }
        assertEquals("Backup Error!", latestTitle())
        // The failed backup adds no entry to the list.
        assertEquals(count, activity.findViewById<RecyclerView>(R.id.backups_recycler).adapter!!.itemCount)
    }
}
