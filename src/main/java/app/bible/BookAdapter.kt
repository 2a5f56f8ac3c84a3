/*
 * Lists either the books of the navigator's current part (partMode) or the chapters of its current
 * book, as a RecyclerView of clickable titles. The adapter registers with the navigator when it is
 * built, so each navigation change can clear the highlighted selection and rebinds every row. A
 * click in a holder stores selectedIndex, pushes the choice back to the navigator and redraws. In
 * book mode the choice selects a book; in chapter mode it sets a one-based chapter and then calls
 * the external listener. The text size and typeface fields are shared by all holders and applied
 * on each bind.
 */
package app.bible

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.Book


class BookAdapter(val navigator: Navigator, val partMode: Boolean = true) : RecyclerView.Adapter<BookAdapter.BookViewHolder>() {
    var typeface: Typeface = Typeface.DEFAULT
        private set
    private var textSize = 16f
    var listener: OnItemSelectedListener? = null
    /**
     * These snapshot the navigator position, and onNavigationChanged compares them with the new
     * position to detect a part or book switch.
     */
    private var lastBookIndex = navigator.getBookIndex()
    private var lastPartIndex = navigator.getPartIndex()
    private var lastChapter = navigator.getChapter()

    init {
        navigator.addListener { _, _, _ -> onNavigationChanged() }
    }

    /**
     * Adapter position of the highlighted row, or -1 for none. In chapter mode it is the chapter
     * minus one.
     */
    private var selectedIndex = -1

    // Drops the selection when the navigator moved to another part or book
    private fun onNavigationChanged() {
        // In part mode only a part change clears the selection, so moving between books inside one
        // part keeps it.
        if (partMode) {
            if (lastPartIndex != navigator.getPartIndex()) selectedIndex = -1
        }
        else if (lastBookIndex != navigator.getBookIndex() || lastPartIndex != navigator.getPartIndex()) {
            selectedIndex = -1
            notifyItemRangeChanged(0, itemCount - 1)
        }
        lastPartIndex = navigator.getPartIndex()
        lastBookIndex = navigator.getBookIndex()
        lastChapter = navigator.getChapter()
        // Every navigation event rebinds all rows, since both the item count and the titles depend
        // on the navigator.
        notifyDataSetChanged()
    }

    fun setTextSize(textSize: Float) {
        // Skips the full rebind when the size is unchanged.
        if (this.textSize == textSize) return
        this.textSize = textSize
        notifyDataSetChanged()
    }

    fun setTypeface(typeface: Typeface?, force: Boolean = false) {
        var typeface = typeface
        // Null falls back to serif. Rows refresh now only if force is set; otherwise the typeface
        // applies at their next bind.
        if (typeface == null) typeface = Typeface.SERIF
        this.typeface = typeface
        if (force) notifyDataSetChanged()
    }
    fun selectCurrentPosition() {
        if (partMode) {
            selectedIndex = navigator.getBookIndex()
            notifyDataSetChanged()

        }
        else {
            // Chapters are one-based and positions zero-based, so chapter 5 highlights position 4.
            selectedIndex = navigator.getChapter()-1
            notifyDataSetChanged()
        }
    }
    override fun getItemCount(): Int {
        if(partMode) {
            // The count is the current part's book count or the current book's chapter count, and
            // 0 when that part or book is missing.
            if (navigator.getCurrentPart()?.books != null) return navigator.getCurrentPart()!!.books.size
        }
        else {
            if (navigator.getCurrentBook() != null) return navigator.getCurrentBook()!!.chapterCount
        }
        return 0
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        holder.bind(position, partMode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.book_adapter, parent,false)
        return BookViewHolder(view)
    }

    override fun getItemId(position: Int): Long {

        // Ids are spaced by 200, so position 3 gets id 600.
        return position * 200L
    }

    inner class BookViewHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView?
        private fun onItemViewClicked(bookViewHolder: BookViewHolder, view: View) {
            bookViewHolder.handleClick()
        }

        private fun handleClick() {
            val prev = selectedIndex
            selectedIndex = adapterPosition
            notifySelection(adapterPosition)
            notifyDataSetChanged()
        }

        private fun notifySelection(adapterPosition: Int) {
            if(partMode) {
                navigator.selectBook(adapterPosition,true)
                // After the book is selected, the navigator is told to notify its listeners; the
                // external listener is not called in this mode.
                navigator.notifyListeners(false, true, 0)
            }
            else {
                // Position 0 maps to chapter 1, and clampPosition runs before the listener hears
                // of the selection.
                navigator.setChapter(adapterPosition+1)
                navigator.clampPosition()
                listener?.onItemSelected(adapterPosition)
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(position: Int, partMode: Boolean) {

            titleView!!.typeface = typeface
            // Dark skins always get white text; light skins use the skin's text color.
            titleView.setTextColor(
                if (!App.skin.isLightTheme) Color.WHITE else App.skin.textColor
            )
            // The text never exceeds 22sp, however large textSize is set.
            titleView.textSize = Math.min(22f, textSize)
            if(partMode) {
                // A book row shows the name of the book at this position, left-aligned, with a 4
                // dp start padding converted through dpToPx. A missing book leaves the text null.
                val book: Book? = navigator.getBook(position,-1)
                titleView.text = book?.name
                titleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                val resources = App.instance.getResources()
                titleView.setPadding(dpToPx(resources, 4f), 0, 0 , 0)
            }
            else {
                titleView.text = (position + 1).toString()
                titleView.gravity =  Gravity.CENTER
            }
            // The highlight is the row view's selected state, so only the row at selectedIndex is
            // marked.
            itemView.isSelected = position == selectedIndex
        }

        init {
            itemView.setOnClickListener(View.OnClickListener { view -> onItemViewClicked(this, view) })
            titleView = itemView.findViewById<View?>(R.id.title_tv) as TextView?
            if (titleView != null) {
                titleView.typeface = typeface
                titleView.paintFlags = titleView.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            }
            // On API 17 and later, chapter rows also get centered text alignment, in addition to
            // the centered gravity set in bind.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !partMode && titleView != null) {
                titleView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            }
        }
    }
    interface OnItemSelectedListener {
        fun onItemSelected(index: Int)
    }
}
