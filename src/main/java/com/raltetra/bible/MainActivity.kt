/*
 * Runs the main reading screen: a primary verse pane and an optional parallel pane split by a
 * draggable handle, a sliding table of contents and search panel, a verse-action sheet, a
 * recent-history sheet and streaming audio controls. The shared Navigator from
 * App.instance.readerState holds the reading position. Its listener, registered in onCreate,
 * reloads the primary pane through loadChapter and the parallel pane through showCurrentVerse, and
 * queues delayed work on the main-thread handler by message id. Verse text is read on background
 * threads and handed to the adapters on the UI thread. Position, split state, fonts and skin
 * persist in the default SharedPreferences, mostly through one shared prefsEditor.
 */
package com.raltetra.bible

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.text.Layout
import android.text.Spannable
import android.text.method.ArrowKeyMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.bible.AudioHelper
import app.bible.BibleParser
import app.bible.BookAdapter
import app.bible.ColorSwatchView
import app.bible.Navigator
import app.bible.RecentAdapter
import app.bible.RecentCallback
import app.bible.SearchResultsAdapter
import app.bible.SettingsSheet
import app.bible.Skin
import app.bible.VerseAdapter
import app.bible.VerseUtils
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import app.bible.core.MatchMode
import app.bible.core.SearchScope
import app.bible.core.VerseCallback
import app.bible.dpToPx
import app.bible.parseVerseNumber
import app.bible.testamentOf
import app.bible.toGlobalBookIndex
import app.bible.toLocalBookIndex
import ari.AriCodec
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.share.model.ShareLinkContent
import com.flaviofaria.kenburnsview.KenBurnsView
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.afollestad.materialdialogs.Theme
import app.bible.buildVerseTitle
import app.bible.toSpannedText
import com.fynsystem.amharic_bible.R
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserResult
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.BibleVersionDialogs
import com.raltetra.bible.model.UiThreads
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.ActionLayout
import com.raltetra.bible.util.DrawingItem
import com.raltetra.bible.util.FontStyleView
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.EmptyRecyclerView
import com.raltetra.bible.widgets.MultiHighlightTextView
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.squareup.picasso.Picasso
import com.tonyodev.fetch2.Request
import dm.audiostreamer.MediaMetaData
import dm.audiostreamer.AudioStreamingManager
import dm.audiostreamer.PlaybackListener
import com.afollestad.materialdialogs.DialogAction
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.Status
import com.raltetra.bible.util.search
import com.raltetra.bible.util.searchReference
import com.raltetra.bible.util.searchStrongs
import yuku.alkitab.model.Book
import ui.DimensionUtils
import rating.RateDialog
import de.cketti.mailto.EmailIntentBuilder
import com.tonyodev.fetch2.exception.FetchException
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import android.graphics.drawable.GradientDrawable
import widget.TextViewUtil
import com.facebook.share.widget.ShareDialog
import app.bible.getAppDatabase
import app.bible.upsertVerse
import core.Crypto
import pericope.Pericope
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {

    companion object {
        private val ASSET_BIBLE_DIR = File("file:///android_asset/bibles/")

        /**
         * Root for app data. Above API 28 it is the app's private files directory; before that it
         * is the external storage root. It is evaluated once, when the companion object loads, and
         * LIFE_BIBLE_DIR, CACHE_DIR and getAppDirectory all derive from it.
         */
        private var storageDir: File = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            App.instance.filesDir
        } else {
            @Suppress("DEPRECATION")
            Environment.getExternalStorageDirectory()
        }

        /**
         * A dot-prefixed folder under storageDir, so its location moves with the API-level switch
         * above.
         */
        val LIFE_BIBLE_DIR: File = File(storageDir, ".lifeBible")

        /**
         * A second dot-prefixed folder under the same root, following the same API-level switch.
         */
        val CACHE_DIR: File = File(storageDir, ".SmVzdXM")

        /**
         * Key of the int array inside the "bundle" extra. handleIntentExtras reads its first four
         * entries as part, book, chapter and verse for Navigator.setPosition.
         */
        val EXTRA_WIDGET_BUNDLE: String = "extra.widget.bundle"

        /**
         * Boolean extra that handleIntent checks before anything else. When it is true the widget
         * bundle path is taken and any VIEW data in the same intent is ignored.
         */
        val EXTRA_FROM_WIDGET: String = "extra.from.widget"

        /**
         * String extra naming the verse to scroll to. It is first matched as a verse label in the
         * primary adapter and otherwise read as a plain number.
         */
        val EXTRA_KEY: String = "extra.scroll.to"

        /**
         * Only bibles that need a password and carry info get a store: BibleConverter.convert
         * builds it from info, and BibleParser.applyStore attaches it. Any other bible, or one
         * whose info is null, is left as it is. Loaders call this before reading a protected
         * bible, and buildVerseList also builds the store itself when it is still null.
         */
        fun persistBible(bible: Bible) {
            if (bible.isPasswordRequired() && bible.info != null) {
                bible.store = BibleConverter.convert(bible.info!!)
                BibleParser.applyStore(bible, bible.store)
            }
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and
         * delivers the intent to onNewIntent, instead of stacking a second copy on top.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        /**
         * Maps the index picked in showBookPicker to a search scope and relabels the scope chip
         * with the picked text. count is the number of entries in that list, so its last index is
         * the whole-bible entry.
         */
        private fun onScopeItemSelected(
            count: Int,
            activity: MainActivity,
            dialog: MaterialDialog, view: View?, which: Int, text: CharSequence?
        ): Boolean {
            // Example: the current book, three parts and the whole-bible entry make count 5. which
            // 4 gives ALL and which 1 gives SearchScope.values()[1], while -1 (nothing picked) or
            // 7 also give ALL. Returning true lets the dialog accept the choice.
            activity.filterMode = if (which != -1 && which <= count - 1) {
                if (which == count - 1) SearchScope.ALL else SearchScope.values()[which]
            } else {
                SearchScope.ALL
            }
            activity.setScopeChipText(text.toString())
            return true
        }

        /** Navigates to the current verse. */
        private fun onVerseClick(activity: MainActivity, view: View?) {
            // currentVerse is only assigned in bindViews, from the random daily verse, so this
            // opens that verse. With no random verse the click does nothing.
            val verse = activity.currentVerse
            if (verse != null) {
                activity.navigateToVerse(verse)
            }
        }

        /**
         * The verse is handed over through App.setLastVerse before the image activity starts, the
         * same hand-off that openImageCreator and openNote use.
         */
        private fun onCreateImageClick(activity: MainActivity, view: View?) {
            val verse = activity.currentVerse
            if (verse != null) {
                App.instance.setLastVerse(verse)
                activity.startActivity(Intent(activity, ImageCreaterActivity::class.java))
            }
        }

        /**
         * The three tab handlers differ only in the part index 0, 1 or 2. They move
         * activeNavigator, the table of contents' own copy, not the reading navigator; the reader
         * follows only when a chapter is picked and the chapter list's listener calls setLocation.
         * Every notifyListeners call in this class passes source 0.
         */
        private fun onFirstTabClick(activity: MainActivity, view: View?) {
            activity.activeNavigator?.selectPart(0)
            activity.activeNavigator?.notifyListeners(changed = true, navigated = true, source = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }

        private fun onSecondTabClick(activity: MainActivity, view: View?) {
            activity.activeNavigator?.selectPart(1)
            activity.activeNavigator?.notifyListeners(changed = true, navigated = true, source = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }

        private fun onThirdTabClick(activity: MainActivity, view: View?) {
            activity.activeNavigator?.selectPart(2)
            activity.activeNavigator?.notifyListeners(changed = true, navigated = true, source = 0)
            activity.updateTabSelection(activity.activeNavigator!!)
        }

        /**
         * Applies a newly selected parallel Bible: persist its store if required, save its
         * name in the preferences, then clear or refresh the parallel views.
         */
        private fun onBibleSelected(activity: MainActivity, bible: Bible?) {
            // persistBible checks the same condition, so this guard only skips the call. A null
            // bible skips it too and later closes the split.
            if (bible != null && bible.isPasswordRequired()) {
                persistBible(bible)
            }
            activity.bible = bible
            // The preference write runs on a worker thread through doAsync. On the next launch
            // onCreate reads PREF_LAST_SPLIT_BIBLE back into savedBible and reapplies it here.
            activity.doAsync {
                if (activity.prefsEditor == null)
                    activity.prefsEditor = activity.prefs?.edit()
                activity.prefsEditor?.putString(App.PREF_LAST_SPLIT_BIBLE, bible!!.name)
                activity.prefsEditor?.apply()
            }
            // A null choice closes the split and empties the parallel pane. Otherwise the labels
            // are refreshed, persistOrientation opens the split if the handle is hidden, and
            // showCurrentVerse runs for the parallel pane. activity.bible is assigned first
            // because showCurrentVerse returns at once while it is null.
            if (bible == null) {
                activity.closeSplitView()
                activity.secondaryAdapter?.refreshSelection()
                activity.secondaryAdapter?.setVerses(ArrayList())
            } else {
                activity.updateBibleLabels()
                activity.persistOrientation()
                activity.showCurrentVerse(false, false, 0)
            }
        }

        private fun onSplitHandleActionInternal(
            activity: MainActivity,
            mode: LabeledSplitHandleButton.HandleMode?
        ) {
            // Rotate closes the compare panel and relabels the bibles. Start picks the main bible
            // and end picks the parallel bible. Any other mode, including null, is ignored.
            when (mode) {
                LabeledSplitHandleButton.HandleMode.rotate -> {
                    activity.closeSplitView()
                    activity.updateBibleLabels()
                }

                LabeledSplitHandleButton.HandleMode.start -> activity.showCurrentBibleSelector()
                LabeledSplitHandleButton.HandleMode.end -> activity.showBibleSelector()
                else -> {}
            }
        }

        /**
         * Removes one comparison row and every saved entry with the verse's bible name, then
         * writes the remaining names back joined by "@@", the separator showCompareDialog splits
         * on. Nothing is saved while prefsEditor is null.
         */
        @JvmStatic
        private fun deleteCompareVerse(
            othersContainer: LinearLayout,
            item: View,
            comparings: MutableList<String>,
            activity: MainActivity,
            verse: Verse,
            button: View
        ) {
            othersContainer.removeView(item)
            comparings.removeAll { value -> value == verse.bibleName }
            // Join example: ["A", "C"] becomes "A@@C". An empty list becomes an empty string,
            // which showCompareDialog later treats as nothing saved and replaces with its default
            // list.
            val sb = StringBuilder()
            for (i in comparings.indices) {
                sb.append(comparings[i])
                if (i < comparings.size - 1) {
                    sb.append("@@")
                }
            }
            activity.prefsEditor?.putString(App.PREF_COMPARING_BIBLES, sb.toString())?.apply()
        }

        @JvmStatic
        private fun hideKeyboard(ime: InputMethodManager, et: EditText) {
            ime.hideSoftInputFromWindow(et.getWindowToken(), 0)
        }

        /**
         * Loads the parallel bible's chapter at the navigator's current position and must run off
         * the UI thread; showCurrentVerse calls it through BackgroundExecutor. Protected bibles
         * are read from their store by buildVerseList, and the others by parsing the whole book
         * file in readBibleVerses. isRememberVersePosition becomes keepPosition, and its negation
         * becomes scrollToTop.
         */
        @JvmStatic
        private fun loadVersesAsync(activity: MainActivity, isRememberVersePosition: Boolean) {

            val startTime = System.currentTimeMillis()

            val hasPassword = activity.bible!!.isPasswordRequired()
            val verseList: ArrayList<Verse> = if (hasPassword) {
                persistBible(activity.bible!!)
                activity.buildVerseList(activity.bible)
            } else {
                activity.readBibleVerses(activity.bible)
            }

            val endTime = System.currentTimeMillis()

            // Logs the load time in milliseconds with the parallel bible's name; it has no effect
            // on the result.
            Log.e("ZOE", "time took : " + (endTime - startTime) + "  " + activity.bible?.name)

            // Adapter updates have to happen on the UI thread, so the finished list is posted
            // there.
            UiThreads.runOnUi {
                activity.onVersesLoaded(verseList, isRememberVersePosition, !isRememberVersePosition)
            }
        }

        @JvmStatic
        private fun scrollToItem(activity: MainActivity, position: Int) {
            // The position is first treated as a verse label, whose row gives the verse number. If
            // no such label exists (-1), the raw number is used as the verse number.
            val pos = activity.primaryAdapter!!.findVerseIndex(position.toString())

            // pos + 1 turns the 0-based row into the 1-based number that scrollToVerse takes, and
            // scrollToVerse subtracts one again. A label found at row 6 gives 7 and scrolls to row
            // 6.
            val actualPos = if (pos > -1) pos + 1 else position
            activity.scrollToVerse(actualPos, activity.leftRecycler, activity.primaryAdapter, true)
        }

        @JvmStatic
        private fun scrollToVerseName(activity: MainActivity, verseName: String) {
            var actualPos = 0

            val pos = activity.primaryAdapter!!.findVerseIndex(verseName)

            // If the name is neither a known verse label nor a number, the list scrolls to the top
            // (0).
            // A found row (0-based) is turned into the verse number scrollToVerse takes.
            if (pos > -1) {
                actualPos = pos + 1
            } else {
                // toIntOrNull accepts only a whole number: "12" gives 12, while "12a" or an empty
                // name give null and keep the 0.
                val number = verseName.toIntOrNull()
                number?.let {
                    actualPos = number
                }
            }

            activity.scrollToVerse(actualPos, activity.leftRecycler, activity.primaryAdapter, true)
        }

        /**
         * Adds one comparison row to the container. addVerseRows calls it inside runOnUiThread,
         * because views may only be changed on the UI thread.
         */
        @JvmStatic
        private fun addOtherView(othersContainer: LinearLayout, item: View) {
            othersContainer.addView(item)
        }

        /**
         * Exposes the same storageDir root that LIFE_BIBLE_DIR and CACHE_DIR sit in.
         */
        fun getAppDirectory(): File {
            return storageDir
        }

        /**
         * Leaves the pending full screen state and refreshes the primary panel.
         *
         * @param activity the activity.
         */
        private fun refreshOnResume(activity: MainActivity) {
            // active is the fullscreen flag. Clearing it first gets past the early return in
            // setFullscreen, so the fullscreen window flag and immersive system UI are set again
            // after the activity comes back. When the screen is not fullscreen nothing changes.
            if(activity.active) {
                activity.active = false
                activity.setFullscreen(true)
            }
            // With all three flags true, the primary pane rebuilds its spans and redraws on each
            // resume.
            activity.primaryAdapter?.invalidateSpans(resetHeader = true,
                resetAll = true, notifyAll = true)
        }

        /**
         * which is ignored; the compare dialog's close button only dismisses.
         */
        private fun dismissDialog(dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
        }
    }

    private var manualSelection = false
    private var removeButton: View? = null
    private var searchPanel: View? = null
    private var titleText: TextView? = null
    private var performanceMode: Boolean = false
    private var inputLocked = false
    private var clearSearchButton: View? = null
    private var logoView: ImageView? = null
    private var addButton: View? = null
    private var coverImage: ImageView? = null
    private var currentIndex = 0
    private var conversionScope: Int = 0
    private var resultCountText: TextView? = null
    private var pendingScroll: Boolean = false
    private var compactMode: Boolean = false
    private var searchButton: TextView? = null
    private var easyNavLabel: TextView? = null
    /**
     * Primary verse list, bound in onCreate. It is lateinit, so reading it before onCreate throws.
     */
    private lateinit var leftRecycler: RecyclerView
    private var apButton: TextView? = null
    private var verseCountText: TextView? = null
    private var searchView: View? = null
    private var toolbar: Toolbar? = null
    private var clearHistoryButton: View? = null
    private var filterContainer: View? = null
    private var subtitleView: TextView? = null
    private var searchResults: RecyclerView? = null
    private var controlsContainer: View? = null
    private var filterSheet: BottomSheetBehavior<View>? = null
    var tocView: View? = null
    private var adapter: RecentAdapter? = null
    private var closeSplit: View? = null
    private var menuSheet: BottomSheetBehavior<View>? = null
    private var locationChip: Chip? = null
    private var searchTypeChip: Chip? = null
    private var scopeChip: Chip? = null
    lateinit var savedPagerState: IntArray
    /**
     * Created in setupRecyclers. Both search paths append to it on the UI thread, so its itemCount
     * is the running hit count shown in the result text.
     */
    var searchResultsAdapter: SearchResultsAdapter? = null
    // Message id the handler uses to restart audio after a chapter change.
    private val audioRestartMessage = 98996
    /**
     * Gesture callbacks from splitRoot: scaling the reading font, stepping chapters by dragging,
     * and entering or leaving fullscreen by the first direction of a drag. baseFontSize and
     * chapterShiftThreshold are loaded in onDragInit. pendingChapterShift is the drag anchor, with
     * Float.MIN_VALUE meaning none yet. directionPending lets only one direction through until
     * onDragModeChanged resets it.
     */
    private val swipeListener: SwipeLinearLayout.DragListener = object : SwipeLinearLayout.DragListener {
        private var baseFontSize: Float = 0f
        private var lastFontSize: Float = 0f
        private var chapterShiftThreshold: Float = 0f
        private var pendingChapterShift: Float = Float.MIN_VALUE
        private var directionPending: Boolean = true

        // Scales the reading font with the gesture, clamped to 8..42 and persisted
        override fun onFontScaleDrag(dragOffset: Float) {
            // Example: base 16 and offset 1.5 give 24. Offset 3 gives 48, which is clamped to 42,
            // and offset 0.25 gives 4, which is clamped to 8.
            var size = baseFontSize * dragOffset
            if (size < 8.0f) size = 8.0f
            if (size > 42.0f) size = 42.0f
            // Steps under 0.1 are dropped, so small movements neither write preferences nor
            // restyle the panes. lastFontSize keeps the last size applied.
            if (Math.abs(this.lastFontSize - size) < 0.1f) return

            this.lastFontSize = size

            if (prefsEditor == null) {
                prefsEditor = this@MainActivity.prefs?.edit()
            }
            prefsEditor?.let {
                // The size is stored as an Int, so the fraction is cut off: 17.9 is saved as 17
                // while the panes get 17.9.
                it.putInt(App.PREF_FONT_SIZE, size.toInt())
            }

            prefsEditor?.apply()

            primaryAdapter?.applyStyle(size)

            secondaryAdapter?.applyStyle(size)

            // Side lists and search results use one point less, but never under 16: size 20 gives
            // 19, and size 12 gives 16.
            searchResultsAdapter?.setTextSize(Math.max(16.0f, size - 1.0f))
            bookAdapter?.setTextSize(Math.max(16.0f, size - 1.0f))
            chapterAdapter?.setTextSize(Math.max(16.0f, size - 1.0f))
        }

        // Each step of the threshold distance moves one chapter back or forward
        override fun onDragOffset(drag: Float) {
            val offset = drag
            // The first call anchors at the current offset and moves one chapter by its sign, with
            // zero counting as forward. Later calls step once per threshold passed and move the
            // anchor along. Example with threshold 48: from anchor 10, offset 110 steps the anchor
            // to 58, then to 106, so the reader moves two chapters forward. A third step would
            // need an offset above 154.
            if (pendingChapterShift != Float.MIN_VALUE) {
                while (offset < pendingChapterShift - chapterShiftThreshold) {
                    pendingChapterShift -= chapterShiftThreshold
                    navigator.previousChapter()
                }
                while (offset > pendingChapterShift + chapterShiftThreshold) {
                    pendingChapterShift += chapterShiftThreshold
                    navigator.nextChapter()
                }
            } else {
                pendingChapterShift = offset
                if (offset < 0.0f) {
                    navigator.previousChapter()
                } else {
                    navigator.nextChapter()
                }
            }
        }

        override fun onDragRelease() {
        }

        // A mode change clears the anchor and the direction latch, so the next drag anchors afresh
        // and may toggle fullscreen again. baseFontSize is reloaded by onDragInit.
        override fun onDragModeChanged(mode: SwipeLinearLayout.DragMode) {
            baseFontSize = 0f
            pendingChapterShift = Float.MIN_VALUE
            directionPending = true
        }

        override fun onDragCancel() {
        }

        // The threshold is 24 dp in pixels: density 2 gives 48 px and density 3 gives 72 px. The
        // base font falls back to 16 when there is no primary adapter.
        override fun onDragInit() {
            chapterShiftThreshold = resources.displayMetrics.density * 24f
            baseFontSize = primaryAdapter?.fontSize ?: 16.0f
        }

        // Only the first direction after a reset counts. A negative direction enters fullscreen
        // and a positive one leaves it. pendingScroll becomes true exactly when the call changes
        // the mode: entering while not active, or leaving while active.
        override fun onDragDirection(direction: Float) {
            if (!directionPending) return

            if (direction < 0.0f) {
                val preFling = !active
                pendingScroll = preFling
                setFullscreen(true)
                directionPending = false
            } else {
                pendingScroll = active
                setFullscreen(false)
                directionPending = false
            }
        }
        override fun onSwipeLeft() { splitHandle?.setState(LabeledSplitHandleButton.ButtonState.TWO) }
        override fun onSwipeRight() { splitHandle?.setState(LabeledSplitHandleButton.ButtonState.ONE) }
    }

    private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    /**
     * Request code of the title picker started by openTitleScreen. onActivityResult matches it to
     * add the selected verses to the chosen title.
     */
    private val chapterRequestCode: Int = 928642
    private val swipeThreshold: Float = 0.8f
    /**
     * Drives the split handle. onPress captures the sizes along the handle's axis. The move
     * callbacks resize leftRecycler and track proportion, the primary pane's share of the space
     * left after the handle. onRelease saves that share and then keeps, swaps or closes the split.
     */
    private val splitListener: TouchSliderView.SliderListener = object : TouchSliderView.SliderListener {
        private var startSize = 0
        private var handleSize = 0
        private var containerSize = 0
        private var proportion: Float = 0f

        override fun onMove(x: Float, y: Float) {
            // The size is clamped to 0 through the container size minus the handle. Example:
            // container 1000 and handle 40 give 960; a start of 480 plus a 600 px move gives 1080,
            // which is clamped to 960, so proportion is 1.0.
            var coordinate = (startSize + y).toInt()
            val totalPx = containerSize - handleSize
            val layout = leftRecycler.layoutParams
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT
            if (coordinate < 0) {
                coordinate = 0
            } else if (coordinate > totalPx) {
                coordinate = totalPx
            }
            layout.height = coordinate
            leftRecycler.layoutParams = layout

            proportion = layout.height.toFloat() / totalPx
            updateCloseSplitHint(proportion)
        }

        // Same as onMove, with the width as the resized side and the height filling the parent.
        override fun onMoveHorizontal(x: Float, y: Float) {
            var coordinate = (startSize + y).toInt()
            val totalPx = containerSize - handleSize
            val layout = leftRecycler.layoutParams
            if (coordinate < 0) {
                coordinate = 0
            } else if (coordinate > totalPx) {
                coordinate = totalPx
            }
            layout.width = coordinate
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT
            leftRecycler.layoutParams = layout

            proportion = layout.width.toFloat() / totalPx
            updateCloseSplitHint(proportion)
        }

        override fun onRelease() {
            if (proportion != Float.MIN_VALUE) {
                if (prefsEditor == null) {
                    prefsEditor = this@MainActivity.prefs?.edit()
                }
                prefsEditor?.let {
                    it.putFloat(App.PREF_LAST_SPLIT_PROPORTION, proportion)
                    it.apply()
                }
            }
            // One-finger gestures on splitRoot, turned off in onPress, are enabled again before
            // any branch below returns.
            splitRoot.setOnefingerEnabled(true)
            // After release the close hint is reset with the neutral 0.5 whatever the final split.
            updateCloseSplitHint(0.5F)
            // Releasing the handle near either edge closes the split view
            if (proportion > 0.94f && isEdgeSwipe(proportion)) {
                // Both tests must pass. Side by side, any proportion over 0.94 closes the split;
                // stacked, isEdgeSwipe needs more than 0.97. A stacked release at 0.95 is saved
                // but does not close, and showSplitView then lays the panes out at 0.5 because it
                // rejects saved values above 0.94.
                closeSplitView()
                return
            }
            if (proportion < 0.06f && isEdgeSwipe(proportion)) {
                // The second bible becomes the main one
                val current = navigator.getBible()
                // The swap goes through a temporary: the navigator takes the parallel bible and
                // the field keeps the old main one. notifyListeners(false, true, 0) then reloads
                // the primary pane from the new bible, and PREF_LAST_BIBLE records it.
                navigator.setBible(bible)
                bible = current
                updateBibleLabels()

                navigator.notifyListeners(false, true, 0)

                if (prefsEditor == null) {
                    prefsEditor = this@MainActivity.prefs?.edit()
                }

                val nb = navigator.getBible()

                nb?.let {
                    prefsEditor?.let { edit ->
                        edit.putString(App.PREF_LAST_BIBLE, it.name)
                        edit.apply()
                    }
                }
                // The split closes after the swap, and closeSplitView drops PREF_LAST_SPLIT_BIBLE.
                // The field bible still holds the former main bible for the next toggleSplitView.
                closeSplitView()
                return
            }
            // A release away from the edges re-lays both panes from the saved proportion.
            showSplitView()
        }

        override fun onPress() {
            // One-finger gestures on splitRoot are disabled for the drag; onRelease enables them
            // again.
            splitRoot.setOnefingerEnabled(false)
            if (splitHandle?.orientation == TouchSliderView.SliderOrientation.vertical) {
                startSize = leftRecycler.height
                handleSize = splitHandle?.height!!
                containerSize = splitRoot.height
            } else {
                startSize = leftRecycler.width
                handleSize = splitHandle?.width!!
                containerSize = splitRoot.width
            }
            // The drag starts from the saved proportion, 0.5 by default, so a press and release
            // without a move writes the same value back.
            proportion = this@MainActivity.prefs?.getFloat(App.PREF_LAST_SPLIT_PROPORTION, 0.5f) ?: 0.5f
            updateCloseSplitHint(proportion)
        }
    }

    /**
     * Handle button taps go through onSplitHandleActionInternal, which picks the action by the
     * handle mode.
     */
    private val splitButtonListener = LabeledSplitHandleButton.ButtonPressListener { mode ->
        onSplitHandleActionInternal(this@MainActivity, mode)
    }

    // Re-lays out the split view whenever the container size changes
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Last splitRoot size the split was laid out for. It is recorded only while the split is
        // shown, so each layout pass with the split closed runs the checks again without effect.
        private var lastMeasuredSize: Point? = null

        override fun onGlobalLayout() {
            val measured = lastMeasuredSize
            // With the same width and height as last time there is nothing to re-lay, which keeps
            // this from acting on every layout pass.
            if (measured != null && measured.x == splitRoot.width && measured.y == splitRoot.height) {
                return
            }
            val handleVisible = splitHandle?.visibility == View.VISIBLE
            if (bible != null && handleVisible) {
                showSplitView()
                if (lastMeasuredSize == null) {
                    lastMeasuredSize = Point()
                }
                lastMeasuredSize!!.x = splitRoot.width
                lastMeasuredSize!!.y = splitRoot.height
            }
        }
    }

    /**
     * Main-thread handler that dispatches delayed work by msg.what. The ids are declared below it,
     * which works because they are only read when a message arrives, after construction has
     * finished. Unknown ids go to the default handler.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val msgWhat = msg.what
            if (msgWhat == hideAudioMessage) {
                hideAudioControls()
            } else if (msgWhat == navigatorRefreshMessage) {
                refreshNavigatorViews()
            } else if (msgWhat == headerImageMessage) {
                loadHeaderImage()
            } else if (msgWhat == audioRestartMessage) {
                // Playback restarts only while App.isAudioPlaying is set. chapter - 1 turns the
                // 1-based chapter into the 0-based index of the media list.
                if (App.isAudioPlaying) audioPlayer?.play(navigator.getMediaList(), navigator.getChapter() - 1)
            } else if (msgWhat == screenOffMessage) {
                allowScreenOff()
            } else {
                super.handleMessage(msg)
            }
        }
    }

    /**
     * The handler only compares msg.what for equality, so each of these ids, together with
     * audioRestartMessage above, must differ from the others.
     */
    private val hideAudioMessage = 1746564
    private val headerImageMessage = 834972
    private val listMessageId = 832222
    private val layoutMessageId = 81456315
    private val screenOffMessage = 81419315
    private val navigatorRefreshMessage = 815
    private val digitPattern: Regex = Regex("[0-9]\\d*")

    /**
     * One shared scroller whose SNAP_TO_START puts the target row at the top of the list.
     * scrollToVerse sets its targetPosition before each start.
     */
    private val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(App.instance) {
        override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
    }

    /**
     * Search scope chosen in showBookPicker. Its ordinal also preselects the dialog entry.
     */
    private var filterMode = SearchScope.ALL
    /**
     * Match mode chosen in showSearchTypeDialog. setSearchModeLabel shows WHOLE as "all words".
     */
    private var matchMode = MatchMode.WHOLE
    /**
     * Posted one second after each resume and removed in cancelPendingMessages. It only refreshes
     * the bible labels.
     */
    private val deferredRunnable = Runnable { updateBibleLabels() }
    /**
     * Split ratio last applied by showSplitView, 0.5 by default. The scroll mirroring in onCreate
     * scales the parallel pane's scroll by it.
     */
    private var splitProportion = 0.5F
    /**
     * Parallel bible shown in the second pane. Null means there is no second bible, and
     * showCurrentVerse then does nothing.
     */
    private var bible: Bible? = null
    private var prefs: SharedPreferences? = null
    /**
     * Counts back presses that revealed the bottom navigation. Any other consumed press resets it
     * to 0.
     */
    private var backPressCount = 0
    private var titleView: TextView? = null
    private var controlsView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var currentVerse: Verse? = null
    private var bottomPanel: View? = null
    private var bookList: RecyclerView? = null
    private var bookAdapter: BookAdapter? = null
    private var chapterAdapter: BookAdapter? = null
    /**
     * Keeps performSearch from starting while a search runs. The search worker clears it, and so
     * does clearIgnoreFlag.
     */
    private var isBusy = false
    private var chapterList: RecyclerView? = null
    private var primaryAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null
    private lateinit var tocSlidder: SlidingMenu
    private var bottomPanel2: View? = null
    /**
     * Color resource ids, not colors, of the highlight swatches. Set in buildToolbar or through
     * setColors.
     */
    lateinit var highlightColors: IntArray
    private var imageView: ImageView? = null
    private var infoText: TextView? = null
    private var loaded = false
    private var title_bar: Toolbar? = null
    private var mDrawerList: RecyclerView? = null
    private var cover_iv: ImageView? = null
    private var logo_iv: ImageView? = null
    private var tocNavigatorCopy: Navigator? = null
    private var isSearching = false
    private var chapterAdapterCopy: BookAdapter? = null
    private var subtitle_tv: TextView? = null
    private var versionNameView: TextView? = null
    private var bookTitleText: TextView? = null
    private var shortBookTitleText: TextView? = null
    private var headerView: View? = null
    private var controlView: View? = null
    private var splitView: View? = null
    private var isSecondaryActive: Boolean = false
    private var isLandscape: Boolean = false

    private var activityTitleText: TextView? = null
    private var searchRecyclerView: RecyclerView? = null
    private lateinit var parallelList: RecyclerView
    private var enrichedBibleRecyclerView: RecyclerView? = null
    private var bottomSheetView: View? = null
    /**
     * One editor shared by most writers, so each apply() also commits whatever other methods have
     * put on it. It is created in onCreate, created lazily where it is still null, and can be
     * replaced through setPrefsEditor.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var dimLayerView: View? = null
    private var titleContent: TextView? = null
    private var panelView: View? = null
    lateinit var selectedForegroundColors: IntArray
    private var dropdownMenuView: ImageView? = null
    private var titleView2: TextView? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var footerText: TextView? = null
    private val columnCount = 6
    /**
     * View id given to one highlight swatch in buildToolbar; showTutorial finds that swatch by
     * this id in the bottom sheet.
     */
    private val actionsButtonId = 7
    private val strongsButtonId = 8
    private var nextButton: View? = null
    private var highlightView: View? = null
    private var fakeBook: TextView? = null
    private var contentBackground: View? = null
    private var hideBottomOnScroll = false
    private var bottomSettingChanged = false
    private var recentSheet: View? = null
    private var recentSheetBehavior: BottomSheetBehavior<View>? = null
    private var recentRecycler: RecyclerView? = null
    private var clearHistoryView: View? = null
    private var hideHistoryView: View? = null
    /**
     * Current fullscreen state. It is written only by setFullscreen and cleared by
     * refreshOnResume; adjustAppBarLayout and the drag gestures read it.
     */
    private var active = false
    private var fakeSpinner: TextView? = null
    private var bottomNav: BottomNavigationView? = null
    private var splitToggle: View? = null
    private var bottomBar: View? = null
    private val presetValue = 422
    private var recycler: RecyclerView? = null
    private var chip: Chip? = null
    private var isEditing = false
    private var prevFab: View? = null
    private var nextFab: View? = null
    /**
     * Right-to-left flag from R.bool.is_right_to_left, set in onCreate.
     */
    private var forward = false
    private var spinnerHelperView: View? = null
    private var showMenu: ImageView? = null
    private var showRecent: ImageView? = null
    /**
     * Parallel bible restored from PREF_LAST_SPLIT_BIBLE in onCreate and applied through
     * onBibleSelected.
     */
    private var savedBible: Bible? = null
    private var isAudioVisible = false
    private var secondNavigator: Navigator? = null
    private var bottomTitle: TextView? = null
    private var topTitle: TextView? = null
    private lateinit var splitRoot: SwipeLinearLayout
    lateinit var navigator: Navigator
    private var bottomBar2: View? = null
    private var bottomBar4: View? = null
    private var geezKeyboard: GeezKeyboard? = null
    /**
     * Singleton streaming manager from setupAudioPlayer. It is released in onStop and onDestroy,
     * and set to null only in onDestroy.
     */
    private var audioPlayer: AudioStreamingManager? = null
    // The seek bar position in percent while the user drags it.
    private var seekPercent = 0
    /**
     * The table of contents' own navigator, made in bindViews as a copy of the reading position;
     * the book and chapter lists work on it rather than on the reading navigator. onDestroy clears
     * it.
     */
    private var activeNavigator: Navigator? = null
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Cache behind findCachedView. Lookups that found nothing are not stored, and entries stay for
     * the activity's lifetime.
     */
    private val viewCache: MutableMap<Int, View> = HashMap()
    /**
     * Runs adjustAppBarLayout on every global layout of splitRoot; onDestroy detaches it.
     */
    private val appBarLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustAppBarLayout() }

    // Shows the split handle and sizes both lists from the saved proportion
    private fun showSplitView() {
        splitHandle?.visibility = View.VISIBLE
        // A missing key yields the Float.MIN_VALUE sentinel and then 0.5. Values above 0.94 or
        // below 0.06 also fall back to 0.5, so the split opens with both panes given room.
        splitProportion = prefs?.getFloat(App.PREF_LAST_SPLIT_PROPORTION, Float.MIN_VALUE) ?: 0.5f
        if (splitProportion == Float.MIN_VALUE) {
            splitProportion = 0.5f
        } else if (splitProportion > 0.94f) {
            splitProportion = 0.5f
        } else if (splitProportion < 0.06f) {
            splitProportion = 0.5f
        }
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.split_handle_thickness)
        if (splitHandle?.orientation == TouchSliderView.SliderOrientation.vertical) {
            splitRoot.orientation = LinearLayout.VERTICAL
            // Stacked panes: the primary takes its share of the height left after the handle.
            // Example: height 1000, handle 40 and proportion 0.3 give 288 px.
            val size = ((splitRoot.height - dimensionPixelSize) * splitProportion).toInt()
            leftRecycler.layoutParams?.let { layoutParams ->
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = size
                leftRecycler.layoutParams = layoutParams
            }
            parallelList.visibility = View.VISIBLE
            splitHandle?.let { handle ->
                handle.layoutParams?.let { handleParams ->
                    handleParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    handleParams.height = dimensionPixelSize
                    (handleParams as LinearLayout.LayoutParams).bottomMargin = 0
                    handle.layoutParams = handleParams
                }
            }
        } else {
            splitRoot.orientation = LinearLayout.HORIZONTAL
            // Side-by-side panes: the primary takes its share of the width, and the handle keeps a
            // bottom margin of bottom_bar_height.
            val size = ((splitRoot.width - dimensionPixelSize) * splitProportion).toInt()
            leftRecycler.layoutParams?.let { layoutParams ->
                layoutParams.width = size
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                leftRecycler.layoutParams = layoutParams
            }
            parallelList.visibility = View.VISIBLE
            splitHandle?.let { handle ->
                handle.layoutParams?.let { handleParams ->
                    handleParams.width = dimensionPixelSize
                    handleParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    (handleParams as LinearLayout.LayoutParams).bottomMargin =
                        resources.getDimension(R.dimen.bottom_bar_height).toInt()
                    handle.layoutParams = handleParams
                }
            }
        }
    }

    private fun showTopToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 80)
        toast.view?.setBackgroundResource(R.drawable.rounded_gradient)
        toast.show()
    }

    /**
     * Copies the selected verses of both verse lists to the clipboard and hides the bottom sheet.
     */
    private fun copyVerses() {
        // With selections in both panes, the two share texts are joined by a newline, primary
        // first. Otherwise the pane that has a selection supplies the text.
        if (primaryAdapter?.getSelectedCount() != 0 && secondaryAdapter?.getSelectedCount() != 0) {
            copyToClipboard(
                this, primaryAdapter?.buildShareText(navigator, navigator.getBible()!!) + "\n" +
                        secondaryAdapter?.buildShareText(navigator, bible!!)
            );
        } else {
            if (primaryAdapter?.getSelectedCount() != 0) {
                copyToClipboard(this, primaryAdapter?.buildShareText(navigator, navigator.getBible()!!));

            } else if (secondaryAdapter?.getSelectedCount() != 0) {
                copyToClipboard(
                    this, secondaryAdapter?.buildShareText(
                        navigator, bible!!
                    )
                );
            }

        }

        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN);
        val toast = Toast.makeText(this, "Verses Copied !!", Toast.LENGTH_SHORT)
        toast.show();

    }

    private fun runReload(activity: MainActivity) {
        activity.refreshContent()
    }

    private fun navigateToVerse(verse: Verse) {
        // The verse carries its own part, book and chapter indexes, so search results and the
        // daily verse can jump across books.
        navigator.setPosition(verse.partIndex, verse.bookIndex, verse.chapter)
        // The audio restart is sent 200 ms later, while scrollToVerse runs at once.
        handler.sendEmptyMessageDelayed(audioRestartMessage, 200L)
        scrollToVerse(verse.verseNum, true)
    }

    private fun toggleSoftKeyboard(show: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The system keyboard and geezKeyboard are never visible together: showing one hides the
        // other. The visibility change happens even when no view has focus.
        if (show) {
            val view = currentFocus
            if (view != null) {
                imm.showSoftInput(view, 0)
            }
            geezKeyboard?.visibility = View.GONE
        } else {
            val v = currentFocus
            if (v != null) {
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
            geezKeyboard?.visibility = View.VISIBLE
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

    /**
     * Wires the table of contents panel: the random verse card and its buttons, the book and
     * chapter lists on a separate navigator, and the part tabs. It reads navigator, so onCreate
     * must have taken it from App.instance.readerState first.
     */
    private fun bindViews() {
        tocView = findViewById<View>(R.id.tocView)
        resultCountText = findViewById<View>(R.id.textVerse) as TextView

        val verseItem = findViewById<View>(R.id.vers_info) as TextView

        // When getRandomVerse returns null, the card keeps its layout text and currentVerse stays
        // null.
        App.instance.getRandomVerse(false)?.let { verse ->
            currentVerse = verse
            resultCountText?.apply {
                text = BibleConverter.convert(
                    verse.verse
                ).toSpannedText();
            }

            verseItem.setText(
                buildVerseTitle(verse)
            );
        }

        val show = findViewById<View>(R.id.about_fab)
        val verseOfDay = findViewById<View>(R.id.openDailyVerse)
        val shareVerse = findViewById<View>(R.id.shareDailyVerse)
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

        // A separate Navigator at the reader's position. The book and chapter lists move this one,
        // and the reading navigator follows only through setLocation when a chapter is picked.
        activeNavigator = Navigator(
            navigator.getBible(),
            navigator.getPartIndex(),
            navigator.getBookIndex(),
            navigator.getChapter()
        )

        bookAdapter = BookAdapter(activeNavigator!!)
        chapterAdapter = BookAdapter(activeNavigator!!, false)

        // Stable ids let both lists keep row identity across notifyDataSetChanged.
        chapterAdapter!!.setHasStableIds(true)
        bookAdapter?.setHasStableIds(true)



        chapterAdapter?.listener = (object : BookAdapter.OnItemSelectedListener {
            override fun onItemSelected(i: Int) {
                // Picking a chapter copies the TOC position into the reading navigator and sets
                // the pending flag through setPendingScroll.
                setLocation(chapterAdapter?.navigator)
                setPendingScroll(true)
            }
        })

        bookList?.setAdapter(
            bookAdapter
        )

        chapterList?.setAdapter(
            chapterAdapter
        )

        easyNavLabel = findViewById<View>(R.id.ot_button) as TextView
        titleView = findViewById<View>(R.id.nt_button) as TextView
        apButton = findViewById<View>(R.id.ap_button) as TextView
        // Copies of the TOC navigator and chapter adapter, which refreshBibleView moves to a newly
        // chosen bible. Unlike the originals, onDestroy does not clear them.
        tocNavigatorCopy = activeNavigator
        chapterAdapterCopy = chapterAdapter


        // The first tab is marked for part 0 and the second otherwise; updateTabSelection later
        // marks all three exactly.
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
            if ((navigator.getBible()?.parts?.size ?: 0) > 2 &&
                navigator.getBible()?.parts!![2].books.size > 0
            ) View.VISIBLE else View.GONE
        )

        val kb = findViewById<KenBurnsView>(R.id.kenburns_view)
        // Each Ken Burns pan over the header takes 13 seconds at constant speed.
        kb.setTransitionGenerator(RandomTransitionGenerator(13000L, LinearInterpolator()))

    }

    /**
     * Looks up the Strong's number [strongs] and adds each matching verse to the search results.
     */
    private fun searchStrongs(strongs: String) {
        val callback: VerseCallback = object : VerseCallback {
            // Called from worker threads, so each hit hops to the UI thread before touching the
            // adapter; null verses are dropped.
            override fun onVerse(verse: Verse?) {
                runOnUiThread {
                    if (verse != null) searchResultsAdapter!!.appendResult(verse, strongs, matchMode)
                }
            }
        }

        searchResultsAdapter?.clearResults()

        doAsync {
            // The term is first tried as a verse reference, then as a Strong's number in upper
            // case, so "h430" is searched as "H430". Both feed the same adapter, and the reference
            // hits arrive first.
            searchReference(navigator, strongs, callback)
            val key = strongs.uppercase()
            searchStrongs(key, callback)
        }
    }

    private fun showBookPicker() {
        // Builds the scope list: the current book's name, one entry per part ("AP" shown as
        // "APOCRYPHA"), then the whole bible. pos counts the entries and marks parts without books
        // as disabled. Example: a book plus parts with 39, 27 and 0 books gives five entries,
        // index 3 disabled and pos 5, which onScopeItemSelected uses as the count.
        val books: MutableList<String> = ArrayList()
        val disabledIndices: MutableList<Int> = ArrayList()
        // disabledIndices is still empty here, so this fill changes nothing; the list only grows in
        // the loop below.
        Collections.fill(disabledIndices, -1)
        val pos = Ref.IntRef()
        val currentBook = navigator.getCurrentBook()
        if (currentBook != null) {
            val name = currentBook.name
            if (name != null) {
                books.add(name)
            }
        }
        pos.element++
        val currentBible = navigator.getBible()
        if (currentBible != null) {
            for (part in currentBible.parts) {
                if (part.name == "AP") {
                    books.add("APOCRYPHA")
                } else {
                    books.add(part.name)
                }
                if (part.books.isEmpty()) {
                    disabledIndices.add(pos.element)
                }
                pos.element++
            }
        }
        books.add(getString(R.string.whole_bible))
        pos.element++
        val builder: MaterialDialog.Builder = MaterialDialog.Builder(this)
            .title("Search Place")
            .items(books)
            .backgroundColor(resolveColor(if (App.skin.isLightTheme) R.color.md_grey_100 else R.color.md_grey_800))
            .theme(if (App.skin.isLightTheme) Theme.LIGHT else Theme.DARK)
            .itemsCallbackSingleChoice(filterMode.ordinal) { dialog,
                                     view,
                                     which,
                                     text ->
                onScopeItemSelected(pos.element, this, dialog, view, which, text)
            }

        // The disabled indices are passed only when there are some; those entries stay listed but
        // cannot be picked.
        if (!disabledIndices.isEmpty()) {
            builder.itemsDisabledIndices(*disabledIndices.toTypedArray<Int>())
        }
        builder.show()
    }

    private fun openAbout(activity: MainActivity, view: View) {
        activity.startActivity(Intent(activity, About::class.java))
    }

    /**
     * Searches for the given keyword. Results are appended to the search list
     * asynchronously with live count updates.
     * Also triggers a Strong's search if the smart search chip is checked.
     */
    private fun performSearch(keyword: String?) {
        if (keyword == null || keyword.isEmpty()) {
            Toast.makeText(this@MainActivity, "empty keyword", Toast.LENGTH_SHORT).show()
            return
        }
        if (isBusy) {
            Toast.makeText(this@MainActivity, "Wait...", Toast.LENGTH_SHORT).show()
            return
        }

        // focusSearch hides the system keyboard after a delay and the Ge'ez keyboard at once, and
        // the progress view is shown for the search.
        focusSearch()
        controlsView?.visibility = View.VISIBLE

        val countText = findViewById<View>(R.id.resultcount) as TextView
        countText.text = "Searching..."
        // The keyword passes through ImageCreaterActivity.trimSpaces, and the trimmed form is both
        // searched and passed to appendResult.
        val searched_word = ImageCreaterActivity.trimSpaces(keyword)

        val callback = object : VerseCallback {
            // Hits arrive on the search thread. Each one is appended on the UI thread, and the
            // count text shows the running total.
            override fun onVerse(verse: Verse?) {
                this@MainActivity.runOnUiThread {
                    if (verse != null) searchResultsAdapter!!.appendResult(
                        verse,
                        searched_word,
                        matchMode
                    )
                    countText.text =
                        "Searching... Found: " + searchResultsAdapter!!.itemCount + " verses"
                }
            }
        }

        // Clear prior search state
        searchResultsAdapter?.clearResults()

        // With the smart search chip on, a reference and Strong's search also runs on its own
        // thread and appends to the same list, so the counts include its hits.
        if (findViewById<Chip>(R.id.smart_search).isChecked)
            searchStrongs(searched_word)

        doAsync {
            // isBusy is set on the worker, so it covers the search call itself. The final count is
            // posted to the UI thread before the flag is cleared.
            isBusy = true
            search(
                App.instance,
                navigator,
                searched_word,
                filterMode,
                matchMode,
                callback,
                false,
                findViewById<Chip>(R.id.smart_search).isChecked
            )
            uiThread {
                countText.text = "Found: " + searchResultsAdapter?.itemCount + " verses"
            }
            isBusy = false
        }
    }

    // ─── Playback Helpers ────────────────────────────────────────────────────────

    private fun hideAudioControls() {
        // Fades the audio panel over 500 ms, then sets it GONE and restores alpha to 1 so the next
        // show starts opaque. Panels that are not shown are left alone.
        if (findViewById<AutoHideLinearLayout>(R.id.audio_control).isShown()) {
            findViewById<AutoHideLinearLayout>(R.id.audio_control).animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility =
                            View.GONE
                        findViewById<AutoHideLinearLayout>(R.id.audio_control).alpha = 1f
                    }
                })
        }
    }

    // ─── Search & Navigation Helpers ─────────────────────────────────────────────

    /** Fills the search box with the given keyword and runs a Strong's search for it. */
    private fun searchKeyword(keyword: String) {
        // The right-hand sliding menu holds the search panel, because setupSplitViews installs
        // search_view there, so it is opened before the box is filled.
        tocSlidder.showSecondaryMenu()
        findViewById<EditText>(R.id.search_ET).setText(keyword)
        searchStrongs(keyword)
    }

    /** Shows a dialog to choose between "Any words", "All words", or "Exact word" matching. */
    private fun showSearchTypeDialog() {
        // Index 0 to 2 maps onto MatchMode.values() in order; -1 or anything larger falls back to
        // WHOLE. Returning true accepts the choice, and the type chip is relabelled.
        MaterialDialog.Builder(this)
            .title("Search type")
            .items(
                getString(R.string.any_words),
                getString(R.string.all_words),
                getString(R.string.exact_word)
            )
            .backgroundColor(
                if (App.skin.isLightTheme) resolveColor(R.color.md_grey_100)
                else resolveColor(R.color.md_grey_800)
            )
            .titleColor(App.skin.textColor)
            .itemsCallbackSingleChoice(matchMode.ordinal) { dialog, view, which, text ->
                matchMode = if (which != -1 && which <= 2) {
                    MatchMode.values()[which]
                } else {
                    MatchMode.WHOLE
                }
                setSearchModeLabel()
                true
            }
            .show()
    }

    /** Asks for confirmation before running the fix-problems action. */
    private fun showFixProblemsDialog() {
        // Confirming starts resetSettings; cancelling does nothing.
        MaterialDialog.Builder(this)
            .title("CONFIRM - FIX PROBLEMS?")
            .content("This action will try to solve common problems automatically or notify you if there are things you need to do. \n\n** This action will also reset your settings.\n\n** But your data including highlights, notes and others will stay intact.\n\nDo you want to continue?")
            .positiveText("Continue")
            .negativeText("Cancel")
            .onPositive { dialog, which -> resetSettings() }
            .show()
    }

    /**
     * Counts the selected verses of both bibles and shows or hides the bottom sheet.
     */
    @Synchronized
    private fun updateBottomSheetState() {
        // A missing adapter counts as 0, so the sheet hides when neither pane has a selection.
        val primaryCount = primaryAdapter?.getSelectedCount() ?: 0
        val secondaryCount = secondaryAdapter?.getSelectedCount() ?: 0
        val totalCount = primaryCount + secondaryCount



        // Every selection change fades the audio panel out, whatever happens to the sheet.
        hideAudioControls()

        // The first matching case wins. A sheet that is already hidden with nothing selected keeps
        // its state, and so does one already expanded with a selection.
        bottomSheetBehavior?.let { sheet ->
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
    fun resolveVerse(selected: Verse): Verse {
        // Already set: clear it
        if (selected.kjvStrongs.isNotEmpty()) {
            selected.kjvStrongs = ""
            selected.dismissStrongs = false
        } else {
            // The Strong's source is found by a position code. The code is built from the global
            // book index (the part-relative index converted with the current bible), the chapter
            // and the parsed verse number, and findVerseByNumber matches it in the source bible.
            val bookId = AriCodec.encode(
                selected.bookIndex.toGlobalBookIndex(selected.partIndex, navigator.getBible()),
                selected.chapter,
                selected.verseNum.parseVerseNumber()
            )
            // The source bible is the first of the bibles with Strong's numbers. The !!
            // throws if no bible by that name is found.
            val kjv = App.instance
                .findBible(App.instance.bibleNames[0])!!

            // Look up the equivalent verse
            val equivalent = VerseUtils.findVerseByNumber(
                kjv, bookId, navigator, false, false
            )

            if (equivalent != null) {
                selected.kjvStrongs = equivalent.kjvStrongs
            }
        }
        return selected
    }

    /** Shows the bible picker for the parallel bible. */
    private fun showBibleSelector() {
        // The current parallel name is passed to the dialog. The choice, possibly null, goes to
        // onBibleSelected.
        val currentBibleName = if (bible != null) bible!!.name else null
        BibleVersionDialogs.showDownloadDialog(this, false, currentBibleName) { bible ->
            onBibleSelected(this@MainActivity, bible)
        }
    }

    /** Syncs the audio player's playlist from the current navigation position. */
    private fun updateAudioPlaylist() {
        if (audioPlayer != null) {
            audioPlayer!!.setMediaList(navigator.getMediaList())
            audioPlayer!!.currentIndex = navigator.getChapter() - 1
            findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility = View.VISIBLE
        }
    }

    /** Returns the color for the given color resource id.
     */
    private fun resolveColor(background: Int): Int =
        ContextCompat.getColor(this, background)

    /** Returns true if a position along the slider axis is within the edge zone
     * (i.e. near the very left/right or top/bottom edge of the slider). */
    private fun isEdgeSwipe(rawPosition: Float): Boolean =
        when (splitHandle?.orientation) {
            // Side by side, the edge zone is 6% of the span at each end; stacked or with no handle
            // it is 3%. Example: 0.95 counts as an edge side by side but not when stacked.
            TouchSliderView.SliderOrientation.horizontal -> rawPosition < 0.06 || rawPosition > 0.94
            else -> rawPosition < 0.03 || rawPosition > 0.97
        }

    private fun closeTocMenu() {
        tocSlidder.toggle()
        App.instance.adHelper.recordAction()
    }

    /**
     * Re-synchronizes the book and chapter lists and the tab after copying [navigator]
     * into the active navigator.
     */
    private fun refreshNavigatorViews() {
        // Copies the reading position into the TOC navigator, reselects both lists and scrolls
        // them: the book list to the book index, and the chapter list to chapter - 1 because
        // chapters count from 1. It runs from navigatorRefreshMessage and when the sliding menu
        // closes.
        activeNavigator!!.copyFrom(navigator)
        bookAdapter?.selectCurrentPosition()
        chapterAdapter?.selectCurrentPosition()
        updateTabSelection(activeNavigator!!)
        if (bookList != null) bookList!!.scrollToPosition(activeNavigator!!.getBookIndex())
        if (chapterList != null) chapterList!!.scrollToPosition(activeNavigator!!.getChapter() - 1)
    }

    /** Navigates to the saved-notes activity. */
    private fun openNotes() {
        App.instance.adHelper.recordAction()
        val i: Intent = Intent(getApplicationContext(), NoteVieweActivity::class.java)
        startActivity(i)
    }

    /** Shows the bible picker for the main bible. */
    private fun showCurrentBibleSelector() {
        // The choice goes to handleBibleSelected, which sets it on the navigator and reloads the
        // chapter.
        val currentBibleName = navigator.getBible()?.name
        BibleVersionDialogs.showDownloadDialog(this, false, currentBibleName) { selected ->
            handleBibleSelected(
                selected
            )
        }
    }

    private fun tintIcons(settings: Skin = App.skin) {
        // Icons take the bar text color, and image buttons take the muted text color. Image tints
        // are applied 600 ms later, and the whole method runs 400 ms after the menu is inflated.
        val iconColor = settings.barTextColor
        val textColorMuted = settings.textColorMuted

        versionNameView?.let { tv ->
            for (drawable in TextViewCompat.getCompoundDrawablesRelative(tv)) {
                DimensionUtils.tint(drawable, iconColor)
            }
        }

        val bottom_title = findViewById<TextView>(R.id.bottom_title)

        for (drawable in TextViewCompat.getCompoundDrawablesRelative(bottom_title)) {
            DimensionUtils.tint(drawable, iconColor)
        }

        // Tint ImageViews (delayed until the views have been laid out)
        cover_iv?.apply {
            postDelayed({
                setColorFilter(textColorMuted, PorterDuff.Mode.SRC_ATOP)
                // Clearing imageTintList leaves the color filter as the only tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imageTintList = null
            }, 600)
        }
        logo_iv?.apply {
            postDelayed({
                setColorFilter(textColorMuted, PorterDuff.Mode.SRC_ATOP)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imageTintList = null
            }, 600)
        }

        // Buttons (Play, Search)
        val playAudioBtn = findViewById<ImageButton?>(R.id.playAudio)
        playAudioBtn?.postDelayed({
            playAudioBtn.setColorFilter(textColorMuted, PorterDuff.Mode.SRC_ATOP)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) playAudioBtn.imageTintList = null
        }, 600)
        findViewById<ImageButton?>(R.id.go_search_btn)?.apply {
            postDelayed({
                setColorFilter(textColorMuted, PorterDuff.Mode.SRC_ATOP)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imageTintList = null
            }, 600)
        }

        // Toolbar & Overflow Menu
        title_bar?.let { toolbar ->
            // Force tint on the Overflow Icon and Navigation Icon
            DimensionUtils.tint(toolbar.overflowIcon, iconColor)
            DimensionUtils.tint(toolbar.navigationIcon, iconColor)

            // Force tint on the menu items (Search, Split, etc.)
            toolbar.menu.let { menu ->
                menu.findItem(R.id.action_split)?.icon?.let {
                    DimensionUtils.tint(it, iconColor)
                    toolbar.invalidateDrawable(it)
                }

                menu.findItem(R.id.action_search)?.icon?.let { searchIcon ->
                    DimensionUtils.tint(searchIcon, iconColor)
                    toolbar.invalidateDrawable(searchIcon)
                }

                menu.findItem(R.id.menu_recent)?.icon?.let { it ->
                    DimensionUtils.tint(it, iconColor)
                    toolbar.invalidateDrawable(it)
                }

                menu.findItem(R.id.manage_bibles)?.icon?.let { it ->
                    DimensionUtils.tint(it, iconColor)
                    toolbar.invalidateDrawable(it)
                }
            }
        }

        // Bottom Navigation
        bottomNav?.let { nav ->
            // Use luminance to decide if we should use white or black for text/icons
            val lum = ColorUtils.calculateLuminance(VerseUtils.brightenColor(App.skin, 35))
            // Luminance runs from 0 for black to 1 for white. A brightened bar color at or below
            // 0.4 counts as dark and gets white items; anything brighter gets black.
            val itemTextColor = if (lum <= 0.4) Color.WHITE else Color.BLACK
            nav.itemTextColor = ColorStateList.valueOf(itemTextColor)
            nav.itemIconTintList = ColorStateList.valueOf(itemTextColor)
        }

        // Bible Version Name
        versionNameView?.let {
            // The version name uses the bar text color shaded by 0.9.
            val versionColor = BibleConverter.shade(iconColor, 0.9f)
            it.textColor = versionColor
        }

    }

    private fun showPreviousChapter() {
        navigator.previousChapter()
    }

    /**
     * Returns the first selected verse of the primary pane, otherwise that of the secondary pane,
     * and null when neither has a selection. onCurrentVerseClick and openImageCreator take the
     * verse from here.
     */
    private fun findCurrentVerse(): Verse?
        {
            if (primaryAdapter?.getSelectedCount() != 0) {
                return primaryAdapter!!.getFirstSelectedVerse()
            }
            if (secondaryAdapter?.getSelectedCount() != 0) {
                return secondaryAdapter!!.getFirstSelectedVerse()
            }
            return null
        }

    private fun openImageCreator() {
        App.instance.adHelper.recordAction()
        // Nothing opens without a selected verse. The verse reaches the image screen through
        // App.setLastVerse.
        val v: Verse? = findCurrentVerse()

        if (v != null) {
            App.instance.setLastVerse(v)

            val intent = Intent(this, ImageCreaterActivity::class.java)
            startActivity(intent)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadInitialBible() {
        val p = prefs
        if (p == null) return
        // onPause writes PREF_LAST_VERSE as the first visible row, at least 1, so 0 means nothing
        // was saved and no scroll is scheduled.
        val scroll = p.getInt(App.PREF_LAST_VERSE, 0)

        // refreshBibleView retargets the TOC and labels. notifyListeners(false, true, 0) then
        // reaches the navigator listener, which loads the chapter.
        refreshBibleView(true)
        navigator.notifyListeners(false, true, 0)

        if (scroll > 0) {
            // Scroll once the list has been laid out
            leftRecycler.postDelayed({ scrollToVerse(scroll, runDelayed = true) }, 400)
        }
    }

    private fun handleIntentExtras() {
        // The widget sends its position inside a "bundle" extra. Without the bundle or its array,
        // the last saved position is loaded instead.
        val b = intent.getBundleExtra("bundle")
        val extras = b?.getIntArray(EXTRA_WIDGET_BUNDLE)

        if (b != null && extras != null) {
            // The array must hold at least four entries, read as part, book, chapter and verse.
            navigator.setPosition(extras[0], extras[1], extras[2], extras[3])
            updateBibleLabels()
            val target = intent.getStringExtra(EXTRA_KEY)
            if (target != null) {
                // The lookup waits 200 ms, after the chapter load has been started.
                leftRecycler.postDelayed({
                    var index = if (primaryAdapter != null) primaryAdapter!!.findVerseIndex(target) + 1 else 0
                    // findVerseIndex gives the 0-based row, or -1 or less when the key is not
                    // found, so the key is then read as a plain verse number; "12" gives 12, and a
                    // non-numeric key gives 0.
                    if (index <= 0) index = target.toIntOrNull() ?: 0
                    scrollToVerse(index, leftRecycler, primaryAdapter, true)
                }, 200)
            }
        } else {
            loadInitialBible()
        }
    }

    private fun saveNavigatorState() {
        val p = prefs
        if (p == null) return

        // Uses a fresh editor rather than prefsEditor. The position is stored as book, part,
        // chapter and bible name, with the default bible name when no bible is set.
        p.edit()?.let { ed ->
            ed.putInt(App.PREF_LAST_BOOK, navigator.getBookIndex())
            ed.putInt(App.PREF_LAST_PART, navigator.getPartIndex())
            ed.putInt(App.PREF_LAST_CHAPTER, navigator.getChapter())
            ed.putString(
                App.PREF_LAST_BIBLE,
                navigator.getBible()?.name ?: getString(R.string.default_bible)
            )
            ed.apply()
        }
    }

    private fun refreshBibleView(clear: Boolean = false, clean: Boolean = false) {
        // Labels are refreshed even when the method returns early below.
        updateBibleLabels()
        // This returns after the bible labels are refreshed but before any view changes; it checks the
        // field bible, not navigator.getBible().
        if (clean && bible == null) return

        val b = navigator.getBible() ?: return
        // Retargets the TOC navigator and redraws both lists for the new bible.
        tocNavigatorCopy?.setBible(b)
        chapterAdapterCopy?.notifyDataSetChanged()
        bookAdapter?.notifyDataSetChanged()
        val parts = b.parts

        // Part titles
        titleView?.let { if (parts.size > 1) it.text = parts[1].name }
        // Part 0 labels easyNavLabel and part 1 labels titleView; a bible with fewer parts leaves
        // the old text in place.
        easyNavLabel?.let { if (parts.size > 0) it.text = parts[0].name }
        // The third tab is shown only for a bible with a non-empty third part.
        apButton?.let { tv ->
            if (parts.size > 2 && parts[2].books.isNotEmpty()) {
                tv.text = parts[2].name
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }

        // When audio is available, the player stops and takes the new bible's playlist at chapter
        // - 1; otherwise it only stops.
        navigator.refreshMedia()
        if (updateAudioState()) {
            audioPlayer?.let {
                it.stop()
                it.setMediaList(navigator.getMediaList())
                it.currentIndex = navigator.getChapter() - 1
            }
        } else {
            audioPlayer?.let {
                it.stop()
            }
        }

        geezKeyboard?.let {
            // Ge'ez bibles attach the keyboard to the search box and pass false to
            // toggleSoftKeyboard, which hides the system keyboard and shows the Ge'ez one. Other
            // bibles detach it and do the reverse.
            if (AudioHelper.helper.isAmharicBible(b)) {
                val searchView = findViewById<EditText>(R.id.search_ET)
                it.attachTo(
                    searchView,
                    getString(R.string.search),
                    true
                )

                toggleSoftKeyboard(false)

            } else {
                it.attachTo(null, null, false)
                toggleSoftKeyboard(true)
            }

        }

    }

    /**
     * The header image and audio restart messages are not removed, so a queued one still runs.
     */
    private fun cancelPendingMessages() {
        // Called from onPause. Removing the screen-off message goes with the allowScreenOff call
        // there, and onResume posts a new one.
        handler.removeCallbacks(deferredRunnable)
        handler.removeMessages(screenOffMessage)
        handler.removeMessages(hideAudioMessage)
        handler.removeMessages(navigatorRefreshMessage)
    }

    private fun collapseBottomSheet() {
        // A bible that is not unlocked runs SelectedVersesLoader on both panes. Otherwise,
        // including with no bible, only the primary selection is refreshed. Hiding the sheet then
        // lets the sheet callback clear both selections.
        val b = navigator.getBible()
        if (b != null && !b.unlocked) {
            loadPane(primaryAdapter)
            loadPane(secondaryAdapter)
        } else {
            primaryAdapter?.refreshSelection()
        }
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun resetNavigator() {
        navigator.reset()
    }

    private fun showRestartDialog() {
        // The dialog cannot be dismissed; its only way forward is a full process restart, after
        // which the removed preferences take their defaults.
        MaterialDialog.Builder(this)
            .title("FIX Complete")
            .content("The app must be restarted now!")
            .cancelable(false)
            .positiveText("Restart App")
            .onPositive { dialog, _ ->
                dialog.dismiss()
                // Restart the app process fully
                ProcessPhoenix.triggerRebirth(App.instance)
            }.show()
    }

    private fun loadPane(adapter: VerseAdapter?) {
        // Run the pane's work in the background
        if (adapter != null) {
            doAsync(task = SelectedVersesLoader(adapter, this))
        }
    }

    /**
     * Runs on every global layout of splitRoot and when the window gains focus. In fullscreen both
     * bars slide away in 100 ms and the body loses its top margin; otherwise the margin equals the
     * app bar height.
     */
    private fun adjustAppBarLayout() {
        // 1. Slide the BottomNav and AppBar out of view
        if (active) {
            bottomNav?.animate()?.translationY(bottomNav!!.height.toFloat())?.setDuration(100)
            findViewById<AppBarLayout>(R.id.app_bar).animate()?.translationY((-findViewById<AppBarLayout>(R.id.app_bar).height).toFloat())?.setDuration(100)
        } else if (findViewById<AppBarLayout>(R.id.app_bar).translationY != 0f) {
            // Fullscreen has ended while the app bar is still away: both bars slide back.
            bottomNav?.animate()?.translationY(0f)?.setDuration(100)
            findViewById<AppBarLayout>(R.id.app_bar).animate()?.translationY(0f)?.setDuration(100)
        }

        // 2. Adjust Margins for Body Linear
        val body_linear = findViewById<LinearLayout>(R.id.body_linear)
        val lp = body_linear.layoutParams
        if (lp != null) {
            val lp2 = lp as CoordinatorLayout.LayoutParams
            if (active) {
                // Margins are only written when they differ. This runs from a global layout
                // listener, and an unconditional requestLayout would schedule another layout pass
                // each time.
                if (lp2.topMargin != 0) {
                    lp2.topMargin = 0
                    body_linear.layoutParams = lp2
                    body_linear.requestLayout()
                }
            } else {
                if (lp2.topMargin != findViewById<AppBarLayout>(R.id.app_bar).height) {
                    lp2.topMargin = findViewById<AppBarLayout>(R.id.app_bar).height
                    body_linear.layoutParams = lp2
                    body_linear.requestLayout()
                }
            }
        }

        // 3. Adjust AppBar Elevation (3dp while hidden, none otherwise)
        val elevationPx = if (active) {
            dpToPx(resources, 3f).toFloat()
        } else {
            0f
        }
        ViewCompat.setElevation(findViewById<AppBarLayout>(R.id.app_bar), elevationPx)
    }

    private fun handleBibleSelected(b: Bible?) {
        // The bible is set first because refreshBibleView reads navigator.getBible().
        navigator.setBible(b)
        refreshBibleView(false)
        // The chapter is reloaded from the new bible, as loadInitialBible does.
        navigator.notifyListeners(false, true, 0)
    }

    private fun finishOnDialogClick(dialog: MaterialDialog, which: DialogAction) {
        finish()
    }

    private fun importBibleFile(chosen: FileChooserResult, activity: MainActivity, progressDialog: MaterialDialog) {
        // Runs on a worker thread from onActivityResult. The import itself happens here, and only
        // the dialog and snackbar are posted to the UI thread; the snackbar's Open action opens
        // the main bible picker.
        VersionsActivity.importBible(File(chosen.path), activity)

        UiThreads.runOnUi {
            progressDialog.dismiss()
            Snackbar.make(activity.getSplitRoot(), "Finished importing... ", Snackbar.LENGTH_LONG).setAction("Open") { v: View? ->
                activity.showCurrentBibleSelector()
            }.show()
        }
    }

    // Shows the audio controls when the bible and the current part have audio.
    private fun updateAudioState(): Boolean {
        // Audio is offered only when the bible's hasPassword() is true and the current part is
        // selected. Otherwise the button, progress ring and panel are hidden and false is
        // returned. Callers use the result to decide whether to load a playlist.
        if (navigator.getBible()?.hasPassword() == true) {
            val part = navigator.getCurrentPart()
            if (part != null && part.selected) {
                findViewById<ImageButton>(R.id.playAudio).visibility = View.VISIBLE
                findViewById<CircleBarView>(R.id.audio_progress_circular).visibility = View.VISIBLE
                refreshDownloadState()
                return true
            }
        }
        findViewById<ImageButton>(R.id.playAudio).visibility = View.GONE
        findViewById<CircleBarView>(R.id.audio_progress_circular).visibility = View.GONE
        findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility = View.GONE
        return false
    }

    private fun resetSettings() {
        // An indeterminate, non-cancelable progress dialog covers the 1.5 s wait and the
        // background removal.
        val dialog = MaterialDialog.Builder(this).title("Processing....").progress(true, 100).cancelable(false).build()
        dialog.show()
        handler.postDelayed({
            BackgroundExecutor.runInBackground {
                // Only the font size, font, line spacing and skin are removed; highlights, notes
                // and other preferences stay.
                val editor = App.instance.pref.edit()
                editor.remove(App.PREF_FONT_SIZE)
                editor.remove(App.PREF_FONT)
                editor.remove(App.PREF_LINE_SPACE)
                editor.remove(App.PREF_CURRENT_SKIN)
                // apply() writes asynchronously.
                editor.apply()
                UiThreads.runOnUi {
                    dialog.dismiss()
                    showRestartDialog()
                }
            }
        }, 1500L)
    }

    // Shows whether the current chapter's audio is stored offline or streamed.
    private fun refreshDownloadState() {
        // The icon is first reset to the refresh placeholder with no tag. The tag always records
        // the icon resource now shown.
        val downloadAudio = R.id.download_audio
        findViewById<ImageView>(downloadAudio).clearColorFilter()
        findViewById<ImageView>(downloadAudio)
            .setImageResource(R.drawable.ic_action_refresh_small)
        findViewById<ImageView>(downloadAudio).setTag(R.id.id_attr_change_tag, null)
        BackgroundExecutor.runInBackground {
            // The lookup runs on a worker thread, synchronized on the media list, so no other
            // holder of that lock can change the list while it is read.
            synchronized(navigator.getMediaList()) {
                val data = navigator.getMediaList().firstOrNull()
                if (data != null) {
                    val mediaKey = data.groupKey
                    val mediaFlagKey = data.requestKey
                    val player = audioPlayer
                    if (player != null) {
                        var request: Request? = null
                        // The request comes from the player's current media if there is one,
                        // otherwise from the item for the current chapter. Chapter 3 uses index 2,
                        // and with a list of only two items there is none.
                        val currentRequest = player.currentMedia?.let { player.createRequest(it, false) }
                        if (currentRequest != null) {
                            request = currentRequest
                        } else if (navigator.getMediaList().size > navigator.getChapter() - 1) {
                            val item = navigator.getMediaList().getOrNull(navigator.getChapter() - 1)
                            if (item != null) {
                                request = player.createRequest(item, false)
                            }
                        }
                        if (request != null) {
                            try {
                                val req: Request = request
                                player.fetch.getDownload(req.id) { download ->
                                    UiThreads.runOnUi {
                                        // A finished download marks the chapter offline; otherwise
                                        // the state of the whole download group decides, through
                                        // showAudioGroupState.
                                        if (download?.status == Status.COMPLETED) {
                                            findViewById<ImageView>(downloadAudio)
                                                .setImageResource(R.drawable.ic_action_done_small)
                                            findViewById<ImageView>(downloadAudio)
                                                .setTag(R.id.id_attr_change_tag,
                                                    R.drawable.ic_action_done_small)
                                            findViewById<ImageView>(downloadAudio).clearColorFilter()
                                            findViewById<TextView>(R.id.download_status).text = "offline"
                                        } else {
                                            // Null keys are passed on as empty strings.
                                            player.fetch.getFetchGroup(req.groupId) { group ->
                                                showAudioGroupState(this, mediaKey ?: "", mediaFlagKey ?: "", group)
                                            }
                                        }
                                    }
                                }
                            } catch (e: FetchException) {
                                // When fetch throws, the chapter is shown as streamed: the
                                // download icon, with an orange tint when the parts preference
                                // equals 1 or the offline flag is set.
                                findViewById<ImageView>(downloadAudio)
                                    .setImageResource(R.drawable.ic_download_small)
                                findViewById<ImageView>(downloadAudio)
                                    .setTag(R.id.id_attr_change_tag,
                                        R.drawable.ic_download_small)
                                val localPrefs = prefs
                                if ((localPrefs?.getInt(mediaKey, 2) ?: 2) == 1 || App.instance.pref.getBoolean(mediaFlagKey, false)) {
                                    findViewById<ImageView>(downloadAudio)
                                        .setColorFilter(ContextCompat.getColor(App.instance,
                                            R.color.md_deep_orange_700), PorterDuff.Mode.SRC_IN)
                                } else {
                                    findViewById<ImageView>(downloadAudio).clearColorFilter()
                                }
                                findViewById<TextView>(R.id.download_status).text = "streaming online"
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openVerse(verse: Int) {
        scrollToVerse(verse.toString(), true)
    }

    private fun loadChapterVerses(verse: Int, scrollToTop: Boolean) {
        // Runs on a background thread from loadChapter and reads the main bible with the same two
        // loaders as loadVersesAsync. The result is posted to the UI thread.
        val isProtected = navigator.getBible()?.isPasswordRequired() ?: false
        val verses = if (isProtected) {
            buildVerseList(navigator.getBible())
        } else {
            readBibleVerses(navigator.getBible())
        }
        UiThreads.runOnUi { showChapterVerses(verses, isProtected, verse, scrollToTop) }
    }

    private fun showChapterVerses(verses: ArrayList<Verse>, isProtected: Boolean, verse: Int, scrollToTop: Boolean) {
        val adapter = primaryAdapter
        if (adapter != null) {
            val unlocked = navigator.getBible()?.unlocked == true
            val hasStore = navigator.getBible()?.store != null
            // Protected bibles pass a position code for the chapter with verse 0; plain bibles
            // pass 0.
            val position = if (isProtected) {
                AriCodec.encode(navigator.getBookIndex(), navigator.getChapter(), 0)
            } else {
                0
            }
            adapter.setVerses(verses, unlocked, hasStore, position, navigator.getBible())
        }
        // A target verse is scrolled to 150 ms later, after setVerses. Without one, scrollToTop
        // sends the list to row 0.
        if (verse > 0) {
            leftRecycler.postDelayed({ scrollToVerse(verse.toString(), true) }, 150L)
        } else if (scrollToTop) {
            leftRecycler.scrollToPosition(0)
        }
        val book = navigator.getCurrentBook()
        if (book != null) {
            // Titles read "name  chapter" with two spaces, for example "Genesis  3"; the top title
            // uses the display name.
            bottomTitle?.text = StringBuilder().append(book.name).append("  ").append(navigator.getChapter()).toString()
            topTitle?.text = StringBuilder().append(book.displayName).append("  ").append(navigator.getChapter()).toString()
        }
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        updateBibleLabels()
        // A pending restart is dropped first, so only the decision below can schedule one.
        handler.removeMessages(audioRestartMessage)
        if (updateAudioState()) {
            val player = audioPlayer
            if (player != null) {
                // An idle player gets the playlist for the new chapter without playing. A player
                // that is playing another chapter is stopped and replayed 300 ms later through
                // audioRestartMessage, which plays only while App.isAudioPlaying is set. Without
                // audio, the global playing flag is cleared.
                if (!player.isPlaying() && !App.isAudioPlaying) {
                    if (navigator.getBible()?.hasPassword() == true) {
                        player.setMediaList(navigator.getMediaList())
                        player.currentIndex = navigator.getChapter() - 1
                    }
                } else {
                    if (player.currentIndex != navigator.getChapter() - 1) {
                        player.stop()
                        handler.sendEmptyMessageDelayed(audioRestartMessage, 300L)
                    }
                }
            }
            refreshDownloadState()
        } else {
            App.isAudioPlaying = false
        }
    }

    private fun handleIntent(intent: Intent): Boolean {
        // The from-widget flag wins over any VIEW data in the same intent.
        if (intent.getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
            handleIntentExtras()
            return true
        }
        val action = intent.action
        val data = intent.data
        // A VIEW link's last path segment must be a whole number, read as a position code.
        // navigateToAri moves the navigator, and the verse part becomes the scroll target. A
        // non-numeric segment returns false, so onCreate loads the saved position instead.
        if ("android.intent.action.VIEW" == action && data != null) {
            val lastPathSegment = data.lastPathSegment
            if (lastPathSegment != null) {
                val verse = lastPathSegment.toIntOrNull()?.let { ari -> navigateToAri(ari); AriCodec.verse(ari) } ?: -1
                if (verse == -1) {
                    return false
                }
                leftRecycler.postDelayed({
                    val found = primaryAdapter?.findVerseIndex(verse.toString()) ?: -1
                    // As in scrollToItem, a label found at row r scrolls with r + 1; otherwise the
                    // verse number itself is used.
                    scrollToVerse(if (found > -1) found + 1 else verse, leftRecycler, primaryAdapter, true)
                }, 200L)
                return true
            }
        }
        return false
    }

    // Walks the user through the main controls once; the stored flag keeps it from showing again.
    private fun showTutorial() {
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        // The done flag is written before the tour starts, so a cancelled tour is not offered
        // again.
        prefsEditor?.putBoolean(App.PREF_TUTORIAL_DONE, true)
        prefsEditor?.apply()
        val display = windowManager.defaultDisplay
        val actionbarIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_action_book)
        val searchIcon = ContextCompat.getDrawable(
            this, R.drawable.ic_action_search
        )
        // Target rectangles are three times an icon's intrinsic size. left is moved to half the
        // screen width and 68 dp down, searchRect to 85 dp from the right edge and 5 dp down, and
        // right stays at the top-left origin.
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

        left.offset(
            p.x / 2,
            dpToPx(resources, 68f)
        )

        searchRect.offset(
            p.x - dpToPx(resources, 85f),
            dpToPx(resources, 5f)
        )
        // Targets run in list order, with ids 1, 3, 4, 5, 6, 7, 10, 9 and 8. onSequenceStep uses
        // the ids to prepare the screen for the next target.
        val sequence = TapTargetSequence(this).targets(
            TapTarget.forView(
                fakeSpinner,
                getString(R.string.tut_change_bible),
                ""
            )
                .outerCircleAlpha(1f)
                .outerCircleColor(R.color.md_deep_orange_600)
                .transparentTarget(true)
                .targetCircleColor(R.color.colorPrimary)
                .textColor(android.R.color.white).id(1),

        // navigation button
            TapTarget.forBounds(
                right,
                getString(R.string.tut_open_navigation),
                getString(R.string.tut_nav_swipe)
            )
                .outerCircleAlpha(1f)
                .outerCircleColor(R.color.md_deep_orange_600)
                .outerCircleAlpha(1f)
                .transparentTarget(false)
                .icon(actionbarIcon)
                .textColor(android.R.color.white).id(3),
            TapTarget.forView(
            easyNavLabel,
            getString(R.string.tut_easy_navigation),
            getString(R.string.tut_nav_description)
        )
            .outerCircleAlpha(1f)
            .outerCircleColor(R.color.md_deep_orange_600)
            .targetCircleColor(R.color.colorPrimary)
            .textColor(android.R.color.white).id(4),

            // click on verse
            TapTarget.forBounds(
                left,
                getString(R.string.tut_click_verse),
                getString(R.string.tut_verse_actions_description)
            ).outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).outerCircleAlpha(1f).targetCircleColor(R.color.colorPrimary)
                .transparentTarget(true)
                .textColor(android.R.color.white).id(5),

            TapTarget.forView(
                bottomSheetView?.findViewById<View>(actionsButtonId),
                getString(R.string.tut_verse_actions),
                getString(R.string.tut_verse_actions_description)
            )
                .outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).outerCircleAlpha(1f).targetRadius(36)
                .targetCircleColor(R.color.colorPrimary)
                .transparentTarget(true)
                .textColor(android.R.color.white).id(6),

            TapTarget.forView(
                bottomSheetView?.findViewById<View>(R.id.image),
                getString(R.string.tut_word_image)
            )
                .outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).outerCircleAlpha(1f).targetRadius(36)
                .targetCircleColor(R.color.colorPrimary)
                .textColor(android.R.color.white).id(7),

                TapTarget.forView(
                    bottomSheetView?.findViewById<View>(strongsButtonId),
                    getString(R.string.tut_verse_strongs)
                )
                    .outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).outerCircleAlpha(1f).targetRadius(36)
                    .targetCircleColor(R.color.colorPrimary)
                    .transparentTarget(false)
                    .textColor(android.R.color.white).id(10),


            TapTarget.forView(
                    dropdownMenuView,
                    "Settings & More menu"
                )
                    .outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).outerCircleAlpha(1f).targetRadius(36)
                    .targetCircleColor(R.color.colorPrimary)
                    .textColor(android.R.color.white).id(9),

            TapTarget.forBounds(
            searchRect,
            getString(R.string.tut_search_the_bible),
            getString(R.string.tut_search_description)
        )
            .outerCircleAlpha(1f).outerCircleColor(R.color.md_deep_orange_600).targetCircleColor(R.color.colorPrimary)
            .transparentTarget(false)
                    .icon(searchIcon)
            .textColor(android.R.color.white).id(8))
        .listener(object : TapTargetSequence.Listener {
            override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {
                // id 5 selects row 3, whose selection callback expands the verse sheet for the
                // following targets. 6 flashes that row, 7 expands the sheet, and 10 collapses it
                // and toggles the split. 3 opens the menu, 4 returns to the content and scrolls to
                // verse 3, and 8 opens the search panel.
                if (lastTarget.id() == 5) {
                        getPrimaryAdapter()?.notifyDataSetChanged()
                        getPrimaryAdapter()?.toggleSelection(3, true)
                }
                else if (lastTarget.id() == 10) {
                    collapseBottomSheet()
                    toggleSplitView()
                }
                else if (lastTarget.id() == 6) {
                    getPrimaryAdapter()?.setFlashPosition(3)
                }
                else if (lastTarget.id() == 7)
                {
                    getBottomSheetBehavior()?.setState(BottomSheetBehavior.STATE_EXPANDED)
                } else if (lastTarget.id() == 3) {
                    tocSlidder.toggle()
                } else if (lastTarget.id() == 4) {
                    tocSlidder.showContent()
                    parallelList.postDelayed({
                        scrollToVerse(3)
                    }, 500)
                } else if (lastTarget.id() == 8) {
                        tocSlidder.showSecondaryMenu()
                        collapseBottomSheet()
                }
            }

            override fun onSequenceFinish() {

            }

            override fun onSequenceCanceled(lastTarget: TapTarget) {
            }});

    // With continueOnCancel(true), tapping outside a target moves on to the next one instead of
    // ending the tour.
    sequence.continueOnCancel(true);
    sequence.start();
}

    private fun scrollToVerse(
        verseNumber: Int,
        recyclerView: RecyclerView? = leftRecycler,
        adapter: VerseAdapter? = primaryAdapter,
        runDelayed: Boolean = false
    ) {
        // Clamp to the primary chapter's verse count before turning the number into an index.
        var targetVerse = verseNumber
        // The clamp always reads the primary chapter adapter, even when another adapter is passed
        // in. With 20 items, verse 25 becomes 20 and scrolls to position 19, the last row. With no
        // adapter, -1 is always < the verse, so the target becomes 0.
        if ((primaryAdapter?.itemCount ?: -1) < targetVerse) {
            targetVerse = primaryAdapter?.itemCount ?: 0
        }
        val lastIndex = targetVerse - 1
        val last = if (lastIndex >= 0) lastIndex else 0

        // An IllegalArgumentException from the scroll is printed, and the delayed flash is then
        // skipped.
        try {
            smoothScroller.targetPosition = last
            if (recyclerView != null) {
                recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
                // With runDelayed, the verse is flashed 300 ms later through scrollPanelTo, which
                // marks row targetVerse - 1 in the given adapter.
                if (runDelayed) {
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

    /**
     * Adds the compare row for one bible. The verse is looked up by the position code
     * selectedVerseNo, rendered at the primary pane's font size and added on the UI thread. Its
     * delete button removes the row and the bible's saved name. A bible without that verse adds
     * nothing.
     */
    fun addVerseRows(
        compareBible: Bible?,
        compareSetLabel: MutableList<String>,
        compareContainerLayout: LinearLayout, selectedVerseNo: Int,
        inflater: LayoutInflater
    ) {
        if (compareBible != null) {
            if (compareBible.isPasswordRequired()) {
                persistBible(compareBible)
            }
            val verse = VerseUtils.findVerseByNumber(
                compareBible, selectedVerseNo,
                navigator, compareBible.isPasswordRequired(), false
            )

            if (verse != null) {
                val compareVerseLayout = inflater.inflate(R.layout.compare_single_verse_layout, null)
                BibleConverter.showVerse(
                    compareVerseLayout.findViewById(R.id.verse),
                    verse, false,
                    compareVerseLayout.findViewById(R.id.main_title),
                    null, primaryAdapter?.fontSize ?: 16f
                )

                runOnUiThread {
                    addOtherView(
                        compareContainerLayout,
                        compareVerseLayout
                    )
                }

                // The layout must contain a delete button.
                val closeBtnView = compareVerseLayout.findViewById<View>(R.id.delete_btn)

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
        // Runs when the search menu opens and before each search.
        val searchInput = findCachedView(R.id.search_ET) as EditText?

        if (searchInput != null) {
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The system keyboard is hidden 500 ms later, and the Ge'ez keyboard at once.
            searchInput.postDelayed({
                hideKeyboard(im, searchInput)
            }, 500)

            geezKeyboard?.visibility = View.GONE
        }
    }

    /**
     * Loads or scrolls the parallel pane. fromOnCreate receives the navigated flag that the
     * navigator listener passes.
     */
    private fun showCurrentVerse(
        forceScroll: Boolean,
        fromOnCreate: Boolean,
        verseNumberToScroll: Int
    ) {
        if (bible == null) {
            return
        } else if (bible!!.parts.size <= navigator.getPartIndex() || bible!!.parts[navigator.getPartIndex()].books.size == 0) {
                // When the parallel bible lacks the current part, a single placeholder row names
                // the bible and the missing part.
                secondaryAdapter?.setVerses(
                    arrayListOf(
                        Verse(
                            "", "📖 \"" + bible!!.name + "\" doesn't contain \"" +
                                    navigator.getCurrentPart()?.name + "\"", 1, false, 0, navigator.getPartIndex(), "", ""
                        )
                    )
                )

            return
        } else if (fromOnCreate || (secondaryAdapter?.itemCount ?: 0) <= 1) {
            // A fresh navigation, or a pane with at most one row (empty, a placeholder or a lone
            // header), reloads in the background. Otherwise only a scroll to the verse is
            // scheduled, 150 ms later.
            BackgroundExecutor.runInBackground {

                loadVersesAsync(
                    this@MainActivity, forceScroll
                )

            }
        } else if (verseNumberToScroll > 0) {
            leftRecycler.postDelayed({
                scrollToItem(this, verseNumberToScroll)
            }, 150)
        }

    }

    private fun showAudioGroupState(
        activity: MainActivity,
        keyDownloadedParts: String,
        keyOfflineMode: String,
        audioState: FetchGroup
    ) {

        // The chapter counts as offline only when the group has downloads and all of them have
        // completed. 10 of 10 is offline; 9 of 10, or an empty group, is streaming.
        if (audioState.downloads.size > 0 && audioState.downloads.size == audioState.completedDownloads.size) {
            (activity.findCachedView(R.id.download_audio) as ImageView).setImageResource(R.drawable.ic_action_done_small)
            (activity.findCachedView(R.id.download_audio) as ImageView).setTag(
                R.id.id_attr_change_tag,
                R.drawable.ic_action_done_small
            )
            (activity.findCachedView(R.id.download_audio) as ImageView).clearColorFilter()
            (activity.findCachedView(
                R.id.download_status
            ) as TextView).text = "offline"

        } else {

            (activity.findCachedView(R.id.download_audio) as ImageView).setImageResource(R.drawable.ic_download_small)
            (activity.findCachedView(R.id.download_audio) as ImageView).setTag(
                R.id.id_attr_change_tag,
                R.drawable.ic_download_small
            )

            // The orange tint appears when the preference under keyDownloadedParts equals 1 (its
            // default is 2) or when the flag under keyOfflineMode is set.
            if ((activity.prefs?.getInt(keyDownloadedParts, 2) ?: 2) == 1 ||
                App.instance.pref.getBoolean(keyOfflineMode, false)
            ) {
                (activity.findCachedView(R.id.download_audio) as ImageView).setColorFilter(
                    ContextCompat.getColor(App.instance, R.color.md_deep_orange_700),
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                (activity.findCachedView(R.id.download_audio) as ImageView).clearColorFilter()
            }

            (activity.findCachedView(
                R.id.download_status
            ) as TextView).text = "streaming online"
        }
    }

    private fun clearIgnoreFlag() {
        // Only resets the search guard; finishStartup calls it.
        isBusy = false
    }

    /**
     * The request code is chapterRequestCode, so the result of this launch comes back to
     * onActivityResult under that code.
     */
    private fun openTitleScreen() {
        App.instance.adHelper.show()
        val i = Intent(this, TitleActivity::class.java)
        i.action = TitleActivity.chooseTitleAction()
        startActivityForResult(i, chapterRequestCode)
    }

    private fun openNote() {
        App.instance.adHelper.show()

        // Same pane order as findCurrentVerse. The sheet is hidden whether or not a note screen
        // opens.
        val v = if (primaryAdapter?.getSelectedCount() != 0) {
            primaryAdapter?.getFirstSelectedVerse()
        } else if (secondaryAdapter?.getSelectedCount() != 0) {
            // try another pane
            secondaryAdapter?.getFirstSelectedVerse()
        } else {
            null
        }

        // Some verse found in either of the two panes
        v?.let {
            val intent = Intent(applicationContext, NoteActivity::class.java)
            App.instance.setLastVerse(v)
            startActivity(intent)
        }

        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun updateRecents() {
        if(navigator.getBible() == null) {
            return
        }

        // A chapter already in the list moves to the front: [A, B, C] with C current becomes [C,
        // A, B]. A new chapter is inserted at the front with its first visible row. So index 0 is
        // the chapter just shown, which the recent sheet's listener relies on when it ignores
        // position 0.
        val firstOrNull = App.instance.recents.firstOrNull { it ->
            it.bibleName == navigator.getBible()?.name
                && it.bookIndex == navigator.getBookIndex()
                && it.partIndex == navigator.getPartIndex()
                && it.chapter == navigator.getChapter()
        }
        if (firstOrNull != null) {
            App.instance.recents.remove(firstOrNull)
            App.instance.recents.add(0, firstOrNull)
            adapter?.notifyDataSetChanged()
            return
        } else {
            val bible = navigator.getBible()
            bible?.let {
                App.instance.recents.add(
                    0, RecentData(
                        bible.name,
                        navigator.getCurrentBook()?.displayName ?: "",
                        (leftRecycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition(),
                        navigator.getChapter(),
                        navigator.getPartIndex(),
                        navigator.getBookIndex()
                    )
                )
            }
        }
        adapter?.notifyDataSetChanged()
    }

    private fun buildToolbar() {
        // Builds the verse-action strip: Strong's, compare, highlights, a transparent clear
        // swatch, then one swatch per highlight color.
        val color = intArrayOf(R.color.md_red_700A, R.color.md_deep_orange_A, R.color.md_amber_A, R.color.md_lime_A, R.color.md_green_A, R.color.md_teal_B, R.color.md_teal_A, R.color.md_red_700B, R.color.md_purple_A, R.color.md_light_blue_A, R.color.md_light_blue_B, R.color.md_indigo_A, R.color.md_brown_A)
        highlightColors = color
        val toolBar = findViewById<View>(R.id.colorContainer) as LinearLayout
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        param.leftMargin = dpToPx(this.resources, 8f)
        param.rightMargin = dpToPx(this.resources, 8f)
        param.gravity = Gravity.CENTER_VERTICAL

        val isCircle = resources.getBoolean(R.bool.color_circle)

        val sans = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

        val highlights = TextView(this)
        highlights.setBackgroundResource(R.drawable.ripple_bg)
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(highlights, 0, R.drawable.ic_advanced_highlight, 0, 0)
        highlights.setTextSize(11f)
        highlights.setTextColor(Color.BLACK)
        highlights.setText(R.string.highlights)
        highlights.setTypeface(sans)
        highlights.setOnClickListener{ onVerseActionClick(it) }
        highlights.isClickable = true

        footerText = TextView(this)
        footerText!!.setBackgroundResource(R.drawable.ripple_bg)
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(footerText!!, 0,
            R.drawable.ic_strongs_black_small,
            0, 0)
        footerText!!.setTextSize(11f)
        footerText!!.setTextColor(Color.BLACK)
        footerText!!.setText("Strong's")
        footerText!!.setTypeface(sans)
        footerText!!.setOnClickListener{ loadPane(primaryAdapter); loadPane(secondaryAdapter) }
        footerText?.isClickable = true
        // The Strong's button gets view id 8 (strongsButtonId) so it can be looked up later by id.
        footerText?.id = strongsButtonId

        val compare = TextView(this)
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(compare, 0, R.drawable.ic_compare, 0, 0)
        compare.setBackgroundResource(R.drawable.ripple_bg)
        compare.setTextSize(11f)
        compare.setTextColor(Color.BLACK)
        compare.setClickable(true)
        compare.setTypeface(sans)
        compare.setText(R.string.compare)
        compare.setOnClickListener{ onCurrentVerseClick(it) }

        val clearColor = ColorSwatchView(this, null)
        clearColor.setColor(Color.TRANSPARENT)
        clearColor.setBackgroundResource(R.drawable.ripple_bg)
        clearColor.setCircle(isCircle)

        // The transparent swatch goes through the same handler as the colors and passes a
        // transparent color to both panes.
        clearColor.setOnClickListener{
            onFirstColorClick(it)
        }

        clearColor.isClickable = true

        toolBar.addView(footerText, param)
        toolBar.addView(compare, param)
        toolBar.addView(highlights, param)
        toolBar.addView(clearColor, param)

        for ( i in highlightColors.indices) {
            val swatch = ColorSwatchView(this, null)
            swatch.setCircle(isCircle)
            // This compares resource ids, so the swatch whose color equals entry 1 gets
            // actionsButtonId for the tutorial.
            if (highlightColors[i] == highlightColors[1]) {
                swatch.id=actionsButtonId
            }
            swatch.setBackgroundResource(R.drawable.ripple_bg)
            swatch.setColor(ContextCompat.getColor(this, highlightColors[i]))
            swatch.setOnClickListener{
                onFirstColorClick(it)
            }
            swatch.isClickable = true
            toolBar.addView(swatch, param)
        }
    }

    // Marks the tab that belongs to the navigator's current part
    private fun updateTabSelection(navigator: Navigator) {
        titleView?.setSelected(navigator.getPartIndex() == 1)
        easyNavLabel?.setSelected(navigator.getPartIndex() == 0)
        apButton?.setSelected(navigator.getPartIndex() == 2)
    }

    private fun updateAudioUi(playState: Int) {
        // Maps each playback state to the play/pause icon, loading spinner, status text and ring.
        // Buffering shows a fixed 67 on a running ring; paused, stopped and playing copy the seek
        // bar's percent.
        if (playState == PlaybackState.STATE_NONE) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPlay()
            findViewById<CircleBarView>(R.id.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.audio_error).setText("Idle")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
        } else if (playState == PlaybackState.STATE_BUFFERING) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPause()
            findViewById<CircleBarView>(R.id.audio_loading_progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.audio_error).setText("Buffering")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(67F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(true)
        } else if (PlaybackState.STATE_ERROR == playState) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPlay()
            findViewById<CircleBarView>(R.id.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.audio_error).setText("Error:check connection")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else if (PlaybackState.STATE_PAUSED == playState || PlaybackState.STATE_STOPPED == playState) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPlay()
            findViewById<CircleBarView>(R.id.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.audio_error).setText("")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(
                findViewById<SeekBar>(
                    R.id.audio_play_progress
                ).progress.toFloat()
            )
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else if (PlaybackState.STATE_PLAYING == playState) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPause()
            findViewById<CircleBarView>(R.id.audio_loading_progress).visibility =
                View.INVISIBLE
            refreshDownloadState()
            findViewById<TextView>(R.id.audio_error).setText("playing...")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(
                findViewById<SeekBar>(
                    R.id.audio_play_progress
                ).progress.toFloat()
            )
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else {
            findViewById<TextView>(R.id.audio_error).setText("")
            val audio_progress_circular = R.id.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        }
    }

    private fun applyListPadding() {
        // Base padding is recycler_margin divided by 1.4, so a 14 px margin gives 10. Side by
        // side, the horizontal padding is a fifth of that, 2.
        val dp = this.resources.getDimension(R.dimen.recycler_margin) / 1.4f
        var padding =
            if (splitHandle != null && splitHandle!!.visibility == View.GONE) dp
            else (if(splitHandle?.orientation === TouchSliderView.SliderOrientation.horizontal) dp/5 else dp)

        // No bottom padding while the split handle is gone or the panes are split horizontally
        val noBottomPadding = (splitHandle != null && splitHandle!!.visibility == View.GONE)
                || splitHandle?.orientation === TouchSliderView.SliderOrientation.horizontal

        val horizontalPadding = padding.toInt()
        // Bottom padding goes on the bottom of leftRecycler and on the top of parallelList. It is 0
        // when the handle is gone or horizontal, and dp otherwise, including when splitHandle is
        // null.
        val bottomPadding = (if (noBottomPadding) {
            0f
        } else {
            dp
        }).toInt()

        leftRecycler.setPadding(
            horizontalPadding,  // left
            0,                  // top
            horizontalPadding,  // right
            bottomPadding       // bottom
        )

        parallelList.setPadding(
            horizontalPadding,
            bottomPadding,
            horizontalPadding,
            0
        )
    }

    private fun onVersesLoaded(verses: ArrayList<Verse>, keepPosition: Boolean, scrollToTop: Boolean) {
        // Fills the parallel pane. With keepPosition, the primary pane's first visible row is
        // passed so the panes line up; an empty list's -1 is raised to 0.
        secondaryAdapter?.setVerses(
            verses,
            false,
            keepPosition,
            if (keepPosition) (leftRecycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition().coerceAtLeast(0) else 0,
            bible
        )
        if (scrollToTop) {
            parallelList.scrollToPosition(0)
        }
    }

    private fun selectPosition(adapter: VerseAdapter?, position: Int) {
        adapter?.setFlashPosition(position)
    }

    @SuppressLint("SetTextI18n")
    private fun setScopeChipText(text: String) {
        scopeChip?.text = text
    }

    private fun showTutorialNotice() {
        // Offered only until the tutorial flag is set, and the flag is set as soon as the notice
        // shows, so choosing Close also ends it.
        if (prefs != null && !prefs!!.getBoolean(App.PREF_TUTORIAL_DONE, false)) {
            val dialog = MaterialDialog.Builder(this)
            val color = if (App.skin.isLightTheme) R.color.md_grey_100 else R.color.md_grey_800
            dialog.backgroundColor(resolveColor(color))
                .contentColor(App.skin.textColor)
                .content(R.string.show_app_tutorial_notice, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.close)
                .onPositive { _, _ -> showTutorial() }
                .show()
            prefsEditor?.putBoolean(App.PREF_TUTORIAL_DONE, true)?.apply()

        }
    }

    private fun onVerseActionClick(view: View?) {
        // The first adapter with a selection provides the verse
        if (primaryAdapter?.getSelectedCount() != 0) {
            primaryAdapter!!.getFirstSelectedVerse()?.let { showSubVerseHighlightDialog(it, primaryAdapter) }
        } else if (secondaryAdapter?.getSelectedCount() != 0) {
            secondaryAdapter!!.getFirstSelectedVerse()?.let { showSubVerseHighlightDialog(it, secondaryAdapter) }
        }
        // The sheet is hidden after the highlight dialog opens, and also when no verse was
        // selected.
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun onColorPicked(circle: ColorSwatchView) {
        // Both panes receive the swatch color; the clear swatch passes a transparent one.
        primaryAdapter?.clearSelection(circle.mainColor)
        secondaryAdapter?.clearSelection(circle.mainColor)
    }

    private fun setSearchModeLabel() {
        searchTypeChip?.text = when (matchMode) {
            MatchMode.ANY -> getString(R.string.any_words)
            MatchMode.WHOLE -> getString(R.string.all_words)
            else -> getString(R.string.exact_word)
        }
    }

    private fun loadHeaderImage() {
        try {
            val imageView = findViewById<KenBurnsView>(R.id.kenburns_view)
            val logoRes = R.drawable.nav_header

            // RGB_565 uses 2 bytes a pixel against 4 for ARGB_8888, and fit() scales the image to
            // the view. If decoding runs out of memory, a plain color is shown instead.
            Picasso.get().load(logoRes).config(Bitmap.Config.RGB_565).fit().centerCrop()
                .into(imageView)

        } catch (e: OutOfMemoryError) {
            val imageView = findViewById<KenBurnsView>(R.id.kenburns_view)
            imageView.setImageResource(R.color.md_blue_grey_400)
            e.printStackTrace()
        }
    }

    private fun updateCloseSplitHint(proportion: Float) {
        // Visibility changes, with a 160 ms fade, only when it differs from what isEdgeSwipe asks
        // for: 0.5 hides the hint, and 0.03 shows it.
        closeSplit ?: return
        val nearEdge = isEdgeSwipe(proportion)
        if (nearEdge && closeSplit!!.visibility == View.VISIBLE) return
        if (!nearEdge && closeSplit!!.visibility == View.GONE) return
        val transition = TransitionSet()
            .addTransition(Fade())
            .setDuration(160L)
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .setInterpolator(AccelerateDecelerateInterpolator())
        TransitionManager.beginDelayedTransition(
            findViewById<View>(R.id.transition_layout) as FrameLayout,
            transition
        )
        closeSplit!!.visibility = if (nearEdge) View.VISIBLE else View.GONE
    }

    private fun applyFontSettings() {
        // Defaults are size 16 and spacing 1. The font follows App.currentFont; side lists and
        // search results use max(16, size - 1).
        val fontSize = prefs?.getInt(App.PREF_FONT_SIZE, 16)
        val lineSpacing = prefs?.getFloat(App.PREF_LINE_SPACE, 1f)

        // A full restyle: the settings sheet's bars have already set the adapters' size and spacing.
        primaryAdapter?.apply {
            applyStyle(
                fontSize!!.toFloat(), App.instance.getTypefaceByName(App.currentFont),
                lineSpacing!!, true
            )
        }
        secondaryAdapter?.apply {
            applyStyle(
                fontSize!!.toFloat(), App.instance.getTypefaceByName(App.currentFont),
                lineSpacing!!, true
            )
        }

        searchResultsAdapter?.apply {
            setTextSize(Math.max(16f, fontSize!! - 1f))
        }
        bookAdapter?.apply {
            setTypeface(App.instance.getTypefaceByName(App.currentFont))
            setTextSize(Math.max(16f, fontSize!! - 1f))
        }
        chapterAdapter?.apply {
            setTypeface(App.instance.getTypefaceByName(App.currentFont))
            setTextSize(Math.max(16f, fontSize!! - 1f))
        }
        titleView?.typeface = App.instance.getTypefaceByName(App.currentFont)
        fakeBook?.typeface = App.instance.getTypefaceByName(App.currentFont)
        apButton?.typeface = App.instance.getTypefaceByName(App.currentFont)
    }

    private fun onCurrentVerseClick(view: View?) {
        // Hides the sheet and opens the comparison for the first selected verse; with none
        // selected, nothing happens.
        val verse = findCurrentVerse()
        if (verse != null) {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
            showCompareDialog(verse)
        }
    }

    private fun onHeaderPosted() {
        loadHeaderImage()
    }

    private fun onFirstColorClick(view: View?) {
        // Swatch clicks pass the swatch on; the views wired to this handler are ColorSwatchViews.
        onColorPicked(view as ColorSwatchView)
    }

    private fun applySkin(skin: Skin) {
        // App.skin is set first because the later steps, including the adapters' restyle, read it.
        App.skin = skin
        if (!App.skin.isLightTheme) {
            contentBackground?.setBackgroundResource(0)
            tocView?.setBackgroundResource(0)
            // The side menu lies over the cleared content, so it takes the dark skin's shade as
            // the light branch gives it the light one.
            tocSlidder.setBackgroundColor(VerseUtils.brightenColor(skin, 10))
        } else {
            tocSlidder.setBackgroundColor(VerseUtils.brightenColor(skin, 10))
            findViewById<View>(android.R.id.content)
                .setBackgroundResource(skin.background)
        }

        resultCountText?.let { TextViewUtil.tintText(it, Color.WHITE) }
        resultCountText?.setShadowLayer(
            2f, 0.5f, 0.5f,
            App.skin.textColor
        )
        titleView?.let { TextViewUtil.tintText(it, skin.textColor) }
        fakeBook?.let { TextViewUtil.tintText(it, skin.textColor) }
        apButton?.let { TextViewUtil.tintText(it, skin.textColor) }
        findViewById<CircleBarView>(R.id.audio_progress_circular)
            .setProgressColor(App.skin.accentColorSource)

        findViewById<CircleBarView>(R.id.audio_progress_circular)
            .setProgressBgColor(
                BibleConverter.withAlpha(App.skin.accentColorSource, 0.2f)
            )

        toolbar?.setBackgroundResource(skin.barBackground)

        // Colors are brightened steps of the skin: -5 for the bar container, 25 for the bottom
        // navigation, 50 for the audio panel, and 85 for the panels and recent sheet.
        val color = VerseUtils.brightenColor(skin, -5)
        applyThemeColors(skin)
        val panelColor = VerseUtils.brightenColor(skin, 25)
        val audioBar = VerseUtils.brightenColor(skin, 50)

        bottomNav?.let { TextViewUtil.tintBackground(it, panelColor) }

        TextViewUtil.tintBackground(findViewById<LinearLayout>(R.id.bottom_bar_container), color)

        splitHandle?.updateColors()

        bottomPanel2?.setBackgroundColor(VerseUtils.brightenColor(skin, 85))

        findViewById<TextView>(R.id.bottom_title).setTextColor(skin.textColor)
        findViewById<EditText>(R.id.search_ET).setTextColor(skin.textColor)
        findViewById<EditText>(R.id.search_ET).setHintTextColor(skin.textColorMuted)

        findViewById<Chip>(R.id.search_location_fake_spinner).setTextColor(skin.textColor)

        TextViewUtil.tintBackground(
            findViewById<LinearLayout>(R.id.recent_bottomSheet),
            VerseUtils.brightenColor(skin, 85)
        )

        prevFab?.let { fab ->
            (fab as FloatingActionButton).apply {
                setColorNormal(audioBar)
                val icon = this@MainActivity.resources.getDrawable(R.drawable.ic_action_prev)
                DimensionUtils.tint(icon, skin.textColor)
                setImageDrawable(icon)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setImageTintList(null)
                }
            }
        }
        // Next
        nextButton?.let { fab ->
            (fab as FloatingActionButton).apply {
                setColorNormal(audioBar)
                val icon = this@MainActivity.resources.getDrawable(R.drawable.ic_action_next)
                DimensionUtils.tint(icon, skin.textColor)
                setImageDrawable(icon)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setImageTintList(null)
                }
            }
        }


        titleView2?.let { txt ->
            txt.setTextColor(Color.WHITE)

        }
        titleText?.let { txt ->
            txt.setTextColor(skin.textColor)
            txt.isSelected = true
        }


        // Audio controls
        val audioContainer = findViewById<AutoHideLinearLayout>(R.id.audio_control)
        // The audio panel gets a top-to-bottom gradient between two shades of the audio bar color,
        // with 30 dp corners.
        val cardColors = intArrayOf(
            BibleConverter.shade(audioBar, 0.1f),
            BibleConverter.shade(audioBar, 0.3f)
        )
        ViewCompat.setBackground(
            audioContainer,
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cardColors).apply {
                cornerRadius = dpToPx(resources, 30f).toFloat()
                setStroke(0, skin.textColorMuted)
            }
        )

        primaryAdapter?.apply {
            applyStyle(notifyChanged = true)
        }
        secondaryAdapter?.apply {
            applyStyle(notifyChanged = true)
        }
        bookAdapter?.notifyDataSetChanged()
        chapterAdapter?.notifyDataSetChanged()
        searchResultsAdapter?.notifyDataSetChanged()

        splitHandle?.refreshLabels()
        splitHandle?.invalidate()
        // The highlight badge uses the accent shade, and its text turns black above luminance 0.4
        // and white otherwise.
        highlightView?.let {
            val accentShade = App.skin.accentShade
            it.background = GradientDrawable().apply {
                setColor(accentShade)
                cornerRadius = dpToPx(resources, 8f).toFloat()
            }
        }

        (highlightView as TextView?)?.setTextColor(
            if (ColorUtils.calculateLuminance(App.skin.accentShade) > 0.4f) {
                Color.BLACK
            } else {
                Color.WHITE
            }
        )

        geezKeyboard?.applyTheme(skin)
        applyThemeColors(skin)
    }

    private fun onSecondColorClick(view: View?) {
        onColorPicked(view as ColorSwatchView)
    }

    private fun setupSettingsView(settingsView: View, dialog: SettingsSheet) {
        // Builds the settings sheet's contents under the skin's theme: the font style chooser, the
        // size and spacing bars, the reading switches and one chip per skin.
        settingsView.setBackgroundColor(Color.TRANSPARENT)
        val theme = if (App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark
        val contextWrapper = ContextThemeWrapper(this, theme)
        val fontStyleView = FontStyleView(contextWrapper)

        val fontContainer = settingsView.findViewById<View>(R.id.container_ll) as LinearLayout
        fontContainer.setBackgroundColor(VerseUtils.brightenColor(App.skin, 10))
        fontContainer.addView(fontStyleView, 0)
        fontStyleView.hideButtonRow()

        val fontSeekBar: SeekBar = settingsView.findViewById(R.id.fontSizeSB)
        val lineSeekBar: SeekBar = settingsView.findViewById(R.id.lineSpace)
        val indentSwitch: SwitchCompat = settingsView.findViewById(R.id.indent_verse_checkbox)
        val bottomSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_bottom_onscroll)
        val inlineNotesSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_inline_note)
        val crossRefSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_cross_reference)
        val redLetterSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_red_letter)

        val preferences = prefs
        if (preferences != null) {
            // Switches start from the saved values, which default to on; indent reads
            // App.isIndentVerse.
            indentSwitch.isChecked = App.isIndentVerse
            bottomSwitch.isChecked = preferences.getBoolean(App.PREF_TOGGLE_BARS_ON_SCROLL, true)
            redLetterSwitch.isChecked = preferences.getBoolean(App.PREF_RED_LETTER_ON, true)
            inlineNotesSwitch.isChecked = preferences.getBoolean(App.PREF_INLINE_NOTE_ON, true)
            crossRefSwitch.isChecked = preferences.getBoolean(App.PREF_CROSS_REFERENCE_ON, true)
        }

        indentSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onIndentVerseToggled(buttonView, isChecked) }
        bottomSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onBottomOnScrollToggled(buttonView, isChecked) }
        redLetterSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onRedLetterToggled(buttonView, isChecked) }
        inlineNotesSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onInlineNotesToggled(buttonView, isChecked) }
        crossRefSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onCrossReferenceToggled(buttonView, isChecked) }

        val themePreviewContainer: LinearLayout = settingsView.findViewById(R.id.themeScrollView)
        themePreviewContainer.setBackgroundColor(Color.parseColor("#38bbbbbb"))

        val chipWidth = dpToPx(resources, 80f)
        val chipHeight = dpToPx(resources, 40f)
        val chipParams = LinearLayout.LayoutParams(chipWidth, chipHeight)
        chipParams.rightMargin = dpToPx(resources, 5f)
        chipParams.topMargin = dpToPx(resources, 3f)
        chipParams.bottomMargin = dpToPx(resources, 3f)
        chipParams.gravity = Gravity.CENTER_VERTICAL

        // One selectable chip per available skin
        for (skin in App.instance.getSkinMap().values) {
            // runCatching skips a skin whose chip fails to build, and the sheet is built without
            // it.
            runCatching {
                val skinOption: TextView = AppCompatTextView(this@MainActivity)
                skinOption.text = skin.name
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    skinOption.foreground = ContextCompat.getDrawable(this@MainActivity, R.drawable.selectable_list)
                }
                skinOption.textSize = 13f
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(skinOption, 7, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                TextViewUtil.setDrawableTint(skinOption, skin.barTextColor)
                skinOption.gravity = Gravity.CENTER
                if (skin == App.skin) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(skinOption, R.drawable.ic_selected_small, 0, 0, 0)
                }
                TextViewUtil.tintBackground(skinOption, ContextCompat.getColor(this, skin.resolveBgColor))
                skinOption.setTextColor(skin.accentColorSource)
                skinOption.isClickable = true
                // Picking a skin saves it, applies it, redraws the panes and closes the sheet.
                skinOption.setOnClickListener {
                    prefsEditor?.putString(App.PREF_CURRENT_SKIN, skin.name)
                    prefsEditor?.apply()
                    applySkin(skin)
                    refreshContent()
                    dialog.dismiss()
                }
                themePreviewContainer.addView(skinOption, chipParams)
            }
        }

        fontStyleView.setOnActionListner(object : ActionLayout.ActionListener {
            override fun onStyleApplied(
                fontEntry: FontStyleView.FontEntry?,
                isBold: Boolean, isItalic: Boolean, isUnderline: Boolean, isStrike: Boolean,
                size: Int, alignment: Layout.Alignment?
            ) {
                if (fontEntry != null) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putString(App.PREF_FONT, fontEntry.fileName)
                        editor.apply()
                    }
                    // A null file name is stored as an empty string in App.currentFont.
                    App.currentFont = fontEntry.fileName ?: ""
                    applyFontSettings()
                }
            }

            override fun onItemSelected(item: DrawingItem?) = Unit
        })

        fontStyleView.setFontLabel(App.instance.getFontInfo(App.instance.getCurrentFontName()))
        fontStyleView.setControlsVisible(false)

        // The bar starts at a font size of 10
        fontSeekBar.progress = prefs?.getInt(App.PREF_FONT_SIZE, 18)!! - 10
        // Progress is size - 10: a saved 18 shows as 8, and progress 8 saves 18.
        fontSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putInt(App.PREF_FONT_SIZE, progress + 10)
                        editor.apply()
                    }
                    val primary = primaryAdapter
                    if (primary != null) {
                        primary.fontSize = progress + 10f
                        primary.invalidateSpans(true, false, true)
                    }
                    val secondary = secondaryAdapter
                    if (secondary != null) {
                        secondary.fontSize = progress + 10f
                        secondary.invalidateSpans(true, false, true)
                    }
                    // Book lists and the search results use one size smaller, but never below 16.
                    // Progress 4 gives 14, which becomes 16. Progress 12 gives 21.
                    chapterAdapter?.setTextSize(maxOf(16f, progress + 10f - 1f))
                    bookAdapter?.setTextSize(maxOf(16f, progress + 10f - 1f))
                    searchResultsAdapter?.setTextSize(maxOf(16f, progress + 10f - 1f))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        // Line spacing runs from 1.0 in steps of 0.1
        lineSeekBar.progress = (((prefs?.getFloat(App.PREF_LINE_SPACE, 1.0f) ?: 1.0f) - 1.0f) * 10).toInt()
        // Spacing is 1 + progress / 10: a saved 1.5 shows as 5, and progress 3 saves 1.3.
        lineSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putFloat(App.PREF_LINE_SPACE, progress / 10.0f + 1.0f)
                        editor.apply()
                    }
                    val primary = primaryAdapter
                    if (primary != null) {
                        primary.lineSpacing = progress / 10.0f + 1.0f
                        primary.invalidateSpans(true, false, true)
                    }
                    val secondary = secondaryAdapter
                    if (secondary != null) {
                        secondary.lineSpacing = progress / 10.0f + 1.0f
                        secondary.invalidateSpans(true, false, true)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    private fun setupRecentPanel() {
        val recentTitle = findViewById<View>(R.id.recent_title) as TextView
        recentTitle.typeface = App.instance.getTypefaceByName(App.instance.getCurrentFontName())
        recentSheet = findViewById<View>(R.id.recent_bottomSheet)
        recentSheetBehavior = BottomSheetBehavior.from<View>(findViewById<LinearLayout>(R.id.recent_bottomSheet))
        // The sheet starts hidden with a 240 dp peek height; the recent menu item and showRecent
        // open it collapsed.
        recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        recentSheetBehavior?.peekHeight = dpToPx(resources, 240f)
        recentRecycler = findViewById<View>(R.id.recentRecycler) as RecyclerView
        clearHistoryView = findViewById<View>(R.id.clear_history)
        hideHistoryView = findViewById<View>(R.id.hide_history)

        clearHistoryView?.setOnClickListener { onClearHistoryClick(it) }
        hideHistoryView?.setOnClickListener { onHideHistoryClick(it) }

        recentRecycler?.layoutManager = LinearLayoutManager(App.instance)
        adapter = RecentAdapter(this, App.instance.recents)
        recentRecycler?.adapter = adapter
        adapter?.setListener(object : RecentCallback {
            override fun onRecentSelected(position: Int, data: RecentData?) {
                val rec = data ?: return
                recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                // Entry 0 is the chapter already shown, kept first by updateRecents, so only later
                // entries navigate. A different bible also redraws the panes, and the saved row is
                // scrolled to 200 ms later.
                if (position > 0) {
                    val current = navigator.getBible()
                    val needsReload = current?.name != rec.bibleName
                    navigator.setBible(App.instance.findBible(rec.bibleName))
                    navigator.setPosition(rec.partIndex, rec.bookIndex, rec.chapter)
                    if (needsReload) {
                        refreshContent()
                    }
                    navigator.notifyListeners(false, true, 0)
                    leftRecycler.postDelayed({ scrollToVerse(rec.verseIndex, runDelayed = true) }, 200L)
                }
            }
        })
        recentSheet!!.visibility = View.VISIBLE
    }

    private fun onIndentVerseToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // Each reading switch writes its global App flag, saves the preference and redraws both
        // panes.
        App.isIndentVerse = isChecked
        applyIndentSetting()
        prefsEditor?.putBoolean(App.PREF_VERSE_INDENT_ON, isChecked)
        prefsEditor?.apply()
    }

    private fun onClearHistoryClick(view: View) {
        App.instance.recents.clear()
        adapter?.notifyDataSetChanged()
    }

    private fun onFbShareClick(view: View) {
        shareToFacebook()
    }

    private fun onBottomOnScrollToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // bottomSettingChanged records whether the switch differs from the current value.
        bottomSettingChanged = hideBottomOnScroll != isChecked
        setToggleBottomOnScroll(isChecked)
        prefsEditor?.putBoolean(App.PREF_TOGGLE_BARS_ON_SCROLL, isChecked)
        prefsEditor?.apply()
    }

    private fun onHideHistoryClick(view: View) {
        recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun setupRecyclers() {
        // Wires the search panel: the optional Ge'ez keyboard, the IME search action, the bible,
        // type and scope chips, the result list and the smart search chip.
        val searchET = findViewById<EditText>(R.id.search_ET)
        searchView = findViewById(R.id.search_view)

        // The on-screen keyboard is only attached for Ge'ez script bibles
        if (packageName == "com.fynsystem.amharic_bible" || "amharic" == "tigrigna" || "amharic" == "amharic_orthodox" || AudioHelper.helper.isAmharicBible(navigator.getBible())) {
            val keyboardContainer: FrameLayout = findViewById(R.id.customKeyboardContainer)
            geezKeyboard = GeezKeyboard(this)
            // The keyboard is created and attached only inside this branch, so geezKeyboard
            // stays null otherwise.
            geezKeyboard!!.attachTo(searchET, null, true)
            val params = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            keyboardContainer.addView(geezKeyboard, params)
        }
        // The keyboard's search action runs the search and consumes the event; other actions fall
        // through.
        searchET.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(searchET.text?.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        locationChip = findViewById(R.id.search_location_fake_spinner) as Chip
        // Shows the main bible's short name with a down triangle; updateBibleLabels later replaces
        // it with the bare name.
        locationChip?.text = "${navigator.getBible()?.metadata?.shortName}  \u25bc"
        locationChip?.setOnCloseIconClickListener { onLocationCloseClick() }
        locationChip?.setOnClickListener { onLocationClick() }
        searchTypeChip = findViewById(R.id.search_type_fake_spinner) as Chip
        setSearchModeLabel()
        searchTypeChip?.setOnCloseIconClickListener { onTypeCloseClick() }
        searchTypeChip?.setOnClickListener { onTypeClick() }
        scopeChip = findViewById(R.id.search_scope_fake_spinner) as Chip
        setScopeChipText(getString(R.string.whole_bible))
        scopeChip?.setOnClickListener { onScopeClick() }
        scopeChip?.setOnCloseIconClickListener { onScopeClick() }
        val goSearch: View = findViewById(R.id.go_search_btn)
        goSearch.setOnClickListener { onSearchClicked(searchET, it) }
        val searchRes: EmptyRecyclerView = findViewById(R.id.search_recycler)
        searchRes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        searchResultsAdapter = SearchResultsAdapter(applicationContext, ArrayList())
        // Tapping a result jumps the reader to that verse.
        searchResultsAdapter?.addListener { verse ->
            navigateToVerse(verse)
        }
        searchRes.isNestedScrollingEnabled = false
        searchRes.adapter = searchResultsAdapter
        searchRes.setEmptyView(findViewById<TextView>(R.id.search_empty_view))
        findViewById<Chip>(R.id.smart_search).setOnCloseIconClickListener { onSearchTipsClicked(it) }
        if (findViewById<Chip>(R.id.smart_search).isChecked) {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is ON"
        } else {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is OFF"
        }
        findViewById<Chip>(R.id.smart_search).setOnCheckedChangeListener { button, isChecked -> onSmartSearchToggled(button, isChecked) }
        controlsView = findViewById<View>(R.id.search_progressBar)
    }

    private fun onNoteButtonClick() {
        openNote()
    }

    private fun setupAudioPlayer() {
        // A singleton manager plays chapters in sequence with a notification, whose intent reopens
        // MainActivity with CLEAR_TOP. FLAG_IMMUTABLE is required for PendingIntents on Android 12
        // and later.
        audioPlayer = AudioStreamingManager.getInstance(App.instance)
        audioPlayer!!.playMultiple = true
        audioPlayer!!.setShowNotification(true)
        val intent = Intent(App.instance, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        val pendingIntent = PendingIntent.getActivity(App.instance, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        audioPlayer!!.setPendingIntent(pendingIntent)

        findViewById<ImageButton>(R.id.playAudio).setOnClickListener { onPlayAudioClick() }
        findViewById<PlayPauseView>(R.id.play_pause).setOnClickListener { onPlayPauseClick() }
        findViewById<ImageView>(R.id.download_audio).setOnClickListener { onDownloadClick() }
        findViewById<SeekBar>(R.id.audio_play_progress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The percent is only stored during the drag, and the seek happens on release: a
                // duration of 200000 ms at 25 seeks to 50000 ms.
                if (fromUser) seekPercent = progress
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioPlayer?.let { player ->
                    player.seekTo(player.duration * seekPercent / 100)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun onTitleButtonClick() {
        openTitleScreen()
    }

    private fun onPlayAudioClick() {
        // Toggles the audio panel between shown and gone.
        findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility =
            if (findViewById<AutoHideLinearLayout>(R.id.audio_control).isShown) View.GONE else View.VISIBLE
    }

    private fun onLocationCloseClick() {
        showCurrentBibleSelector()
    }

    private fun onCopyButtonClick() {
        copyVerses()
    }

    private fun onPlayPauseClick() {
        // App.isAudioPlaying follows the user's choice here. The handler and showChapterVerses
        // read it to resume playback after chapter changes.
        if (audioPlayer?.isPlaying() == true) {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPlay()
            audioPlayer?.pause()
            App.isAudioPlaying = false
        } else {
            findViewById<PlayPauseView>(R.id.play_pause).animateToPause()
            App.isAudioPlaying = true
            audioPlayer?.play(navigator.getMediaList(), navigator.getChapter() - 1)
        }
    }

    private fun startTitleActivity() {
        startActivity(Intent(this, TitleActivity::class.java))
    }

    private fun onLocationClick() {
        showCurrentBibleSelector()
    }

    private fun onImageButtonClick() {
        openImageCreator()
    }

    private fun onDownloadClick() {
        startActivity(Intent(this, AudioDownloadActivity::class.java))
    }

    @SuppressLint("ResourceType")
    private fun applyThemeColors(skin: Skin) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // The navigation bar takes the skin color brightened by -5.
            val navColor = VerseUtils.brightenColor(skin, -5)
            window.navigationBarColor = navColor
            if (resources.getResourceTypeName(skin.background) == "color") {
                // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window ignores statusBarColor.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this, skin.background)
                if (sdk >= Build.VERSION_CODES.M) {
                    // The contrast against white. The ratio runs from 1 (same color) to 21
                    // (white on black), so 6.0 marks a background too pale for white icons.
                    val contrast = ColorUtils.calculateContrast(Color.WHITE, window.statusBarColor)
                    Log.d("ZOEBIBLE", "contrast : $contrast")
                    // Light status bar icons are requested when white text would have too little contrast
                    val flags = applyThemeFlag(
                        if (contrast <= 6.0) window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        else window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    )
                    // Example: a mid grey of #777777 has a contrast of about 4.5 against white,
                    // which is at most 6, so the light status bar flag is set.
                    window.decorView.systemUiVisibility = flags
                }
            } else {
                // The skin background is a drawable: derive the status bar color from it off the UI thread
                doAsync {
                    // The drawable is decoded off the UI thread. Palette's dominant color, black
                    // when there is none, becomes the status bar color, and the bitmap is recycled
                    // right after.
                    val b = BitmapFactory.decodeResource(resources, skin.background)
                    val palette: Palette = Palette.from(b).generate()
                    val color = palette.getDominantColor(Color.BLACK)
                    b.recycle()
                    runOnUiThread {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        window.statusBarColor = color
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val flags = applyThemeFlag(
                                if (ColorUtils.calculateContrast(Color.WHITE, window.statusBarColor) <= 6.0) window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                else window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                            )
                            window.decorView.systemUiVisibility = flags
                        }
                    }
                }
            }
        }
    }

    private fun onTypeCloseClick() {
        showSearchTypeDialog()
    }

    private fun onShowNavigationClick() {
        // Shows the bottom navigation through its behavior.
        bottomNav?.let {
            BottomNavigationBehavior.showBar(it)
        }
    }

    private fun shareToFacebook() {
        // The selection's share text goes in as the quote, with the app's store page as the link.
        val text = buildShareText()
        ShareDialog.show(
            this,
            ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.fynsystem.amharic_bible")).setQuote(text).build()
        )
    }

    // Enlarges the touchable area of the view by the given amount on every side
    private fun expandTouchArea(view: View, extra: Int) {
        val parent = view.parent as View
        // Posted so that the hit rectangle is measured after layout. A parent holds one
        // TouchDelegate, so a second call for a sibling replaces the first.
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            rect.top -= extra
            rect.bottom += extra
            rect.left -= extra
            rect.right += extra
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    private fun onTypeClick() {
        showSearchTypeDialog()
    }

    private fun onSheetCollapseClick() {
        // Opens the recent sheet in its collapsed, peeking state.
        recentSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun shareSelection() {
        // Empty or null text skips the share chooser, but the sheet is hidden either way.
        val text = buildShareText()
        if (!text.isNullOrEmpty()) {
            share(text)
        }
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun onScopeClick() {
        showBookPicker()
    }

    private fun finishStartup() {
        // Fullscreen defaults to on. This runs 500 ms after onCreate.
        setFullscreen(prefs?.getBoolean(App.PREF_FULLSCREEN, true) ?: true)
        adjustAppBarLayout()
        App.instance.checkVersionUpdates()
        clearIgnoreFlag()
    }

    // Lets the user highlight parts of a verse; cancelling restores the previous highlights
    private fun showSubVerseHighlightDialog(verse: Verse, verseAdapter: VerseAdapter?) {
        // backup and highlightColor keep the state from before editing, so Cancel can restore it.
        val backup = ArrayList(verse.highlights)
        val highlightColor = verse.highlightColor
        val v = LayoutInflater.from(ContextThemeWrapper(this,
                if (App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .inflate(R.layout.select_sub_verse, null)
        val currentHighlights = v.findViewById<View>(R.id.current_highlights) as ChipGroup
        val verseView = v.findViewById<View>(R.id.verse) as MultiHighlightTextView
        // The factory returns a Spannable unchanged, so the view keeps that same object instead of
        // a copy.
        verseView.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence): Spannable =
                    source as? Spannable ?: super.newSpannable(source)
        })
        val title = v.findViewById<View>(R.id.main_title) as TextView
        val colorsContainer = v.findViewById<View>(R.id.colors_container) as LinearLayout
        verseView.setTextIsSelectable(true)
        verseView.movementMethod = ArrowKeyMovementMethod.getInstance()
        title.text = buildVerseTitle(verse)
        // Bibles flagged iSyesBible put the verse number in front of the plain text.
        val verseText = (if (verse.iSyesBible) "${verse.verseNum} " else "") +
                BibleConverter.removeSpecialCodes(verse.verse, true, null, null)
        verseView.typeface = App.instance.getTypefaceByName(App.currentFont)
        BibleConverter.showVerse(verseView, verse, false, title, null, 15.0f)
        doAsync(task = HighlightChipsLoader(verse, this, currentHighlights, verseView, title, verseText, colorsContainer))
        MaterialDialog.Builder(ContextThemeWrapper(this,
                if (App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .customView(v, false)
                .positiveText(R.string.save)
                .backgroundColor(VerseUtils.brightenColor(App.skin, 10))
                .onPositive { _, _ ->
                    App.instance.getAppDatabase().use {
                        // Save sorts the highlights and upserts the verse under "highlights". use
                        // closes the database afterwards, and the pane then redraws that verse.
                        verse.highlights.sort()
                        upsertVerse("highlights", null, verse)
                    }
                    verseAdapter?.refreshVerse(verse)
                }
                .negativeText(R.string.cancel)
                .onNegative { _, _ ->
                    verse.highlights.clear()
                    verse.highlights.addAll(backup)
                    verse.highlightColor = highlightColor
                }
                .cancelable(false)
                .show()
        verseView.requestFocus()
        // The text is set through a background hop and runOnUiThread, so it lands after the dialog
        // has been shown.
        BackgroundExecutor.runInBackground {
            runOnUiThread {
                verseView.setText(verseText, TextView.BufferType.SPANNABLE)
            }
        }
    }

    private fun showRateDialog(force: Boolean = false) {
        val sharedPrefs = prefs
        if (sharedPrefs != null) {
            sharedPrefs.getLong("install_date", 0L)
            val lastRateShown = sharedPrefs.getLong("last_rate_shown", 0L)
            val rateResult = sharedPrefs.getInt("rate_dialog_result", 0)
            // Shown when it never was, or when the stored result is 2. force is handed to the
            // dialog's forceShow, and feedback goes out through an email chooser.
            if (lastRateShown == 0L || rateResult == 2) {
                RateDialog.Builder(ContextThemeWrapper(this,
                        if (App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                        .threshold(3.0f)
                        .session(5)
                        .forceShow(force)
                        .onFeedback { fb ->
                            val intent = EmailIntentBuilder.from(this@MainActivity)
                                    .to("feedback@mail.example")
                                    .subject("Bible Feedback")
                                    .body(fb).build()
                            startActivity(Intent.createChooser(intent, "Send Feedback"))
                        }
                        .build()
                        .show()
            }
        }
    }

    private fun onBookPickerClicked(view: View?) {
        showBookPicker()
    }

    private fun onBibleSelectorClicked(view: View?) {
        showCurrentBibleSelector()
    }

    private fun onSearchClicked(searchBox: EditText, view: View?) {
        val text = searchBox.text
        performSearch(text?.toString())
    }

    private fun onSearchTipsClicked(view: View?) {
        MaterialDialog.Builder(this)
                .content(R.string.smart_search_tips, true)
                .positiveText(R.string.close)
                .show()
    }

    private fun onRefreshRequested() {
        refreshContent()
    }

    // Shows the verse next to the same verse of the other selected bibles
    private fun showCompareDialog(verse: Verse) {
        // The position code uses the global book index, the chapter and the parsed verse number,
        // and every compare row is looked up by it.
        val bookIndex = verse.bookIndex
        val partIndex = verse.partIndex
        val verseKey = AriCodec.encode(bookIndex.toGlobalBookIndex(partIndex, navigator.getBible()),
                verse.chapter, verse.verseNum.parseVerseNumber())
        val layoutInf = LayoutInflater.from(if (App.skin.isLightTheme) this
                else ContextThemeWrapper(this, R.style.Fyn_AppThemeDark))
        val view = layoutInf.inflate(R.layout.compare_layout, null)
        val single = layoutInf.inflate(R.layout.compare_single_verse_layout, null)
        val othersContainer = view.findViewById<View>(R.id.others_container) as LinearLayout
        othersContainer.addView(single)
        BibleConverter.showVerse(single.findViewById(R.id.verse), verse, false,
                single.findViewById(R.id.main_title), null, primaryAdapter?.fontSize ?: 16.0f)
        // The verse's own row comes first and has no delete button.
        single.findViewById<View>(R.id.delete_btn).visibility = View.GONE
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        }
        val comparingBibleArray = ArrayList<String>()
        val saved = prefs!!.getString(App.PREF_COMPARING_BIBLES, null)
        if (saved != null) {
            // Saved names are split on "@@" and empty names dropped, so "A@@@@B" gives [A, B].
            comparingBibleArray.addAll(saved.split("@@"))
        }
        comparingBibleArray.removeAll { it.isEmpty() }
        // With nothing saved, up to ten of the first installed bibles other than the verse's own
        // are offered. This default list is not saved until a bible is added.
        if (comparingBibleArray.size == 0) {
            // Nothing saved yet: offer up to ten installed bibles other than the verse's own
            val bibles = App.instance.bibles
            val count = Math.min(10, bibles.size)
            for (index in 0 until count) {
                if (bibles[index].name != verse.bibleName) {
                    comparingBibleArray.add(bibles[index].name)
                }
            }
        }
        val addBible = view.findViewById<View>(R.id.add_bible) as ImageView
        addBible.setOnClickListener {
            BibleVersionDialogs.showVersionPicker(this, false, null) { bible ->
                if (bible != null) {
                    // A name already listed only shows a toast. A new one gets its row, and the
                    // list is saved joined by "@@".
                    if (!comparingBibleArray.contains(bible.name)) {
                        addVerseRows(bible, comparingBibleArray, othersContainer, verseKey, layoutInf)
                        comparingBibleArray.add(bible.name)
                        val builder = StringBuilder()
                        val size = comparingBibleArray.size
                        for (index in 0 until size) {
                            builder.append(comparingBibleArray[index])
                            if (index < comparingBibleArray.size - 1) {
                                builder.append("@@")
                            }
                        }
                        prefs!!.edit().putString(App.PREF_COMPARING_BIBLES, builder.toString()).apply()
                    } else {
                        Toast.makeText(this, "already added", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        MaterialDialog.Builder(if (App.skin.isLightTheme) this
                else ContextThemeWrapper(this, R.style.Fyn_AppThemeDark))
                .backgroundColor(resolveColor(if (App.skin.isLightTheme) R.color.md_grey_100
                        else R.color.md_grey_800))
                .theme(if (App.skin.isLightTheme) Theme.LIGHT else Theme.DARK)
                .customView(view, false)
                .cancelable(false)
                .positiveText(R.string.close)
                .onPositive { dialog, which -> dismissDialog(dialog, which) }
                .show()
        BackgroundExecutor.runInBackground {
            // Rows are added in App.instance.bibles order, not in the saved order, and saved names
            // with no installed bible are skipped.
            val bibles = App.instance.bibles.filter { comparingBibleArray.contains(it.name) }
            runOnUiThread {
                for (bible in bibles) {
                    addVerseRows(bible, comparingBibleArray, othersContainer, verseKey, layoutInf)
                }
            }
        }
    }

    private fun allowScreenOff() {
        // Lets the screen turn off. It runs ten minutes after onCreate or a resume, and on pause.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun onSmartSearchToggled(button: CompoundButton?, isChecked: Boolean) {
        // The empty-list text tells whether smart search is on.
        if (isChecked) {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is ON"
        } else {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is OFF"
        }
    }

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        // Bottom navigation items. Returning false leaves an unknown item unselected.
        if (item.itemId == R.id.menu_reading_plan) {
            startActivity(Intent(this, ReadingPlanActivity::class.java))
            return true
        }
        if (item.itemId == R.id.menu_highlights) {
            openNotes()
            return true
        }
        if (item.itemId == R.id.menu_setting) {
            showSettingsSheet()
            return true
        }
        if (item.itemId == R.id.menu_titles) {
            startTitleActivity()
            return true
        }
        return false
    }

    private fun switchToc() {
        tocSlidder.showContent()
    }

    private fun showSettingsSheet() {
        // The editor must exist before the sheet's controls write to it; closing the sheet
        // reapplies the font settings.
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        SettingsSheet(object : SettingsSheet.ViewBindListener {
            override fun onViewBind(view: View, sheet: SettingsSheet) {
                setupSettingsView(view, sheet)
            }

            override fun onDismiss() {
                applyFontSettings()
            }
        }).show(supportFragmentManager, "settings_bottom_sheet")
    }

    // Scrolls to the verse matching the reference, or to the number it holds
    private fun scrollToReference(ref: String) {
        // findPosition gives the 0-based row, or -1 when nothing matches; the reference is then
        // read as a plain verse number, and anything else falls back to 0, the top.
        var position = (primaryAdapter?.findVerseIndex(ref) ?: -1) + 1
        if (position <= 0) {
            position = ref.toIntOrNull() ?: 0
        }
        scrollToVerse(position, getLeftRecycler(), primaryAdapter, true)
    }

    private fun closeSplitView() {
        // If the split is already closed there is nothing to do. Otherwise the handle and parallel
        // pane go, the primary pane fills the space, the split bible preference is dropped and the
        // padding is recomputed.
        if (splitHandle?.visibility == View.GONE) {
            return
        }
        splitHandle?.visibility = View.GONE
        getParallelList().visibility = View.GONE
        val layoutParams = getLeftRecycler().layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        getLeftRecycler().layoutParams = layoutParams
        fakeSpinner?.visibility = View.INVISIBLE
        splitToggle?.visibility = View.VISIBLE
        // The field bible is kept, so toggleSplitView reopens the split with it.
        prefsEditor?.remove(App.PREF_LAST_SPLIT_BIBLE)
        prefsEditor?.apply()
        // The neutral 0.5 hides the close hint.
        updateCloseSplitHint(0.5f)
        applyListPadding()
    }

    private fun setupSplitViews() {
        // Initialize the SlidingMenu
        tocSlidder = SlidingMenu(this)
        // The left menu holds the table of contents and the right one the search panel. Closing
        // the menu resyncs the TOC to the reader, and opening the search menu calls focusSearch.
        tocSlidder.setBackgroundResource(0)

        tocSlidder.attachToActivity(this, SlidingMenu.SLIDING_CONTENT)
        tocSlidder.setMode(SlidingMenu.LEFT_RIGHT)
        tocSlidder.setMenu(R.layout.toc)
        tocSlidder.setBehindOffsetRes(R.dimen.slidingmenu_offset)
        tocSlidder.setShadowDrawable(R.drawable.shadow)
        tocSlidder.setShadowWidthRes(R.dimen.shadow_width)

        // Configure for the secondary (right) menu
        tocSlidder.setSecondaryMenu(R.layout.search_view)
        tocSlidder.setFadeEnabled(true)
        tocSlidder.setFadeDegree(0.35f)

        // Set listeners for sliding menu
        tocSlidder.setOnClosedListener {
            refreshNavigatorViews()
        }

        // Drags that start on the ignored views do not slide the menus.
        tocSlidder.addIgnoredView(splitHandle)
        tocSlidder.addIgnoredView(searchView)
        tocSlidder.addIgnoredView(findViewById<View>(R.id.color_scroll) as HorizontalScrollView)

        tocSlidder.setSecondaryShadowDrawable(R.drawable.shadowright)
        tocSlidder.setSecondaryOnOpenListner({
            focusSearch()
        })
    }

    fun updateBibleLabels() {
        // The handle's first label shows the main bible with an up triangle, and the second shows
        // the parallel bible with a down triangle.
        fakeSpinner?.setText(navigator.getBible()?.metadata?.shortName)

        splitHandle?.setLabel1("\u25b2 " + navigator.getBible()?.metadata?.shortName)
        splitHandle?.setLabel2("${bible?.metadata?.shortName} \u25bc")

        locationChip?.setText(navigator.getBible()?.metadata?.shortName)
    }

    fun persistOrientation() {
        // Saves the handle's orientation name, then opens the split only if the handle is not
        // already shown.
        prefsEditor?.putString(App.PREF_LAST_SPLIT_ORIENTATION, splitHandle?.orientation?.name)
        prefsEditor?.apply()

        // Split views are built only when the split button is not already shown.
        if (getSplitButton()?.visibility != View.VISIBLE) {
            showSplitView()
            applyListPadding()
            fakeSpinner?.visibility = View.GONE
        }
    }

    /**
     * Gets the primary verse adapter.
     *
     * @return the primary adapter.
     */
    fun getPrimaryAdapter(): VerseAdapter? {
        return primaryAdapter
    }

    /**
     * Gets the secondary verse adapter.
     *
     * @return the secondary adapter.
     */
    fun getSecondaryAdapter(): VerseAdapter? {
        return secondaryAdapter
    }

    /**
     * Gets the shared preferences.
     *
     * @return the shared preferences.
     */
    fun getPrefs(): SharedPreferences? {
        return prefs
    }

    /**
     * Gets the shared preferences editor.
     *
     * @return the shared preferences editor.
     */
    fun getPrefsEditor(): SharedPreferences.Editor? {
        return prefsEditor
    }

    fun getLeftRecycler(): RecyclerView {
        return leftRecycler
    }

    /**
     * Gets the second recycler view.
     *
     * @return the second recycler view.
     */
    fun getParallelList(): RecyclerView {
        return parallelList
    }

    fun toggleSplitView() {
        // An open split is closed. When it is closed with no parallel bible, one is picked first,
        // and onBibleSelected opens the split. When it is closed with one, it is opened.
        if(getSplitButton()?.visibility == View.VISIBLE) {
            closeSplitView()
        }else if (bible == null) {
            showBibleSelector()
        } else {
            persistOrientation()
        }
    }

    fun buildShareText(): String? {
        // With both panes selected there are two blocks, each led by its bible's short name in
        // parentheses and separated by a blank line. Otherwise the primary pane's text is used if
        // it has a selection, else the parallel pane's if there is a parallel bible, else an empty
        // string.
        val text: String?
        if (secondaryAdapter?.getSelectedCount() == 0 || primaryAdapter?.getSelectedCount() == 0) {
            text = if (navigator.getBible() != null && primaryAdapter?.getSelectedCount() != 0) {
                primaryAdapter?.buildShareText(navigator, navigator.getBible()!!)
            } else {
                if (bible != null) {
                    secondaryAdapter?.buildShareText(navigator, bible!!)
                }else ""
            }
        }else {
            text = "(" + navigator.getBible()?.metadata?.shortName + ")" +
                        primaryAdapter?.buildShareText(navigator, navigator.getBible()!!) +
                        "\n\n" + "(" + bible?.metadata?.shortName + ")" +
                        secondaryAdapter?.buildShareText(navigator, bible!!)
        }
        return text
    }

    fun getSplitButton(): LabeledSplitHandleButton? {
        return splitHandle
    }

    /**
     * Gets the split root view.
     *
     * @return the split root.
     */
    fun getSplitRoot(): SwipeLinearLayout {
        return splitRoot
    }

    /**
     * Copies the given location into the navigator.
     *
     * @param location the location.
     */
    fun setLocation(location: Navigator?) {
        if (location != null) {
            navigator.copyFrom(location, true)
        }
    }

    /**
     * Gets the verse actions bottom sheet behavior.
     *
     * @return the bottom sheet behavior.
     */
    fun getBottomSheetBehavior(): BottomSheetBehavior<View>? {
        return bottomSheetBehavior
    }

    /**
     * Loads the current chapter.
     *
     * @param startIndex the start verse index.
     */
    @SuppressLint("SetTextI18n")
    fun loadChapter(runBgTask: Boolean, reset: Boolean,
               startIndex: Int) {
        // Called by the navigator listener with changed as runBgTask and navigated as reset.
        // runBgTask ends up as the scroll-to-top flag of showChapterVerses.
        val part = navigator.getCurrentPart()
        val bookCount = part?.books?.size ?: 0
        // For a part with no books: with no bible set, the default bible is loaded and the call
        // retried once it exists; otherwise a single placeholder row explains the gap.
        if (bookCount == 0) {
            if (navigator.getBible() == null) {
                navigator.setBible(App.instance.findBible(
                    getString(R.string.default_bible)))
                refreshBibleView()
                if (navigator.getBible() != null) loadChapter(runBgTask, reset, startIndex)
            } else {
                val hint = "\uD83D\uDCD6 \"${navigator.getBible()?.name
                    }\" doesn't contain \"${navigator.getCurrentPart()?.name
                    }\" \n \u261e Swipe to change chapter."
                val verse = Verse("", hint, 1,
                                false, 0,
                    navigator.getPartIndex(),"","")
                primaryAdapter?.setVerses(arrayListOf(verse))
            }
            return
        }
        // Without a reset and with a chapter already loaded (more than one row), only the scroll
        // runs, 150 ms later.
        if (!reset && (primaryAdapter?.getItemCount() ?: 0) > 1) {
            if (startIndex > 0)
                leftRecycler.postDelayed(Runnable {
                    scrollToVerse(startIndex, runDelayed = true)
                }, 150)
            return
        }
        // Otherwise the chapter is read in the background, the position is saved and the verse
        // sheet is hidden.
        BackgroundExecutor.runInBackground {
            loadChapterVerses(startIndex, runBgTask)
        }
        saveNavigatorState()
        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun readBibleVerses(bible: Bible?): ArrayList<Verse> {
        val verseList: ArrayList<Verse>
        if (bible == null) return ArrayList<Verse>()
        // A bible whose metadata.enabled is false is read from the app assets; an enabled one is
        // read from its file on disk.
        val read: String?
        if (!bible.metadata!!.enabled!!) {
            var stream: InputStream? = null
            try {
                val path = navigator.getFilePath(bible)
                stream = assets.open(path ?: "")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // read the entire file
            read = stream?.let { BibleParser.readStreamText(it) }
            stream?.close()
        } else read = BibleParser.readFileText(File(navigator.getFilePath(bible)!!))

        // Encrypted bibles are decrypted before parsing. Either way, the whole text is parsed for
        // the navigator's current position.
        verseList = if (bible.encrypted) {
            val text = Crypto.decrypt(read)
            VerseUtils.parseVerses(text, navigator, App.instance, bible)
        } else {
            VerseUtils.parseVerses(read, navigator, App.instance, bible)
        }
        return verseList
    }

    /**
     * Synchronized on the activity, so the primary and parallel loaders never build store-backed
     * lists at the same time.
     */
    @Synchronized
    fun buildVerseList(current: Bible?): ArrayList<Verse> {
        val list = ArrayList<Verse>()
        if (current == null || !current.isPasswordRequired()) return list

        if (current.store == null) {
            current.store = BibleConverter.convert(current.info!!)
        }

        val book: Book? = navigator.getModelBook(current)
        val chapter = navigator.getChapter()
        val bookIndex = navigator.getBookIndex()
        val partIndex = navigator.getPartIndex()
        val bibleName = current.name
        val bookName = book?.shortName

        // Header row for the chapter
        list.add(Verse("", "", chapter, false, bookIndex, partIndex, bibleName, bookName))

        // Thirty slots each for verse ids and pericopes are passed, with the size as the limit.
        // count is what indexVerses returns for the current book and chapter.
        val vids = IntArray(30)
        val pericopes = arrayOfNulls<Pericope>(30)
        val count = current.store!!.indexVerses(navigator.getBookNumber(current), navigator.getChapter(), vids, pericopes, vids.size)

        val bibleData = navigator.getBibleData(current) ?: return list
        // Negative ids point into the pericope array, the others are verse ids
        @Suppress("UNCHECKED_CAST")
        val ids = VerseUtils.buildPericopeIndex(bibleData.getVerseIds(), vids, pericopes as Array<Pericope>, count)

        ids.forEach { id ->
            if (id >= 0) {
                val num = bibleData.getVerseNumberText(id)
                val txt = bibleData.getVerse(id)
                val verse = Verse(num, txt, navigator.getChapter(), false, navigator.getBookIndex(), navigator.getPartIndex(), current.name, book?.shortName)
                verse.iSyesBible = true
                // The position code uses the global book index, which turns the part-relative
                // index into one across all parts.
                val globalBookIndex = navigator.getBookIndex().toGlobalBookIndex(navigator.getPartIndex(), current)
                val ari = AriCodec.encode(globalBookIndex, navigator.getChapter(), verse.verseNum.toInt())
                verse.ari = ari
                list.add(verse)
            } else {
                // Negative ids map back into pericopes with -id - 1, so -1 reads pericopes[0] and
                // -3 reads pericopes[2]. A null slot is skipped and adds no row.
                val pericope = pericopes[-id - 1]
                if (pericope != null) {
                    val p = Verse("", pericope.title, navigator.getChapter(), false, navigator.getBookIndex(), navigator.getPartIndex(), current.name, book?.shortName)
                    p.iSyesBible = true
                    list.add(p)
                }
            }
        }
        // Annotations are added to the finished list before it is returned.
        VerseUtils.loadVerseAnnotations(list, App.instance)
        return list
    }

    fun navigateToAri(ari: Int) {
        // The book and testament are looked up from the ari's book, while chapter and verse are
        // read from the raw value.
        val cleanAri = AriCodec.book(ari)
        navigator.setPosition(
            cleanAri.testamentOf(navigator.getBible()),
            cleanAri.toLocalBookIndex(navigator.getBible()),
            AriCodec.chapter(ari),
            AriCodec.verse(ari)
        )
    }

    // Scrolls to a verse by name
    fun scrollToVerse(verseName: String, animated: Boolean) {
        // Deferred by 150 ms
        getLeftRecycler().postDelayed({ scrollToVerseName(this, verseName) }, 150)
    }

    fun setColors(colors: IntArray) {
        highlightColors = colors
    }

    /**
     * Toggles fullscreen mode. Ensures UI is immersive where appropriate and restores or hides system bars as needed.
     * Saves the current mode in the preferences.
     */
    fun setFullscreen(fullscreen: Boolean) {
        // A no-op when the state already matches, so repeated calls neither touch the window nor
        // write preferences.
        if (active == fullscreen) return
        val decorView = this.window.decorView
        var withCutout = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android 9 a display cutout is checked. With one, FLAG_FULLSCREEN is left off,
            // the navigation bar is hidden in sticky immersive mode and the theme colors are
            // reapplied.
            val displayCutout =decorView.rootWindowInsets?.displayCutout
            withCutout = displayCutout != null
        }
        if (fullscreen) {
            if (!withCutout) this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (withCutout) applyThemeColors(App.skin)

        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Leaving fullscreen clears all system UI flags and reapplies the theme colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) decorView.systemUiVisibility = 0

            applyThemeColors(App.skin)
        }
        // The new state is saved as PREF_FULLSCREEN, which finishStartup reads on the next launch.
        active = fullscreen
        prefsEditor?.apply {
            putBoolean(App.PREF_FULLSCREEN, active)
            apply()
        }
    }

    /**
     * Sets or clears the light navigation bar flag to match the theme (API 26 and up).
     */
    fun applyThemeFlag(f: Int): Int {
        var flags = f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = if (!App.skin.isLightTheme) {
                    flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
            }
        }
        return flags
    }

    fun setPendingScroll(b: Boolean){
        this.isEditing = b
    }

    fun setPrefsEditor(e: SharedPreferences.Editor?){
        this.prefsEditor = e
    }

    fun setLeftRecycler(v: RecyclerView){
        this.leftRecycler = v
    }

    fun setParallelList(v: RecyclerView){
        this.parallelList = v
    }

    fun setSplitRoot(v: SwipeLinearLayout){
        this.splitRoot = v
    }

    /**
     * Handles results of the file chooser (importing a .yes or .zbl Bible file with a progress dialog)
     * and of the title picker (adding the selected verses of both lists to the chosen title).
     */
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only successful results are handled.
        if (resultCode != RESULT_OK) return

        if (requestCode == BibleVersionDialogs.FILE_CHOOSER_REQUEST_CODE) {
            val result = FileChooserActivity.resultFrom(intent) ?: return
            // The name is lowercased with Locale.US, so ".YES" and ".Zbl" also match; other files
            // are ignored.
            val filename = result.firstFilename.lowercase(Locale.US)

            if (!filename.endsWith(".yes") && !filename.endsWith(".zbl")) {
                return
            }

            val progressDialog = MaterialDialog.Builder(this)
                .title("Importing ...")
                .content("Please Wait...")
                .progress(true, 100)
                .show()
            // The import runs on a worker, and importBibleFile dismisses the dialog on the UI
            // thread.
            BackgroundExecutor.runInBackground { importBibleFile(result, this@MainActivity, progressDialog) }

        } else if (requestCode == chapterRequestCode) {
            val data = intent ?: return
            val titleId = data.getIntExtra(TitleActivity.resultExtra(), -1)
            if (titleId > -1) {
                // A title id inside the list adds copies of the selected verses from both panes,
                // primary first, to that title, then saves it and hides the sheet.
                if(titleId < App.instance.titles.size){
                    val title = App.instance.titles[titleId]
                    primaryAdapter?.getSelectedVerses()?.also { sv ->
                        val size = sv.size()
                        for (i in 0 until size) {
                            // The selection map is walked by index, and a size change during the
                            // walk throws rather than misreading entries.
                            if (size != sv.size()) throw ConcurrentModificationException()
                            val verseId = sv.keyAt(i)
                            val selected = sv.valueAt(i)
                            if (selected) {
                                // Each copy has its rendered HTML cleared but keeps the highlight
                                // color and note of the source verse.
                                val verseObj = primaryAdapter?.verses?.get(verseId)?.copy()
                                verseObj?.htmled = null
                                verseObj?.highlightColor = primaryAdapter?.verses?.get(verseId)?.highlightColor!!
                                verseObj?.note = primaryAdapter?.verses?.get(verseId)?.note
                                verseObj?.let { title.verses.add(it) }
                            }
                        }
                    }
                    secondaryAdapter?.getSelectedVerses()?.also { sv ->
                        val size = sv.size()
                        for (i in 0 until size) {
                            if (size != sv.size()) throw ConcurrentModificationException()
                            val verseId = sv.keyAt(i)
                            val selected = sv.valueAt(i)
                            if (selected) {
                                val verseObj = secondaryAdapter?.verses?.get(verseId)?.copy()
                                verseObj?.htmled = null
                                verseObj?.highlightColor = secondaryAdapter?.verses?.get(verseId)?.highlightColor!!
                                verseObj?.note = secondaryAdapter?.verses?.get(verseId)?.note
                                verseObj?.let { title.verses.add(it) }
                            }
                        }
                    }
                    App.instance.saveTitle(title, null, true)
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        }
    }

    /**
     * Behavior for the "Back" button:
     * - Closes side menu if open.
     * - Hides bottom sheets.
     * - Shows the bottom navigation bar if it is hidden.
     * - Prompts "Are you sure?" before closing the app.
     */
    @Override
    override fun onBackPressed() {
        // Each press closes one layer, in order: side menu, menu sheet, recent sheet, verse sheet.
        // Each of these also resets the counter.
        if (tocSlidder.isMenuShowing()) {
            tocSlidder.showContent()
            backPressCount = 0
            return
        }
        if (menuSheet != null && menuSheet!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            menuSheet?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        if (recentSheetBehavior != null && recentSheetBehavior!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        if (bottomSheetBehavior != null && bottomSheetBehavior!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottuNavBar)
        // A hidden bottom navigation is shown and counted, so the next press finishes without
        // asking. Otherwise the first press asks for confirmation.
        if (bottomNav.translationY >= bottomNav.height) {
            backPressCount++
            BottomNavigationBehavior.showBar(bottomNav)
        } else if (backPressCount > 0) {
            this.finish()
        } else {
            backPressCount = 0
            MaterialDialog.Builder(ContextThemeWrapper(this, if (!App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .content(R.string.close_warrning).positiveText(R.string.ok).negativeText(R.string.cancel)
                .onPositive { dialog, which -> finishOnDialogClick(dialog, which) }
                .show()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Preferences come first, because most of the setup below reads prefs or writes through
        // prefsEditor.
        val default = PreferenceManager.getDefaultSharedPreferences(App.instance)
        prefs = default
        // Editor exists only when preferences were obtained; later reads go through the nullable
        // prefs.
        if (default != null) {
            prefsEditor = default.edit()
        }

        setContentView(R.layout.activity_main)
        contentBackground = findViewById(android.R.id.content)

        App.instance.ensureInitialized()
        // The navigator is the app-wide instance from App.instance.readerState, switched to split
        // mode for this screen.
        navigator = App.instance.readerState
        navigator.setSplitMode(true)

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_more_menu)
        }
        val spinnerView = findViewById<View>(R.id.fakeSpinners) as TextView
        fakeSpinner = spinnerView
        spinnerView.setOnClickListener { view -> showCurrentBibleSelector() }

        splitRoot = findViewById<View>(R.id.splitRoot) as SwipeLinearLayout
        splitRoot.setListener(swipeListener)
        // Two global layout listeners: one re-lays the split when the size changes, and the other
        // keeps the app bar and body margin in step with fullscreen.
        splitRoot.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        splitRoot.viewTreeObserver?.addOnGlobalLayoutListener(appBarLayoutListener)
        val handleButton = findViewById<View>(R.id.splitHandleButton) as LabeledSplitHandleButton
        splitHandle = handleButton
        handleButton.setListener(splitListener)
        splitHandle?.setButtonPressListener(splitButtonListener)
        closeSplit = findViewById<View>(R.id.close_split)
        // A saved parallel bible is found now and applied later through onBibleSelected, after the
        // panes and handle are set up.
        val splitBibleName = prefs?.getString(App.PREF_LAST_SPLIT_BIBLE, null)
        if (splitBibleName != null) {
            savedBible = App.instance.findBible(splitBibleName)
            savedBible?.also { persistBible(it) }
        }
        val navView = findViewById<View>(R.id.bottuNavBar) as BottomNavigationView
        bottomNav = navView
        navView.setOnNavigationItemSelectedListener { item -> onToolbarMenuItemClick(item) }
        // The first chapter load runs when the navigator reports ready.
        navigator.setOnReady { loadChapter(true, true, 0) }
        // On navigation the player is stopped and given the new playlist while isAudioVisible is
        // false.
        navigator.setOnNavigated {
            if (!isAudioVisible) {
                audioPlayer?.run {
                    stop()
                    setMediaList(navigator.getMediaList())
                }
            }
        }

        // Every navigation reloads the primary pane, then the parallel pane, then the recents. The
        // TOC refresh waits 100 ms and is skipped while the menu is open, since closing it
        // refreshes anyway. The audio panel's hide timer restarts at 600 ms.
        navigator.addListener { changed, navigated, startIndex ->
            loadChapter(changed, navigated, startIndex)
            showCurrentVerse(changed, navigated, startIndex)
            updateRecents()
            if (!tocSlidder.isMenuShowing()) {
                handler.sendEmptyMessageDelayed(navigatorRefreshMessage, 100L)
            }
            handler.removeMessages(hideAudioMessage)
            handler.sendEmptyMessageDelayed(hideAudioMessage, 600L)
        }
        // Both panes have a fixed size and no item animator. Each gets its own adapter with stable
        // ids, and selection changes in either update the verse sheet.
        leftRecycler = findViewById(R.id.verserecycler)
        parallelList = findViewById(R.id.verserecycler2)
        leftRecycler.setHasFixedSize(true)
        parallelList.setHasFixedSize(true)
        leftRecycler.setItemAnimator(null)
        parallelList.setItemAnimator(null)
        primaryAdapter = VerseAdapter(this, null)
        val verseAdapter2 = VerseAdapter(this, null)
        secondaryAdapter = verseAdapter2
        verseAdapter2.setHasStableIds(true)
        primaryAdapter!!.setHasStableIds(true)
        primaryAdapter!!.addCallback { updateBottomSheetState() }
        secondaryAdapter!!.addCallback { updateBottomSheetState() }
        primaryAdapter!!.setStrongsListener { s -> searchKeyword(s) }
        secondaryAdapter!!.setStrongsListener { s -> searchKeyword(s) }
        // Vertical, not reversed; each pane needs its own manager instance.
        val linearLayoutManager = LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false)
        val linearLayoutManager2 = LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false)
        linearLayoutManager.setItemPrefetchEnabled(true)
        linearLayoutManager2.setItemPrefetchEnabled(true)
        // Both managers prefetch 4 items ahead.
        linearLayoutManager.setInitialPrefetchItemCount(4)
        linearLayoutManager2.setInitialPrefetchItemCount(4)
        leftRecycler.setLayoutManager(linearLayoutManager)
        parallelList.setLayoutManager(linearLayoutManager2)
        leftRecycler.setAdapter(primaryAdapter)
        parallelList.setAdapter(secondaryAdapter)
        leftRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // This fires when a touch drag begins.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideAudioControls()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Mirror the scroll in the second pane, scaled by the split ratio
                if (parallelList.visibility == View.VISIBLE) {
                    // A hidden second pane is never scrolled.
                    val distance = dy.toFloat()
                    // The parallel pane scrolls dy × (1 + proportion - 0.5). At 0.7 a 100 px
                    // scroll moves it 120 px; at 0.5 it moves the same 100 px.
                    parallelList.scrollBy(dx, Math.round(distance + (splitProportion - 0.5f) * distance))
                }
            }
        })
        // Order matters here: the sliding menu first, then the search panel, then the TOC views,
        // which read the navigator.
        setupSplitViews()
        setupRecyclers()
        bindViews()
        noOp()
        applyListPadding()
        // The last main bible is set before intent handling, which either jumps to a linked verse
        // or loads the saved position.
        val lastBibleName = prefs?.getString(App.PREF_LAST_BIBLE, getString(R.string.default_bible))
            ?: getString(R.string.default_bible)
        navigator.setBible(App.instance.findBible(lastBibleName))
        val intent = getIntent()
        if (!handleIntent(intent)) {
            loadInitialBible()
        }
        bottomSheetView = findViewById(R.id.verseBottomSheet)
        bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheetView!!)
        val colorScroll: HorizontalScrollView = findViewById(R.id.color_scroll)
        val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                // Hiding the sheet clears the selection in both panes.
                if (newState != BottomSheetBehavior.STATE_EXPANDED) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        getPrimaryAdapter()?.refreshSelection(false)
                        getSecondaryAdapter()?.refreshSelection(false)
                    }
                } else {
                    // Right-to-left layouts start the colour strip from its far end
                    colorScroll.smoothScrollTo(if (forward) colorScroll.width else 0, colorScroll.scrollY)
                }
            }

            override fun onSlide(view: View, slideOffset: Float) {}
        }
        this.forward = getResources().getBoolean(R.bool.is_right_to_left)

        val prevView = findViewById<View>(R.id.prevFab)
        prevFab = prevView
        // The chapter buttons get a touch area 140 dp larger on each side.
        expandTouchArea(prevView!!, dpToPx(getResources(), 140.0f))
        prevFab!!.setOnClickListener { view -> showPreviousChapter() }
        val nextView = findViewById<View>(R.id.nextFab)
        nextFab = nextView
        expandTouchArea(nextView!!, dpToPx(getResources(), 140.0f))
        nextFab!!.setOnClickListener { view -> navigator.nextChapter() }
        val bottomTitleView = findViewById<TextView>(R.id.bottom_title)
        bottomTitle = bottomTitleView
        bottomTitleView?.setOnClickListener { view -> tocSlidder.toggle() }
        val topTitle = findViewById<TextView>(R.id.topTitle)
        this.topTitle = topTitle
        topTitle?.setOnClickListener { view -> tocSlidder.toggle() }
        val spinnerHelper = findViewById<View>(R.id.spinnerHelper)
        spinnerHelperView = spinnerHelper
        spinnerHelper.setOnClickListener { view -> showCurrentBibleSelector() }
        expandTouchArea(spinnerHelper, dpToPx(getResources(), 30.0f))

        // Verse sheet buttons: share, social share, note, add to title, copy and image.
        findViewById<View>(R.id.share).setOnClickListener { shareSelection() }
        findViewById<View>(R.id.fb_share).setOnClickListener { view -> onFbShareClick(view) }
        findViewById<View>(R.id.note).setOnClickListener { onNoteButtonClick() }
        findViewById<View>(R.id.add_to_title).setOnClickListener { onTitleButtonClick() }
        findViewById<View>(R.id.copy).setOnClickListener { onCopyButtonClick() }
        findViewById<View>(R.id.image).setOnClickListener { onImageButtonClick() }
        val showMenu = findViewById<ImageView>(R.id.showMenu)
        this.showMenu = showMenu
        dropdownMenuView = showMenu
        showMenu?.setOnClickListener { view -> onShowNavigationClick() }
        val showRecent = findViewById<ImageView>(R.id.showRecent)
        this.showRecent = showRecent
        showRecent?.setOnClickListener { view -> onSheetCollapseClick() }
        val behavior = bottomSheetBehavior
        if (behavior != null) {
            behavior.addBottomSheetCallback(sheetCallback)
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        }
        setupRecentPanel()
        buildToolbar()
        // Theme and skin are applied once all views exist.
        applyThemeColors(App.skin)
        applySkin(App.skin)
        applyFontSettings()
        updateCloseSplitHint(0.5f)
        // With a missing key this falls back to horizontal, but with no preferences at all
        // savedOrientation is null and vertical is chosen.
        val savedOrientation = prefs?.getString(
            App.PREF_LAST_SPLIT_ORIENTATION,
            TouchSliderView.SliderOrientation.horizontal.name
        )
        val horizontal = TouchSliderView.SliderOrientation.horizontal
        if (horizontal.name == savedOrientation) {
            splitHandle?.setOrientation(horizontal)
        } else {
            splitHandle?.setOrientation(TouchSliderView.SliderOrientation.vertical)
        }
        // The saved parallel bible is applied last, and the still-empty parallel pane then loads
        // its chapter.
        if (savedBible != null) {
            onBibleSelected(this, savedBible)
        }
        updateBibleLabels()
        // The header image loads one second after start.
        handler.sendEmptyMessageDelayed(headerImageMessage, 1000L)
        // Keep the screen on while reading
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 10 × 60000 ms = 600000 ms, so the screen-off message arrives after ten minutes.
        handler.sendEmptyMessageDelayed(screenOffMessage, 10L * 60000)
        // The audio player is created at the end, after the views it controls exist.
        setupAudioPlayer()
        // Restoring fullscreen and the tutorial notice wait 500 ms.
        leftRecycler.postDelayed({
            finishStartup()
            showTutorialNotice()
        }, 500L)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.darawer, menu)
        // Icons are tinted 400 ms later, once the toolbar holds the menu items.
        handler.postDelayed({ tintIcons() }, 400L)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Stops the screen-off timer, releases the player and resets the shared navigator before
        // the views lose their adapters and listeners.
        handler.removeMessages(screenOffMessage)
        audioPlayer?.release()
        audioPlayer = null
        navigator.reset()
        super.onDestroy()
        leftRecycler.setAdapter(null)
        parallelList.setAdapter(null)
        primaryAdapter = null
        secondaryAdapter = null
        bottomNav?.setBackgroundResource(0)
        toolbar = null
        bottomPanel = null
        bookList?.setAdapter(null)
        bookList = null
        chapterList?.setAdapter(null)
        chapterList = null
        searchResults?.setAdapter(null)
        searchResults = null
        adapter?.setListener(null)
        adapter = null
        bookAdapter?.listener = null
        chapterAdapter?.listener = null
        tocView?.findViewById<KenBurnsView>(R.id.kenburns_view)?.setImageResource(0)
        tocSlidder.setSecondaryOnOpenListner(null)
        tocSlidder.setOnOpenListener(null)
        App.instance.adHelper.destroy()
        bookAdapter = null
        chapterAdapter = null
        bottomNav = null
        splitHandle?.setButtonPressListener(null)
        splitHandle = null
        bottomBar?.setOnClickListener(null)
        bottomBar = null
        bottomBar4?.setOnClickListener(null)
        bottomBar4 = null
        footerText?.setOnClickListener(null)
        footerText = null
        geezKeyboard?.detach()
        geezKeyboard = null
        coverImage?.setOnClickListener(null)
        coverImage = null
        bottomBar2?.setOnClickListener(null)
        bottomBar2 = null
        clearHistoryButton?.setOnClickListener(null)
        clearHistoryButton = null
        titleView2 = null
        controlsView = null
        logoView = null
        searchView = null
        tocView = null
        activeNavigator = null
        // Detaches appBarLayoutListener, which otherwise calls adjustAppBarLayout on every global
        // layout.
        splitRoot.getViewTreeObserver()?.removeOnGlobalLayoutListener(appBarLayoutListener)
        splitRoot.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one that getIntent returns. Widget and VIEW intents
        // go through handleIntent; otherwise EXTRA_KEY scrolls by label or number after 200 ms.
        setIntent(intent)
        intent ?: return
        if (handleIntent(intent)) return
        val scrollToId = intent.getStringExtra(EXTRA_KEY)
        if (scrollToId != null) {
            leftRecycler.postDelayed({ scrollToVerseName(this, scrollToId) }, 200)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; fullscreen and about fall through to super after acting.
        when (item.itemId) {
            R.id.action_strongs -> {
                loadPane(primaryAdapter)
                loadPane(secondaryAdapter)
                return true
            }
            R.id.action_strongs_dict -> {
                startActivity(Intent(this, StrongsActivity::class.java))
                return true
            }
            R.id.action_split -> {
                toggleSplitView()
                return true
            }
            android.R.id.home -> {
                tocSlidder.toggle()
                return true
            }
            R.id.manage_bibles -> {
                startActivity(VersionsActivity.createIntent())
                return true
            }
            R.id.action_fullscreen -> setFullscreen(!active)
            R.id.action_search -> {
                tocSlidder.showSecondaryMenu()
                return true
            }
            R.id.action_about -> startActivity(Intent(this, About::class.java))
            R.id.menu_reading_plan -> {
                startActivity(Intent(this, ReadingPlanActivity::class.java))
                return true
            }
            R.id.menu_highlights -> {
                openNotes()
                return true
            }
            R.id.menu_setting -> {
                showSettingsSheet()
                return true
            }
            R.id.menu_titles -> {
                startTitleActivity()
                return true
            }
            R.id.menu_backup_retsore -> {
                startActivity(Intent(this, BackupActivity::class.java))
                return true
            }
            R.id.menu_recent -> {
                recentSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                return true
            }
            R.id.fix_common_problems -> {
                showFixProblemsDialog()
                return true
            }
            R.id.remove_ads -> {
                Snackbar.make(findCachedView(R.id.fb_share) as AppCompatButton, "This is Ad free app", Snackbar.LENGTH_SHORT).show()
                return super.onOptionsItemSelected(item)
            }
            R.id.action_rate -> {
                showRateDialog(true)
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Pending messages are dropped and the screen may turn off. The first visible row is
        // saved, raised to 1 for row 0 or an empty list's -1, both as PREF_LAST_VERSE and in the
        // first recent entry, and then the recents are saved.
        super.onPause()
        cancelPendingMessages()
        allowScreenOff()
        val firstVisible = (leftRecycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        prefsEditor?.let { editor ->
            editor.putInt(App.PREF_LAST_VERSE, if (firstVisible > 0) firstVisible else 1)
            editor.apply()
        }
        val app = App.instance
        if (app.recents.size > 0) {
            app.recents[0].verseIndex = if (firstVisible > 0) firstVisible else 1
        }
        app.saveRecents()
    }

    override fun onResume() {
        super.onResume()
        // The resume refresh waits for the next layout, and the parallel pane reloads only when
        // the handle is shown.
        leftRecycler.post { refreshOnResume(this) }
        if (splitHandle?.isShown == true) {
            parallelList.post { showCurrentVerse(false, false, 0) }
        }
        val bible = navigator.getBible()
        // The TOC navigator takes the current bible, and both lists reselect.
        if (bible != null) {
            activeNavigator?.setBible(bible)
            chapterAdapter?.selectCurrentPosition()
            bookAdapter?.selectCurrentPosition()
        }
        handler.removeCallbacks(deferredRunnable)
        handler.postDelayed(deferredRunnable, 1000)
        val bible1 = navigator.getBible()
        if (bible1 != null && bible1.hasPassword()) refreshDownloadState()
        audioPlayer?.let { player ->
            updateAudioUi(player.state)
            // If playback moved on while the screen was away, the reader follows: player index 4
            // sets chapter 5 and reloads.
            if (player.isPlaying() && player.currentIndex != navigator.getChapter() - 1) {
                navigator.setChapter(player.currentIndex + 1)
                navigator.notifyListeners(true, true, 0)
            }
        }
        updateAudioState()
        // A new ten-minute screen-off timer replaces any pending one.
        handler.removeMessages(screenOffMessage)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 10 * 60 * 1000 ms is ten minutes. The removeMessages call above keeps only one screen-off
        // message pending after repeated resumes.
        handler.sendEmptyMessageDelayed(screenOffMessage, 10 * 60 * 1000L)
    }

    override fun onStart() {
        super.onStart()
        // The playback listener is set again on every start.
        audioPlayer?.setListener(object : PlaybackListener {
            override fun onStopped() {
                (findCachedView(R.id.play_pause) as PlayPauseView).animateToPlay()
                (findCachedView(R.id.audio_loading_progress) as CircleBarView).setVisibility(View.INVISIBLE)
            }
            override fun onProgress(position: Int, total: Int, buffered: Int) {
                // The secondary progress shows the buffer. With no known total (under 1), the bar
                // is disabled and the ring full; otherwise the bar shows the percent, so 30000 of
                // 120000 gives 25.
                if (buffered > 0) (findCachedView(R.id.audio_play_progress) as SeekBar).setSecondaryProgress(buffered)
                if (total < 1) {
                    (findCachedView(R.id.audio_play_progress) as SeekBar).setProgress(position)
                    (findCachedView(R.id.audio_play_progress) as SeekBar).setEnabled(false)
                    (findCachedView(R.id.audio_progress_circular) as CircleBarView).setProgress(100f)
                } else {
                    (findCachedView(R.id.audio_play_progress) as SeekBar).setProgress((position * 100f / total).toInt())
                    (findCachedView(R.id.audio_play_progress) as SeekBar).setEnabled(true)
                    (findCachedView(R.id.audio_progress_circular) as CircleBarView)
                        .setProgress((findCachedView(R.id.audio_play_progress) as SeekBar).getProgress().toFloat())
                }
            }
            override fun onStarted(index: Int, mediaMetaData: MediaMetaData) {}
            override fun onPrevious(position: Int, mediaMetaData: MediaMetaData) {
                // Player-driven chapter changes move the navigator, reset the bar and replay 300
                // ms later through audioRestartMessage.
                navigator.previousChapter()
                (findCachedView(R.id.audio_play_progress) as SeekBar).setProgress(0)
                (findCachedView(R.id.audio_play_progress) as SeekBar).setEnabled(true)
                (findCachedView(R.id.audio_progress_circular) as CircleBarView)
                    .setProgress((findCachedView(R.id.audio_play_progress) as SeekBar).getProgress().toFloat())
                handler.removeMessages(audioRestartMessage)
                handler.sendEmptyMessageDelayed(audioRestartMessage, 300)
            }
            override fun onStateChanged(state: Int) { updateAudioUi(state) }
            override fun onNext(position: Int, mediaMetaData: MediaMetaData) {
                navigator.nextChapter()
                (findCachedView(R.id.audio_play_progress) as SeekBar).setProgress(0)
                (findCachedView(R.id.audio_play_progress) as SeekBar).setEnabled(true)
                (findCachedView(R.id.audio_progress_circular) as CircleBarView)
                    .setProgress((findCachedView(R.id.audio_play_progress) as SeekBar).getProgress().toFloat())
                handler.removeMessages(audioRestartMessage)
                handler.sendEmptyMessageDelayed(audioRestartMessage, 300)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        audioPlayer?.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus re-lays the bars for the current fullscreen state.
        if (hasFocus) adjustAppBarLayout()
    }

    private fun noOp() {}

    private fun onRedLetterToggled(buttonView: CompoundButton, isChecked: Boolean) {
        App.isRedLetterOn = isChecked
        prefsEditor?.putBoolean(App.PREF_RED_LETTER_ON, isChecked)?.apply()
        refreshContent()
    }

    private fun onInlineNotesToggled(buttonView: CompoundButton, isChecked: Boolean) {
        App.isInlineNoteOn = isChecked
        prefsEditor?.putBoolean(App.PREF_INLINE_NOTE_ON, isChecked)?.apply()
        refreshContent()
    }

    private fun onCrossReferenceToggled(buttonView: CompoundButton, isChecked: Boolean) {
        App.isCrossReferenceOn = isChecked
        prefsEditor?.putBoolean(App.PREF_CROSS_REFERENCE_ON, isChecked)?.apply()
        refreshContent()
    }

    private fun setToggleBottomOnScroll(enabled: Boolean) {
        // The global App flag and the local copy are set together.
        App.toggleBarsOnScroll = enabled
        hideBottomOnScroll = enabled
    }

    private fun applyIndentSetting() {
        refreshContent()
    }

    /** Shows a short note to the reader (the advanced-highlight hints of HighlightChipsLoader). */
    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** Redraws the verses of both panes after a reading setting changed. */
    private fun refreshContent() {
        primaryAdapter?.invalidateSpans(true, true, true)
        secondaryAdapter?.invalidateSpans(true, true, true)
    }

    /** Flashes the verse with the given number in the pane of the adapter. */
    private fun scrollPanelTo(adapter: VerseAdapter?, verse: Int) {
        adapter?.setFlashPosition(verse - 1)
    }

    fun setSearchProgress(view: View?) { controlsView = view }

    fun setSerchView(view: View?) { searchView = view }

    fun setBottomsheetView(view: View?) { bottomPanel = view }

    fun findCachedView(id: Int): View? {
        // Returns the cached view or looks it up. Misses are not cached, so a later lookup tries
        // again.
        var view = viewCache[id]
        if (view != null) return view
        view = findViewById(id)
        if (view != null) { viewCache[id] = view }
        return view
    }
}
