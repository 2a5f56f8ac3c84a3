/*
 * Lists backup files in a RecyclerView, one row per file showing its name, with restore, share and
 * delete buttons. Restore and share pass the row's file to the FileCallback listener. Delete first
 * asks for confirmation in a MaterialDialog, then deletes the file from disk, removes it from the
 * list and notifies the adapter. Assigning a new list to files redraws every row.
 */
package app.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

class BackupAdapter(context: Context, files: MutableList<File>?) : RecyclerView.Adapter<BackupAdapter.BackupViewHolder>() {

    var listener: FileCallback? = null

    /**
     * A list equal to the current one is ignored and causes no redraw.
     */
    var files: MutableList<File>? = files
        set(value) {
            if (value == field)
                return
            field = value
            notifyDataSetChanged()
        }

    /**
     * Used only to build the delete confirmation dialog; when it is null, the delete button does
     * nothing.
     */
    val context: Context? = context

    override fun onBindViewHolder(holder: BackupViewHolder, position: Int) {
        files?.get(position)?.apply {
            holder.titleView.text = this.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupViewHolder {
        return BackupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.backup_adapter_item, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return files?.let { return it.size }?:0
    }

    inner class BackupViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val clickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The restore button reports its file through onRestore, and the share button
                // through onShare.
                if (view == restoreButton) {
                    // adapterPosition is read at click time, so the reported file matches the
                    // row's current place after earlier removals.
                    listener?.onRestore(files?.get(adapterPosition))
                } else if (view == deleteButton) {
                    // The file is deleted only in confirmDelete, which this handler passes to the
                    // onPositive callback instead of calling it directly.
                    context?.let { context ->
                        MaterialDialog.Builder(context)
                                .title("Confirm deletion")
                                .content("Are you sure you want to delete this backup? It may not be recovered!")
                                .positiveText("Yes Delete")
                                .negativeText("Cancel")
                                .onPositive { dialog, which -> confirmDelete(this@BackupAdapter, this@BackupViewHolder, dialog, which) }
                                .show()
                    }


                } else if (view == shareButton) {
                    listener?.onShare(files?.get(adapterPosition))
                }
            }
        }

        val titleView: TextView = itemView.findViewById<TextView>(R.id.title_tv)

        val restoreButton: View = itemView.findViewById<View>(R.id.restore_now)

        val deleteButton: View = itemView.findViewById<View>(R.id.delete_btn)

        val shareButton: View = itemView.findViewById<View>(R.id.share_btn)

        /**
         * One shared listener serves all three buttons and tells them apart by comparing the
         * clicked view.
         */
        init {
            restoreButton.setOnClickListener(clickListener)
            deleteButton.setOnClickListener(clickListener)
            shareButton.setOnClickListener(clickListener)
        }
    }






    /**
     * Deletes the file, or a directory with its contents, then removes the same index from the
     * list and notifies the removal. All three steps read holder.adapterPosition before
     * notifyItemRemoved runs, so they act on one row index.
     */
    private fun confirmDelete(adapter: BackupAdapter, holder: BackupViewHolder, dialog: MaterialDialog, which: DialogAction) {
        adapter.files?.get(holder.adapterPosition)?.let { it.deleteRecursively() }
        val files = adapter.files
        if (files is MutableList<File>) {
            files.removeAt(holder.adapterPosition)
        }
        adapter.notifyItemRemoved(holder.adapterPosition)
    }
}
