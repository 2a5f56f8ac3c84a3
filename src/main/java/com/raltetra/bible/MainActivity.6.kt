package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import app.bible.core.SearchScope
import download.DownloadGroup
import reader.BibleStorage
import reader.Navigator
import reader.VerseAdapter
import app.bible.VerseUtils
import reader.ViewIds
import reader.dpToPx
import java.io.File
import java.util.concurrent.ExecutorService

class MainActivity :AppCompatActivity()  {

    private lateinit var toolbar: Toolbar
    private var activityTitleText: TextView? = null
    private var searchRecyclerView: RecyclerView? = null

    private lateinit var navigator: Navigator
    private val messageHandler: MainHandler
    private val executor: ExecutorService

    private var bible: Bible? = null
    private var primaryChapterAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null
    lateinit var recycler2: RecyclerView
    lateinit var leftRecycler: RecyclerView
    private var enrichedBibleRecyclerView: RecyclerView? = null

    private val listSpacing: Int
    private val minTextSize: Int
    private val marginBottom: Int
    private var overlayView: View? = null
    private val actionsButtonId: Int
    private var bottomSheetView: View? = null
    private var filterMode: SearchScope? = null

    private var splitHandle: LabeledSplitHandleButton? = null
    private var bottomNavigation: BottomNavigationView? = null

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var isBusy: Boolean = false
    private var dimLayerView: View? = null
    private var titleContent: TextView? = null
    private var panelView: View? = null
    lateinit var selectedForegroundColors: IntArray
    private var dropdownMenuView: ImageView? = null
    private var audioKeyboardView: GeezKeyboard? = null
    lateinit var swipeLayout: SwipeLinearLayout
    private var easyNavLabel: TextView? = null

    private val swipeDragListener: SwipeLinearLayout.DragListener
    private val topSpace: Float
    private val smoothScroller: RecyclerView.SmoothScroller


    companion object {
        /**
         * Above API 28 files go to app-private internal storage. On API 28 and lower they go to
         * the external storage root.
         */
        private var storageDir: File? =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                App.instance.filesDir
            else
                Environment.getExternalStorageDirectory()

        private lateinit var EXTRA_WIDGET_BUNDLE: String

        /**
         * Only password-required bibles that carry info are touched. Their store is rebuilt from
         * that info and then saved, and any other bible is left unchanged.
         */
        fun persistBible(it: Bible){
            if (it.isPasswordRequired && it.info != null) {
                val q = it.info!!

                it.store = BibleConverter.toStore(q)
                BibleStorage.save(it, it.store)
            }
        }

        /**
         * Creates an intent that brings the running MainActivity to the front.
         */
        fun createIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // With both flags set, an existing instance receives the intent in onNewIntent instead
            // of being recreated, and activities above it in the task are finished.
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent

        }

        fun getKeyBible(): String = keyBible

        fun getKeyPreferences(): String = keyPreferences

        fun getFontKey(): String = fontKey

        fun getFilesFolder(): File = filesFolder

