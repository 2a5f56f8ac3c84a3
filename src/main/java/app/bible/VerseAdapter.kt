/*
 * Shows a chapter's Verse list in a RecyclerView, one ConstraintLayout row per verse with the
 * verse text, an optional chapter number, a side panel and a note line. The side panel holds
 * Strong's text, a footnote or cross references. Formatted text for each position lives in
 * spannedCache; it is built on first bind and later reformatted in place when selection or
 * highlights change, and initSpans empties it to force a new format. Selection is kept in
 * selectedVerses by position, and every change notifies the row and can run the registered
 * callbacks. Clickable spans report back through three StrongsSpan listeners, which open notes,
 * toggle footnotes or cross references, or navigate. Style changes bump styleVersion so each
 * holder re-applies fonts and colors on its next bind, and setVerses loads a chapter by resetting
 * caches, selection and the chapter-start row.
 */
package app.bible

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.bible.core.BaselineShiftSpan
import app.bible.core.BibleConverter
import app.bible.core.formatVerse
import app.bible.core.formatVerseWithFlow

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.ImageCreaterActivity
import com.raltetra.bible.MainActivity
import com.raltetra.bible.NoteActivity
import com.raltetra.bible.Verse
import com.raltetra.bible.VerseTextView
import com.raltetra.bible.model.FormattedTextRenderer
import com.raltetra.bible.widgets.LinedEditText

import ari.AriCodec
import com.afollestad.materialdialogs.MaterialDialog
import yuku.alkitab.util.IntArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread

import java.text.Bidi
import java.util.ArrayList
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.Locale

/**
 * With a null verse list, itemCount is 0 and getVerseAt returns null for every position.
 */
