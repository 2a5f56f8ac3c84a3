package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import app.bible.core.MatchMode
import app.bible.core.SearchScope
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.bible.BibleNavigator
import reader.BibleReader
import app.bible.BookAdapter
import app.bible.RecentAdapter
import app.bible.SearchResultsAdapter
import reader.VerseAdapter

class MainActivity : AppCompatActivity() {

    companion object {
        private val ASSET_BIBLE_DIR = File("file:///android_asset/bibles/")
        /**
         * From API 29 on, data goes under the app's private files directory; older releases use
         * the external storage root.
         */
        private var storageDir: File = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            App.getInstance().filesDir
        } else {
            @Suppress("DEPRECATION")
            Environment.getExternalStorageDirectory()
        }
        val LIFE_BIBLE_DIR: File = File(storageDir, ".lifeBible")
        val CACHE_DIR: File = File(storageDir, ".SmVzdXM")

        val EXTRA_WIDGET_BUNDLE: String = "extra.widget.bundle"
        val EXTRA_FROM_WIDGET: String = "extra.from.widget"
        val EXTRA_KEY: String = "extra.scroll.to"

        fun persistBible(bibleParam: Bible) {
            // Conversion runs only for password-protected bibles that have info. The converted
            // store replaces the old one before it is persisted.
            if (bibleParam.isPasswordRequired && bibleParam.info != null) {
                bibleParam.store = BibleConverter.convert(bibleParam.info!!)
                BibleReader.persist(bibleParam, bibleParam.store)
            }
        }

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            // If an instance is already on the back stack, activities above it are cleared and
            // that instance receives the intent instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }

    private lateinit var recyclerView: RecyclerView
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
    private var currentBible: Bible? = null
    private var audioPlayer: o7.g_2? = null
    private var slidingMenu: SlidingMenu? = null
    private var currentIndex = 0
    private var conversionScope: Int = 0
    private var resultCountText: TextView? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    var prefsEditor: SharedPreferences.Editor? = null
    var pendingScroll: Boolean = false
    private var leftAdapter: BookAdapter? = null
    private var rightAdapter: BookAdapter? = null
    private var compactMode: Boolean = false
    private lateinit var navigator: BibleNavigator
    private var searchButton: TextView? = null
    private var easyNavLabel: TextView? = null
    lateinit var leftRecycler: RecyclerView
    private var apButton: TextView? = null
    lateinit var parallelList: RecyclerView
    private lateinit var currentVerse: Verse
    var primaryAdapter2: VerseAdapter? = null
    private var verseCountText: TextView? = null
    var secondaryAdapter2: VerseAdapter? = null
    private var overlayView: View? = null
    private var searchView: View? = null
    private var toolbar: Toolbar? = null
    private var clearHistoryButton: View? = null
    private lateinit var titleView: TextView
    private var filterContainer: View? = null
    private var subtitleView: TextView? = null
    private var searchResults: RecyclerView? = null
    private var controlsContainer: View? = null
    private var filterSheet: BottomSheetBehavior<View>? = null
    private var loadingView: View? = null
    private var adapter: RecentAdapter? = null
    var splitHandle: LabeledSplitHandleButton? = null
    private var keyboard: GeezKeyboard? = null
    lateinit var splitContainer: SwipeLinearLayout
    private var closeSplit: View? = null
    private var menuSheet: BottomSheetBehavior<View>? = null
    private var chipAll: Chip? = null
    private lateinit var bottomNav: BottomNavigationView
    private var chipBook: Chip? = null
    private var activeNavigator: BibleNavigator? = null
    private var chipChapter: Chip? = null
    var prefs: SharedPreferences? = null
    lateinit var savedPagerState: IntArray
    private var pagerState: SearchResultsAdapter? = null
    private lateinit var chapterList: RecyclerView

    private val defaultColor = 98996

