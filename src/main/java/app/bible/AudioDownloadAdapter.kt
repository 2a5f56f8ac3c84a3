/*
 * Shows one row per book's audio download and turns row taps into download actions on a shared
 * Fetch instance reached through AudioStreamingManager. Each AudioDownloadItem carries a Fetch
 * Status and progress. The click handlers, dialogs and bulk methods change that status on a
 * background thread via BackgroundExecutor, then post notifyItemChanged through UiThreads so
 * onBindViewHolder redraws the row from it. A book's hashCode is the key throughout: it is the
 * Fetch group id for resume, pause and cancel, and the key in App.instance.activeDownloads. The
 * bulk methods split the list at index 39 and share one lock, so only one of them runs at a time.
 */
package app.bible

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.AudioDownloadActivity
import com.raltetra.bible.Bible
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.UiThreads
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.afollestad.materialdialogs.MaterialDialog
import com.tonyodev.fetch2.Fetch
import dm.audiostreamer.AudioStreamingManager
import dm.audiostreamer.MediaMetaData
import com.tonyodev.fetch2.Status

class AudioDownloadAdapter : RecyclerView.Adapter<AudioDownloadAdapter.DownloadViewHolder>() {

    /**
     * Assigning a new list rebinds every row, but changes made inside the current list trigger no
     * redraw by themselves; refreshItem redraws a single row.
     */
    var items: ArrayList<AudioDownloadItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Passed to clearBook and to AudioHelper.buildAudioList when a book's audio list is built.
     */
    var bible: Bible? = null
    /**
     * Host for the status dialogs; while it is null, the settings view's click shows nothing.
     */
    var activity: Activity? = null
    /**
     * Row colours are resolved once, when the adapter is constructed, from App.instance rather
     * than from a view's context.
     */
    private val orangeColor = ContextCompat.getColor(App.instance, R.color.md_orange_800)
    private val redColor = ContextCompat.getColor(App.instance, R.color.md_red_600)
    private val blueColor = ContextCompat.getColor(App.instance, R.color.md_blue_600)
    private val grayColor = Color.parseColor("#79999999")
    private val greenColor = ContextCompat.getColor(App.instance, R.color.md_green_600)

