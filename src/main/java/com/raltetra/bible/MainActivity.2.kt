package com.raltetra.bible

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flaviofaria.kenburnsview.KenBurnsView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.BibleSearch
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.ViewHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import app.bible.core.MatchMode
import app.bible.core.SearchScope
import app.bible.core.VerseCallback
import f9.b
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import o7.g_2
import reader.BibleIndexStore
import app.bible.BibleNavigator
import app.bible.BookAdapter
import app.bible.SearchResultsAdapter
import reader.VerseAdapter
import reader.VerseFormatter
import v1.f_2

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Rebuilds the index of [it] from its source when the index is out of date and stores it.
         */
        fun updateIndex(it: Bible) {
            // Nothing is rebuilt or saved unless the index is out of date and a source exists.
            if (it.isIndexOutdated() && it.getSource() != null) {
                val source = it.getSource()
                it.setIndex(BibleConverter.buildIndex(source!!))
                // The new index is set on the Bible before it is saved, so the stored copy matches
                // the one in memory.
                BibleIndexStore.save(it, it.getIndex())
            }
        }

        fun newIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // Reuses a running MainActivity: activities above it are cleared and the intent goes
            // to the existing instance instead of creating a new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun keyBible(): String {
            return getKeyBible()
        }

        fun keyPreferences(): String {
            return getKeyPreferences()
        }

        fun fontKey(): String {
            return getFontKey()
        }

        fun filesDir(): File {
            return getFilesDir2()
        }

        fun cacheFile(): File {
            return getCacheFile()
        }
    }

    private var bible: Bible? = null
    private var activeNavigator: BibleNavigator? = null
    private var prefs: SharedPreferences? = null
    private lateinit var navigator: BibleNavigator
    private var currentIndex = 0
    private var backPressCount = 0
    private var slidingMenu: SlidingMenu? = null
    private var titleView: TextView? = null
    private var resultCountText: TextView? = null
    private var apButton: TextView? = null
    private var controlsView: View? = null
    private var passageView: SearchResultsAdapter? = null
    private var easyNavLabel: TextView? = null
    private var audioPlayer: GeezKeyboard? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var loadingView: View? = null
    private var searchResults: RecyclerView? = null
    private var bottomNavigation: BottomNavigationView? = null
    private var currentVerse: Verse? = null
    private var bottomPanel: View? = null
    private var bookList: RecyclerView? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var titleText: TextView? = null
    private var primaryAdapter: BookAdapter? = null
    var highlightColors: IntArray? = null
    private var secondaryAdapter: BookAdapter? = null
    private var isBusy = false
    private var chapterList: RecyclerView? = null
    var recyclerView: RecyclerView? = null
    private var primaryAdapter2: VerseAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    var swipeLayout: SwipeLinearLayout? = null
    private var filterMode: SearchScope
    private var matchMode: MatchMode
    private var manager: g_2? = null
    private val themeMode: Int
    private val executor: ExecutorService
    private val viewCallback: ViewHelper.Callback
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val handler: RefreshHandler
    private val messageRefresh: Int
    private val scrollMessage: Int
    private val hideMessage: Int
    private val scroller: RecyclerView.z_2

    /**
     * Copies the selected verses of both verse lists to the clipboard and hides the bottom sheet.
     */
    private fun copyVerses() {
        // When both lists have a selection, the primary text uses the navigator's Bible and the
        // secondary text uses the bible field, joined by a newline.
        if (primaryAdapter2?.getSelectedCount() != 0 && secondaryAdapter2?.getSelectedCount() != 0) {
            copyToClipboard(
                this, primaryAdapter2?.getSelectedText(navigator, navigator.getBible()!!) + "\n" +
                        secondaryAdapter2?.getSelectedText(navigator, bible!!)
            );
        } else {
            if (primaryAdapter2?.getSelectedCount() != 0) {
                copyToClipboard(this, primaryAdapter2?.getSelectedText(navigator, navigator.getBible()!!));

            } else if (secondaryAdapter2?.getSelectedCount() != 0) {
                copyToClipboard(
                    this, secondaryAdapter2?.getSelectedText(
                        navigator, bible!!
                    )
                );
            }

        }

        // The sheet is hidden and the toast shown on every call, whichever branch ran.
        bottomSheetBehavior?.I0(BottomSheetBehavior.STATE_HIDDEN);
        val toast = Toast.makeText(this, "Verses Copied !!", Toast.LENGTH_SHORT)
        toast.show();

    }

    private fun runReload(activity: MainActivity) {
        activity.reloadContent()
    }

    private fun navigateToVerse(verse: Verse) {
        navigator.navigate(verse.partIndex, verse.bookIndex, verse.chapter)
        // The refresh is sent 200 ms later, while scrollToVerse runs at once.
        handler.sendEmptyMessageDelayed(messageRefresh, 200L)
        scrollToVerse(verse.verseNum, true)
    }

    private fun toggleSoftKeyboard(show: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The system keyboard and audioPlayer are never visible together: showing one hides the
        // other. The visibility change happens even when no view has focus.
        if (show) {
            val view = currentFocus
            if (view != null) {
                imm.showSoftInput(view, 0)
            }
            audioPlayer?.visibility = View.GONE
        } else {
            val v = currentFocus
            if (v != null) {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            audioPlayer?.visibility = View.VISIBLE
        }
    }

    private fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            "", text
        )
        clipboard.setPrimaryClip(clip)
    }


    private fun bindViews() {
        bottomPanel = findViewById<View>(R.id.tocView) as View
        resultCountText = findViewById<View>(R.id.textVerse) as TextView

        val verseItem = findViewById<View>(R.id.vers_info) as TextView

        // Without a daily verse both text views keep their layout text and currentVerse stays
        // unchanged.
        App.getInstance().getDailyVerse(false)?.let { verse ->
            currentVerse = verse
            resultCountText?.apply {
                text = BibleConverter.formatText(
                    VerseFormatter.getInstance().convert(
                        verse.verse, ""
                    )
                );
            }

            verseItem.setText(
                VerseFormatter.formatReference(verse)
            );
        }

        val show = findViewById<View>(R.id.about_fab) as View
        val verseOfDay = findViewById<View>(R.id.openDailyVerse) as View
        val shareVerse = findViewById<View>(R.id.shareDailyVerse) as View
        show.setOnClickListener { view -> openAbout(this, view) }
        verseOfDay.setOnClickListener { view -> onVerseClick(this, view) }
        shareVerse.setOnClickListener { view -> onCreateImageClick(this, view) }

        bookList = findViewById<View>(R.id.books_recycler) as RecyclerView
        chapterList = findViewById<View>(R.id.chapters_recycler) as RecyclerView
        chapterList!!.setHasFixedSize(true)
        with(bookList!!) {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
        }

        bookList?.setLayoutManager(
            LinearLayoutManager(
                this, RecyclerView.VERTICAL, false
            )
        )

        chapterList?.setLayoutManager(
            LinearLayoutManager(
                this, RecyclerView.VERTICAL, false
            )
        )

        // A separate navigator starting at the current position, shared by both book lists.
        activeNavigator = BibleNavigator(
            navigator.getBible(),
            navigator.getPartIndex(),
            navigator.getBookIndex(),
            navigator.getChapter()
        )

        primaryAdapter = BookAdapter(activeNavigator!!)
        secondaryAdapter = BookAdapter(activeNavigator!!, false)

        // Stable ids must be set before setAdapter below; RecyclerView throws if this is changed
        // once an adapter has observers.
        secondaryAdapter!!.setHasStableIds(true)
        primaryAdapter?.setHasStableIds(true)

        secondaryAdapter?.setItems(App.getInstance().getBookTitles(""))

        primaryAdapter?.setItems(App.getInstance().getBookTitles(""))


        secondaryAdapter?.setOnItemSelectedListener(object : BookAdapter.OnItemSelectedListener {
            override fun onItemSelected(i: Int) {
                setLocation(secondaryAdapter?.getNavigator())
                setPendingScroll()
            }
        })

        bookList?.setAdapter(
            primaryAdapter
        )

        chapterList?.setAdapter(
            secondaryAdapter
        )

        easyNavLabel = findViewById<View>(R.id.ot_button) as TextView
        titleView = findViewById<View>(R.id.nt_button) as TextView
        apButton = findViewById<View>(R.id.ap_button) as TextView


        // Part 0 selects the first tab; every other part, the third one included, selects the
        // second tab.
        if (navigator.getPartIndex() == 0) {
            easyNavLabel?.isSelected = true
            titleView?.isSelected = false
        } else {
            titleView?.isSelected = true
            easyNavLabel?.isSelected = false
        }


        easyNavLabel?.setOnClickListener { v -> onFirstTabClick(this, v) }

        titleView?.setOnClickListener { v -> onSecondTabClick(this, v) }

        apButton?.setOnClickListener { v -> onThirdTabClick(this, v) }


        // The apocrypha tab shows only when the third part exists and has books
        apButton?.setVisibility(
            if ((navigator.getBible()?.getParts()?.size ?: 0) > 2 &&
                navigator.getBible()?.getParts()!![2].getBooks().size > 0
            ) View.VISIBLE else View.GONE
        )

        val kb = findViewById<KenBurnsView>(R.id.kenburns_view)
        // Each Ken Burns pan lasts 13 seconds at constant speed.
        kb.setTransitionGenerator(q2.c_2(13000L, LinearInterpolator()))

        setupSplitViews()
    }


    /**
     * Looks up the Strong's number [strongs] and adds each matching verse to the passage view.
     */
    private fun searchStrongs(strongs: String) {
        val callback: VerseCallback = object : VerseCallback {
            override fun onVerseFound(verse: Verse) {
                // Callbacks arrive from the background task, so adapter changes are posted to the
                // UI thread.
                runOnUiThread {
                    passageView!!.addVerse(verse, strongs, matchMode)
                }
            }
        }

        // Cleared before the background search starts, so verses added by the callbacks belong
        // only to this search.
        passageView?.clear()

        b {
            BibleSearch.searchVerses(navigator, strongs, callback)
            // Only the entry lookup uses the upper-cased key; the verse search gets strongs as
            // passed.
            val key = strongs.toUpperCase()
            BibleSearch.searchEntries(key, callback)
        }
    }

    /**
     * Builds the search-place choices in dialog order: the current book first, then one entry per
     * part, then the whole Bible. pos counts those slots, e.g. with 3 parts the whole-Bible entry
     * ends at slot 4.
     */
    private fun showBookPicker() {
        val books: MutableList<String> = ArrayList()
        val maxChaps: MutableList<Int> = ArrayList()
        // maxChaps is still empty here, so this fill changes nothing; the list only grows in the
        // loop below.
        Collections.fill(maxChaps, -1)
        val pos = Ref.IntRef()
        val key = navigator.getBook()
        if (key != null) {
            val s = key.getName()
            if (s != null) {
                books.add(s)
            }
        }
        // The current-book slot is counted even when no book name was added.
        pos.element++
        val bb = navigator.getBible()
        if (bb != null) {
            for (part in bb.getParts()) {
                if (part.getName() == "AP") {
                    books.add("APOCRYPHA")
                } else {
                    books.add(part.getName())
                }
                // Records the dialog slot of each part that has no books; only these slots are
                // passed to the builder below.
                if (part.getBooks().isEmpty()) {
                    maxChaps.add(pos.element)
                }
                pos.element++
            }
        }
        books.add(getString(R.string.whole_bible))
        pos.element++
        val builder: f_2.d_2 = f_2.d_2(this)
            .M("Search Place")
            .p(books)
            .c(computeSplitWidth(if (App.getSettings().isLightTheme()) R.color.md_grey_100 else R.color.md_grey_800))
            .s(App.getSettings().getDialogTheme())
            .r(filterMode.ordinal) { dialog,
                                     view,
                                     which,
                                     text ->
                onSearchPlaceChosen(pos, this, dialog, view, which, text)
            }

        if (!maxChaps.isEmpty()) {
            builder.t(*maxChaps.toTypedArray<Int>())
        }
        builder.K()
    }

    private fun openAbout(activity: MainActivity, view: View) {
        activity.startActivity(Intent(activity, About::class.java))
    }
}
