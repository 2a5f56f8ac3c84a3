package com.raltetra.bible

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ari.AriCodec
import app.bible.BibleNavigator
import bible.BibleStorage
import app.bible.BookAdapter
import app.bible.SearchResultsAdapter
import bible.VerseAdapter
import app.bible.VerseUtils
import bible.ViewIds
import bible.parseVerseNumber
import bible.toGlobalBookIndex
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import app.bible.core.BibleConverter
import app.bible.core.MatchMode
import app.bible.core.SearchScope
import app.bible.core.VerseCallback
import com.raltetra.bible.model.BibleVersionDialogs
import com.raltetra.bible.util.BibleSearch
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import player.MenuController
import java.io.File
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var parallelList: RecyclerView
    private var primaryAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null
    private var bookAdapter: BookAdapter? = null
    private var chapterAdapter: BookAdapter? = null
    private var searchAdapter: SearchResultsAdapter? = null

    private lateinit var navigator: BibleNavigator
    private var activeNavigator: BibleNavigator? = null
    private lateinit var tocSlidder: SlidingMenu
    private var splitHandle: LabeledSplitHandleButton? = null
    private var controlsView: View? = null

    private var bottomPanel2: View? = null
    lateinit var swipeLayout: SwipeLinearLayout
    private var bottomSheet: BottomSheetBehavior<View>? = null

    private var audioPlayer: MenuController? = null

    lateinit var highlightColors: IntArray

    private var chapterList: RecyclerView? = null

    private var verseList: RecyclerView? = null

    private var imageView: ImageView? = null
    private var titleText: TextView? = null
    private var infoText: TextView? = null
    private var currentVerse: Verse? = null
    private var loaded = false

    // ─── Prefs ────────────────────────────────────────────────────────────────────

    var prefs: SharedPreferences? = null
    private var bible: Bible? = null

    // ─── Search State ─────────────────────────────────────────────────────────────

    private var filterMode: SearchScope = SearchScope.ALL
    private var matchMode: MatchMode = MatchMode.WHOLE
    private var isBusy = false

    // ─── Overlay ──────────────────────────────────────────────────────────────────

    private var overlayView: View? = null


    /**
     * Searches for the given keyword. Results are appended to the search list
     * asynchronously with live count updates.
     * Also triggers a Strong's search if the smart search chip is checked.
     */
    private fun performSearch(keyword: String?) {
        // Null or empty keywords are rejected before the busy check, so they never clear the
        // previous results.
        if (keyword == null || keyword.isEmpty()) {
            Toast.makeText(this@MainActivity, "empty keyword", Toast.LENGTH_SHORT).show()
            return
        }
        // Only one search runs at a time. A request made while a search is running is turned away
        // with a toast, and the running search is not cancelled.
        if (isBusy) {
            Toast.makeText(this@MainActivity, "Wait...", Toast.LENGTH_SHORT).show()
            return
        }

        focusSearch()
        controlsView?.visibility = View.VISIBLE

        val res = findViewById<View>(R.id.resultcount) as TextView
        res.text = "Searching..."
        // The trimmed word is used both as the search term and as the term each result highlights.
        val searched_word = ImageCreaterActivity.trimmer.trim(keyword)

        val callback = object : VerseCallback {
            override fun onVerseFound(verse: Verse) {
                // BibleSearch.search runs inside doAsync and may call back from that background
                // thread, so adapter and label updates are posted to the UI thread.
                this@MainActivity.runOnUiThread {
                    searchAdapter!!.appendResult(
                        verse,
                        searched_word,
                        matchMode
                    )
                    res.text =
                        "Searching... Found: " + searchAdapter!!.itemCount + " verses"
                }
            }
        }

        // Clear prior search state
        searchAdapter?.clearResults()

        // When the smart-search chip is checked, a Strong's search starts alongside the text
        // search. The same chip state is also passed to BibleSearch.search.
        if (findViewById<Chip>(ViewIds.smart_search).isChecked)
            searchStrongs(searched_word)

        doAsync {
            // The flag is set on the background thread, at the start of the search.
            isBusy = true
            BibleSearch.search(
                App.getInstance(),
                navigator,
                searched_word,
                filterMode,
                matchMode,
                callback,
                false,
                findViewById<Chip>(ViewIds.smart_search).isChecked
            )
            uiThread {
                res.text = "Found: " + searchAdapter?.itemCount + " verses"
            }
            // The flag is cleared only after the search call returns, so a new search is accepted
            // from this point on.
            isBusy = false
        }
    }

    // ─── Playback Helpers ────────────────────────────────────────────────────────

    private fun hideAudioControls() {
        // The fade runs only while the controls are shown; otherwise nothing happens.
        if (findViewById<AutoHideLinearLayout>(ViewIds.audio_control).isShown()) {
            findViewById<AutoHideLinearLayout>(ViewIds.audio_control).animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // After the fade the view is set to GONE and its alpha is restored to 1.
                        // Without the reset, the next time it is made visible it would stay fully
                        // transparent.
                        findViewById<AutoHideLinearLayout>(ViewIds.audio_control).visibility =
                            View.GONE
                        findViewById<AutoHideLinearLayout>(ViewIds.audio_control).alpha = 1f
                    }
                })
        }
    }

    // ─── Search & Navigation Helpers ─────────────────────────────────────────────

    /** Fills the search box with the given keyword and runs a Strong's search for it. */
    private fun searchKeyword(keyword: String) {
        tocSlidder.o()
        findViewById<EditText>(ViewIds.search_ET).setText(keyword)
        searchStrongs(keyword)
    }

    /** Shows a dialog to choose between "Any words", "All words", or "Exact word" matching. */
    private fun showSearchTypeDialog() {
        MaterialDialog.Builder(this)
            .title("Search type")
            .items(
                getString(R.string.any_words),
                getString(R.string.all_words),
                getString(R.string.exact_word)
            )
            .backgroundColor(
                if (App.themeSettings().isLightTheme()) computeSplitWidth(R.color.md_grey_100)
                else computeSplitWidth(R.color.md_grey_800)
            )
            .titleColor(App.themeSettings().titleColor())
            .itemsCallbackSingleChoice(matchMode.ordinal) { dialog, view, which, text ->
                matchMode = if (which != -1 && which <= 2) {
                    MatchMode.values()[which]
                } else {
                    MatchMode.WHOLE
                }
                updateMatchModeLabel()
                true
            }
            .show()
    }

    /** Asks for confirmation before running the fix-problems action. */
    private fun showFixProblemsDialog() {
        MaterialDialog.Builder(this)
            .title("CONFIRM - FIX PROBLEMS?")
            .content("This action will try to solve common problems automatically or notify you if there are things you need to do. \n\n** This action will also reset your settings.\n\n** But your data including highlights, notes and others will stay intact.\n\nDo you want to continue?")
            .positiveText("Continue")
            .negativeText("Cancel")
            .onPositive { dialog, which -> showProcessingDialog() }
            .show()
    }


    /**
     * Counts the selected verses of both bibles and shows or hides the bottom sheet.
     */
    @Synchronized
    private fun updateBottomSheetState() {
        // A missing adapter counts as zero selected verses.
        val b1 = primaryAdapter?.selectedCount ?: 0
        val b2 = secondaryAdapter?.selectedCount ?: 0
        val totalCount = b1 + b2



        // Audio controls are hidden on every selection change, even when the count drops to zero.
        hideAudioControls()

        // The first matching branch wins. With no bottom sheet, nothing happens.
        bottomSheet?.let { sheet ->
            when {
                // Hide when nothing is selected
                sheet.state != BottomSheetBehavior.STATE_HIDDEN && totalCount == 0 -> {
                    sheet.state = BottomSheetBehavior.STATE_HIDDEN
                }
                // Expand when something is selected
                sheet.state != BottomSheetBehavior.STATE_EXPANDED && totalCount > 0 -> {
                    sheet.state = BottomSheetBehavior.STATE_EXPANDED
                }

                sheet.state == BottomSheetBehavior.STATE_EXPANDED && totalCount > 0 -> {
                    sheet.state = BottomSheetBehavior.STATE_EXPANDED
                }

            }
        }
    }

    /**
     * Toggles the KJV Strong's numbers of a verse: clears them if set, otherwise copies
     * them from the matching verse of the first listed bible.
     */
    private fun loadKjvStrongs(selected: Verse): Verse {
        // Already set: clear it
        if (selected.kjvStrongs.isNotEmpty()) {
            selected.kjvStrongs = ""
            // Clearing also resets dismissStrongs, so the next toggle starts from a clean state.
            selected.dismissStrongs = false
        } else {
            // The verse is addressed by global book index, chapter and parsed verse number, so the
            // lookup works across bibles that split their books differently.
            val bookId = AriCodec.encode(
                toGlobalBookIndex(selected.bookIndex, selected.partIndex, navigator.bible),
                selected.chapter,
                selected.verseNum.parseVerseNumber()
            )
            // The source bible is named by the first entry of downloadOnWifiOnlyKey(). The !!
            // throws if no bible by that name is found.
            val kjv = App.getInstance()
                .findBible(App.getInstance().downloadOnWifiOnlyKey()[0])!!

            // Look up the equivalent verse
            val equivalent = VerseUtils.findVerseByNumber(
                kjv, bookId, navigator, false, false
            )

            // With no equivalent verse, kjvStrongs stays empty, so the verse reads as unset on the
            // next toggle.
            if (equivalent != null) {
                selected.kjvStrongs = equivalent.kjvStrongs
            }
        }
        // The same verse object is changed in place and returned.
        return selected
    }

    /** Shows the bible picker for the parallel bible. */
    private fun showBibleSelector() {
        val currentBibleName = if (bible != null) bible!!.name else null
        BibleVersionDialogs.show(this, false, currentBibleName) { bible ->
            onBibleSelected(this@MainActivity, bible)
        }
    }

    /** Syncs the audio player's playlist from the current navigation position. */
    private fun updateAudioPlaylist() {
        if (audioPlayer != null) {
            // Chapters are 1-based and playlist positions 0-based, so chapter 3 plays index 2.
            audioPlayer!!.setPlaylist(navigator.mediaList, navigator.chapter - 1)
            findViewById<AutoHideLinearLayout>(ViewIds.audio_control).visibility = View.VISIBLE
        }
    }


    /** Returns the color for the given color resource id.
     */
    private fun computeSplitWidth(background: Int): Int =
        ContextCompat.getColor(this, background)

    /** Returns true if a position along the slider axis is within the edge zone
     * (i.e. near the very left/right or top/bottom edge of the slider). */
    private fun isEdgeSwipe(rawPosition: Float): Boolean =
        when (splitHandle?.orientation) {
            // rawPosition is a fraction of the slider's length. The edge zone is 6% at each end
            // when horizontal and 3% otherwise: 0.05 counts as an edge horizontally but not
            // vertically. A null handle uses the 3% zone.
            TouchSliderView.SliderOrientation.horizontal -> rawPosition < 0.06 || rawPosition > 0.94
            else -> rawPosition < 0.03 || rawPosition > 0.97
        }


    private fun closeTocMenu() {
        tocSlidder.m()
        App.getInstance().interactionTracker().record()
    }

    /**
     * Re-synchronizes the book and chapter lists and the tab after copying [navigator]
     * into the active navigator.
     */
    private fun refreshNavigatorViews() {
        // The copy must come before the refresh calls, so the adapters and tabs read the new
        // position.
        activeNavigator!!.copyFrom(navigator)
        bookAdapter?.refresh()
        chapterAdapter?.refresh()
        updateTabSelection(activeNavigator!!)
        if (chapterList != null) chapterList!!.j1(activeNavigator!!.bookIndex)
        // Chapter is 1-based and the list position 0-based, while bookIndex is used as it is.
        if (verseList != null) verseList!!.j1(activeNavigator!!.chapter - 1)
    }

    /** Navigates to the saved-notes activity. */
    private fun openNotes() {
        App.getInstance().interactionTracker().record()
        val i: Intent = Intent(getApplicationContext(), NoteVieweActivity::class.java)
        startActivity(i)
    }

    /** Shows the bible picker for the main bible. */
    private fun showCurrentBibleSelector() {
        val currentBibleName1 = navigator.bible?.name
        BibleVersionDialogs.show(this, false, currentBibleName1) { bible2 ->
            handleBibleSelected(
                this@MainActivity,
                bible2
            )
        }
    }


    companion object {

        /** Converts the bible's info into its store form and saves it. */
        fun persistBible(bible: Bible) {
            val info = bible.info
            // Only password-protected bibles that have info are converted and saved. All others
            // are left untouched.
            if (bible.isPasswordRequired && info != null) {
                bible.store = BibleConverter.toStore(info)
                BibleStorage.save(bible, bible.store)
            }
        }


        /** Creates an intent for [MainActivity] with the clear-top and single-top flags set. */
        fun createIntent(con: Context): Intent {
            val i = Intent(con, MainActivity::class.java)
            // An existing MainActivity is reused and the activities above it are finished, so the
            // intent goes to onNewIntent rather than creating a second instance.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return i
        }

        val labelOne: String
            get() = getKeyBible()

        val labelTwo: String
            get() = getKeyPreferences()

        val labelThree: String
            get() = getFontKey()

        val lifeBibleDir: File?
            get() = getFilesDir2()

        val cacheDirectory: File?
            get() = getCacheFile()

        private fun onScopeItemSelected(
            count: Int,
            activity: MainActivity,
            dialog: MaterialDialog, view: View?, which: Int, text: CharSequence?
        ): Boolean {
            // count is the number of scope items shown. An index of -1 or outside 0..count-1 falls
            // back to ALL.
            activity.filterMode = if (which != -1 && which <= count - 1) {
                SearchScope.values()[which]
            } else {
                SearchScope.ALL
            }
            // The label shows the chosen item's text, not the enum name.
            activity.updateScopeLabel(text.toString())
            return true
        }

        /** Navigates to the current verse. */
        private fun onVerseClick(activity: MainActivity, view: View?) {
            // With no current verse this does nothing.
            val h1 = activity.currentVerse
            if (h1 != null) {
                activity.navigateToVerse(h1)
            }
        }

        private fun onCreateImageClick(activity: MainActivity, view: View?) {
            val h1 = activity.currentVerse
            if (h1 != null) {
                // The verse is handed over through App rather than in the intent.
                App.getInstance().setVerse(h1)
                activity.startActivity(Intent(activity, ImageCreaterActivity::class.java))
            }
        }


        private fun onFirstTabClick(activity: MainActivity, view: View?) {
            // The tab switch is followed by a reload from position 0, so the list starts at the
            // top of the new tab.
            activity.activeNavigator?.setTab(0)
            activity.activeNavigator?.notifyListeners(reload = true, position = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }

        private fun onSecondTabClick(activity: MainActivity, view: View?) {
            activity.activeNavigator?.setTab(1)
            activity.activeNavigator?.notifyListeners(reload = true, position = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }


        private fun onThirdTabClick(activity: MainActivity, view: View?) {
            activity.activeNavigator?.setTab(2)
            activity.activeNavigator?.notifyListeners(reload = true, position = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }

        /**
         * Applies a newly selected parallel Bible: persist its store if required, save its
         * name in the preferences, then clear or refresh the parallel views.
         */
        private fun onBibleSelected(activity: MainActivity, bible: Bible?) {
            // Only password-protected bibles need their store saved before use.
            if (bible != null && bible.isPasswordRequired) {
                persistBible(bible)
            }
            activity.bible = bible
            // The preferences write runs in the background. The editor is created on first use and
            // reused afterwards.
            activity.doAsync {
                if (activity.prefsEditor == null)
                    activity.prefsEditor = activity.prefs?.edit()
                activity.prefsEditor?.putString(App.currentFont(), bible!!.name)
                activity.prefsEditor?.apply()
            }
            // Clearing the parallel bible hides the compare panel, drops its selection and empties
            // its verse list.
            if (bible == null) {
                activity.hideComparePanel()
                activity.secondaryAdapter?.clearSelection()
                activity.secondaryAdapter?.setVerses(ArrayList())
            } else {
                activity.updateHighlights()
                activity.persistOrientation()
                activity.showCurrentVerse(false)
            }
        }

        private fun onSplitHandleActionInternal(
            activity: MainActivity,
            mode: LabeledSplitHandleButton.HandleMode?
        ) {
            // Rotate closes the compare panel and reapplies highlights. Start picks the main bible
            // and end picks the parallel bible. Any other mode, including null, is ignored.
            when (mode) {
                LabeledSplitHandleButton.HandleMode.rotate -> {
                    activity.hideComparePanel()
                    activity.updateHighlights()
                }

                LabeledSplitHandleButton.HandleMode.start -> activity.showCurrentBibleSelector()
                LabeledSplitHandleButton.HandleMode.end -> activity.showBibleSelector()
                else -> {}
            }
        }
    }

}
