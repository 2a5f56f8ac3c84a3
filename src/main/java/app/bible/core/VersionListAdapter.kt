/*
 * Binds a list of Bible entries into RecyclerView rows showing names, an icon, a download or
 * update control with progress, and edit-mode delete and send buttons. Tapping a row reports the
 * entry to the listener and moves the single selection; the row's buttons start a download,
 * confirm deletion or open the version. A download started from a row is recorded in pendingKeys
 * under its position. The DownloadTracker listener registered at construction matches reported
 * keys against those records, refreshes that entry's data and rebinds the row. detach hands the
 * tracker a null listener.
 */
package app.bible.core

import android.app.Activity
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.model.DownloadTracker
import com.raltetra.bible.model.VersionConfig
import com.raltetra.bible.model.BibleVersionDialogs
import com.raltetra.bible.model.VersionsActivity
import com.afollestad.materialdialogs.MaterialDialog

class VersionListAdapter(context: Activity) : RecyclerView.Adapter<VersionListAdapter.ViewHolder>() {
    /**
     * Told of an entry when its row is tapped, unless the entry needs a password and has no info.
     */
    var listener: BibleVersionDialogs.OnBibleSelectedListener? = null
    /**
     * Replacing the list rebinds every row; the adapter also edits this list in place on delete
     * and when the tracker reports a pending key.
     */
    var bibles: ArrayList<Bible>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private var mEditMode = false
    val activity = context
    /**
     * Position of the row showing the selected check mark, -1 when none; setting it rebinds both
     * the old and the new row so the mark moves.
     */
    var selectedPosition = -1
        set(value) {
            notifyItemChanged(field)
            field = value
            notifyItemChanged(field)
        }
    /**
     * Edit mode shows each row's delete and send button group; changing it rebinds all rows.
     */
    var isEditMode: Boolean
        get() = mEditMode
        set(editMode) {
            mEditMode = editMode
            notifyDataSetChanged()
        }
    /**
     * Maps an adapter position to the tracker key of a download started from that row, in the form
     * version:preset_name:<presetName>.
     */
    val pendingKeys = SparseArray<String>()

