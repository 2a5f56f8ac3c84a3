/*
 * Lists the backup archives kept in an app-specific Downloads folder, newest first, and lets the
 * user create, share or restore one. A backup closes the databases, copies the two database files
 * and both titles folders into a temporary folder, then zips that folder into a timestamped
 * archive. A restore unzips an archive into the same temporary folder, replaces the database files
 * and merges the titles folders, then asks for an app restart. Backup and restore work runs on
 * BackgroundExecutor, and all dialog and list updates are posted back through UiThreads.
 */
package com.raltetra.bible

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.UiThreads
import com.jakewharton.processphoenix.ProcessPhoenix
import app.bible.BackupAdapter
import app.bible.FileCallback
import app.bible.getAppDatabase
import app.bible.core.ZipUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.io.IOException
import java.util.Comparator
import java.util.Date

class BackupActivity : BaseActivity() {

    /**
     * Orders files newest first by comparing b to a: with a modified at 200 and b at 100,
     * compareValues(100, 200) is negative, so a sorts before b.
     */
    class LastModifiedComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
    }
    private var adapter: BackupAdapter? = null

    /**
     * Request code passed to startActivityForResult in openFileChooser and matched in
     * onActivityResult.
     */
    private val FILE_CHOOSER_REQUEST = 273

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // When the chooser gives no result, the method returns here and nothing is restored.
            val result = FileChooserActivity.resultFrom(data) ?: return
            confirmRestore(File(result.path))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        val backupButton = findViewById<Button>(R.id.backup_button)
        backupButton.setOnClickListener{
            view:View -> onBackupClicked(this, view)
        }
        val restoreButton = findViewById<Button>(R.id.restor_fromfile)
        restoreButton.setOnClickListener{
            view:View -> onRestoreFromFileClicked(this, view)
        }
        val recycler: RecyclerView = findViewById(R.id.backups_recycler)


        recycler.layoutManager = LinearLayoutManager(this@BackupActivity, RecyclerView.VERTICAL, false)
        // When the backup folder does not exist yet, the adapter receives null instead of a list.
        val candidates = if (BACKUP_PATH.exists()) BACKUP_PATH.listFiles()
                .sortedWith(LastModifiedComparator())
                .toMutableList() else null
        adapter = BackupAdapter(this@BackupActivity, candidates)
        // Both callbacks ignore a null file, so a tap on an empty row does nothing.
        adapter!!.listener = (object : FileCallback {
            override fun onShare(file: File?) {
                file?.let {
                    shareBackup(it)
                }
            }

            override fun onRestore(file: File?) {
                file?.let {
                    confirmRestore(it)
                }
            }
        })
        recycler.adapter = adapter
    }

    fun openFileChooser() {
        val state = Environment.getExternalStorageState()
        // Read-only media is accepted because choosing a file for restore only reads it.
        if (state != Environment.MEDIA_MOUNTED && state != Environment.MEDIA_MOUNTED_READ_ONLY) {
            MaterialDialog.Builder(this)
                .content("No SD Card found.")
                .positiveText("OK")
                .show()
        } else {
            val config = FileChooserConfig()
            config.mode = FileChooserConfig.Mode.Open
            config.initialPath = BACKUP_PATH.absolutePath
            config.title = "Choose Bible File"
            // Matches names ending in ".zip" in any letter case, such as "notes.ZIP".
            config.fileNamePattern = ".*\\.(?i:zip)"
            val intent = FileChooserActivity.createIntent(App.instance, config)
            startActivityForResult(intent, FILE_CHOOSER_REQUEST)
        }
    }

    /**
     * The restore starts only from the positive button; Cancel just closes the dialog.
     */
    private fun confirmRestore(file: File) {
        MaterialDialog.Builder(this)
            .title("Confirm restore")
            .content("Existing notes, highlights and titles will be overwritten. Continue the restore?")
            .positiveText("Yes restore")
            .negativeText("Cancel")
            .onPositive { _, _ -> restoreBackup(file) }
            .show()
    }

    private fun shareBackup(file: File) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        // Gives the receiving app read access to the content URI without it needing storage
        // permission.
        sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // FileProvider only builds the URI if a provider with this authority covers the file's
        // folder.
        val photoURI : Uri = FileProvider.getUriForFile(this@BackupActivity, "com.fynsystem.amharic_bible.fileprovider",  file)

        sharingIntent.type = "application/zip"
        sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
        startActivity(Intent.createChooser(sharingIntent, "Send backup"))
    }

    /**
     * The temporary folder is deleted and recreated so files left by an earlier backup or restore
     * are not zipped into this one.
     */
    private fun startBackup() {
        // ensure that backup and backup_temp dir do exists
        if (!BACKUP_PATH.exists()) {
            BACKUP_PATH.mkdirs()
        }
        if (BACKUP_TEMP_PATH.exists()) {
            BACKUP_TEMP_PATH.deleteRecursively()
        }
        if (!BACKUP_TEMP_PATH.exists()) {
            BACKUP_TEMP_PATH.mkdirs()
        }

        val internal = File(BACKUP_TEMP_PATH, "internal_titles")
        if (!internal.exists()) {
            internal.mkdirs()
        }
        val sdcard = File(BACKUP_TEMP_PATH, "external_titles")
        if (!sdcard.exists()) {
            sdcard.mkdirs()
        }

        val alert = MaterialDialog.Builder(this)
                .title("Backup in process")
                .content("Please Wait...")
                .progress(true, 100).build()
        // The progress dialog is shown here on the UI thread; backupInBackground dismisses it in
        // its finally block.
        alert.show()
        BackgroundExecutor.runInBackground { backupInBackground(this, internal, sdcard, alert) }
    }

    private fun backupInBackground(activity: BackupActivity, internalDestination: File, externalDestination: File, progress: MaterialDialog) {
        try {
            // The database is closed before its files are copied so the copy is not taken while it
            // is open for writing.
            activity.getAppDatabase().close()
            App.instance.getRepository()!!.beginBackup()

            // Copy databases/db.db -> backup_temp/db.db
            val main = activity.getDatabasePath("db.db")
            main.copyTo(File(BACKUP_TEMP_PATH, "db.db"), overwrite = true)
            // Copy databases/bibles_db -> backup_temp/bibles_db
            val bibles = activity.getDatabasePath("bibles_db")
            bibles.copyTo(File(BACKUP_TEMP_PATH, "bibles_db"), overwrite = true)
            // Copy files/titles -> backup_temp/internal_titles
            val internal = File(activity.filesDir, "titles")
            // Copy SDCard/.titles -> backup_temp/external_titles
            val sdcard = File(Environment.getExternalStorageDirectory(), ".titles")
            if (internal.exists()) {
                internal.copyRecursively(internalDestination, overwrite = true)
            }
            if (sdcard.exists()) {
                sdcard.copyRecursively(externalDestination, overwrite = true)
            }

            // Zip backup_temp into a timestamped archive under BACKUP_PATH
            ZipUtils.zip(BACKUP_TEMP_PATH, null, createBackupFile())
            if (BACKUP_TEMP_PATH.exists()) {
                BACKUP_TEMP_PATH.deleteRecursively()
            }
            activity.getAppDatabase().use { }
            App.instance.getRepository()!!.endBackup()
        } catch (ex: Exception) {
            // A failure is logged and shown. The finally block still dismisses the progress
            // dialog and refreshes the list.
            Log.e("Backup", ex.stackTraceToString())
            UiThreads.runOnUi(Runnable {
                MaterialDialog.Builder(activity)
                    .title("Backup Error!")
                    .content(ex.message ?: "The backup failed.")
                    .positiveText("Close")
                    .show()
            })
        } finally {
            // Runs on both success and failure: the progress dialog closes two seconds later, and
            // the list is reloaded from disk in newest-first order so a new archive appears at the
            // top.
            UiThreads.runOnUi(Runnable {
                val backup = activity.findViewById<Button>(R.id.backup_button)
                backup.postDelayed(Runnable { progress.dismiss() }, 2000)
                adapter?.files = BACKUP_PATH.listFiles().sortedWith(LastModifiedComparator()).toMutableList()
            })
        }
    }

    /**
     * Shows a progress dialog, then hands the archive to performRestore on a background thread.
     */
    private fun restoreBackup(file: File) {
        val alert = MaterialDialog.Builder(this)
            .title("Restoring....")
            .content("Please Wait...")
            .progress(true, 100).build()
        alert.show()

        BackgroundExecutor.runInBackground {performRestore(file, this, alert) }
    }

    /**
     * The same temporary folder as a backup is cleared and reused, so a backup and a restore must
     * not run at once. The databases are closed only after the archive unzips; an unreadable
     * archive fails before any data is touched.
     */
    private fun   performRestore(file: File, activity: BackupActivity, progress: MaterialDialog) {
        val tempDir = BACKUP_TEMP_PATH
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
        }

        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        val internalTitlesDir = File(tempDir, "internal_titles") //files/titles
        val sdcard = File(tempDir, "external_titles") //SD Card/.titles
        try {
            // unzipFile returns false when the file cannot be read as a zip.
            if (!ZipUtils.unzipFile(file, tempDir)) throw IOException("Bad backup file.... not a readable zip")
            val main = File(tempDir, "db.db")
            val bibles = File(tempDir, "bibles_db")
            // Parent folder of db.db; bibles_db is assumed to sit in the same folder.
            val internal = activity.getDatabasePath("db.db").parentFile
            // As for a backup, the databases are closed before their files are replaced. The
            // restart below opens them again.
            activity.getAppDatabase().close()
            App.instance.getRepository()!!.beginBackup()
            // Each part is restored only if the archive contains it, so a database missing from
            // the archive keeps its current file.
            if (main.exists()) {
                // SQLite journal, WAL and shared-memory files left from the old database are
                // deleted first so they are not applied to the copied-in file.
                deleteDatabaseFiles(internal, "db.db")
                main.copyTo(File(internal, "db.db"), overwrite = true)
            }
            if (bibles.exists()) {
                deleteDatabaseFiles(internal, "bibles_db")
                bibles.copyTo(File(internal, "bibles_db"), overwrite = true)
            }
            // copyRecursively with overwrite merges: files already in the titles folder that are
            // not in the archive are kept.
            if (internalTitlesDir.exists() && internalTitlesDir.isDirectory) {
                val internal_titles = File(activity.filesDir, "titles")
                if (!internal_titles.exists()) {
                    internal_titles.mkdirs()
                }
                internalTitlesDir.copyRecursively(internal_titles, overwrite = true)
            }
            if (sdcard.exists() && sdcard.isDirectory) {
                val external_titles = File(Environment.getExternalStorageDirectory(), ".titles")
                if (!external_titles.exists()) {
                    external_titles.mkdirs()
                }
                sdcard.copyRecursively(external_titles, overwrite = true)
            }

            // On success the completion dialog appears after a one-second delay, posted through
            // the backup button's view.
            UiThreads.runOnUi(Runnable {
                val backup = activity.findViewById<Button>(R.id.backup_button)
                backup.postDelayed(Runnable { showRestoreComplete(progress, activity) }, 1000)
            })

        } catch (ex: Exception) {
            // On failure the progress dialog is dismissed at once and the exception message, or a
            // default text, is shown.
            UiThreads.runOnUi(Runnable {
                progress.dismiss()
                MaterialDialog.Builder(activity)
                    .title("Restore Error!")
                    .content(ex.message ?: "Bad backup file....")
                    .cancelable(true)
                    .positiveText("Close")
                    .onPositive { _, _ -> }
                    .show()
            })
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the restart, which starts a new
     * process that opens the restored databases.
     */
    private fun showRestoreComplete(progress: MaterialDialog, activity: BackupActivity) {
        progress.dismiss()
        MaterialDialog.Builder(activity).title("Restore Complete")
            .content("The app must be restarted now to use the newly restored data!")
            .cancelable(false)
            .positiveText("Restart App")
            .onPositive { dialog, _ ->
                dialog.dismiss()
                ProcessPhoenix.triggerRebirth(App.instance)
            }.show()
    }

    /**
     * Name is the app_name string, an underscore, the formatted time and ".zip"; the time text
     * contains ":" characters.
     */
    private fun createBackupFile(): File {
        val dateTimeStamp = DateFormat.format(
            "yyyy.MM.dd_hh:mm:ss",
            Date()
        )
        val backupName = App.instance.getString(R.string.app_name)
        return File(BACKUP_PATH, backupName + "_" + dateTimeStamp + ".zip")
    }
    /**
     * Each delete returns false when its file is absent, and that result is ignored, so missing
     * sidecar files are not an error.
     */
    private fun deleteDatabaseFiles(internal: File, baseName: String) {
        val journal = File(internal, "$baseName-journal")
        val wal = File(internal, "$baseName-wal")
        val shm = File(internal, "$baseName-shm")
        journal.delete()
        wal.delete()
        shm.delete()
    }

    /**
     * Both paths are built once, when the companion is first used, from App.instance; each sits
     * under the app's external Downloads folder in a subfolder named after app_name.
     */
    companion object {
        private val BACKUP_PATH =File(App.instance.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS),
            "backup/${App.instance.getString(R.string.app_name)}"
        )

        private val BACKUP_TEMP_PATH = File(App.instance.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS),
            "backup_temp/${App.instance.getString(R.string.app_name)}"
        )
        /**
         * The click handlers take the activity as an argument and call back into its private
         * members.
         */
        private fun onBackupClicked(activity: BackupActivity, view: View) {
            MaterialDialog.Builder(activity)
                .title("Backup Confirm")
                .content("Do you want to backup your bible data? The backup includes highlights, notes, titles...etc\n Continue?")
                .negativeText("Cancel")
                .positiveText("Yes")
                .onPositive { dialog, which -> onBackupConfirmed(activity, dialog, which) }.show()
        }

        private fun onBackupConfirmed(activity: BackupActivity, dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
            activity.startBackup()
        }
        private fun onRestoreFromFileClicked(activity: BackupActivity, view: View) {
            activity.openFileChooser()
        }
    }
}
