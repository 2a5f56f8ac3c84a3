/*
 * Shows recently read passages, one row each, as book name, chapter and bible name in the current
 * font. Rows read the recents list passed in, at bind time. A click forwards the row's index and
 * entry to the listener set through setListener, if one is set.
 */
package app.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.RecentData

import java.util.ArrayList

class RecentAdapter(context: Context, val recents: ArrayList<RecentData>) : RecyclerView.Adapter<RecentAdapter.RecentViewHolder>() {
    private var listener:RecentCallback? = null

    val context:Context = context
    fun getRecentCount():Int {
        return recents.size
    }
    fun getRecent(index:Int):RecentData {
        return recents.get(index)
    }

    override fun onBindViewHolder(holder: RecentViewHolder, index:Int) {
        val recent:RecentData? = getRecent(index)
        if(recent != null) {
            // The typeface is looked up by the current font name on every bind, so a font change
            // shows after a rebind.
            holder.getTitleView()?.setTypeface(App.instance.getTypefaceByName(App.currentFont))
            // For example, bookName John, chapter 3 and bibleName X show as "John 3  [ X]".
            holder.getTitleView()?.setText(recent.bookName + " "+ recent.chapter + "  [ "+ recent.bibleName + "]")
            // The click listener captures this bind's index and entry; a later rebind replaces it.
            holder.itemView.setOnClickListener(View.OnClickListener { view -> onItemClicked(this@RecentAdapter,index, recent, view)})
        }

    }

    private fun onItemClicked(recentAdapter: RecentAdapter, index: Int, recent: RecentData, view: View) {
        recentAdapter.dispatchSelection(index, recent)
    }

    private fun dispatchSelection(index: Int, recent: RecentData) {
        listener?.onRecentSelected(index, recent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        // Inflates with the adapter's own context rather than the parent's.
        val view: View = LayoutInflater.from(context).inflate(R.layout.simplle_adapter, parent, false)
        return RecentViewHolder(view)
    }

    fun setListener(listener: RecentCallback?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return getRecentCount()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class RecentViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null when the layout has no title_tv, in which case bind sets neither typeface nor text.
         */
        private val titleView: TextView? = itemView.findViewById<TextView>(R.id.title_tv)

        fun getTitleView(): TextView? {
            return titleView
        }
    }

}