class VerseAdapter(
        val context: Context, verses: ArrayList<Verse>?) :
        RecyclerView.Adapter<VerseAdapter.VerseViewHolder>() {

	/**
	 * Only setVerses reassigns the list; refreshVerse replaces single elements inside it.
	 */
	var verses: ArrayList<Verse>? = verses
		private set
	private var referenceLabel: String? = null
	/**
	 * Top padding in dp that updateViewState adds to every row except position 0.
	 */
	private var baseTextSize: Float = 0.toFloat()
	/**
	 * The cross-reference or footnote dialog that is showing; its dismiss listener sets this back
	 * to null, and the cross-reference link listener dismisses it before navigating.
	 */
	private var footnoteDialog: MaterialDialog? = null
	/**
	 * Shown in the side panel while a verse's cross-reference text is still being loaded.
	 */
	val loadingText: String = "\u2026 loading \u2026"
	/**
	 * Maps an adapter position to its formatted text. A missing or blank builder makes bind format
	 * the verse again, and formatVerse edits these builders in place so the view that holds one
	 * sees the change.
	 */
	private val spannedCache = HashMap<Int, SpannableStringBuilder>()
	/**
	 * Reused on each bind of the chapter-start row to re-anchor the chapter number.
	 */
	val flowHelper: ConstraintSet = ConstraintSet()
	/**
	 * Recreated for each cursor row in buildXrefText with room for that row's verse count.
	 */
	private var flowIds: IntArrayList? = null
	private var bible: Bible? = null
	/**
	 * Keys are adapter positions; deselecting deletes the key rather than storing false, so size()
	 * is the selected count.
	 */
	private val selectedVerses: SparseBooleanArray = SparseBooleanArray()
	/**
	 * Positions whose note shows all lines instead of one.
	 */
	val expandedVerses = SparseBooleanArray()
	/**
	 * Run by runCallbacks after selection changes and after clearSelection.
	 */
	private val clearCallbacks = ArrayList<() -> Unit>()
	private val verseClickListeners = ArrayList<(Verse) -> Unit>()
	/**
	 * Stored as cacheStamp plus position in a tag on verseText; setVerses renews it so tags left
	 * from an earlier chapter never match.
	 */
	private var cacheStamp: Long = System.currentTimeMillis()
	/**
	 * Row to flash on its next bind; -1 means none, and onBindViewHolder resets it so the flash
	 * plays once.
	 */
	private var flashPos = -1
	/**
	 * Receives the Strong's name carried by a note-type span.
	 */
	private var strongsListener: ((String) -> Unit)? = null
	// Key under which bind() looks up the style version tag of an item view
	private val attrTagKey = R.id.id_attr_change_tag

	/**
	 * Splits the ari into book, chapter and verse, turns the book into a testament and a book
	 * index local to the current bible, and navigates there.
	 */
	private val xrefLinkListener: StrongsSpan.Listener = StrongsSpan.Listener { _, _, _, ari, _ ->
		footnoteDialog?.dismiss()
		App.instance.readerState.navigate(AriCodec.book(ari).testamentOf(bible), AriCodec.book(ari).toLocalBookIndex(bible), AriCodec.chapter(ari), AriCodec.verse(ari))
	}

	/**
	 * Passed to formatVerseForDisplay for spans inside verse text; forwards all five span values
	 * to handleSpanClick.
	 */
	private var footnoteLinkListener: StrongsSpan.Listener = StrongsSpan.Listener { name, markerId, spanType, ari, end ->
		handleSpanClick(name, markerId, spanType, ari, end)
	}

	/**
	 * Used for links inside footnote text; the cast needs context to be a MainActivity.
	 */
	private var noteLinkListener: StrongsSpan.Listener = StrongsSpan.Listener { _, _, _, ari, _ ->
		(context as MainActivity).navigateToAri(ari)
	}

    /**
     * Dispatches by span type. A note span with no name treats markerId as the row position: a
     * negative value is ignored, otherwise the verse is stored as the last verse and NoteActivity
     * opens. A named note span goes to strongsListener. For a footnote span, the span's end value
     * is used as the footnote id. For a cross-reference span, markerId is the row position.
     */
    private fun handleSpanClick(name: String?, markerId: Int, spanType: StrongsSpan.SpanType, ari: Int, end: Int) {
		if (spanType == StrongsSpan.SpanType.TYPE_NOTE_STRONG) {
			if (name == null) {
				if (markerId < 0) {
					return}
				val verse = getVerseAt(markerId)
				if (verse != null) {
					App.instance.setLastVerse(verse)
					context.startActivity(Intent(App.instance, NoteActivity::class.java))
				}
			} else {strongsListener?.invoke(name)}
		}
		else if (spanType == StrongsSpan.SpanType.TYPE_FOOT_NOTE) {applyFootnote(ari, markerId, end, bible)}
        else if (spanType == StrongsSpan.SpanType.TYPE_XREF) {toggleXref(bible, ari, markerId)}
    }

    /**
     * First tap opens the cross-reference panel and the second closes it. Opening clears the
     * footnote and Strong's state because the panel shows one kind at a time. If text is already
     * loaded nothing else happens; otherwise the row shows loadingText until the background query
     * returns.
     */
    private fun toggleXref(bible: Bible?, ari: Int, position: Int) {
        if (bible == null) return
        val xrefVerse = getVerseAt(position) ?: return
        if (xrefVerse.showxref) {
            xrefVerse.showxref = false; notifyItemChanged(position); return
        }
        xrefVerse.footNoteIndex = -1; xrefVerse.kjvStrongs = ""; xrefVerse.showxref = true; notifyItemChanged(position)
        if (!xrefVerse.xrefdata.isNullOrEmpty()) return
        // Runs off the main thread; the settings object is closed by use, and the panel stays open
        // only if the query produced text.
        doAsync {App.instance.getAppSettings().use { it.queryIndex(xrefVerse.ari)?.let { cursor -> xrefVerse.xrefdata = buildXrefText(cursor, xrefVerse); cursor.close() } }
            uiThread { xrefVerse.showxref = !xrefVerse.xrefdata.isNullOrEmpty(); notifyItemChanged(position) }
        }
    }

    /**
     * Index of the row holding verse "1", where the chapter number is drawn; setVerses starts it
     * at 1 before searching.
     */
    private var currentPosition = 1
    private var typeface: Typeface = Typeface.SERIF
    private var fontFileName = "OLDENGL.TTF"
    var fontSize: Float = 18f
    var lineSpacing: Float = 1f
    private var chapterNumber: Int = 0
    private var showVerseNumbers: Boolean = true
    /**
     * Either -1 or 1; formatVerseForDisplay passes the note flag on only when this is not -1.
     */
    private var scrollDirection = -1
    /**
     * Compared with each item view's tag; any difference makes bind call updateViewState.
     */
    private var styleVersion: Int = 0
    private var compactMode: Boolean = false

    private fun runCallbacks() {
        for (callback in clearCallbacks) callback()
    }

    /**
     * Empties the whole cache so every row formats again with the new direction flag.
     */
    fun toggleScrollDirection() {if (scrollDirection >= 0) scrollDirection = -1 else scrollDirection = 1; initSpans(itemCount); notifyDataSetChanged()}

    fun getSelectedVerses() = selectedVerses

    /**
     * SparseBooleanArray keeps keys in ascending order, so this is the selected verse at the
     * lowest position.
     */
    fun getFirstSelectedVerse(): Verse? {
        return if (getSelectedCount() == 0)
            null
        else
            getVerseAt(selectedVerses.keyAt(0))
    }

    /**
     * Gives every selected verse the colorIndex highlight, then clears the selection. The size
     * check throws ConcurrentModificationException if setVerseHighlight changes the selection
     * during the loop.
     */
    fun clearSelection(colorIndex: Int) {
        val size = selectedVerses.size()
        for (i in 0 until size) {
            if (size == selectedVerses.size()) {
                val verseIdx = selectedVerses.keyAt(i)
                val isVerseSelected = selectedVerses.valueAt(i)
                if (isVerseSelected)
                    setVerseHighlight(verseIdx, colorIndex)
            } else
                throw ConcurrentModificationException()
        }
        selectedVerses.clear()
        runCallbacks()
    }

    /**
     * The old row count is read before the list is swapped, so the notify choice below can compare
     * old and new sizes. initSpans therefore empties entries for the old row count.
     */
    @Synchronized
    fun setVerses(verses: ArrayList<Verse>, showVerseNumbers: Boolean = false, compactMode: Boolean = false, chapterNumber: Int = 0, bible: Bible? = null) {
        val size = itemCount
        this.chapterNumber = chapterNumber
        this.showVerseNumbers = showVerseNumbers
        this.compactMode = compactMode
        this.cacheStamp = System.currentTimeMillis()
        this.initSpans(itemCount)
        this.bible = bible
        BibleConverter.reset()
        currentPosition = 1
        this.verses = verses
        computeInitialPosition()
        selectedVerses.clear()
        expandedVerses.clear()
        // A list whose row count changed (or that was empty) has no matching rows to change, so a
        // full refresh is sent.
        if (size != itemCount)
            notifyDataSetChanged()
        else
            notifyItemRangeChanged(0, size)
    }

    /**
     * Only the position is used; the background animation runs in onBindViewHolder.
     */
    fun setFlashPosition(position: Int, skinBg: Boolean = false) { flashPos = position; notifyItemChanged(position) }

    /**
     * Returns the first row whose verseNum equals txt exactly, e.g. "3", or -1 if none does.
     */
    fun findVerseIndex(txt: String): Int {this.verses?.let { verses -> for (index in verses.indices) {if (verses[index].verseNum == txt) return index } }; return -1}

    /**
     * Positions outside the list are ignored. The selection flips and the cached builder is
     * reformatted only when the row already has a cache entry; the row is notified either way, and
     * callbacks run only when showBtn is true.
     */
    fun toggleSelection(selectedPos: Int, showBtn: Boolean) {
        if(selectedPos < 0 || selectedPos >= (this.verses?.size ?: 0)) return
        if (spannedCache[selectedPos] != null) {
            val selectedValue: Boolean = selectedVerses.get(selectedPos, false)
            val verse = this.verses?.get(selectedPos)
            if (verse != null) {
                if (!selectedValue)
                    selectedVerses.put(selectedPos, true)
                else
                    selectedVerses.delete(selectedPos)

                val hasHighlight = verse.highlightColor != 0 || verse.highlights.isNotEmpty()
                val nowSelected = !selectedValue

                formatVerse(verse, hasHighlight, nowSelected, selectedPos, compactMode, spannedCache[selectedPos]!!, currentPosition)
            }
        }

        selectedCount = selectedVerses.size()
        notifyItemChanged(selectedPos)

        if (showBtn)
        {
            runCallbacks()
        }
    }

    // Marks the position of the first verse of the chapter
    private fun computeInitialPosition() {
        if (itemCount == 0)
            return
        // If no verse is numbered "1", currentPosition keeps its earlier value.
        this.verses?.let { verses ->
            for (pos in verses.indices) {
                if (verses[pos].verseNum == "1") {
                    currentPosition = pos
                    return
                }
            }
        }
    }

    fun addVerseClickListener(listener: (Verse) -> Unit) { verseClickListeners.add(listener) }

    fun getSelectedCount(): Int = selectedVerses.size()

    fun setStrongsListener(listener: (String) -> Unit) {strongsListener = listener}

    /**
     * Same as the three-flag form with resetHeader false.
     */
    fun invalidateSpans(resetAll: Boolean, notifyAll: Boolean) = invalidateSpans(false, resetAll, notifyAll)

    /**
     * resetAll empties every cache entry. Otherwise resetHeader empties only the chapter-start
     * row, which is notified alone unless a full refresh follows anyway.
     */
    fun invalidateSpans(resetHeader: Boolean, resetAll: Boolean, notifyAll: Boolean) {
        if (resetAll) {
            initSpans(itemCount)
        } else if (resetHeader) {
            val position = currentPosition
            if (position >= 0) {
                spannedCache[position] = SpannableStringBuilder()
                if (!notifyAll) notifyItemChanged(currentPosition)
            }
        }
        if (notifyAll) notifyDataSetChanged()
    }

    /**
     * Each cursor row names a target range by to_start and to_end aris. For example, verses 5 to 7
     * give count 3 and a title ending " - 7", while to_end 0 gives a single verse with no range
     * suffix. Each range gets a bold, clickable, underlined title followed by its verse texts.
     * Returns null when the cursor has no rows; bible and the navigator must be non-null.
     */
    fun buildXrefText(cursor: Cursor, verse: Verse): SpannableStringBuilder? {
        if (!cursor.moveToFirst()) return null
        val builder = SpannableStringBuilder()
        val start = builder.length
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, 0)
        var firstVerse = Integer.parseInt(verse.verseNum)
        do {
            val fromStart = cursor.getInt(cursor.getColumnIndex("from_start"))
            val toStart = cursor.getInt(cursor.getColumnIndex("to_start"))
            val toEnd = cursor.getInt(cursor.getColumnIndex("to_end"))
            val count = if (toEnd > 0) AriCodec.verse(toEnd) - AriCodec.verse(toStart) + 1 else 1
            flowIds = IntArrayList(count)
            if (fromStart < firstVerse) firstVerse = fromStart
            val bookId = AriCodec.book(toStart)
            val chapter = AriCodec.chapter(toStart)
            val verseNumber = AriCodec.verse(toStart)
            val targetVerse = getVerseAt(bible, toStart)
            val endVerse: Int? = if (count > 1) AriCodec.verse(toEnd) else null
            val titleStart = builder.length
            if (targetVerse != null) {
                if (builder.isNotEmpty()) builder.append("\n")
                builder.append(buildVerseTitle(targetVerse))
                endVerse?.let {
                    builder.append(" - ")
                    builder.append(it.toString())
                }
                builder.setSpan(StrongsSpan("", App.skin.accentShade, xrefLinkListener, 0, StrongsSpan.SpanType.TYPE_XREF, toStart, -1), titleStart, builder.length, 0)
                builder.setSpan(StyleSpan(Typeface.BOLD), titleStart, builder.length, 0)
                // The underline stops one character before the end of the title.
                builder.setSpan(UnderlineSpan(), titleStart, builder.length - 1, 0)
            }
            // Bibles that need a password load the range through a different helper.
            val list: List<Verse> = if (bible!!.isPasswordRequired())
                VerseUtils.getVerseRange(bible!!, App.instance.navigator!!, toStart, toEnd, true)
            else
                VerseUtils.getVersesInRange(toStart, toEnd, bible!!, App.instance.navigator!!, true)
            for (item in list) {
                if (builder.isNotEmpty()) builder.append("\n")
                // For these verses the verse number is written before the text.
                if (item.iSyesBible) builder.append(item.verseNum + " ")
                builder.append(item.verse)
            }
        } while (cursor.moveToNext())
        return builder
    }

    /**
     * Inner class so bind and the click handler can read the adapter's cache, selection and style
     * fields.
     */
    inner class VerseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Shows the read-more button only when the panel text's layout is taller than the view,
         * meaning it is clipped. bind posts this 600 ms later so layout has finished, and it
         * removes any pending copy first so a stale one from an earlier verse cannot fire.
         */
        private val updateCallback: () -> Unit = {if (strongsText.height >= 0 && (strongsText.height < strongsText.layout?.height ?: 0)) readMoreButton.visibility = View.VISIBLE else readMoreButton.visibility = View.GONE}
        private val itemRoot: View = itemView
        val verseText: AppCompatTextView = itemView.findViewById(R.id.verseText)
        private val noteText: AppCompatTextView = itemView.findViewById(R.id.note_tv)
        val readMoreButton: AppCompatButton = itemView.findViewById(R.id.readmore_btn)
        private val btnToggleStrongs: Button = itemView.findViewById(R.id.toggle_strongs)
        val strongsText: AppCompatTextView = itemView.findViewById(R.id.strongsText)
        private val strongsTitle: AppCompatTextView = itemView.findViewById(R.id.strongs_title)
        private val btnCloseStrongs: Button = itemView.findViewById(R.id.close_strongs)
        private val strongsGroup: Group = itemView.findViewById(R.id.strongs_group)
        /**
         * Hands a Spannable to the TextView unchanged, so the cached builder set with
         * BufferType.SPANNABLE keeps receiving in-place edits.
         */
        private val spannableFactory: Spannable.Factory = StrongsSpannableFactory()
        private val chapterNumberView: TextView = itemView.findViewById(R.id.flow_text)
        /**
         * The chapter number is 2.8 times the font size, capped at 70, so 18 gives 50.4 and 30
         * gives 70. The view is tagged with styleVersion last, so the next bind skips this work
         * until the style changes.
         */
        private fun updateViewState() {val chapFontSz = fontSize * 2.8f; chapterNumberView.textSize = if(chapFontSz > 70f) 70f else chapFontSz; chapterNumberView.measure(0, 0)
            val activeSkin = App.skin
            strongsText.setBackgroundColor(activeSkin.noteBgShade)
            strongsTitle.setBackgroundColor(activeSkin.accentColorInt)
            btnCloseStrongs.setBackgroundColor(activeSkin.accentColorInt)
            btnToggleStrongs.setBackgroundColor(activeSkin.accentColorInt)
            noteText.setBackgroundColor(activeSkin.noteBg)
            if (verseText.typeface != typeface) { verseText.typeface = typeface; chapterNumberView.typeface = typeface; strongsTitle.typeface = typeface; strongsText.typeface = typeface; noteText.typeface = typeface }
            verseText.setLineSpacing(0f, lineSpacing)
            verseText.setTextColor(activeSkin.textColor)
            verseText.textSize = fontSize
            // verseText.textSize is in pixels, so 36 px with spacing 1.5 adds 36 / 2 × 0.5 = 9 to
            // the top padding.
            val padding = (verseText.textSize / 2 * (lineSpacing - 1)).toInt()
            val chapterNumberPadding = if (adapterPosition == 0) 70f else baseTextSize
            itemRoot.setPadding(itemRoot.paddingLeft, dpToPx(context.resources, chapterNumberPadding + padding), itemRoot.paddingRight, itemRoot.paddingBottom)
            strongsText.textSize = fontSize * 0.8f
            strongsText.setOnClickListener(this::handleClick)
            noteText.textSize = fontSize * 0.75f; strongsTitle.textColor = activeSkin.textColor; strongsText.textColor = activeSkin.textColor; btnCloseStrongs.textColor = activeSkin.textColor
            btnToggleStrongs.textColor = activeSkin.textColor; noteText.textColor = activeSkin.textColor; itemView.setTag(R.id.id_attr_change_tag, styleVersion)
        }
        /**
         * Sends every clickable child to handleClick. It also assigns the adapter-wide
         * styleVersion rather than a holder field, so any view tagged with another value restyles
         * on its next bind.
         */
        init {
            itemView.setOnClickListener(this::handleClick); noteText.setOnClickListener(this::handleClick)
            val deleteNoteButton: View? = itemView.findViewById(R.id.delete_note_btn)
            val editNoteButton: View? = itemView.findViewById(R.id.edit_note_btn)
            verseText.setSpannableFactory(spannableFactory); noteText.setSpannableFactory(spannableFactory)
            verseText.paintFlags = verseText.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            deleteNoteButton?.setOnClickListener(this::handleClick); editNoteButton?.setOnClickListener(this::handleClick)
            btnCloseStrongs.setOnClickListener(this::handleClick); btnToggleStrongs.setOnClickListener(this::handleClick); readMoreButton.setOnClickListener(this::handleClick)
            val activeSkin = App.skin
            verseText.typeface = App.instance.getTypefaceByName(getSubtitle())
            verseText.textColor = activeSkin.textColor
            styleVersion = 775564
            chapterNumberView.typeface = typeface; chapterNumberView.textColor = activeSkin.textColor
            chapterNumberView.paintFlags = chapterNumberView.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
        }
        /**
         * True for a verse whose text starts with the given marker character or whose number is
         * blank; false for null.
         */
        private fun isVerseEmpty(verse: Verse?) : Boolean = verse != null && (verse.verse.indexOf("\uD83D\uDCD6") == 0 || verse.verseNum.isBlank())
        /**
         * Ignored while the text has an active selection. Empty verses are ignored, and so are
         * marker rows except for the close button. Close clears the panel state, toggle flips
         * dismissStrongs, the note toggles expansion and read-more opens the dialog. Any other
         * view selects or deselects the row and runs the callbacks.
         */
        private fun handleClick(view: View) {
            if (verseText.selectionStart > -1 || verseText.selectionEnd > 0) return
            if (TextUtils.isEmpty(getVerseAt(adapterPosition)?.verse) || (isVerseEmpty(getVerseAt(adapterPosition)) && view.id != R.id.close_strongs)) return
            if (view.id == R.id.close_strongs) {getVerseAt(adapterPosition)?.run{kjvStrongs = "";footNoteIndex = -1;dismissStrongs = false;showxref=false;notifyItemChanged(adapterPosition)}; return } else
            if (view.id == R.id.toggle_strongs) {getVerseAt(adapterPosition)?.run {dismissStrongs = !dismissStrongs ; notifyItemChanged(adapterPosition); return} } else {
            if (view.id == R.id.note_tv) {val isExpanded = expandedVerses.get(adapterPosition)
                if (isExpanded)expandedVerses.delete(adapterPosition)else expandedVerses.put(adapterPosition, true);if(isExpanded)noteText.maxLines = Integer.MAX_VALUE
                notifyItemChanged(adapterPosition); return } else if (view.id == R.id.readmore_btn) {getVerseAt(adapterPosition)?.let { showXrefDialog(it) }; return}}
            toggleSelection(adapterPosition, true)
        }
        /**
         * Text comes from one of three cases. A blank cache entry is formatted and stored. If the
         * tag equals cacheStamp plus position (for example S+7 at position 7), the view already
         * holds this builder and only needs a layout pass. Otherwise the cached builder is set on
         * the view.
         */
        fun bind(verse: Verse) {
            if (adapterPosition == currentPosition) {chapterNumberView.visibility = View.VISIBLE
                val chapText = SpannableStringBuilder(verse.chapter.toString())
                val baseSpan = BaselineShiftSpan(1.85f)
                chapText.setSpan(baseSpan, 0, chapText.length, 0);chapterNumberView.text = chapText
                chapterNumberView.measure(0, 0)
                chapterNumberView.textColor = App.skin.accentColorInt
            } else chapterNumberView.visibility = View.GONE
            itemView.setBackgroundResource(0)
            if (itemView.getTag(attrTagKey) != styleVersion) updateViewState()

            if (spannedCache[adapterPosition].isNullOrBlank())
            {formatVerseForDisplay(verse, verseText, adapterPosition, showVerseNumbers, chapterNumberView, footnoteLinkListener, currentPosition, compactMode, chapterNumber).let {formatted ->
                    verseText.setText(formatted, TextView.BufferType.SPANNABLE); verseText.setTag(R.id.id_current_adapter_pos, cacheStamp + adapterPosition); spannedCache[adapterPosition] = formatted}}
            else if (verseText.getTag(R.id.id_current_adapter_pos) == cacheStamp + adapterPosition) {verseText.requestLayout()}
            else {verseText.setText(spannedCache[adapterPosition], TextView.BufferType.SPANNABLE); verseText.setTag(R.id.id_current_adapter_pos, cacheStamp + adapterPosition)}

            // The chapter number is anchored to START when the verse text's direction matches the
            // layout direction and to END when it does not, so it always sits on the side where
            // the text begins.
            if (chapterNumberView.visibility == View.VISIBLE) {
                val isRTL = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {ViewCompat.getLayoutDirection(itemView) == ViewCompat.LAYOUT_DIRECTION_RTL}
                else {false}
                val bidi = Bidi(verse.verse, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                flowHelper.clone(itemView as ConstraintLayout)
                if (!bidi.baseIsLeftToRight()) {if (isRTL) {flowHelper.clear(R.id.flow_text, ConstraintSet.END);flowHelper.connect(R.id.flow_text, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)}
                    else {flowHelper.clear(R.id.flow_text, ConstraintSet.START);flowHelper.connect(R.id.flow_text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)}}
                else {if (isRTL) {flowHelper.clear(R.id.flow_text, ConstraintSet.START);flowHelper.connect(R.id.flow_text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)}
                    else {flowHelper.clear(R.id.flow_text, ConstraintSet.END);flowHelper.connect(R.id.flow_text, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)}}; flowHelper.applyTo(itemView as
                        ConstraintLayout)
            }; val footnoteVerse = getFootnoteText(verse)
            // Only one panel is shown, in this order: Strong's text for a locked bible, then a
            // footnote, then cross references; otherwise all are hidden.
            strongsText.removeCallbacks(updateCallback)
            if (bible != null && !bible!!.unlocked && verse.kjvStrongs.isNotEmpty()) {
                formatVerseForDisplay(verse, strongsText, adapterPosition,showVerseNumbers,chapterNumberView,footnoteLinkListener,-1,compactMode,chapterNumber,true).let {spanned ->
                strongsTitle.text = App.instance.getString(R.string.kjv_and_strongs); strongsText.text = spanned; strongsGroup.visibility = View.VISIBLE; btnToggleStrongs.visibility = View.VISIBLE }}
            else if (footnoteVerse != null) {
                SpannableStringBuilder().run { FormattedTextRenderer.appendFootnoteMarker(this, verse.footNoteIndex, true);append("  ")
                    FormattedTextRenderer.render(footnoteVerse, false, this, 0, null, noteLinkListener, null, adapterPosition)
                    strongsTitle.text = App.instance.getString(R.string.foot_note)
                    strongsText.text = this; strongsGroup.visibility = View.VISIBLE; btnToggleStrongs.visibility = View.GONE; strongsText.postDelayed(updateCallback, 600L)}
            } else if (verse.showxref) {String.format(Locale.US, App.instance.getString(R.string.cross_reference), buildVerseTitle(verse))
                    .let {xrefTitle -> strongsTitle.text = xrefTitle
                        strongsText.text = if (verse.xrefdata.isNullOrEmpty()) loadingText else verse.xrefdata; strongsGroup.visibility = View.VISIBLE; btnToggleStrongs.visibility = View.GONE
                        strongsText.postDelayed(updateCallback, 600L)
                    }
            } else {readMoreButton.visibility = View.GONE; strongsGroup.visibility = View.GONE; btnToggleStrongs.visibility = View.GONE}

            // Notes stay hidden until the app is initialized or when blank; a collapsed note shows
            // one line, and the separator prefix gets a background span.
            if (!App.instance.isInitialized) {noteText.visibility = View.GONE}
            else {val note = verse.note; if (note.isNullOrBlank()) noteText.visibility = View.GONE else { val expanded = expandedVerses.get(adapterPosition); noteText.maxLines = if (!expanded) 1 else Integer.MAX_VALUE
                    SpannableStringBuilder(separator + " " + note).run {
                        setSpan(BackgroundColorSpan(BibleConverter.withAlpha(App.skin.noteBgShade, 1f)), 0, separator.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); LinedEditText.formatLines(this)
                        noteText.text = this; noteText.visibility = View.VISIBLE}}
            }
        }}
        /**
         * The flash fades the background from 0 to 0.4 alpha of the accent shade in 500 ms and
         * reverses once, about one second in total.
         */
        override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
            if (position == flashPos) {
                val skin = App.skin
                ObjectAnimator.ofInt(holder.itemView, "backgroundColor", BibleConverter.withAlpha(skin.accentShade, 0f), BibleConverter.withAlpha(skin.accentShade, 0.4f)).apply {
                    setTarget(holder.itemView)
                    duration = 500
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = 1
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        setAutoCancel(true)
                    setEvaluator(ArgbEvaluator())
                    start()
                }
                flashPos = -1
            }
            verses?.let {
                holder.bind(it[position])
            }
        }

        /**
         * View types come from getItemViewType: -2 is a chapter-start row with no padding, 0 is
         * the first row with 80 dp on top, and -1 or any unknown type gets 180 dp at the bottom.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.verse_layout, parent,
                    false)
            when(viewType) {
                -2 -> {itemView.findViewById<TextView>(R.id.flow_text).visibility = View.VISIBLE; itemView.setPadding(0, 0, 0, 0)}
                0 -> {itemView.setPadding(0, dpToPx(parent.resources, 80f), 0, 0)}
                -1 -> itemView.setPadding(0, 0, 0, dpToPx(parent.resources, 180f))
                -11 -> itemView.setPadding(0, 0, 0, 0)
                -12 -> itemView.setPadding(0, 0, 0, 0)
                -13 -> itemView.setPadding(0, 0, 0, 0)
                else -> itemView.setPadding(0, 0, 0, dpToPx(parent.resources, 180f))
            }
            return VerseViewHolder(itemView)
        }

        override fun onViewDetachedFromWindow(holder: VerseViewHolder) {
            super.onViewDetachedFromWindow(holder)
            holder.itemView.clearAnimation()
        }

        /**
         * Returning true after clearing the animation lets RecyclerView reuse a view that still
         * had transient state.
         */
        override fun onFailedToRecycleView(holder: VerseViewHolder): Boolean {
            holder.itemView.clearAnimation()
            return true
        }

        /**
         * The cast requires verseText in verse_layout to be a VerseTextView.
         */
        override fun onViewRecycled(holder: VerseViewHolder) {
            (holder.verseText as VerseTextView).release()
            holder.itemView.clearAnimation()
            super.onViewRecycled(holder)
        }

        /**
         * Position 0 is type 0 when the chapter starts later and -2 when it starts there. The last
         * row is -1 unless it is position 0, and other rows are typed by title, footnote or plain
         * verse. For example, with currentPosition 1, position 0 is type 0 and position 1 is type
         * -2.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) return if (currentPosition != 0) 0 else -2
            if (position == itemCount - 1) return -1
            if (position == currentPosition) return -2
            return getVerseAt(position)?.let {
	    when {it.isTitle -> -12; it.isFootNote -> -13; else -> -11}
        } ?: -11 }

    override fun getItemCount(): Int = verses?.size ?: 0

    /**
     * Uses the verse's hash code, or -1 for a position outside the list.
     */
    override fun getItemId(position: Int): Long = getVerseAt(position)?.hashCode()?.toLong() ?: -1

    fun getSubtitle(): String? {
        return referenceLabel
    }

    /**
     * Color 0 also drops partial highlights. The verse is saved to the highlights table, and the
     * cached builder is reformatted as unselected.
     */
    fun setVerseHighlight(index: Int, colorIndex: Int) {
        getVerseAt(index)?.let {verse ->
            verse.highlightColor = colorIndex
            if (verse.highlightColor == 0) verse.highlights.clear()
            App.instance.getAppDatabase().use {upsertVerse("highlights", null, verse) }
            spannedCache[index]?.let {
                formatVerse(verse, (verse.highlightColor != 0 || !verse.highlights.isEmpty()), false, index, compactMode, it, currentPosition)
                }
            notifyItemChanged(index)}
    }

	/**
	 * When the same footnote id is clicked again, the footnote is hidden. A bible that needs a
	 * password reads the footnote from its store by ari; otherwise the verse's footnote string
	 * "id,text;id,text" is parsed once, so "1,See;2,Also" gives {1: "See", 2: "Also"}.
	 */
	private fun applyFootnote(ari: Int, pos: Int, footnoteId: Int, bible: Bible?) {
		if (bible?.isPasswordRequired() == true)
		{bible.store?.findFootnote(ari)?.let {footnote ->
				getVerseAt(pos)?.let {bibleVerse ->
					if (bibleVerse.footNoteIndex == footnoteId) {bibleVerse.footNoteIndex = -1; notifyItemChanged(pos) ; return }
					if (bibleVerse.footnoteSparce.isEmpty()) bibleVerse.footnoteSparce = SparseArray()
					bibleVerse.footnoteSparce!!.put(footnoteId, footnote.text)
					val sequence = bibleVerse.footnoteSparce!![footnoteId]
					if (sequence != null) {bibleVerse.footNoteIndex = footnoteId; bibleVerse.kjvStrongs = ""; bibleVerse.showxref = false; notifyItemChanged( pos)}
				}} }
		else {getVerseAt(pos)?.let {verse ->
			if (verse.footNoteIndex == footnoteId) {verse.footNoteIndex = -1; notifyItemChanged(pos); return }
			if (verse.footnoteSparce.isEmpty() && !verse.footnote.isBlank()) {val sparse = SparseArray<String>()
				verse.footnoteSparce = sparse
				for (line in verse.footnote.split(";")) {if (line.isBlank()) continue
					val parts = line.split(",", limit = 2)
					sparse.put(parts[0].toInt(), parts[1])}}
			val sequence = verse.footnoteSparce?.get(footnoteId)
			if (sequence != null) {verse.footNoteIndex = footnoteId; verse.kjvStrongs = ""; notifyItemChanged(pos)}
		} } }

    /**
     * With no footnote open, footNoteIndex is -1, and SparseArray returns null for a missing key.
     */
    private fun getFootnoteText(verse: Verse): String? {
        if (verse.footnoteSparce.isEmpty()) return null
        return verse.footnoteSparce!![verse.footNoteIndex]
    }

    /**
     * Finds the verse by equality; emptying its builder makes the next bind format it again.
     */
    fun clearCachedVerse(verse: Verse) {val index = verses?.indexOf(verse)?:-1
        if (index >= 0) {spannedCache[index]?.run { clearSpans();this.clear() };notifyItemChanged(index)}}

    /**
     * Puts [verse] in place of the row showing the same verse (same number, book and chapter) and
     * formats that row again.
     */
    fun refreshVerse(verse: Verse) {
        val list = verses ?: return
        val index = list.indexOfFirst { it.verseNum == verse.verseNum && it.bookIndex == verse.bookIndex && it.chapter == verse.chapter }
        if (index < 0) return
        list[index] = verse
        // Emptying the builder makes bind format the new object instead of the old text.
        spannedCache[index]?.run { clearSpans(); this.clear() }
        notifyItemChanged(index)
    }

    /**
     * For the side panel (isFootnote), highlight, selection and the verse-number flag are turned
     * off and no cached builder is passed. Otherwise the row's cache entry is handed over to be
     * filled.
     */
    fun formatVerseForDisplay(verse: Verse, verseTxt: TextView, pos: Int, hasNote: Boolean, flowText: TextView, linkListener: StrongsSpan.Listener, currentPos: Int, compactMode:
                        Boolean, chapterNumber: Int, isFootnote: Boolean = false) :
            SpannableStringBuilder =
            formatVerseWithFlow(verseTxt, verse, (!isFootnote && verse.isHighLighted), (!isFootnote && selectedVerses.get(pos, false)), pos, (isFootnote || (hasNote &&
                    scrollDirection > -1)),
            flowText, linkListener, currentPos, (!isFootnote && verse.iSyesBible), chapterNumber, if (isFootnote) null else spannedCacheFor(pos), true)

    /**
     * -1 and null mean leave unchanged, and each real change bumps styleVersion. A size change
     * empties the chapter-start row because its layout depends on the font size. notifyChanged
     * empties every row, and a full refresh always follows.
     */
    fun applyStyle(textSize: Float = -1f, typeface: Typeface? = null, lineSpacing: Float = -1f, notifyChanged: Boolean = false) {
        if (textSize != -1f && this.fontSize != textSize) {
            this.fontSize = textSize
            spannedCacheFor(currentPosition)?.clear()
            styleVersion++
        }
        if (typeface != null && typeface != this.typeface) {
            this.typeface = typeface
            styleVersion++
        }
        if (lineSpacing != -1f && lineSpacing != this.lineSpacing) {
            this.lineSpacing = lineSpacing
            styleVersion++
        }
        if (notifyChanged) {
            initSpans(itemCount)
            styleVersion++
        }
        notifyDataSetChanged()
    }

	/**
	 * Opens only for a shown cross reference or a footnote index of at least 1. Cross-reference
	 * content is the title, a divider line and the loaded text; a footnote shows its stored text,
	 * or "ERROR" when none is found.
	 */
	private fun showXrefDialog(verse: Verse) {if (verse.showxref || verse.footNoteIndex >= 1) { val footnoteLayout = LayoutInflater.from(context).inflate(R.layout.xref_verse_view, null)
		val footnoteText = footnoteLayout.findViewById<TextView>(R.id.text_view)
		val activeSkin = App.skin;footnoteText.textColor = activeSkin.textColor
		footnoteText.movementMethod = LinkMovementMethod.getInstance()
		footnoteText.typeface = App.instance.getTypefaceByName(App.currentFont)
		footnoteDialog = MaterialDialog.Builder(context).backgroundColor(activeSkin.bottomSheetColor).customView(footnoteLayout, false)
			.contentColor(activeSkin.textColor).dismissListener{footnoteDialog = null}.build()
			if (verse.showxref) {val builder = SpannableStringBuilder()
                builder.append(String.format(App.instance.getString(R.string.cross_reference), buildVerseTitle(verse)))
                builder.append("\n\u203b-------------------------------------\u203b\n")
                builder.append(verse.xrefdata ?: "ERROR")
                footnoteText.text = builder} else if (verse.footNoteIndex > 0)
            footnoteText.text = verse.footnoteSparce?.get(verse.footNoteIndex) ?: "ERROR"
            footnoteDialog!!.show()
		}
	}

	private fun spannedCacheFor(position: Int): SpannableStringBuilder? {
		return spannedCache[position]
	}

    /**
     * Reformats each selected row as unselected without changing its highlight, clears the
     * selection, and runs the callbacks only when notify is true.
     */
    fun refreshSelection(notify: Boolean = true) {val size = selectedVerses.size()
        for (i in 0 until size) {if (size == selectedVerses.size()) {
                val key = selectedVerses.keyAt(i)
                if (selectedVerses.valueAt(i)) {
                    spannedCache[key]?.let {builder ->
                        getVerseAt(key)?.let {verse ->
                            formatVerse(verse, (verse.highlightColor != 0 || !verse.highlights.isEmpty()), false, key, compactMode, builder, currentPosition)}}}
                notifyItemChanged(key)} else
                throw ConcurrentModificationException() }
        selectedVerses.clear()
        if (notify)
            runCallbacks()
    }

    /**
     * Replaces entries 0 through size - 1 with empty builders and leaves higher keys untouched; a
     * size of 0 changes nothing.
     */
    fun initSpans(size: Int = itemCount) {
        synchronized(spannedCache) {
            for (i in 0..size - 1)
                try {
                    spannedCache[i] = SpannableStringBuilder()
                } catch(e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    fun addCallback(callback: () -> Unit) { clearCallbacks.add(callback) }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing.
     */
    fun getVerseAt(position: Int): Verse? = if (this.verses == null || position < 0 || position >= (this.verses?.size ?: 0)) null else this.verses?.get(position)

    class StrongsSpannableFactory : Spannable.Factory() {
        override fun newSpannable(source: CharSequence): Spannable = (source as? Spannable) ?: super.newSpannable(source)
    }

    /**
     * One selected verse gives quoted text followed by a dash and "book chapter:verse". Amharic
     * bibles use their own separator character and append the short name. Several verses get a
     * header line, and an ellipsis line is inserted between non-adjacent positions, so 3, 4 and 8
     * get one gap marker before 8. Returns "" when nothing is selected.
     */
    fun buildShareText(navManager: Navigator, bible: Bible): String {
        val bookName = navManager.getBookAt(bible)?.displayName
        val chapter = navManager.getChapter(); val shortName = bible.metadata.shortName
        val colon = if (AudioHelper.helper.isAmharicBible(bible)) "\u1365" else ":"
        val biblename = if (AudioHelper.helper.isAmharicBible(bible)) " ($shortName)" else ""
        if (selectedVerses.size() == 1) {getVerseAt(selectedVerses.keyAt(0))?.let {sVerse ->
            val verseNum = if (sVerse.iSyesBible) sVerse.verseNum else sVerse.verse.extractVerseNumber()
            val rawVerse = ImageCreaterActivity.trimSpaces(sVerse.verse.stripSpecialCodes()).removePrefix(verseNum)
            return "\u201c" + ImageCreaterActivity.trimSpaces(rawVerse) + "\u201d\n  \u2014 $bookName $chapter$colon$verseNum" + biblename}}
        else if (selectedVerses.size() > 1) { var shareText = "$bookName $chapter$biblename\n\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
    var lastVerseIndex = 0
    val size = selectedVerses.size()
    for (idx in 0 until size) if (size == selectedVerses.size()) {
        val verseIndex = selectedVerses.keyAt(idx)
        if (lastVerseIndex > 0 && verseIndex - lastVerseIndex > 1) shareText += "\n \u2026  \n"; getVerseAt(verseIndex)?.run{
            // The verse number is prefixed only when the stripped text does not already start with
            // it.
            val rawverse =  verse.stripSpecialCodes();val verseText = ImageCreaterActivity.trimSpaces(rawverse);val vnum = ( if (verseText.startsWith(verseNum)) "" else "$verseNum "); shareText +=
            BibleConverter.convert("$vnum$verseText\n")}; lastVerseIndex = verseIndex} else throw ConcurrentModificationException()
    // Cuts everything from the last newline, dropping the trailing line break.
    return shareText.substring(0, shareText.lastIndexOf("\n"))}
        return "" }

    /**
     * selectedCount is shared by all adapters and records the count after the latest toggle;
     * separator starts every note line.
     */
    companion object {private var selectedCount = 0
        val separator = " \u275E " }
}