    fun detach(){
        DownloadTracker.instance.addListener(null)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val shortNameView: TextView = itemView.findViewById(R.id.short_name)
        val iconView: ImageView = itemView.findViewById(R.id.textView7)
        val longNameView: TextView = itemView.findViewById(R.id.long_name)
        val downloadButton: ImageView = itemView.findViewById(R.id.dl_btn)
        val progressView: View = itemView.findViewById(R.id.dl_progress)
        val buttonGroup: Group = itemView.findViewById(R.id.btn_group)
        private val deleteButton = itemView.findViewById<View>(R.id.delete_btn)
        private val sendButton = itemView.findViewById<View>(R.id.send_btn)

        override fun onClick(view: View) {
            if (view == downloadButton) {
                // Only entries carrying a preset, or installed ones with an update, can start a
                // download; the preset comes from the entry itself or is looked up by the
                // installed preset name.
                val bible = bibles?.get(adapterPosition)
                if (bible != null && (bible.extra != null || VersionsActivity.hasUpdate(bible.info))) {
                    val preset = if (bible.extra != null) {
                        bible.extra
                    } else {
                        VersionConfig.get().getPreset(bible.info!!.presetName)
                    }
                    preset?.let {
                        VersionsActivity.startDownload(activity, it)
                        // Recording the key lets the tracker listener find this row later; the
                        // immediate rebind shows the row's current tracker state.
                        pendingKeys.put(adapterPosition, "version:preset_name:${it.presetName}")
                        notifyItemChanged(adapterPosition)
                    }
                }
            } else if (view == deleteButton) {
                val bible = bibles?.get(adapterPosition)
                if (bible != null) {
                    // For the open version the dialog gets only a message and Cancel, so it cannot
                    // be deleted from here.
                    val isSelected = adapterPosition == selectedPosition
                    MaterialDialog.Builder(activity)
                        .content(
                            if (isSelected) "This version/translation is currently opened and it can't be deleted. " +
                                    "please try again after changing the " +
                                    "the current version." else "Are you sure to delete this " +
                                    "version/translation?"
                        )
                        .negativeText("Cancel").let {
                            if (!isSelected) {
                                var delete = true
                                // Audio is deleted if the prompt is checked when confirming or the
                                // last change callback reported it checked; both start out true.
                                it.checkBoxPrompt("Delete audio if available", true) { _, isChecked ->
                                    delete = isChecked
                                }.positiveText("Delete").onPositive { dialog, _ ->
                                    VersionsActivity.deleteVersion(
                                        activity,
                                        bible.info, bible, dialog.isPromptCheckBoxChecked || delete
                                    )
                                    bibles?.remove(bible)
                                    // Keeps the same entry selected after the list shifts:
                                    // deleting position 2 while 5 is selected moves the selection
                                    // to 4.
                                    if (adapterPosition < selectedPosition) selectedPosition--
                                    notifyItemRemoved(adapterPosition)
                                }
                            }
                            it
                        }
                        .build().show()
                }
            } else if (view == sendButton){
                val bible = bibles?.get(adapterPosition)
                if (bible != null) {
                    // Password-protected entries are passed as null, leaving only the info for the
                    // call.
                    VersionsActivity.openVersion(activity,bible.info, bible.takeIf { !it.isPasswordRequired() })
                }
            } else if (view == itemView) {
                val bible = bibles?.get(adapterPosition)
                if (bible != null) {
                    if (!bible.isPasswordRequired() || bible.info != null) listener?.onSelected(bible)
                    // Entries with a preset are reported to the listener but never become the
                    // selected row.
                    if (bible.extra == null) {
                        selectedPosition = adapterPosition
                        notifyItemChanged(adapterPosition)
                    }
                }
            }
        }

        init {
            downloadButton.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
            sendButton.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Every visibility and image is set explicitly on each bind, so a recycled row keeps nothing
     * from an earlier entry.
     */
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        bibles?.get(position)?.let {
            vh.longNameView.text = it.metadata.name
            vh.shortNameView.text = it.metadata.shortName
            // Password-required entries get the inactive icon until their info reports installed;
            // all others get the normal icon.
            if (it.isPasswordRequired()) {
                if (it.info?.isInstalled() == true) {
                    vh.iconView.setImageResource(R.mipmap.ic_bible_icon)
                } else {
                    vh.iconView.setImageResource(R.mipmap.ic_bible_inactive)
                }
            } else {
                vh.iconView.setImageResource(R.mipmap.ic_bible_icon)
            }
            // Delete and send are offered only in edit mode and only for entries backed by info or
            // a file.
            if (mEditMode && (it.info != null || it.file != null)) {
                vh.buttonGroup.visibility = View.VISIBLE
            } else {
                vh.buttonGroup.visibility = View.GONE
            }

            // Three cases: a preset entry shows a download button or progress; an installed entry
            // shows progress, an update button when one exists, or nothing; any other entry shows
            // neither.
            if (it.extra != null) {
                val preset = it.extra!!
                val key = "version:preset_name:${preset.presetName}"
                val state = DownloadTracker.instance.getState(key)
                // the progress view is shown while the download is queued or running
                val isDownloading = state == DownloadTracker.STATE_QUEUED || state == DownloadTracker.STATE_DOWNLOADING
                vh.downloadButton.setImageResource(R.drawable.ic_download_small)
                if (isDownloading) {
                    vh.downloadButton.visibility = View.GONE
                    vh.progressView.visibility = View.VISIBLE
                } else {
                    vh.downloadButton.visibility = View.VISIBLE
                    vh.progressView.visibility = View.GONE
                }
            } else if (it.info != null) {
                val key = "version:preset_name:${it.info!!.presetName}"
                val state = DownloadTracker.instance.getState(key)
                val isDownloading = state == DownloadTracker.STATE_QUEUED || state == DownloadTracker.STATE_DOWNLOADING
                if (isDownloading) {
                    vh.downloadButton.visibility = View.GONE
                    vh.downloadButton.setImageResource(R.drawable.ic_download_small)
                    vh.progressView.visibility = View.VISIBLE
                } else if (VersionsActivity.hasUpdate(it.info)){
                    vh.downloadButton.setImageResource(R.drawable.ic_update_txt)
                    vh.downloadButton.visibility = View.VISIBLE
                    vh.progressView.visibility = View.GONE
                } else {
                    vh.downloadButton.setImageResource(R.drawable.ic_download_small)
                    vh.downloadButton.visibility = View.GONE
                    vh.progressView.visibility = View.GONE
                }
            } else {
                vh.downloadButton.setImageResource(R.drawable.ic_download_small)
                vh.downloadButton.visibility = View.GONE
                vh.progressView.visibility = View.GONE
            }



            // The start drawable marks entries with a password and the end drawable marks the
            // selected row; 0 means no drawable on that side.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(vh.shortNameView,
                    if (it.hasPassword()) {
                        R.drawable.ic_action_audio
                    } else 0,
                0,
                    if (position == selectedPosition) {
                        R.drawable.ic_selected_small
                    } else 0,
            0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bible_list, parent, false))
    }

    override fun getItemCount() = bibles?.size ?: 0

    init {
        // Refresh the rows whose pending download key is reported by the tracker
        DownloadTracker.instance.addListener { _, key ->
            if (key == null){
                return@addListener
            }
            // Several positions may hold the same key, and each matching row is updated.
            for (i in 0 until pendingKeys.size()) {
                if (key == pendingKeys.valueAt(i)) {
                    // getOrNull skips recorded positions that no longer exist after removals.
                    bibles?.getOrNull(pendingKeys.keyAt(i))?.let { bible ->
                        if (bible.extra != null && bible.extra!!.region == "ethiopia") {
                            // Swaps the preset entry for the matching installed entry at the same
                            // index: adding at 3 pushes the old entry to 4, then removing it by
                            // identity leaves the new one at 3; if none is found the row keeps its
                            // preset.
                            App.instance.findBibleExact(bible.extra!!.key)?.let {
                                bibles!!.add(pendingKeys.keyAt(i), it)
                                bibles!!.remove(bible)
                            }
                        } else if(bible.info == null) {
                            // Other entries without info look it up in the repository, by their
                            // preset name or by the key's suffix; entries already holding info are
                            // only rebound.
                            bible.info = if (bible.extra != null) {
                                BibleLoader.getRepository().findEntry(bible.extra!!.presetName)
                            } else {
                                // For "version:preset_name:X" this looks up "X", the text after
                                // the last colon.
                                BibleLoader.getRepository().findEntry(key.substring(key.lastIndexOf(":") + 1))
                            }
                            // Dropping the preset once info is found makes the row bind as an
                            // installed entry and lets a tap select it.
                            if (bible.info != null) bible.extra = null
                        }
                        notifyItemChanged(pendingKeys.keyAt(i))
                    }
                }
            }
        }
    }

}
