package app.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bible.core.MatchMode
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.StrongsActivity
import com.raltetra.bible.Verse
import com.raltetra.bible.util.QueryParser
import com.raltetra.bible.util.SearchEngine
import java.util.Locale
import kotlin.math.min

/**
 * verses may be null until the first append or insert. getItemCount reports 0 for null.
 */
class SearchResultsAdapter(
    val context: Context,
    private var verses: ArrayList<Verse>?
) : RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>() {

    var searchScope: MatchMode? = null
        private set
    private var fontName: String? = null

    private var searchMatcher: SearchEngine.Token? = null
    private var smartMatcher: SearchEngine.Token? = null

    // Used to remember the insertion position when adding results to the top.
    private var insertPosition = 0

    private var textSize = 16f
    private val checkedPositions = SparseBooleanArray()
    private val listeners = ArrayList<(Verse) -> Unit>()
    private val highlightColor = App.skin.highlightColor

    // Remember the most recent search text.
    var lastSearchText = ""
        private set

    // region Listener Management
    private fun notifyListeners(position: Int) {
        // Notify all registered listeners with the verse at the given position.
        listeners.forEach { listener ->
            verseAt(position)?.let { listener(it) }
        }
    }

    /**
     * Listeners are never removed and are called in the order added. Adding the same lambda twice
     * calls it twice.
     */
    fun addListener(listener: (Verse) -> Unit) {
        listeners.add(listener)
    }
    // endregion

    /**
     * Returns the verse at the given position, or null when it is out of range.
     */
    private fun verseAt(position: Int): Verse? {
        val list = verses
        // Rejects -1 and any index left over from a cleared list.
        if (list != null && position >= 0 && position < list.size) {
            return list[position]
        }
        return null
    }

    // region Data Modification Methods

    /**
     * Appends a single search result to the end of the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun appendResult(verse: Verse, txt: String, scope: MatchMode) {
        if (verses == null) {
            verses = ArrayList()
        }

        searchScope = scope

        // Update the search term and the corresponding highlight matcher.
        if (lastSearchText != txt) {
            // Matchers are rebuilt only when the text changes. A new scope with the same text
            // keeps the previous matchers. EXACT wraps the lowercased text in quotes, so Love One
            // becomes "love one".
            lastSearchText = txt
            val searchTerm =
                    if (scope != MatchMode.EXACT) txt.lowercase(Locale.getDefault())
                    else "\"${txt.lowercase(Locale.getDefault())}\""
            searchMatcher = SearchEngine.Token(QueryParser.parse(searchTerm))
            smartMatcher =
                SearchEngine.Token(
                    QueryParser.expand(searchMatcher!!.terms)
                )
        }

        verses!!.add(verse)
        notifyItemInserted(verses!!.size - 1)
    }

    /**
     * Clears all current results from the adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clearResults() {
        verses?.clear()
        // Reset insertion position when clearing results.
        insertPosition = 0
        // insertPosition goes back to 0, so the next top insert lands at index 0 again. A null
        // list stays null.
        notifyDataSetChanged()
    }

    /**
     * Sets the font name used for the result text and refreshes the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setFontName(name: String?) {
        fontName = name
        notifyDataSetChanged()
    }

    /**
     * Inserts a single search result at the top of the list.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun insertResultAtTop(verse: Verse, txt: String, scope: MatchMode) {
        if (verses == null) {
            verses = ArrayList()
        }

        searchScope = scope

        // Update the search term and the corresponding highlight matcher.
        if (lastSearchText != txt) {
            lastSearchText = txt
            val searchTerm =
                    if (scope != MatchMode.EXACT) txt.lowercase(Locale.getDefault())
                    else "\"${txt.lowercase(Locale.getDefault())}\""
            searchMatcher = SearchEngine.Token(QueryParser.parse(searchTerm))
            smartMatcher =
                SearchEngine.Token(
                    QueryParser.expand(searchMatcher!!.terms)
                )
        }

        // Use the stored insert position and increment it for subsequent insertions.
        verses!!.add(insertPosition, verse)
        // Successive top inserts keep their arrival order: A, B, C land at 0, 1, 2, above the
        // earlier results.
        insertPosition++
        notifyItemInserted(insertPosition - 1)
    }

    fun setTextSize(size: Float) {
        // Skips a full rebind when the size is unchanged.
        if (textSize == size) return
        textSize = size
        notifyDataSetChanged()
    }
    // endregion

    // region RecyclerView Adapter Overrides

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        holder.bind(verses?.get(position))
    }

    override fun getItemCount(): Int = verses?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val layout = R.layout.search_verse_layout
        return ResultViewHolder(
            LayoutInflater.from(parent.context).inflate(layout, parent, false)
        )
    }
    // endregion

    // region View Holder Implementation
    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var highlightedText: SpannableStringBuilder? = null
        private val rootView: View = itemView

        private val verseText: TextView
        private val chapterText: TextView
        private val smartBadge: TextView

        init {
            // fontName is read only when a holder is created. Holders that already exist keep
            // their typeface after setFontName.
            verseText = itemView.findViewById(R.id.verseText)
            chapterText = itemView.findViewById(R.id.chapter_text)
            smartBadge = itemView.findViewById(R.id.smart_notification)

            // Set up click listener and initial view styling.
            itemView.setOnClickListener { view: View? -> onItemClick(this, view) }
            val typeface =
                App.instance.getTypefaceByName(fontName)
            verseText.setTypeface(typeface)
            verseText.paintFlags = verseText.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            smartBadge.setTextColor(App.skin.textColor)
            chapterText.setTypeface(
                App.instance.getTypefaceByName(fontName)
            )
        }

        private fun onItemClick(holder: ResultViewHolder, view: View?) {
            holder.openVerse()
        }

        private fun openVerse() {
            // adapterPosition is -1 while the item is being laid out or removed. verseAt then
            // returns null and the click is ignored.
            val position = adapterPosition
            val verse = verseAt(position) ?: return
            if (verse.searchResultType == 2) {
                // Open Strong's dictionary activity.
                val intent = Intent(context, StrongsActivity::class.java)
                intent.putExtra(StrongsActivity.getExtraKey(), verse.strongsNumber)
                // NEW_TASK is needed when context is not an Activity. REORDER_TO_FRONT brings an
                // existing StrongsActivity forward instead of stacking another.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                context.startActivity(intent)
            } else {
                // Notify listeners to open the verse at this position.
                notifyListeners(position)
            }
        }

        /**
         * Highlights occurrences of the search text within the given verse.
         */
        private fun buildHighlightedText(verse: Verse): SpannableStringBuilder {
            // One builder is reused per holder and cleared on each call, so the returned object is
            // the same instance every time.
            if (highlightedText == null) {
                highlightedText = SpannableStringBuilder()
            }

            val builder = highlightedText!!
            builder.clear()
            builder.append(verse.verse)

            // Create a regex to highlight matching text.
            val regex: Regex =
                if (searchScope == MatchMode.WHOLE)
                    Regex("((?i)$lastSearchText)")
                else {
                    val pattern = String.format("(?i)\\b%s\\b", lastSearchText)
                    Regex("($pattern)")
                }

            // Only the first regex match is used. Its groupValues hold the whole match and then
            // group 1.
            val match = regex.find(builder)
            match?.let {
                var searchIndex = 0
                it.groupValues.forEach { element: String? ->
                    Log.e("VA", "match: $element")
                    if (element?.isNotEmpty() == true) {
                        // Search for the element starting at the current index.
                        val matchIndex = builder.indexOf(element, searchIndex, ignoreCase = false)
                        if (matchIndex >= 0) {
                            // Calculate the new searchIndex so that the next search starts after this match.
                            searchIndex = matchIndex + element.length - 1
                            builder.setSpan(
                                BackgroundColorSpan(
                                    App.skin.highlightColor
                                ),
                                matchIndex, matchIndex + element.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }
            return highlightedText!!
        }

        /**
         * Binds the verse data to the UI.
         */
        private fun bindVerseText(verse: Verse) {
            // Order of precedence: the smart matcher for smart results, then the normal matcher,
            // then plain or regex-highlighted text.
            if (verse.smartSearchResult && smartMatcher != null) {
                verseText.text = SearchEngine.highlight(
                    verse.verse,
                    smartMatcher!!,
                    App.skin.highlightColor
                )
            } else if (searchMatcher != null) {
                verseText.text = SearchEngine.highlight(
                    verse.verse,
                    searchMatcher!!,
                    App.skin.highlightColor
                )
            } else {
                if (lastSearchText.isNullOrEmpty())
                    verseText.text = verse.verse
                else
                    verseText.text = buildHighlightedText(verse)
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(verse: Verse?) {
            // A null verse returns early and leaves the views as they were last bound.
            verse ?: return

            // Show/hide Smart Search badge.
            if (verse.smartSearchResult) {
                // Every bind sets visibility, colours and background on both paths, because a
                // recycled holder keeps the values of its previous verse.
                smartBadge.visibility = View.VISIBLE
                smartBadge.setTextColor(App.skin.accentColorInt)
            } else {
                smartBadge.visibility = View.GONE
            }

            // Set text colors based on night mode.
            val isNightMode = !App.skin.isLightTheme
            if (isNightMode) {
                chapterText.setTextColor(
                    ContextCompat.getColor(context, R.color.md_yellow_700)
                )
                verseText.setTextColor(Color.WHITE)
            } else {
                chapterText.setTextColor(App.skin.accentColorInt)
                verseText.setTextColor(App.skin.textColor)
            }

            // Size is capped at 22sp: 30 gives 22, 18 stays 18.
            verseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, min(textSize, 22f))

            // Adjust verse background based on smart search result.
            if (verse.smartSearchResult) {
                verseText.setBackgroundResource(R.drawable.widgetbg)
            } else {
                // Resource 0 clears the background set for an earlier smart result.
                verseText.setBackgroundResource(0)
            }

            // Bind verse data based on search result type.
            when {
                // searchResultType 2 is a Strong's entry, 1 opens a chapter, and anything else is
                // a normal verse.
                verse.searchResultType == 2 -> {
                    chapterText.text = "Strong's Dictionary"
                    verseText.text = verse.searchResultText
                }

                verse.searchResultType == 1 -> {
                    chapterText.text = "Open chapter"
                    verseText.text = "${verse.verse} : [${verse.verseNum}]"
                }

                else -> {
                    chapterText.text = "${
                        App.instance.navigator?.getBook(
                            verse.bookIndex, verse.partIndex
                        )?.displayName
                    }  ${verse.chapter}:${verse.verseNum}"
                    bindVerseText(verse)
                }
            }
        }
    } // end of ResultViewHolder
    // endregion
}
