/*
 * Flattens the book groups into one row list, each group followed by its verses while it is
 * expanded, and shows it with one layout for group rows and another for verse rows. Every change
 * to the groups or to a group's state goes through rebuildRows and then notifyDataSetChanged, so
 * rows and the item count never lag behind the data. The view type is chosen by the class of the
 * row object. Click handling is in the holder, which reads rows at the tap's current adapter
 * position.
 */
package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.expand.BookGroup
import com.raltetra.bible.expand.VerseInfo

/**
 * The Strong's concordance: one row per book (name and number of occurrences), followed by its
 * verses while the book is expanded. Tapping a book expands or collapses it; every tap hands the
 * tapped item (a BookGroup or a VerseInfo) to the click listener.
 */
class ConcordanceAdapter(items: List<BookGroup>?) : RecyclerView.Adapter<ConcordanceAdapter.ItemHolder>() {

    /**
     * A null list is kept as an empty one, so the adapter shows no rows instead of failing.
     */
    private var groups: List<BookGroup> = items ?: emptyList()

    /** Groups and the verses of expanded groups, in display order. */
    private val rows = ArrayList<Any>()

    /**
     * Null until a listener is set; taps still expand or collapse groups without one.
     */
    private var itemClickListener: ((Any?) -> Unit)? = null

    init {
        // Rows must be filled before the first getItemCount, or the groups given to the
        // constructor would show nothing.
        rebuildRows()
    }

    fun setItems(items: List<BookGroup>?) {
        groups = items ?: emptyList()
        rebuildRows()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (Any?) -> Unit) {
        itemClickListener = listener
    }

    /**
     * Rebuilds from scratch each time. Example: A expanded with 2 verses, then B collapsed, gives
     * rows [A, v1, v2, B] and an item count of 4.
     */
    private fun rebuildRows() {
        rows.clear()
        for (group in groups) {
            rows.add(group)
            if (group.isExpanded) rows.addAll(group.verses)
        }
    }

    /**
     * Any row that is not a BookGroup is drawn as a verse row.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is BookGroup) TYPE_GROUP else TYPE_VERSE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val layout = if (viewType == TYPE_GROUP) R.layout.concordance_group_item else R.layout.concordance_verse_item
        return ItemHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(rows[position])
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Inner, so the holder can read the adapter's rows and listener and rebuild them.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each layout has only some of these ids, so the missing ones are null and bind skips them
         * with safe calls.
         */
        private val groupName: TextView? = itemView.findViewById(R.id.group_name)
        private val groupCount: TextView? = itemView.findViewById(R.id.group_count)
        private val verseLabel: TextView? = itemView.findViewById(R.id.verse_label)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // The position can be unknown while a data change is pending; the tap is then
                // ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = rows[position]
                if (item is BookGroup) {
                    // Toggling the state alone does not move rows: the row list must be rebuilt
                    // for the verses to appear or vanish under the group.
                    item.state = if (item.isExpanded) BookGroup.COLLAPSED else BookGroup.EXPANDED
                    rebuildRows()
                    notifyDataSetChanged()
                }
                // Called after the toggle, so a listener given a group sees its new state.
                itemClickListener?.invoke(item)
            }
        }

        fun bind(item: Any) {
            if (item is BookGroup) {
                groupName?.text = item.name
                // Shows how many verses the group has, whether or not they are currently shown.
                groupCount?.text = item.verses.size.toString()
            } else if (item is VerseInfo) {
                verseLabel?.text = item.getLabel()
            }
        }
    }

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_VERSE = 1
    }
}