    private val swipeListener: SwipeLinearLayout.DragListener = object : SwipeLinearLayout.DragListener {
        private var baseFontSize: Float = 0f
        private var lastFontSize: Float = 0f
        private var chapterShiftThreshold: Float = 0f
        private var pendingChapterShift: Float = Float.MIN_VALUE
        private var directionPending: Boolean = true

        // Scales the reading font with the gesture, clamped to 8..42 and persisted
        override fun onFontScaleDrag(dragOffset: Float) {
            // The size is the font size at drag start scaled by the gesture factor. A base of 16
            // and a factor of 1.5 give 24, clamped to 8..42.
            var size = baseFontSize * dragOffset
            if (size < 8.0f) size = 8.0f
            if (size > 42.0f) size = 42.0f
            // Changes under 0.1 are skipped, so small jitter neither rewrites the preference nor
            // restyles the lists.
            if (Math.abs(this.lastFontSize - size) < 0.1f) return

            this.lastFontSize = size

            // The editor is created lazily and shared by the drag and split listeners.
            if (prefsEditor == null) {
                prefsEditor = this@MainActivity.prefs?.edit()
            }
            prefsEditor?.let {
                it.putInt(App.FONT_SIZE_KEY, size.toInt())
            }

            prefsEditor?.apply()

            primaryAdapter2?.applyStyle(size)

            secondaryAdapter2?.applyStyle(size)

            // The book and search lists use one point less than the verse text, but never below
            // 16.
            pagerState?.setTextSize(Math.max(16.0f, size - 1.0f))
            leftAdapter?.setTextSize(Math.max(16.0f, size - 1.0f))
            rightAdapter?.setTextSize(Math.max(16.0f, size - 1.0f))
        }

        // Each step of the threshold distance moves one chapter back or forward
        override fun onDragOffset(drag: Float) {
            val offset = drag
            // Float.MIN_VALUE marks a gesture with no anchor yet. The first call records the
            // offset and always moves one chapter in the direction of its sign. With density 2 the
            // threshold is 48 px, so from an anchor of 0 an offset of -100 moves back twice
            // (anchor -48, then -96).
            if (pendingChapterShift != Float.MIN_VALUE) {
                while (offset < pendingChapterShift - chapterShiftThreshold) {
                    pendingChapterShift -= chapterShiftThreshold
                    triggerNavigatorReset(this@MainActivity)
                }
                while (offset > pendingChapterShift + chapterShiftThreshold) {
                    pendingChapterShift += chapterShiftThreshold
                    reloadData(this@MainActivity)
                }
            } else {
                pendingChapterShift = offset
                if (offset < 0.0f) {
                    triggerNavigatorReset(this@MainActivity)
                } else {
                    reloadData(this@MainActivity)
                }
            }
        }

        override fun onDragRelease() {
            reloadData(this@MainActivity)
        }

        override fun onDragModeChanged(mode: SwipeLinearLayout.DragMode) {
            baseFontSize = 0f
            // Clearing the anchor, base size and direction flag here makes the next gesture start
            // fresh instead of continuing the previous one's chapter steps.
            pendingChapterShift = Float.MIN_VALUE
            directionPending = true
        }

        override fun onDragCancel() {
            triggerNavigatorReset(this@MainActivity)
        }

        override fun onDragInit() {
            // The step distance is 24 dp converted to pixels, so it feels the same across screen
            // densities.
            chapterShiftThreshold = resources.displayMetrics.density * 24f
            baseFontSize = primaryAdapter2?.getFontSize() ?: 16.0f
        }

        override fun onDragDirection(direction: Float) {
            // Only the first direction report of a gesture switches fullscreen. Later reports are
            // ignored until the drag mode changes.
            if (!directionPending) return

            if (direction < 0.0f) {
                val preFling = !isActive(this@MainActivity)
                pendingScroll = preFling
                setFullscreen(true)
                directionPending = false
            } else {
                pendingScroll = isActive(this@MainActivity)
                setFullscreen(false)
                directionPending = false
            }
        }
    }

    private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    private val chapterRequestCode: Int = 928642

    private val swipeThreshold: Float = 0.8f

    private val splitListener: TouchSliderView.SliderListener = object : TouchSliderView.SliderListener {
        private var startSize = 0
        private var handleSize = 0
        private var containerSize = 0
        private var proportion: Float = 0f

        override fun onMove(x: Float, y: Float) {
            // startSize, handleSize and containerSize are captured in onPress, so a press must
            // come before any move.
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

            // The handle is clamped to 0..(container - handle). With a container of 1000 px and a
            // 40 px handle, a height of 480 gives 480 / 960 = 0.5.
            proportion = layout.height.toFloat() / totalPx
            applyFontScale(this@MainActivity, proportion)
        }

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
            applyFontScale(this@MainActivity, proportion)
        }

        override fun onRelease() {
            if (proportion != Float.MIN_VALUE) {
                if (prefsEditor == null) {
                    prefsEditor = this@MainActivity.prefs?.edit()
                }
                prefsEditor?.let {
                    it.putFloat(App.SPLIT_PROPORTION_KEY, proportion)
                    it.apply()
                }
            }
            splitContainer.setOnefingerEnabled(true)
            // After release the font scale returns to the neutral 0.5 whatever the final split.
            applyFontScale(this@MainActivity, 0.5F)
            // Releasing the handle near either edge closes the split view
            if (proportion > 0.94f && canCloseSplit(this@MainActivity, proportion)) {
                hideSplitView(this@MainActivity)
                return
            }
            // Dropping the handle near the top or left edge gives the whole screen to the second
            // list. The two bibles trade places and the new main bible's name is saved as the last
            // one used.
            if (proportion < 0.06f && canCloseSplit(this@MainActivity, proportion)) {
                // The second bible becomes the main one
                val current = navigator.bible
                navigator.bible = currentBible
                setCurrentBible(this@MainActivity, current)
                applySwipeState(this@MainActivity, false, false)

                navigator.notifyListeners(false, true, 0)

                if (prefsEditor == null) {
                    prefsEditor = this@MainActivity.prefs?.edit()
                }

                val nb = navigator.bible

                nb?.let {
                    prefsEditor?.let { edit ->
                        edit.putString(App.LAST_BIBLE_KEY, it.name)
                        edit.apply()
                    }
                }
                hideSplitView(this@MainActivity)
                return
            }
            updateSplitLayout(this@MainActivity)
        }

