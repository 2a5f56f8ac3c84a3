/*
 * Looks up a Strong's dictionary entry in the app settings database and lists the verses that
 * contain it, grouped by book. The number can come from the typed input, from an intent extra, or
 * from a tapped code link in an entry's description. onCreate wires the views and calls
 * handleIntent, which calls search. search reads the entry from "strongs2" on the calling thread,
 * then fills occurrencesByBook from "strongs_occ" on a background thread, and loadConcordance
 * turns that map into BookGroup lists for the adapter. Tapped links go through linkListener to
 * pushHistoryAndSearch, which stacks the shown number in history for onBackPressed to pop, and the
 * verse text comes from a private navigator obtained through Navigator.copyOf.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.expand.BookGroup
import com.raltetra.bible.expand.VerseInfo
import com.raltetra.bible.model.BibleVersionDialogs

import app.bible.Navigator
import app.bible.StrongsSpan
import app.bible.VerseUtils
import app.bible.fromHtml
import app.bible.getAppSettings
import core.isNumeric
import app.bible.toLocalBookIndex

import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread

import ui.ConcordanceAdapter

import ari.AriCodec

class StrongsActivity : BaseActivity() {
    /**
     * Released and set to null in onDestroy, which is why every other use goes through a safe
     * call.
     */
    var descriptionView: VerseTextView? = null
        private set
    var titleView: TextView? = null
        private set
    private var linkListener: StrongsSpan.Listener? = null
    /**
     * Stack of previously shown numbers, newest last. pushHistoryAndSearch removes an existing
     * copy before appending, so a number appears at most once.
     */
    private val history: ArrayList<String> = arrayListOf<String>()
    private var numberInput: EditText? = null
    /**
     * Assigned in search only after the digits have been checked, and before formatEntrySpans
     * reads it.
     */
    private lateinit var hexColor: String

    /**
     * Set by every search and read later by getTestamentIndex. A concordance reload therefore uses
     * the language of the most recent search.
     */
    private var isHebrew = false

    private lateinit var adapter: ConcordanceAdapter

    /**
     * Keyed by AriCodec.toBook of each ari value, with the ari values kept in cursor order. search
     * clears and fills it on a background thread, and loadConcordance reads it.
     */
    private val occurrencesByBook: MutableMap<Int, ArrayList<Int>> = mutableMapOf()

    /**
     * The raw string passed to search, angle brackets included. It is only updated when the
     * request contains digits, and it heads the shared and copied text.
     */
    private var currentNumber: String = ""
    /**
     * Only this copy is switched by onBibleSelected. bindOccurrence and loadConcordance read
     * verses and book names through it.
     */
    private val navigator: Navigator = Navigator.copyOf(App.instance.navigator!!)

    companion object {

        /** Intent extra key that holds the Strong's number to search for */
        private val numberExtraKey = "strongs.number.extra"

        /** Gets the intent extra key that holds the Strong's number to search for */
        fun getExtraKey() = numberExtraKey

        /**
         * Formats the Strong's entry description as HTML
         *
         * @param description the description to be formatted
         * @param hexColor the color used for the headings
         */
        fun formatDescription(description: String?, hexColor: String): String? {
            // Null or blank input gives null. Otherwise "abc--love+x" gives the heading, then
            // "abc<br/><b>Translation: </b>love<br>+x". The KJV Usage replacement is applied to
            // the description alone, while the "--" and "+" replacements run over the whole joined
            // string.
            if(null == description || description.isBlank()) {
                return null
            }
            return ("<font color='$hexColor' ><b> Description: </b></font>" + description
                .replace("KJV Usage::","<font color='$hexColor' ><b><br>KJV usage: </b></font> "))
                .replace("--","<br/><b>Translation: </b>")
                .replace("+", "<br>+")
        }

        /**
         * Formats the Strong's entry description and links all the Strong's codes inside the description
         * to a clickable span
         *
         * @param description the description to be formatted
         * @param hexColor the color used for the headings
         * @param listener the listener notified when a linked code is tapped
         */
        fun formatEntrySpans(description: String?, hexColor: String,
            listener: StrongsSpan.Listener?): SpannableString? {
            if(null == description || description.isBlank()) {
                return null
            }
            // Captures one character followed by digits inside strong tags. For example,
            // "<strong>G26</strong>" captures "G26".
            val pat = Regex("<strong>(.\\d*)</strong>")
            val matches = pat.findAll(description, 0)
            // The HTML is rendered before spans are placed, so the search below runs on visible
            // text without tags.
            val sstr = ("<font color='$hexColor' ><b> Description: </b></font>" + description
                    .replace("KJV Usage::","<font color='$hexColor' ><b><br>KJV usage: </b></font> "))
                    .replace("--","<br/><b>Translation: </b>")
                    .replace("+", "<br>+")
                    .fromHtml()
            val spanstr: SpannableString = SpannableString(sstr)

            // findAll returns a sequence, so the loop below simply does nothing when there are no
            // matches.
            if(null == matches) {
                return spanstr
            }
            for (mat in matches) {
                var i: Int = 0
                // groupValues holds the whole match (with tags, which fromHtml removed) and then
                // the captured code. Only the code is normally found in the rendered text, and i
                // is shared by both entries.
                for (m in mat.groupValues) {
                    while (true) {
                        val start = spanstr.indexOf(m, i)
                        // indexOf returns -1 when no further copy exists, which is below i and
                        // ends the scan.
                        if(start < i) {
                            break
                        }
                        // The next search starts at the last character of this hit. For "G26"
                        // found at 5, i becomes 7, and every later copy of the code is linked too.
                        i = start + m.length - 1

                        // The span carries the code text and the listener, so a tap reports the
                        // code to linkListener.
                        spanstr.setSpan(StrongsSpan(m, App.skin.accentColorInt, listener,
                            -1, StrongsSpan.SpanType.TYPE_NOTE_STRONG, -1, -1), start, start + m.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            return spanstr
        }
    }

    /**
     * Pushes the current number onto the history and searches for the given one
     *
     * @param newNum the new number that has to be searched for
     */
    private fun pushHistoryAndSearch(newNum: String?) {
        // A null number does nothing. The number being left is recorded, not the new one, so going
        // back returns to what was on screen.
        newNum?.let {
            if(history.contains(currentNumber)) {
                history.remove(currentNumber)
            }
            history.add(currentNumber)
            search(newNum)
        }
    }

    /** Handler for the search editor action for EditText */
    private fun onSearchEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The action only arrives as IME_ACTION_SEARCH because onCreate sets imeOptions. Returning
        // false for other actions leaves them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hide the keyboard
            inputManager.hideSoftInputFromWindow(numberInput?.windowToken, 0)

            // The brackets do not affect parsing. For example, typed "h430" becomes "<h430>",
            // which gives isHebrew true and the query "H430".
            search("<" + numberInput?.text + ">")
            return true
        }
        return false
    }



    private  fun onSearchClick(view: View) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(numberInput?.windowToken, 0)
        // Same path as the keyboard search action. It does not push history.
        search("<" + numberInput?.text + ">")
    }


    private fun hideOccurrencePanel(occCardPanel: CardView, view: View) {
        occCardPanel.visibility = View.GONE
    }

    private fun bindOccurrence(
        bookName: TextView, verseTextView: TextView,
        occCardPanel: CardView, newItem: Any?
    ) {
        // Items that are not VerseInfo are ignored, and the panel keeps its current state.
        newItem?.let {
            if (newItem  is VerseInfo) {
                bookName.setTextColor(App.skin.accentColorInt)
                bookName.text = newItem.getLabel()
                // Uses the activity's navigator copy, so the verse text follows the Bible chosen
                // with the change button.
                val verse = VerseUtils.getVerseByAri(
                    newItem.ari,
                    navigator,
                    navigator.bible?.isPasswordRequired() == true,
                    true
                )
                if (null != verse) {
                    verseTextView.text = verse.verse
                } else {
                    verseTextView.text = ""
                    verseTextView.hint = " Error ...."
                }
                occCardPanel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds the occurrence list grouped by book in the background and hands it to the adapter
     */
    private fun loadConcordance() {
        // With no occurrences the list is cleared and the progress view is not shown.
        if(occurrencesByBook.isEmpty()) {
            adapter.setItems(null)
            return
        }
        findViewById<View>(R.id.concordance_progress).visibility = View.VISIBLE

        // Runs once from search's background thread and once per Bible change on the UI thread.
        // Either way, the grouping runs off the UI thread.
        doAsync {

            val groups = arrayListOf<BookGroup>()
            var v = VerseInfo()

            // mutableMapOf keeps insertion order, so books appear in the order their first
            // occurrence came from the cursor.
            for (bookNum in occurrencesByBook.keys) {
                val verseInfos = arrayListOf<VerseInfo>()
                occurrencesByBook[bookNum]?.let { occ ->
                    for (idx in occ) {
                        val vi = VerseInfo()
                        vi.decode(idx)
                        vi.chapterTitle = navigator.getChapterTitle(
                            vi.book,
                            vi.chapter
                        )
                        vi.buildLabel()
                        verseInfos.add(vi)
                    }
                }
                // The book is looked up with the index converted for the current Bible and with
                // the testament of the last search.
                val book = navigator.getBook(
                    bookNum.toLocalBookIndex(navigator.bible),
                    getTestamentIndex()
                )
                groups.add(BookGroup(book?.name, verseInfos, 0))
            }
            // Adapter and progress-view changes are only made on the UI thread.
            uiThread {
                adapter.setItems(groups)
                findViewById<View>(R.id.concordance_progress).visibility = View.GONE
            }
        }

    }
    /**
     * Looks up the entry for the given Strong's number and loads its occurrences asynchronously
     */
    @SuppressLint("SetTextI18n", "Range")
    private fun search(number: String) {
        // Clear the previous occurrences
        adapter.setItems(null)

        var numbersOnly = false
        // The match ignores case, and any 'H' anywhere counts. Anything else, including bare
        // digits such as "26", is searched as Greek ("G26").
        isHebrew = number.indexOf('H', 0, true) >= 0

        val pat: Regex = Regex("""(\d+)""")
        // Only the first run of digits is used, and leading zeros are kept. For example, "<H0430>"
        // queries "H0430".
        val m = pat.find(number, 0)
        val strnum: String? = m?.groupValues?.get(1)

        // Strong's number with its language prefix
        val query = (if(isHebrew) "H" else "G") + strnum

        Log.d("STrongs Activity", "Updating Strongs concordance for : $number")

        // The database is closed when the use block ends.
        App.instance.getAppSettings().use {
            // Only sets the flag that adds the note about assuming Greek to the title.
            if (number.isNumeric()) {
                numbersOnly = true
            }
            // return@use leaves only this block. The progress view and the occurrence query below
            // still run.
            if (strnum.isNullOrBlank()) {
                Log.e("STRONGS", "error num = $strnum")
                titleView?.text = "Invalid Request."
                descriptionView?.text = "Try an other keyword...<br><b>ONLY USE STRONG'S NUMBERS TO SEARCH</b><br>- for Greek use <b>Gxxxx</b><br>- for Hebrew <b>Hxxxx</b><br>where <b><i>xxxx</b></i> indicate numeric digits".fromHtml()
                return@use
            }
            // The mask drops the alpha byte, so an accent of 0xFF3366CC gives "#3366CC".
            hexColor = String.format("#%06X", 0xffffff and App.skin.accentColorInt)
            currentNumber = number
            supportActionBar?.title = query
            // Only the first matching row is shown.
            val cursor = it.query("strongs2", null, "number='$query'", null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    titleView?.text = (
                        (if (numbersOnly) "<small><b>*</b>Because your request contains only numbers without <b>H</b> or <b>G</b> prefix, we show you <b>Greek(New Testament)</b> results.</small><br><br>" else "") +
                                "<font color='" + hexColor + "' ><b> " + (if (isHebrew) "Hebrew" else "Greek") + ":  </font></b>" +
                                cursor.getString(cursor.getColumnIndex("lemma")) +
                                "<br><font color='" + hexColor + "' ><b>Transliteration:  </b></font>" +
                                cursor.getString(cursor.getColumnIndex("xlit")) +
                                "<br/><font color='" + hexColor + "' ><b>Pronunciation:  </b></font>" +
                                cursor.getString(cursor.getColumnIndex("pronounce"))).fromHtml()
                    // Codes in the description become links that feed back into
                    // pushHistoryAndSearch.
                    descriptionView?.text = formatEntrySpans(
                        cursor.getString(cursor.getColumnIndex("description")), hexColor, linkListener)
                } else {
                    titleView?.text = "No Match Found."
                    descriptionView?.text = "Try an other keyword<br>- for Greek use <b>Gxxxx</b><br>- for Hebrew <b>Hxxxx</b><br>where <b><i>xxxx</b></i> indicate numeric digits".fromHtml()
                }
                cursor.close()
            }
        }
        // The progress view is shown before the background query and hidden either here on empty
        // results or in loadConcordance.
        findViewById<View>(R.id.concordance_progress).visibility = View.VISIBLE

        doAsync {
            App.instance.getAppSettings().use {
                occurrencesByBook.clear()
                // Query the concordance
                val cur = it.query("strongs_occ", arrayOf("ari")
                    , "strong_index like '%$query,%'", null
                    , null, null, null)
                cur?.let {cursor ->
                    cursor.moveToFirst()
                    val idx = cursor.getColumnIndex("ari")
                    while(!cursor.isAfterLast) {
                        // Group the verse references by book
                        val ari = cursor.getInt(idx)
                        val book = AriCodec.toBook(ari)
                        if(null != occurrencesByBook[book]) {
                            occurrencesByBook[book]!!.add(ari)
                        } else {
                            val occ = arrayListOf<Int>()
                            occ.add(ari)
                            occurrencesByBook[book] = occ
                        }
                        cursor.moveToNext()
                    }
                    cursor.close()
                }
            }
            // With results, loadConcordance starts its own background work and UI update.
            if(occurrencesByBook.isEmpty()) {
                uiThread {
                    findViewById<View>(R.id.concordance_progress).visibility = View.GONE
                }
            } else {
                loadConcordance()
            }
        }
    }

    /**
     * Testament index used for the book lookup: 0 for a Hebrew search, 1 otherwise
     */
    private fun getTestamentIndex(): Int {
        return if(isHebrew) {
            0
        } else {
            1
        }
    }

    /** Handler for the navigation click of toolbar */
    private fun onNavigationClick(view: View) {
        finish( )
    }

    /**
     * Handle the user's request to change the translation that is used to show the concordance
     *
     * @param view the view that triggered the translation changed request
     */
    private fun onChangeBibleClick(view: View) {
        // Reads the app-wide navigator, not this activity's copy, to preselect a version in the
        // picker.
        val bible = App.instance.navigator?.bible
        BibleVersionDialogs.showVersionPicker(this, false, bible?.name) { selected ->
            onBibleSelected(view as AppCompatTextView, selected)
        }
    }

    /** Notifies when the new Bible was selected to view the concordance along with the translation */
    private fun onBibleSelected(view: AppCompatTextView, bible: Bible) {
        // The position is clamped to the new Bible before reloading. No new database query is
        // made, because the existing occurrencesByBook is reused.
        navigator.setBible(bible)
        navigator.clampPosition()
        loadConcordance()
        // Update the UI
        val current = navigator.bible
        val metadata = current?.metadata
        // Shows the short name, whereas onCreate shows the full name.
        view.text = metadata?.shortName
    }

    /** Closes the occurrence panel if it is visible, else goes back in the search history */
    override fun onBackPressed() {
        // An open panel is closed first. Only then is the history popped, and the activity
        // finishes once history is empty.
        if(findViewById<View>(R.id.occ_panel).visibility == View.VISIBLE) {
            findViewById<View>(R.id.occ_panel).visibility = View.GONE
        } else if(history.size > 0) {
            val state =  history.removeAt(history.size - 1)
            // Calls search directly, so the popped number is not pushed again.
            search(state)
        }else{
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strongs)
        val toolbar: Toolbar = this.findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        history.clear()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(view)
        }
        // Open the Strong's number of a tapped link
        linkListener = StrongsSpan.Listener { number, _, _, _, _ ->
            pushHistoryAndSearch(number)
        }

        numberInput = findViewById<EditText>(R.id.strongs_num_et)

        numberInput?.setOnEditorActionListener{ v, actionId, event ->
            onSearchEditorAction(v, actionId, event) }


        val searchButtonView: View = findViewById(R.id.searchBtn) as View
        numberInput?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchButtonView.setOnClickListener { view -> onSearchClick(view) }

        descriptionView = findViewById(R.id.maindescription) as VerseTextView
        titleView = findViewById(R.id.main_title) as TextView
        // Handle links
        descriptionView?.setMovementMethod(LinkMovementMethod.getInstance())
        titleView?.text = ""

        descriptionView?.text = ("How to search Strong's Dictionary<br>"+
                "- for Greek use <b>Gxxxx</b><br>- for Hebrew <b>Hxxxx</b><br>where <b><i>xxxx</b></i> indicate numeric digits").fromHtml()


        val recyclerView = findViewById(R.id.strongs_occurance_rv) as RecyclerView
        val layoutManager: LinearLayoutManager = LinearLayoutManager(applicationContext,
            LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        // Must exist before handleIntent, since search calls adapter.setItems on a lateinit field.
        adapter = ConcordanceAdapter(null)
        val bookNameTV = findViewById<TextView>(R.id.book_and_chapter)
        val verseTV = findViewById<TextView>(R.id.occ_verse)
        val occCardView = findViewById<CardView>(R.id.occ_panel)
        findViewById<Button>(R.id.close_btn).setOnClickListener{
            view -> hideOccurrencePanel(occCardView, view)
        }

        adapter.setOnItemClickListener{
            newItem: Any? -> bindOccurrence(bookNameTV, verseTV, occCardView, newItem)
        }

        // Size the occurrence list to the screen height below the toolbar
        val params : ViewGroup.LayoutParams? = recyclerView.layoutParams
        params?.let {
            // The height is the screen height minus the toolbar's height at the time onCreate
            // runs.
            params.height = resources.displayMetrics.heightPixels -
                    toolbar.height
            recyclerView.layoutParams = params
        }
        recyclerView.adapter = adapter

        val changeBibleButton = findViewById<AppCompatTextView>(R.id.changeBible)
        val bible = App.instance.navigator?.bible
        changeBibleButton.text = bible?.name
        changeBibleButton.setOnClickListener {
            view -> onChangeBibleClick(view)
        }

        // Runs last, so that the views, the adapter and the listener are ready when search uses
        // them.
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.strongs_ctivity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Clears the views, so later async callbacks that reach them through safe calls do
        // nothing.
        descriptionView?.release()
        descriptionView = null
        titleView = null
        super.onDestroy()
    }


    override fun onNewIntent(intent: Intent) {
        // Searches the new number directly, without pushing the current one onto history.
        handleIntent(intent)
    }

    /** Handles intent for search if there is one */
    fun handleIntent(intent: Intent?) {
        if(null == intent) {
            return
        }
        val num = intent.getStringExtra(numberExtraKey)
        // A missing or empty extra leaves the screen as it is.
        if(TextUtils.isEmpty(num)) {
            return
        }
        num?.let { newNum -> search(newNum) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val isShare = item.itemId == R.id.action_share

        if (isShare) {
            // The title and description are appended as plain text, so links and styling are not
            // carried into the shared text.
            var txt = currentNumber + "\n"
            txt += titleView?.text
            txt += " \n ----------\n "
            txt += descriptionView?.text
            share(txt)
            return true
        } else if(item.itemId == R.id.action_copy) {
            // Builds the same text as sharing, puts it on the clipboard, and confirms with a
            // toast.
            val clipboard: ClipboardManager = clipboardManager
            var txt = currentNumber + "\n"
            txt += titleView?.text
            txt += " \n ----------\n "
            txt += descriptionView?.text
            clipboard.setText(txt)
            val toast = Toast.makeText(
                this, "Copied...", Toast.LENGTH_SHORT)
            toast.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