        fun getCacheFolder(): File = cacheFolder
    }

    // Walks the user through the main controls once; the stored flag keeps it from showing again.
    private fun showTutorial() {
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        // The flag is saved before the sequence starts, so a cancelled or interrupted tutorial is
        // still never shown again.
        prefsEditor?.putBoolean(App.tutorialKey, true)
        prefsEditor?.apply()
        val display = windowManager.defaultDisplay
        val actionbarIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_action_book)
        val searchIcon = ContextCompat.getDrawable(
            this, R.drawable.ic_action_search
        )
        // Each target is three times its icon's size and is built at the origin before being
        // offset. "right" is never offset, so it stays at the top-left corner.
        val left: Rect = Rect(
            0,
            0,
            actionbarIcon!!.intrinsicWidth * 3,
            actionbarIcon.intrinsicHeight * 3
        )


        val right = Rect(
            0, 0, actionbarIcon.intrinsicWidth * 3,
            actionbarIcon.intrinsicHeight * 3
        )
        val searchRect = Rect(
            0,
            0,
            searchIcon!!.intrinsicWidth * 3,
            searchIcon.intrinsicHeight * 3
        )
        val p = Point()
        display.getSize(p)

        // This moves the target to the horizontal middle of the screen, 68 dp down from the top.
        left.offset(
            p.x / 2,
            dpToPx(resources, 68f)
        )

        // This places the search target 85 dp in from the right edge and 5 dp down.
        searchRect.offset(
            p.x - dpToPx(resources, 85f),
            dpToPx(resources, 5f)
        )
        val sequence = TapTargetSequence(this).targets(
            TapTarget.forView(
                overlayView,
                getString(R.string.tut_change_bible),
                ""
            )
                .outerCircleAlpha(1f)
                .p(R.color.md_deep_orange_600)
                .x(true)
                .r(R.color.colorPrimary)
                .u(android.R.color.white).m(1),

        // navigation button
            TapTarget.forBounds(
                right,
                getString(R.string.tut_open_navigation),
                getString(R.string.tut_nav_swipe)
            )
                .outerCircleAlpha(1f)
                .p(R.color.md_deep_orange_600)
                .outerCircleAlpha(1f)
                .x(false)
                .icon(actionbarIcon)
                .u(android.R.color.white).m(3),
            TapTarget.forView(
            easyNavLabel,
            getString(R.string.tut_easy_navigation),
            getString(R.string.tut_nav_description)
        )
            .outerCircleAlpha(1f)
            .p(R.color.md_deep_orange_600)
            .r(R.color.colorPrimary)
            .u(android.R.color.white).m(4),

            // click on verse
            TapTarget.forBounds(
                left,
                getString(R.string.tut_click_verse),
                getString(R.string.tut_verse_actions_description)
            ).outerCircleAlpha(1f).p(R.color.md_deep_orange_600).outerCircleAlpha(1f).r(R.color.colorPrimary)
                .x(true)
                .u(android.R.color.white).m(5),

            TapTarget.forView(
                bottomSheetView?.findViewById<View>(actionsButtonId),
                getString(R.string.tut_verse_actions),
                getString(R.string.tut_verse_actions_description)
            )
                .outerCircleAlpha(1f).p(R.color.md_deep_orange_600).outerCircleAlpha(1f).t(36)
                .r(R.color.colorPrimary)
                .x(true)
                .u(android.R.color.white).m(6),

            TapTarget.forView(
                bottomSheetView?.findViewById<View>(R.id.image),
                getString(R.string.tut_word_image)
            )
                .outerCircleAlpha(1f).p(R.color.md_deep_orange_600).outerCircleAlpha(1f).t(36)
                .r(R.color.colorPrimary)
                .u(android.R.color.white).m(7),

                TapTarget.forView(
                    bottomSheetView?.findViewById<View>(marginBottom),
                    getString(R.string.tut_verse_strongs)
                )
                    .outerCircleAlpha(1f).p(R.color.md_deep_orange_600).outerCircleAlpha(1f).t(36)
                    .r(R.color.colorPrimary)
                    .x(false)
                    .u(android.R.color.white).m(10),


            TapTarget.forView(
                    dropdownMenuView,
                    "Settings & More menu"
                )
                    .outerCircleAlpha(1f).p(R.color.md_deep_orange_600).outerCircleAlpha(1f).t(36)
                    .r(R.color.colorPrimary)
                    .u(android.R.color.white).m(9),

            TapTarget.forBounds(
            searchRect,
            getString(R.string.tut_search_the_bible),
            getString(R.string.tut_search_description)
        )
            .outerCircleAlpha(1f).p(R.color.md_deep_orange_600).r(R.color.colorPrimary)
            .x(false)
                    .icon(searchIcon)
            .u(android.R.color.white).m(8))
        .listener(object : TapTargetSequence.Listener {
            // Each branch matches a target's id, not its position. The targets run with ids 1, 3,
            // 4, 5, 6, 7, 10, 9, 8, so the ids do not follow list order.
            override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {
                // Selecting verse 3 here gives the following verse-actions target a selected verse
                // to point at.
                if (lastTarget.id() == 5) {
                        getPrimaryPanel()?.refreshAll()
                        getPrimaryPanel()?.selectVerse(3, true)
                }
                else if (lastTarget.id() == 10) {
                    dismissTutorial()
                    resetTutorialState()
                }
                else if (lastTarget.id() == 6) {
                    getPrimaryPanel()?.highlightVerse(3,ContextCompat.getColor( App.instance,R.color.md_amber_A))
                }
                else if (lastTarget.id() == 7)
                {
                    // The sheet is expanded before the targets inside it are shown.
                    getBottomSheet()?.I0(BottomSheetBehavior.STATE_EXPANDED)
                } else if (lastTarget.id() == 3) {
                    tocSlidder.m()
                } else if (lastTarget.id() == 4) {
                    tocSlidder.k()
                    // The scroll to verse 3 waits 500 ms. Verse 3 is the one the later steps
                    // select and highlight.
                    recycler2.postDelayed({
                        scrollToVerse(3)
                    }, 500)
                } else if (lastTarget.id() == 8) {
                        tocSlidder.o()
                        dismissTutorial()
                }
            }

            override fun onSequenceFinish() {

            }

            override fun onSequenceCanceled(lastTarget: TapTarget) {
            }});

    sequence.a(true);
    sequence.d();
}

    private fun scrollToVerse(
        verseNumber: Int,
        recyclerView: RecyclerView? = recycler2,
        adapter: VerseAdapter? = primaryChapterAdapter,
        runDelayed: Boolean = false
    ) {
        // Clamp to the primary chapter's verse count before turning the number into an index.
        var targetVerse = verseNumber
        // The clamp always reads the primary chapter adapter, even when another adapter is passed
        // in. With 20 items, verse 25 becomes 19 and scrolls to position 18. With no adapter, -1
        // is always <= the verse, so the target becomes -1.
        if ((primaryChapterAdapter?.itemCount ?: -1) <= targetVerse) {
            targetVerse = (primaryChapterAdapter?.itemCount ?: 0) - 1
        }
        val lastIndex = targetVerse - 1
        // Any negative index ends up at position 0. This covers verse 0, verse 1 when the clamp
        // gives 0, and the no-adapter case.
        val last = if (lastIndex >= 0) lastIndex else 0

        try {
            smoothScroller.targetPosition = last
            if (recyclerView != null) {
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
                if (runDelayed) {
                    // The panel gets the clamped verse number, not the zero-based position, 300 ms
                    // after the smooth scroll starts.
                    val verseToShow = targetVerse
                    recyclerView.postDelayed({
                        scrollPanelTo(adapter, verseToShow)
                    }, 300)
                }
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun addCompareVerse(
        compareBible: Bible?,
        compareSetLabel: List<String>,
        compareContainerLayout: LinearLayout, selectedVerseNo: Int,
        inflater: LayoutInflater
    ) {
        if (compareBible != null) {
            // Password-required bibles are persisted before their verse is looked up.
            if (compareBible.isPasswordRequired) {
                persistBible(compareBible)
            }
            val verse = VerseUtils.findVerseByNumber(
                compareBible, selectedVerseNo,
                navigator, compareBible.isPasswordRequired, false
            )

            // Nothing is added when the bible is null or has no verse with that number.
            if (verse != null) {
                // With a null parent, the layout params of the inflated root are ignored.
                val compareVerseLayout = inflater.inflate(R.layout.compare_single_verse_layout, null)
                BibleConverter.bindVerse(
                    verse,
                    compareVerseLayout,
                    compareBible.isPasswordRequired,
                    primaryChapterAdapter?.fontSize ?: 16f, null, false
                )

                // The view is attached on the UI thread, so this method can be called from a
                // background thread.
                runOnUiThread {
                    addOtherView(
                        compareContainerLayout,
                        compareVerseLayout
                    )
                }

                // The layout must contain a delete button. Otherwise the cast fails.
                val closeBtnView = compareVerseLayout.findViewById<View>(R.id.delete_btn) as View

                closeBtnView.setOnClickListener {
                    deleteCompareVerse(
                        compareContainerLayout,
                        compareVerseLayout,
                        compareSetLabel,
                        this,
                        verse,
                        it
                    )
                }
            }
        }
    }

    private fun focusSearch() {
        // Nothing happens when the search field is not found.
        val searchInput = findCachedView(ViewIds.search_ET) as EditText?

        if (searchInput != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden 500 ms later, and the audio keyboard is hidden at once.
            searchInput.postDelayed({
                hideKeyboard(im, searchInput)
            }, 500)

            audioKeyboardView?.visibility = View.GONE
        }
    }

    private fun showCurrentVerse(
        forceScroll: Boolean,
        fromOnCreate: Boolean,
        verseNumberToScroll: Int
    ) {
        if (bible == null) {
            // This applies when the current part index is past the bible's parts or the part has
            // no books. A single placeholder verse then explains the gap instead of leaving the
            // list empty.
            return
        } else if (bible!!.parts.size <= navigator.partIndex || bible!!.parts[navigator.partIndex].books.size == 0) {
                secondaryAdapter?.setVerses(
                    arrayListOf(
                        Verse(
                            "", "📖 \"" + bible!!.name + "\" doesn't contain \"" +
                                    navigator.currentPart?.name + "\"", 1, false, 0, navigator.partIndex, "", ""
                        )
                    )
                )

            return
        } else if (fromOnCreate || (secondaryAdapter?.itemCount ?: 0) <= 1) {
            BackgroundExecutor.runInBackground {

                loadVersesAsync(
                    this@MainActivity, forceScroll
                )

            }
        } else if (verseNumberToScroll > 0) {
            // The 150 ms delay is applied to every such scroll.
            leftRecycler.postDelayed({
                scrollToItem(this, verseNumberToScroll)
            }, 150)
        }

    }

    private fun updateAudioState(
        activity: MainActivity,
        keyDownloadedParts: String,
        keyOfflineMode: String,
        audioState: DownloadGroup
    ) {

        // "offline" is shown only when the group is non-empty and every item is finished. An empty
        // group falls through to "streaming online".
        if (audioState.items.size > 0 && audioState.items.size == audioState.finishedItems.size) {
            (activity.findCachedView(ViewIds.download_audio) as ImageView).setImageResource(R.drawable.ic_action_done_small)
            (activity.findCachedView(ViewIds.download_audio) as ImageView).setTag(
                R.id.id_attr_change_tag,
                R.drawable.ic_action_done_small
            )
            (activity.findCachedView(ViewIds.download_audio) as ImageView).clearColorFilter()
            (activity.findCachedView(
                ViewIds.download_status
            ) as TextView).text = "offline"

        } else {

            (activity.findCachedView(ViewIds.download_audio) as ImageView).setImageResource(R.drawable.ic_download_small)
            (activity.findCachedView(ViewIds.download_audio) as ImageView).setTag(
                R.id.id_attr_change_tag,
                R.drawable.ic_download_small
            )

            // A missing count reads as 2. The icon is tinted orange when the stored value is
            // exactly 1 or offline mode is on.
            if ((activity.prefs?.getInt(keyDownloadedParts, 2) ?: 2) == 1 ||
                App.instance.appPreferences.getBoolean(keyOfflineMode, false)
            ) {
                (activity.findCachedView(ViewIds.download_audio) as ImageView).setColorFilter(
                    ContextCompat.getColor(App.instance, R.color.md_deep_orange_700),
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                (activity.findCachedView(ViewIds.download_audio) as ImageView).clearColorFilter()
            }

            (activity.findCachedView(
                ViewIds.download_status
            ) as TextView).text = "streaming online"
        }
    }

}
