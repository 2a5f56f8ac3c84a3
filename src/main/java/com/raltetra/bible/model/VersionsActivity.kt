/*
 * Hosts the Bible version list and carries out downloading, importing, deleting and sending
 * versions. onCreate makes VersionConfig reread its presets, loads the Bibles on
 * BackgroundExecutor and hands them to VersionListAdapter on the main thread. startDownload and
 * importBible copy a file into the Bibles folder on a background thread and register it through
 * installModule, which turns the module headers into a BibleEntry stored in the repository.
 * Download progress goes through DownloadTracker under "version:preset_name:<presetName>": queued,
 * downloading, then done or failed.
 */
package com.raltetra.bible.model

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.clearAllBooks
import app.bible.core.BibleLoader
import app.bible.core.VersionListAdapter
import app.bible.core.ZipUtils
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Every Bible version, installed and downloadable, with download, update, delete and send.
 */
class VersionsActivity : AppCompatActivity() {
    private lateinit var adapter: VersionListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_versions)
        adapter = VersionListAdapter(this)
        val list = findViewById<RecyclerView>(R.id.versions_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The list of downloadable versions is read again, so versions fetched since the last
        // visit show up.
        VersionConfig.useLatest()
        BackgroundExecutor.runInBackground {
            val bibles = BibleLoader.getBibles(false)
            // The loaded list is handed to the adapter on the main thread, where the RecyclerView
            // lives.
            UiThreads.runOnUi { adapter.bibles = bibles }
        }
    }

    override fun onDestroy() {
        adapter.detach()
        super.onDestroy()
    }

    companion object {
        const val ACTION_MODULE_ERROR = "com.raltetra.bible.action.MODULE_ERROR"

        @JvmStatic
        fun createIntent(): Intent = Intent(App.instance, VersionsActivity::class.java)

        /**
         * True when the version list offers a newer file of this installed version.
         */
        @JvmStatic
        fun hasUpdate(info: BibleEntry?): Boolean {
            if (info == null) return false
            // An installed version with no matching preset is never reported as updatable.
            val preset = VersionConfig.get().getPreset(info.presetName) ?: return false
            // Preset modifyTime 1700 against an entry's 1600 gives true; equal times give false.
            return preset.modifyTime > info.modifyTime
        }

        private fun trackerKey(preset: VersionPreset) = "version:preset_name:${preset.presetName}"

        /**
         * Downloads the preset's file in the background. Ethiopian versions come as a zip of a
         * Bible folder (read like the bundled Bibles), the others as a module file.
         */
        @JvmStatic
        fun startDownload(activity: Activity, preset: VersionPreset) {
            val key = trackerKey(preset)
            // QUEUED is set on the calling thread before the task runs, so listeners learn of the
            // key at once.
            DownloadTracker.instance.setState(key, DownloadTracker.STATE_QUEUED)
            BackgroundExecutor.runInBackground {
                DownloadTracker.instance.setState(key, DownloadTracker.STATE_DOWNLOADING)
                // The temporary file is deleted in the finally below, whether or not the install
                // succeeds.
                val tmp = File(App.instance.cacheDir, "${preset.presetName}.download")
                var installed = false
                try {
                    val connection = URL(preset.url).openConnection() as HttpURLConnection
                    try {
                        // A status of 400 or above, such as 404, leaves installed false, so the
                        // state ends as FAILED.
                        if (connection.responseCode < 400) {
                            connection.inputStream.use { input -> copyTo(input, tmp) }
                            // The region match ignores case, so "ETHIOPIA" also takes the zip
                            // path. The loaded Bibles are reloaded only when unzipping reports
                            // success.
                            if (preset.region.equals("ethiopia", ignoreCase = true)) {
                                installed = ZipUtils.unzipFile(tmp, BibleStorage.getBiblesDir())
                                if (installed) App.instance.loadUserBibles()
                            } else {
                                val dest = File(BibleStorage.getBiblesDir(), "${preset.presetName}.yes")
                                // Overwriting lets a later download of the same preset replace the
                                // earlier module file.
                                tmp.copyTo(dest, true)
                                // A downloaded file whose header names no module counts as a
                                // failed download.
                                installed = installModule(dest, preset) != null
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    tmp.delete()
                }
                DownloadTracker.instance.setState(
                    key, if (installed) DownloadTracker.STATE_DONE else DownloadTracker.STATE_FAILED
                )
                // The toast is posted to the main thread because this code runs on the background
                // thread.
                if (!installed) UiThreads.runOnUi {
                    Toast.makeText(activity, "Download failed: ${preset.title}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Removes the version's files and its entry, and its audio when asked.
         */
        @JvmStatic
        fun deleteVersion(activity: Activity, info: BibleEntry?, bible: Bible, deleteAudio: Boolean) {
            // For a module, this removes its file and its repository entry. For another Bible that
            // has a file folder, it removes the folder and drops the Bible from
            // App.instance.bibles. In every case, audio is cleared only when asked, and the toast
            // is shown.
            if (info != null) {
                info.path?.let { File(it).delete() }
                App.instance.getRepository()!!.deleteModule(info)
            } else if (bible.file != null) {
                File(bible.file, bible.path).deleteRecursively()
                App.instance.bibles.remove(bible)
            }
            if (deleteAudio) clearAllBooks(bible)
            Toast.makeText(activity, "${bible.metadata.name} deleted", Toast.LENGTH_SHORT).show()
        }

        /**
         * Sends the version's module file to another app.
         */
        @JvmStatic
        fun openVersion(activity: Activity, info: BibleEntry?, bible: Bible?) {
            // Without a module entry or path there is nothing to send, so the call returns
            // quietly.
            val path = info?.path ?: return
            // The authority has to match the FileProvider the app declares, here packageName plus
            // ".fileprovider".
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, bible?.metadata?.name ?: info.title))
        }

        /**
         * Copies a chosen .zbl/.yes/.yes.gz file into the Bibles folder and adds it as a module.
         * A file that is not a module is deleted again and reported with ACTION_MODULE_ERROR.
         */
        @JvmStatic
        fun importBible(file: File, activity: Activity) {
            BackgroundExecutor.runInBackground {
                // "kjv.yes.gz" is decompressed on the way and stored as "kjv.yes"; other names are
                // kept unchanged.
                val name = file.name.removeSuffix(".gz")
                val dest = File(BibleStorage.getBiblesDir(), name)
                val entry = try {
                    file.inputStream().use { input ->
                        copyTo(if (file.name.endsWith(".gz")) GZIPInputStream(input) else input, dest)
                    }
                    installModule(dest, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // On failure, the copied file is removed and ACTION_MODULE_ERROR is broadcast, in
                // addition to the toast below.
                if (entry == null) {
                    dest.delete()
                    App.instance.broadcastManager.sendBroadcast(Intent(ACTION_MODULE_ERROR))
                }
                UiThreads.runOnUi {
                    Toast.makeText(
                        activity,
                        if (entry == null) "Not a Bible file: ${file.name}" else "${entry.title} added",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        private fun copyTo(input: InputStream, dest: File) {
            // Only the output is closed here; the caller owns the input and closes it.
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }

        /**
         * Reads the module's headers and stores its entry; null when the file names no module.
         */
        private fun installModule(file: File, preset: VersionPreset?): BibleEntry? {
            val headers = ModuleHeaders.read(file.path) ?: return null
            val repository = App.instance.getRepository()!!
            // Only a download looks up an existing entry for its preset, so an update keeps that
            // entry's id.
            val existing = preset?.let { repository.findEntry(it.presetName) }
            var localId = repository.getLastModuleId()
            // A last id of 0 makes new ids start at 101, while a last id of 105 gives 106.
            if (localId == 0) localId = 100
            val entry = BibleEntry(file.name)
            entry.id = existing?.id ?: (localId + 1)
            entry.abbreviation = headers.getAbbreviation()
            // The title falls back to the name, which read never leaves null, so every entry gets
            // a title.
            entry.title = headers.getTitle() ?: headers.getName()
            entry.name = headers.getName()
            entry.description = headers.getDescription()
            entry.path = file.absolutePath
            entry.status = 0
            if (preset != null) {
                entry.presetName = preset.presetName
                entry.key = preset.key
                entry.region = preset.region
                entry.modifyTime = preset.modifyTime
            }
            repository.addModule(entry, true)
            return entry
        }
    }
}