    /**
     * Holds one row's views and is the click listener for both the action button and the settings
     * view; the row's item is looked up in items by adapterPosition when the click arrives.
     */
    inner class DownloadViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview), View.OnClickListener {
        val shortNameView: TextView = itemview.findViewById(R.id.short_name)
        val statusView: TextView = itemview.findViewById(R.id.status_text)
        private val statusIconView: ImageView = itemview.findViewById(R.id.textView7)
        val longNameView: TextView = itemview.findViewById(R.id.long_name)
        val actionButton: ImageView = itemview.findViewById(R.id.dl_btn)
        private val settingsView: View = itemview.findViewById(R.id.dl_setting)
        val progressView: CircleBarView = itemview.findViewById(R.id.dl_progress)


        init {
            actionButton.setOnClickListener(this)
            settingsView.setOnClickListener(this)
        }

        // Action button: PAUSED resumes, DOWNLOADING or QUEUED pauses, COMPLETED does nothing, and
        // any other status starts a fresh download. Settings view: opens a dialog chosen by the
        // status.
        override fun onClick(v: View?) {
            if (v == actionButton) {
                items?.get(adapterPosition)?.let { item ->
                    if (item.status == Status.PAUSED) {
                        // adapterPosition is read inside these lambdas when they run, after the
                        // background work, not captured at click time.
                        BackgroundExecutor.runInBackground {
                            queueDownload(item)
                            UiThreads.runOnUi {
                                notifyItemChanged(adapterPosition)
                            }
                        }
                    } else if (item.status == Status.DOWNLOADING || item.status == Status.QUEUED) {
                        BackgroundExecutor.runInBackground {
                            pauseDownload(item)
                            UiThreads.runOnUi {
                                notifyItemChanged(adapterPosition)
                            }
                        }
                    } else if (item.status != Status.COMPLETED && item.status != Status.QUEUED && item.status != Status.DOWNLOADING) {
                        // Reached by null, NONE, ADDED, FAILED, CANCELLED and any other status not
                        // handled by the first two branches; downloadItem builds the book's audio
                        // list and enqueues it.
                        BackgroundExecutor.runInBackground {
                            downloadItem(item, adapterPosition)
                            UiThreads.runOnUi {
                                notifyItemChanged(adapterPosition)
                            }
                        }
                    }
                }

            } else if (v == settingsView) {
                items?.get(adapterPosition)?.let { item ->
                    if (item.status == Status.NONE || item.status == null) {
                        // For null or NONE, the dialog's Download button starts the same download
                        // as the action button.
                        activity?.let { it ->
                            MaterialDialog.Builder(it)
                                    .content(item.book.name + ": Audio is not downloaded.")
                                    .positiveText("Close")
                                    .neutralText("Download")
                                    .onNeutral { dialog, which ->
                                        BackgroundExecutor.runInBackground {
                                            downloadItem(item, adapterPosition)
                                            UiThreads.runOnUi {
                                                notifyItemChanged(adapterPosition)
                                            }
                                        }
                                    }
                                    .show()
                        }
                    } else {
                        if (item.status == Status.COMPLETED) {
                            // Delete audio passes false to startDownload, which calls clearBook
                            // and resets status and progress without enqueueing. Redownload passes
                            // true, so the book is enqueued again from zero progress.
                            activity?.let { it ->
                                MaterialDialog.Builder(it)
                                        .content(item.book.name + ": Audio is completely downloaded. You can use it offline!.")
                                        .positiveText("Close")
                                        .negativeText("Delete audio")
                                        .neutralText("Redownload")
                                        .onNegative { dialog, which ->
                                            BackgroundExecutor.runInBackground {
                                                startDownload(item, false, adapterPosition)
                                                UiThreads.runOnUi {
                                                    notifyItemChanged(adapterPosition)
                                                }
                                            }
                                        }.onNeutral { dialog, which ->
                                            BackgroundExecutor.runInBackground {
                                                startDownload(item, true, adapterPosition)
                                                UiThreads.runOnUi {
                                                    notifyItemChanged(adapterPosition)
                                                }
                                            }
                                        }
                                        .show()
                            }
                        } else {
                            if (item.status == Status.QUEUED || item.status == Status.DOWNLOADING) {
                                // PAUSE pauses the book's Fetch group; Don't Download cancels it
                                // and drops the book from activeDownloads.
                                activity?.let { it ->
                                    MaterialDialog.Builder(it)
                                            .content(item.book.name + ": Downloading...")
                                            .positiveText("PAUSE")
                                            .negativeText("Don't Download")
                                            .onNegative { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    cancelDownload(item)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }.onPositive { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    pauseDownload(item)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }
                                            .show()
                                }
                            } else if (item.status == Status.CANCELLED || item.status == Status.FAILED) {
                                // RETRY resumes the existing Fetch group through requeueDownload
                                // instead of rebuilding the list. DELETE resets the row through
                                // startDownload without enqueueing.
                                activity?.let { it ->
                                    MaterialDialog.Builder(it)
                                            .content(item.book.name + ": Downloading failed or canceled...")
                                            .positiveText("RETRY")
                                            .negativeText("DELETE")
                                            .onNegative { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    startDownload(item, false, adapterPosition)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }.onPositive { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    requeueDownload(item)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }
                                            .show()
                                }
                            } else if (item.status == Status.PAUSED) {
                                // RESUME resumes the group and marks the row QUEUED; DELETE resets
                                // the row in the same way as the other delete actions.
                                activity?.let { it ->
                                    MaterialDialog.Builder(it)
                                            .content(item.book.name + ": Downloading paused...")
                                            .positiveText("RESUME")
                                            .negativeText("DELETE")
                                            .onNegative { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    startDownload(item, false, adapterPosition)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }.onPositive { dialog, which ->
                                                BackgroundExecutor.runInBackground {
                                                    queueDownload(item)
                                                    UiThreads.runOnUi {
                                                        notifyItemChanged(adapterPosition)
                                                    }
                                                }
                                            }
                                            .show()
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Removes the book from activeDownloads even when Fetch is closed. It cancels the group and
     * sets CANCELLED only while Fetch is open; otherwise the status is left unchanged.
     */
    private fun cancelDownload(item: AudioDownloadItem) {
        App.instance.activeDownloads.remove(item.book.hashCode())
        val manager = AudioStreamingManager.getInstance(App.instance)
        if (!manager.fetch.isClosed) {
            manager.fetch.cancelGroup(item.book.hashCode())
            item.status = Status.CANCELLED
        }
    }

    /**
     * Passes the book to clearBook, then sets status to null and progress to 0. With download
     * true, the list that clearBook returned is enqueued, and because status is now null,
     * enqueueDownload's status check passes. With download false, the row is left showing NOT
     * STARTED.
     */
    private fun startDownload(item: AudioDownloadItem, download: Boolean, pos: Int) {
        val list = clearBook(bible, item.book)
        item.status = null
        item.progress = 0
        if (download) {
            val manager = AudioStreamingManager.getInstance(App.instance)
            enqueueDownload(item, list, manager.fetch, manager, pos)
        }
    }

    /**
     * Builds the MediaMetaData list for the whole book with AudioHelper, from the book's position
     * and its part's position, then hands it to enqueueDownload. Nothing happens while Fetch is
     * closed.
     */
    fun downloadItem(item: AudioDownloadItem, position: Int) {
        val manager = AudioStreamingManager.getInstance(App.instance)
        if (manager != null) {
            if (!manager.fetch.isClosed) {
                val audioList = ArrayList<MediaMetaData>()
                val bookIndex = item.book.position
                val partIndex = item.book.part.position
                AudioHelper.helper.buildAudioList(audioList, item.book, bookIndex, bible, partIndex)

                enqueueDownload(item, audioList, manager.fetch, manager, position)
            }
        }
    }

    // Serializes the bulk actions over the list
    private val lock = Any()

    /**
     * With 66 rows, last is 39, so indices 39 to 65 are downloaded. With 30 rows, last is 0, so
     * indices 0 to 29 are downloaded.
     */
    fun downloadAfterVisible() {
        // A second bulk call from another thread waits here until this pass over the list ends.
        synchronized(lock)
        {
            // Rows past the first 39 when the list is longer than that
            val last = if (itemCount > 39) 39 else 0
            items?.forEachIndexed { p, item ->
                if (last <= p) {
                    downloadItem(item, p)
                    notifyItemChanged(p)
                }
            }
        }
    }

    /**
     * Downloads indices 0 to 38: with 66 rows that is the first 39, and with 20 rows it is all 20.
     * On a list longer than 39 rows, this and downloadAfterVisible together cover every row
     * exactly once.
     */
    fun downloadFirstVisible() {
        synchronized(lock)
        {
            items?.forEachIndexed { p, item ->
                if (39 > p) {
                    downloadItem(item, p)
                    notifyItemChanged(p)
                }
            }
        }
    }

    /**
     * Calls downloadItem for every row. For rows that are QUEUED, DOWNLOADING, ADDED or COMPLETED,
     * enqueueDownload's status check skips the enqueue, but the book is still added to
     * activeDownloads.
     */
    fun downloadAll() {
        synchronized(lock)
        {
            items?.forEachIndexed { p, item ->
                downloadItem(item, p)
                notifyItemChanged(p)
            }
        }
    }

    /**
     * Does nothing for an empty list. downloadStarted records whether the preference keyed by the
     * first entry's requestKey was already true before this call. Only null, NONE, PAUSED,
     * CANCELLED or FAILED rows set that key to true, resume the group, enqueue the list under the
     * book's hashCode and name, and then ask Fetch for the group's status.
     */
    fun enqueueDownload(item: AudioDownloadItem, audioList: ArrayList<MediaMetaData>, fetch: Fetch, manager: AudioStreamingManager, position: Int) {
        if (audioList.size > 0) {
            App.instance.activeDownloads.put(item.book.hashCode(), item.book.name)
            item.downloadStarted = App.instance.pref.getBoolean(audioList[0].requestKey, false)
            if (item.status == null || item.status == Status.NONE || item.status == Status.PAUSED || item.status == Status.CANCELLED || item.status == Status.FAILED) {
                App.instance.pref.edit().putBoolean(audioList[0].requestKey, true).apply()
                fetch.resumeGroup(item.book.hashCode())
                manager.enqueue(audioList, false, item.book.hashCode(), item.book.name)
                fetch.getFetchGroup(item.book.hashCode()) {
                    item.status = AudioDownloadActivity.statusOf(it)
                }
                // This is set after getFetchGroup is called. A status delivered synchronously by
                // that callback is overwritten with QUEUED, and a later delivery replaces QUEUED.
                item.status = Status.QUEUED
            }
        }
    }

    /**
     * Each bind first resets the icon, colour, running state, progress and visibility, because a
     * recycled holder still shows the previous row; the status branch then overrides what differs.
     * For example, a QUEUED row with progress 0 is drawn at 1, while progress 40 is drawn at 40.
     */
    override fun onBindViewHolder(vh: DownloadViewHolder, position: Int) {
        items?.get(position)?.let { item ->
            vh.shortNameView.text = item.book.name
            vh.longNameView.text = "Ch: ${item.book.chapterCount}"
            vh.actionButton.setImageResource(R.drawable.ic_download_small)
            vh.progressView.setProgressColor(grayColor)
            vh.progressView.setRunning(item.status == Status.DOWNLOADING || item.status == Status.QUEUED)
            vh.progressView.setProgress(if (item.progress == 0 && item.status == Status.QUEUED) 1f else item.progress.toFloat())
            vh.actionButton.visibility = View.VISIBLE
            when (item.status) {
                Status.NONE, null -> {
                    vh.statusView.text = "NOT STARTED"
                }
                Status.FAILED -> {
                    vh.actionButton.setImageResource(R.drawable.ic_error_small)
                    vh.statusView.text = "FAILED"
                    vh.progressView.setProgressColor(grayColor)
                }
                Status.CANCELLED -> {
                    vh.actionButton.setImageResource(R.drawable.ic_canceled_small)

                    vh.statusView.text = "CANCELED"
                    vh.progressView.setProgressColor(redColor)
                }
                Status.QUEUED -> {
                    vh.actionButton.setImageResource(R.drawable.ic_queue_small)
                    vh.progressView.setProgress((if (item.progress != 0) item.progress else 1).toFloat())
                    vh.progressView.setProgressColor(grayColor)
                    vh.statusView.text = "WAITING/QUEUED"

                }
                Status.ADDED -> {
                    vh.actionButton.setImageResource(R.drawable.ic_queue_small)
                    vh.statusView.text = "ADDED"
                }
                Status.DOWNLOADING -> {
                    vh.progressView.setProgressColor(blueColor)
                    vh.actionButton.setImageResource(R.drawable.ic_running_small)
                    vh.statusView.text = "DOWNLOADING"
                }
                Status.COMPLETED -> {
                    vh.progressView.setProgressColor(greenColor)
                    vh.actionButton.setImageResource(R.drawable.ic_hundred_percent_small)
                    vh.statusView.text = "COMPLETED"
                }
                Status.PAUSED -> {
                    vh.actionButton.setImageResource(R.drawable.ic_pused_small)

                    vh.statusView.text = "PAUSED"
                }
                else -> {
                }
            }
        }
    }

    /**
     * Reports 0 while items is null.
     */
    override fun getItemCount(): Int {
        return items?.let {
            it.size
        } ?: 0
    }


    /**
     * Inflates the row without attaching it, since RecyclerView attaches the returned holder's
     * view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.audio_download_list, parent, false)
        return DownloadViewHolder(v)
    }

    /**
     * As in cancelDownload, the activeDownloads entry is removed even when Fetch is closed.
     * Pausing the group and setting PAUSED happen only while Fetch is open.
     */
    private fun pauseDownload(item: AudioDownloadItem) {
        val manager = AudioStreamingManager.getInstance(App.instance)
        App.instance.activeDownloads.remove(item.book.hashCode())
        if (!manager.fetch.isClosed) {
            manager.fetch.pauseGroup(item.book.hashCode())
            item.status = Status.PAUSED
        }
    }

    /**
     * Pauses every row whatever its status. While Fetch is open, a COMPLETED or NONE row is
     * therefore also set to PAUSED.
     */
    fun pauseAll() {
        synchronized(lock)
        {
            items?.forEachIndexed { p, item ->
                pauseDownload(item)
                notifyItemChanged(p)
            }
        }
    }

    /**
     * Uses the same index range as downloadAfterVisible: indices 39 onward for lists longer than
     * 39 rows, otherwise every index from 0.
     */
    fun pauseAfterVisible() {
        synchronized(lock)
        {
            // Rows past the first 39 when the list is longer than that
            val last = if (itemCount > 39) 39 else 0
            items?.forEachIndexed { p, item ->
                if (last <= p) {
                    pauseDownload(item)
                    notifyItemChanged(p)
                }
            }
        }
    }


    /**
     * Pauses indices 0 to 38, using the same split as downloadFirstVisible.
     */
    fun pauseFirstVisible() {
        synchronized(lock)
        {
            items?.forEachIndexed { p, item ->
                if (39 > p) {
                    pauseDownload(item)
                    notifyItemChanged(p)
                }
            }
        }
    }

    /**
     * Finds the row by the book's hashCode rather than by object identity, so a different
     * AudioDownloadItem instance for the same book still matches. pos is -1 when items is null or
     * no row matches.
     */
    fun refreshItem(item: AudioDownloadItem?) {
        if (item == null) return
        val pos: Int = items?.indexOfFirst { i -> i.book.hashCode() == item.book.hashCode() } ?: -1
        notifyItemChanged(pos)
    }

    /**
     * Puts the book back in activeDownloads and resumes its existing Fetch group without
     * rebuilding the audio list. This happens, and QUEUED is set, only while Fetch is open.
     */
    private fun queueDownload(item: AudioDownloadItem) {
        val manager = AudioStreamingManager.getInstance(App.instance)
        if (!manager.fetch.isClosed) {
            App.instance.activeDownloads.put(item.book.hashCode(), item.book.name)
            manager.fetch.resumeGroup(item.book.hashCode())
            item.status = Status.QUEUED
        }
    }

    /**
     * Used by the RETRY action; it resumes the group exactly as queueDownload does.
     */
    private fun requeueDownload(item: AudioDownloadItem) {
        queueDownload(item)
    }
}
