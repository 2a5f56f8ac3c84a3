/*
 * RecyclerView adapter that shows verses with optional notes and tracks selected rows and expanded
 * note panels by adapter position in two SparseBooleanArrays. Tapping a row toggles its note panel
 * or its selection, redraws the verse text and then runs every listener added through addListener.
 * Deleting a note clears it on the verse and, when allowNoteEdit is set, writes the verse to
 * highlights. Editing hands the verse to the app and opens NoteActivity. setVerses swaps the list,
 * clears the selection but not the expansion, and rebinds every row.
 */
package app.bible

import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.bible.core.formatVerseWithFlow

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.NoteActivity
import com.raltetra.bible.Verse


import org.jetbrains.anko.alert

class VerseAdapter2(val context: Context, private var verses: ArrayList<Verse>?) :
    RecyclerView.Adapter<VerseAdapter2.VerseViewHolder>() {

    /**
     * Keys are adapter positions. Deselecting deletes the key rather than storing false, so size()
     * is the number of selected rows.
     */
    val selected = SparseBooleanArray()
    /**
     * setVerses does not clear this, so an expanded position carries over to whatever verse lands
     * there in a new list.
     */
    val expanded = SparseBooleanArray()
    /**
     * When false, a deleted note is cleared only in memory, and edit opens NoteActivity with the
     * non-db flag set.
     */
    var allowNoteEdit = true

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    private fun fireListeners() {
        for (l in listeners) l()
    }


    /**
     * keyAt(0) is the lowest selected position, because SparseBooleanArray keeps its keys sorted
     * ascending.
     */
    val selectedVerse: Verse?
        get() = if (selectedCount == 0) null else getVerse(selected.keyAt(0))

    /**
     * A null list or an out-of-range index returns null instead of throwing.
     */
    fun getVerse(i: Int): Verse? {
        return if (this.verses == null || i < 0 || i >= this.verses!!.size) {
            null
        } else this.verses!![i]
    }

    val selectedCount: Int
        get() = selected.size()

    override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
        this.verses?.let {
            holder.bind(it[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.title_verse_layout, parent, false)

        // Adds 14dp of top padding, converted to pixels, to every row.
        view.setPadding(0, dpToPx(
            parent.resources!!,
            14f
        ),0,0)

        return VerseViewHolder(view)
    }

    /**
     * Calls updateIfTitle on each verse before display, and clears the selection because the old
     * positions would point into the new list.
     */
    fun setVerses(verses: ArrayList<Verse>) {
        this.verses = verses
        if (verses != null) {
            for (v in verses) {
                v.updateIfTitle()
            }
        }
        selected.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.verses?.size ?: 0
    }


    inner class VerseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val verseText: TextView? = itemView.findViewById(R.id.verseText)
        private val  flowText : TextView? = itemView.findViewById(R.id.flow_text)
        private val noteText: TextView? = itemView.findViewById(R.id.note_tv)
        private val bookName: TextView? = itemView.findViewById(R.id.bookname)
        private val bibleName: TextView? = itemView.findViewById(R.id.bibleName)
        private val noteContainer: LinearLayout? = itemView.findViewById(R.id.note_container)

        var verse: Verse? = null
            private set

        /**
         * All three clickable views share onClick, which tells them apart by view id.
         */
        init {
            itemView.setOnClickListener { v ->
                onClick(v)
            }

            val deleteNoteBtn = itemView.findViewById<View>(R.id.delete_note_btn)
            val editNoteBtn = itemView.findViewById<View>(R.id.edit_note_btn)

            deleteNoteBtn?.setOnClickListener { v ->
                onClick(v)
            }
            editNoteBtn?.setOnClickListener { v ->
                onClick(v)
            }

            verseText?.typeface = App.instance.getTypefaceByName("CharterBT")
            flowText?.typeface = App.instance.getTypefaceByName("CharterBT")
            verseText?.let { it.setTextColor(App.skin.textColor) }
            flowText?.let { it.setTextColor(App.skin.textColorResolved) }

            noteContainer?.setBackgroundColor(App.skin.noteBg)
        }

        private fun onClick(view: View) {
            if (view.id == R.id.delete_note_btn) {
                // On confirm the note is cleared in memory even when allowNoteEdit is false, and
                // the row is then rebound.
                context.alert {
                    title = "Delete note??"
                    positiveButton("Delete") {
                        this@VerseViewHolder.verse?.let {
                            it.note = ""
                            if (allowNoteEdit) {
                                // use closes the database once the upsert returns.
                                App.instance.getAppDatabase().use {
                                    upsertVerse("highlights", null, this@VerseViewHolder.verse!!)
                                }

                            }

                        }
                        notifyItemChanged(adapterPosition)
                    }
                    negativeButton("Cancel") {}
                }.show()

                return
            }
            if (view.id == R.id.edit_note_btn) {
                this@VerseViewHolder.verse?.let {
                    // The verse reaches the next screen through setLastVerse, not through the
                    // intent.
                    App.instance.setLastVerse(it)
                    val intent = Intent(App.instance, NoteActivity::class.java)
                    if (!allowNoteEdit) intent.putExtra(NoteActivity.getNonDbFlagKey(), true)
                    context.startActivity(intent)

                }
                return
            }
            // A verse with a note first toggles its note panel; collapsing also toggles the selection
            if (this.verse?.note.isNullOrEmpty().not()) {
                // A missing key reads as false. So the first tap on a row with a note only expands
                // it, and the next tap collapses it and falls through to the selection toggle.
                if (expanded[adapterPosition] == false) {
                    expanded.put(adapterPosition, true)
                    notifyItemChanged(adapterPosition)
                    return
                } else {
                    expanded.delete(adapterPosition)
                    notifyItemChanged(adapterPosition)
                }
            }

            // Deleting rather than storing false keeps selectedCount exact.
            if (selected[adapterPosition, false]) selected.delete(adapterPosition) else selected.put(adapterPosition, true)

            // Only the verse text is redrawn here. Listeners run after both arrays are updated, so
            // they see the new selection.
            applyVerseText(this.verse!!)
            fireListeners()
        }

        private fun applyVerseText(verse: Verse) {
            // This local flag shadows the adapter's selected array for the rest of the method.
            val selected = selected[adapterPosition, false]
            val highlightedTextExists = verse.highlightColor != 0 || verse.highlights.isNotEmpty()
            verseText?.let {
                it.text = formatVerseWithFlow(
                    it, verse, highlightedTextExists, selected, adapterPosition, false,
                    flowText!!, null, 0, verse.iSyesBible, 0, verse.htmled, true
                )
            }

        }

        fun bind(verse: Verse?) {
            this.verse = verse
            if (verse == null) return
            // Only the first row puts the chapter number into flowText, coloured with the skin's
            // accent colour.
            if (adapterPosition == 0) {
                flowText!!.text = verse.chapter.toString()
                flowText.setTextColor(App.skin.accentColorInt)
            }

            bookName?.text = buildVerseTitle(verse).toString()
            bibleName?.text = verse.bibleName
            noteText!!.text = verse.note

            // The double negation equals expanded[adapterPosition], so the panel shows only when the row is
            // expanded and its note is non-empty. An expanded row whose note was deleted stays
            // hidden.
            if (!expanded[adapterPosition].not() && !verse.note.isNullOrEmpty()) {
                // Layouts without a note container still get their verse text formatted.
                if (noteContainer == null) {
                    applyVerseText(verse)
                    return
                }
                noteContainer.visibility = View.VISIBLE
                applyVerseText(verse)
                return
            }
            noteContainer?.visibility = View.GONE
            applyVerseText(verse)
        }
    }

    /**
     * Returns 0 for the first row, -1 for the last and -11 otherwise. A single-item list gets 0
     * because the first check wins. onCreateViewHolder ignores the type, so every row uses the
     * same layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 0
        if (position == itemCount - 1) return -1
        return -11
    }
}