        override fun onPress() {
            splitContainer.setOnefingerEnabled(false)
            if (splitHandle?.orientation == TouchSliderView.SliderOrientation.vertical) {
                startSize = leftRecycler.height
                handleSize = splitHandle?.height!!
                containerSize = splitContainer.height
            } else {
                startSize = leftRecycler.width
                handleSize = splitHandle?.width!!
                containerSize = splitContainer.width
            }
            proportion = this@MainActivity.prefs?.getFloat(App.SPLIT_PROPORTION_KEY, 0.5f) ?: 0.5f
            applyFontScale(this@MainActivity, proportion)
        }
    }

    private val splitListener2 = LabeledSplitHandleButton.ButtonPressListener { first ->
        onSplitHandleAction(this@MainActivity, first)
    }

    // Re-lays out the split view whenever the container size changes
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private var lastMeasuredSize: Point? = null

        override fun onGlobalLayout() {
            val measured = lastMeasuredSize
            // updateSplitLayout runs only when the container size has changed since the last
            // layout.
            if (measured != null && measured.x == splitContainer.width && measured.y == splitContainer.height) {
                return
            }
            val handleVisible = splitHandle?.visibility == View.VISIBLE
            if (currentBible != null && handleVisible) {
                updateSplitLayout(this@MainActivity)
                // The size is recorded only after a layout was actually applied. A pass skipped
                // for lack of a bible or a visible handle is retried on the next size change.
                if (lastMeasuredSize == null) {
                    lastMeasuredSize = Point()
                }
                lastMeasuredSize!!.x = splitContainer.width
                lastMeasuredSize!!.y = splitContainer.height
            }
        }
    }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val activity = this@MainActivity
            val msgWhat = msg.what
            // msg.what is matched against the ids these helpers return. Anything unmatched goes to
            // the default handling.
            if (msgWhat == getFontSizeIndex(activity)) {
                hideAudioPanel(activity)
            } else if (msgWhat == getPartIndex(activity)) {
                processDelayedUpdate(activity)
            } else if (msgWhat == getStatusBarTint(activity)) {
                showVerseList(activity)
            } else if (msgWhat == getDefaultColor(activity)) {
                refreshLayout(activity)
            } else if (msgWhat == getNavBarTint(activity)) {
                processScheduledTask(activity)
            } else {
                super.handleMessage(msg)
            }
        }
    }

    private val panelMessageId = 1746564
    private val marginStart = 834972
    private val listMessageId = 832222
    private val layoutMessageId = 81456315
    private val taskMessageId = 81419315
    private val shortMessageId = 815

    /**
     * Matches a run of one or more digits.
     */
    private val digitPattern: Regex = Regex("[0-9]\\d*")
    private val itemDecoration: RecyclerView.SmoothScroller = object : LinearSmoothScroller(App.getInstance()) {
        // Smooth scrolls end with the target item aligned to the top of the list.
        override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
    }

    private var filterMode = SearchScope.ALL
    private var matchMode = MatchMode.WHOLE

    private val delayedTask = Runnable { onDelayedTask(this@MainActivity) }

    private var fontScale = 0.5F

    // Shows the split handle and sizes both lists from the saved proportion
    private fun showSplitView() {
        splitHandle?.visibility = View.VISIBLE
        fontScale = prefs?.getFloat(App.SPLIT_PROPORTION_KEY, Float.MIN_VALUE) ?: 0.5f
        // A missing key reads as Float.MIN_VALUE and counts as invalid. Values inside the close
        // zones (below 0.06 or above 0.94) also fall back to 0.5, so the split never opens already
        // collapsed.
        if (isInvalidProportion(fontScale)) {
            fontScale = 0.5f
        } else if (fontScale > 0.94f) {
            fontScale = 0.5f
        } else if (fontScale < 0.06f) {
            fontScale = 0.5f
        }
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.split_handle_thickness)
        if (splitHandle?.orientation == TouchSliderView.SliderOrientation.vertical) {
            splitContainer.orientation = LinearLayout.VERTICAL
            // For example, a 1000 px tall container with a 40 px handle at 0.5 gives the top list
            // 480 px.
            val size = ((splitContainer.height - dimensionPixelSize) * fontScale).toInt()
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
            splitContainer.orientation = LinearLayout.HORIZONTAL
            val size = ((splitContainer.width - dimensionPixelSize) * fontScale).toInt()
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
        // The safe call skips the background when the toast has no view.
        toast.view?.setBackgroundResource(R.drawable.rounded_gradient)
        toast.show()
    }
}
