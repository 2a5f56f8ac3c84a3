/*
 * Shows the chosen Bible's books as a list of audio download rows, with confirmation dialogs that
 * start or pause downloads for the whole Bible or for either of its two parts. Rows come from
 * buildItems, which reads the per-book request flags saved in preferences and then asks the
 * downloader for each book's group to fill in progress and status. Each book is linked to its
 * downloader group because the group id equals the book's hashCode, and the listener added after a
 * 500 ms delay uses that same link to update rows. onDestroy clears the adapter's references and
 * removes that listener.
 */
package com.raltetra.bible

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.AudioDownloadAdapter
import app.bible.AudioDownloadItem
import app.bible.toGlobalBookIndex
import com.fynsystem.amharic_bible.R
import com.afollestad.materialdialogs.MaterialDialog
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchGroupListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import dm.audiostreamer.AudioStreamingManager

class AudioDownloadActivity : BaseActivity() {

    /**
     * Holds the registered listener so that onDestroy can remove this same instance; it stays null
     * if the downloader was closed or missing when the delayed registration ran.
     */
    private var fetchListener: FetchGroupListener? = null
    /**
     * Readable from outside but set only here; the listener callbacks and the group lookups in
     * buildItems reach rows through it.
     */
    var adapter: AudioDownloadAdapter? = null
        private set
    private val requestCode = 5084

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the reader state and preferences on App.instance are read below.
        App.instance.ensureInitialized()
        setContentView(R.layout.activity_audio_download)
        findViewById<RecyclerView>(R.id.audio_rv).layoutManager = LinearLayoutManager(this)
        // The adapter is stored through also before apply runs, so the group callbacks that
        // buildItems starts can already reach it through adapter?.refreshItem.
        AudioDownloadAdapter().also { adapter = it }.apply {
            bible = App.instance.readerState.getBible()
            activity = this@AudioDownloadActivity
            // The rows are built from the same Bible just stored on the adapter.
            items = buildItems(bible!!)
            bible?.metadata?.shortName?.let {
                findViewById<TextView>(R.id.main_title).text = "$it Audio"
            }
            // In the whole-Bible dialog, Back only closes it, the neutral button pauses everything
            // through the adapter, and the positive button downloads everything.
            findViewById<AppCompatButton>(R.id.dl_all).apply {


                text = this@AudioDownloadActivity.getString(R.string.whole_bible)
                setOnClickListener {
                    MaterialDialog.Builder(this@AudioDownloadActivity)
                            .title(R.string.confirm)
                            .content("Download audio for whole bible?")
                            .negativeText("Back")
                            .neutralText("PAUSE ALL")
                            .onNeutral { dialog, which ->
                                adapter?.pauseAll()
                            }
                            .positiveText("Download All")
                            .onPositive { dialog, which ->
                                adapter?.downloadAll()
                            }
                            .show()
                }
            }
            val ntButton = findViewById<AppCompatButton>(R.id.dl_nt)
            // The second part's name becomes the button label, and the dialog text reads that
            // label back from the button.
            ntButton.text = adapter?.bible?.parts?.get(1)?.name
            // Pause and download for this part are handed to the adapter's AfterVisible methods.
            ntButton.setOnClickListener{
                MaterialDialog.Builder(this@AudioDownloadActivity)
                        .title(R.string.confirm)
                        .content("Download audio for ${ntButton.text}?")
                        .negativeText("Back")
                        .neutralText("PAUSE ALL")
                        .onNeutral { dialog, which ->
                            adapter?.pauseAfterVisible()
                        }
                        .positiveText("Download")
                        .onPositive { dialog, which ->
                            adapter?.downloadAfterVisible()
                        }
                        .show()
            }
            val otButton = findViewById<AppCompatButton>(R.id.dl_ot)
                // The first part's name labels this button, and its dialog uses the adapter's
                // FirstVisible methods.
                otButton.text = adapter?.bible?.parts?.get(0)?.name
                otButton.setOnClickListener{
                    MaterialDialog.Builder(this@AudioDownloadActivity)
                            .title(R.string.confirm)
                            .content("Download audio for ${otButton.text}?")
                            .negativeText("Back")
                            .neutralText("PAUSE ALL")
                            .onNeutral { dialog, which ->
                                adapter?.pauseFirstVisible()
                            }
                            .positiveText("Download")
                            .onPositive { dialog, which ->
                                adapter?.downloadFirstVisible()
                            }
                            .show()
                }
            // Tapping the warning fades it to transparent over 300 ms. Only the end callback acts,
            // setting the view to GONE so that it stops taking layout space.
            findViewById<TextView>(R.id.download_warning)
                    .setOnClickListener {
                        it.animate().alpha(0f).setDuration(300).setListener(object :
                                Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                // Here it is the tapped warning view taken from the click lambda,
                                // not the animator.
                                it.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}

                        })
                    }
        }
        findViewById<RecyclerView>(R.id.audio_rv)
                .adapter = adapter
        // refreshItem runs on every progress callback, so with the animator removed each update
        // redraws the row without a change animation.
        findViewById<RecyclerView>(R.id.audio_rv).itemAnimator = null
        findViewById<SwitchCompat>(R.id.wifi_only_switch).apply {
            // With no saved choice, the switch starts unchecked.
            isChecked = App.instance.pref.getBoolean(App.PREF_DOWNLOAD_ON_WIFI_ONLY, false)
            // The choice is saved first and then applied to a downloader that is still open:
            // checked means WIFI_ONLY, and unchecked means GLOBAL_OFF.
            setOnCheckedChangeListener { buttonView, isChecked ->
                App.instance.pref.edit().putBoolean(App.PREF_DOWNLOAD_ON_WIFI_ONLY, isChecked).apply()
                AudioStreamingManager.getInstance(App.instance).run {
                    if (!fetch.isClosed)
                        fetch.setGlobalNetworkType(if (isChecked) NetworkType.WIFI_ONLY else NetworkType.GLOBAL_OFF)
                }
            }
        }
        // Registration is delayed by 500 ms. If the downloader is null or closed by then, nothing
        // is registered and onDestroy has nothing to remove.
        findViewById<RecyclerView>(R.id.audio_rv).postDelayed({
            AudioStreamingManager.getInstance(App.instance)?.run {
                if (fetch == null || fetch.isClosed) return@postDelayed
                fetchListener = (object : FetchGroupListener {
                    override fun onAdded(download: Download) {}
                    override fun onCancelled(download: Download) {}
                    override fun onCompleted(download: Download) {}
                    override fun onDeleted(download: Download) {}

                    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
                    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
                    override fun onPaused(download: Download) {}
                    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
                    override fun onRemoved(download: Download) {}
                    override fun onResumed(download: Download) {}
                    override fun onStarted(download: Download, downloadBlocks: MutableList<out DownloadBlock>, totalBlocks: Int) {}
                    override fun onWaitingNetwork(download: Download) {}

                    override fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                    override fun onCancelled(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                    // This fires for each finished download in a group, so the group's overall
                    // progress and status are worked out again each time.
                    override fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                        adapter?.run {
                            var item = items?.find {
                                it.book.hashCode() == fetchGroup.id
                            }
                            item?.run {
                                // An empty group reports 0 rather than the group's own progress
                                // figure.
                                progress = if (fetchGroup.downloads.isNotEmpty()) fetchGroup.groupDownloadProgress else 0
                                status = statusOf(fetchGroup)
                                // a finished book is no longer an active download; its group stays
                                // in the downloader, which tells that the book is downloaded
                                if (progress == 100) {
                                    App.instance.activeDownloads.remove(fetchGroup.id)
                                }
                                // The row refresh is posted with runOnUiThread so the adapter is
                                // redrawn only on the UI thread.
                                this@AudioDownloadActivity.runOnUiThread { refreshItem(this) }
                            }
                        }
                    }

                    override fun onDeleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                    override fun onDownloadBlockUpdated(groupId: Int, download: Download, downloadBlock: DownloadBlock, totalBlocks: Int, fetchGroup: FetchGroup) {}
                    // On a failure only the status is updated, and the row keeps its last progress
                    // value.
                    override fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup) {
                        adapter?.run {
                            items?.find { it.book.hashCode() == fetchGroup.id }?.apply {
                                status = statusOf(fetchGroup)
                                this@AudioDownloadActivity.runOnUiThread { refreshItem(this) }
                            }
                        }
                    }
                    override fun onPaused(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                    }
                    // Progress is handled the same way as completion, except that the book is
                    // never removed from the active downloads here.
                    override fun onProgress(groupId: Int, download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long, fetchGroup: FetchGroup) {
                        adapter?.run {
                            items?.find {
                                it.book.hashCode() == fetchGroup.id
                            }?.apply {
                                progress = if (fetchGroup.downloads.isNotEmpty()) fetchGroup.groupDownloadProgress else 0
                                status = statusOf(fetchGroup)
                                this@AudioDownloadActivity.runOnUiThread { refreshItem(this) }
                            }
                        }
                    }

                    override fun onRemoved(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                    }
                    override fun onResumed(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                    }

                    override fun onStarted(groupId: Int, download: Download, downloadBlocks: MutableList<out DownloadBlock>, totalBlocks: Int, fetchGroup: FetchGroup) {
                    }
                    override fun onWaitingNetwork(groupId: Int, download: Download, fetchGroup: FetchGroup) {}


                    fun onDeletedWithFile(download: Download, withFile: Boolean) {}

                    fun onDownloadChanged(groupId: Int, download: Download, changed: Boolean, fetchGroup: FetchGroup) {}
                }).also {
                    // Once added, this listener gets callbacks for every group on the shared
                    // downloader, not only for books in this list.
                    fetch.addListener(it)
                }
            }
        }, 500)
    }

    /**
     * Clearing items makes any callback that arrives later find no row, and dropping the activity
     * and Bible releases the adapter's hold on them. The listener is removed only while the
     * downloader is open.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.apply {
            activity = null
            bible = null
            items = null
        }
        findViewById<RecyclerView>(R.id.audio_rv).adapter = null
        AudioStreamingManager.getInstance(App.instance)?.run {
            if (fetch.isClosed) return@run
            fetchListener?.run {
                fetch.removeListener(this)
            }
        }
    }

    /**
     * For each book in a selected part, the global book index plus one forms the preference key.
     * For example, a book at global index 0 of a Bible named N is read from
     * "book_audio_download_requested:N_1". A set flag starts the row as QUEUED, and an unset flag
     * starts it with no status.
     */
    fun buildItems(bible: Bible): ArrayList<AudioDownloadItem> {
        val items = ArrayList<AudioDownloadItem>()
        val prefs = App.instance.pref
        bible.parts.forEach { part ->
            if (part.selected) {
                part.books.forEach { book ->
                    AudioStreamingManager.getInstance(App.instance)?.run {
                        val position = (book.position.toGlobalBookIndex(
                                part.position, bible) + 1)
                        var requested = prefs.getBoolean(
                                "book_audio_download_requested:" +
                                        "${bible.name}_${position}",
                                false
                        )
                        val status = if (requested) Status.QUEUED
                        else null
                        // The first status comes only from the saved flag, until the group lookup
                        // below replaces it.
                        val item = AudioDownloadItem("", 0, book, requested, status)
                        if (!fetch.isClosed) {
                            // The result arrives later through a callback and overwrites both the
                            // progress and the flag-based status with what the downloader reports.
                            fetch.getFetchGroup(book.hashCode()) { group ->
                                item.run {
                                    progress = if (group.downloads.isNotEmpty()) group.groupDownloadProgress else 0
                                    this.status = statusOf(group)
                                    // The adapter is already set when onCreate calls this
                                    // function, so the updated row is redrawn.
                                    adapter?.refreshItem(item)
                                }
                            }
                        }
                        // The row is added at once, before its group result arrives, so the list
                        // shows every selected book even if the downloader is closed.
                        items.add(item)
                    }
                }
            }
        }
        return items
    }

    companion object {
        // Downloading wins over paused, paused over queued; null for an empty group.
        fun statusOf(fetchGroup: FetchGroup): Status? {
            // Example: 5 downloads with 2 completed and 3 paused gives PAUSED. All 5 completed
            // gives COMPLETED. 3 completed and 2 failed gives FAILED. 3 completed and 2 cancelled
            // gives CANCELLED.
            val total = fetchGroup.downloads.size
            val queued = fetchGroup.queuedDownloads.size
            val downloading = fetchGroup.downloadingDownloads.size
            val paused = fetchGroup.pausedDownloads.size
            val cancelled = fetchGroup.cancelledDownloads.size
            val completed = fetchGroup.completedDownloads.size
            val failed = fetchGroup.failedDownloads.size
            // The check that every download is completed comes only after no download is
            // downloading, paused or queued. Anything that fits none of the branches, such as 4
            // completed and 1 in another state, gives NONE.
            return if (total == 0) null
            else if (downloading > 0) Status.DOWNLOADING
            else if (paused > 0) Status.PAUSED
            else if (queued > 0) Status.QUEUED
            else if (completed == total) Status.COMPLETED
            else if (failed > 0) Status.FAILED
            else if (cancelled > 0) Status.CANCELLED
            else Status.NONE
        }
    }
}
