/*
 * Shows a list of Title items in a RecyclerView, each row giving the title's name, verse count and
 * modification date, plus a share button. The adapter holds the list and an optional click
 * callback. The inner view holder binds one Title, sends its file through a share chooser, and
 * reports row clicks to the callback by adapter position. setTitles swaps in a whole new list and
 * redraws every row.
 */
package app.bible

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.Title
import java.text.SimpleDateFormat
import java.util.Date

class TitleAdapter(context: Context, titles: ArrayList<Title>) :
    RecyclerView.Adapter<TitleAdapter.TitleViewHolder>() {
        /**
         * Holds the caller's list itself, so changes made to it elsewhere are not shown until the
         * adapter is notified.
         */
        private var titles: ArrayList<Title> = titles
        /**
         * Receives the adapter position of a clicked row; set through setItemClickListener.
         */
        private var itemClickListener: ((position: Int) -> Unit)? = null

    fun getContext() : Context{ return context; }

    private val context: Context = context;


    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        holder.bind(titles[position]);

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.title_adapter, parent, false)
        return TitleViewHolder(view);

    }

    /**
     * notifyDataSetChanged rebinds every row, since no per-item change is worked out.
     */
    fun setTitles(titles: ArrayList<Title>) {
        this.titles = titles;
        notifyDataSetChanged();
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleName = itemView.findViewById(R.id.title_name) as TextView;
        private val verseCount = itemView.findViewById(R.id.verseCount) as TextView;
        private val dateCreated = itemView.findViewById(R.id.dateCreated) as TextView;
        private val shareButton = itemView.findViewById(R.id.share) as ImageButton
        /**
         * Set by bind and may be null, in which case shareTitle does nothing.
         */
        private var title: Title? = null;

        /**
         * Listeners are attached once per holder, not per bind, so on each click they read the
         * holder's current title and position.
         */
        init {
            shareButton.setOnClickListener {
                itemView.let { itemView ->
                    shareTitle(this@TitleViewHolder, this@TitleAdapter, it);
                };
            return@setOnClickListener
            }

            itemView.setOnClickListener{
                itemView.let { it ->
                    openTitle(this@TitleAdapter, this@TitleViewHolder, it);
                };
                return@setOnClickListener
            }
        }

        /**
         * Does nothing when no Title is bound or the bound Title has no file.
         */
        private fun shareTitle(holder: TitleViewHolder, adapter: TitleAdapter, view: View){
            holder.title?.file?.let {
                // Shares the file through the app's FileProvider (a content Uri the receiver may
                // read) with a generic application type; the chooser lets the user pick the
                // target app.
                val share = Intent(Intent.ACTION_SEND)
                share.type = "application/*"
                // getUriForFile throws if the file lies outside the paths configured for this
                // provider authority.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(adapter.getContext(), "com.fynsystem.amharic_bible.fileprovider", it))
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                adapter.getContext().startActivity(
                    Intent.createChooser(
                        share,
                        "Send Titles"
                    )
                )
            }
        }

        private fun openTitle(adapter: TitleAdapter, holder: TitleViewHolder, view: View){
            // The listener gets holder.adapterPosition; the click is ignored when no listener is set.
            adapter.itemClickListener?.invoke(holder.adapterPosition);
        }

        /**
         * Stores the title for the share button, then fills the three text views only when it is
         * non-null.
         */
        fun bind(title: Title?){
            this.title = title;
            if (title != null) {
                titleName.text = title.title;
                // Appends the verse count right after the R.string.verse text with no separator
                // added here, so 12 verses give that text followed by 12.
                verseCount.text = getContext().getString(R.string.verse) + title.verses.size;
                // Date treats dateModified as milliseconds since the epoch; the pattern gives a
                // two-digit day, an abbreviated month name and a four-digit year in the default
                // locale.
                val dateFormat = SimpleDateFormat("dd MMM yyyy");
                dateCreated.text = dateFormat.format(Date(title.dateModified));
            }

        }

    }

    /**
     * The row count follows the current list, so it changes after setTitles.
     */
    override fun getItemCount(): Int {
        return titles.size;
    }

    /**
     * Passing null removes the callback.
     */
    fun setItemClickListener(listener: ((position: Int) -> Unit)?){
        this.itemClickListener = listener;
    }
}
