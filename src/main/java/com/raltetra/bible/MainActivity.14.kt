package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import app.bible.core.BibleConverter
import kotlinx.android.synthetic.main.activity_main.*
import app.bible.BibleNavigator
import app.bible.BibleParser
import reader.PaneState
import reader.VerseAdapter
import app.bible.VerseTextUtils
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * Reader screen with two verse panes divided by a draggable split handle, a bottom sheet of verse
 * actions and a sliding table-of-contents menu.
 */
class MainActivity : AppCompatActivity() {
    private var verseList: RecyclerView? = null
    private var prevFab: View? = null
    private var nextFab: View? = null
    private var forward = false
    private var fakeSpinners: View? = null
    private var showMenu: ImageView? = null
    private var closeSplit: View? = null
    private var showRecent: ImageView? = null
    private var savedBible: Bible? = null
    private lateinit var tocSlidder: SlidingMenu
    private var fakeSpinner: TextView? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var firstPane: PaneState? = null
    private var secondPane: PaneState? = null
    private var isAudioVisible = false
    private var secondNavigator: BibleNavigator? = null
    private var infoText: TextView? = null
    private var primaryAdapter: VerseAdapter? = null
    private var rightAdapter: VerseAdapter? = null
    private var toolbar: Toolbar? = null
    private var bottomTitle: TextView? = null
    private var topTitle: TextView? = null
    private var bottomSheetView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    lateinit var splitRoot: SwipeLinearLayout
    private var searchView: View? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomNav: BottomNavigationView? = null
    private lateinit var navigator: BibleNavigator
    private var pref: SharedPreferences? = null
    private val partIndex: Int
    private val swipeListener: SwipeLinearLayout.SwipeListener
    private val executor: ExecutorService
    private val splitListener: TouchSliderView.SliderListener
    private val splitListener2: LabeledSplitHandleButton.ButtonPressListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val handler: MainHandler
    private val marginStart: Int
    private val idleMessage: Int
    private val fontSizeIndex: Int
    private val digitPattern: Regex

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        val default = PreferenceManager.getDefaultSharedPreferences(App.instance)
        pref = default
        // Editor exists only when preferences were obtained; later reads go through the nullable
        // pref.
        if (default != null) {
            prefsEditor = default.edit()
        }

        setContentView(R.layout.activity_main)

        App.instance.initAppState()
        navigator = App.instance.readerState
        navigator.splitMode = true

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            u(true)
            r(true)
            t(R.drawable.ic_more_menu)
        }
        val spinnerView = findViewById<View>(R.id.fakeSpinners) as TextView
        fakeSpinner = spinnerView
        spinnerView.setOnClickListener { view -> onCloseClick(view) }

        splitRoot = findViewById<View>(R.id.splitRoot) as SwipeLinearLayout
        splitRoot.setListener(swipeListener)
        splitRoot.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        val handleButton = findViewById<View>(R.id.splitHandleButton) as LabeledSplitHandleButton
        splitHandle = handleButton
        handleButton.setListener(splitListener)
        splitHandle?.setButtonPressListener(splitListener2)
        closeSplit = findViewById<View>(R.id.close_split) as View
        // The bible is persisted only when the stored name still resolves to a known bible.
        val str = pref?.getString(App.lastBibleKeyName(), null)
        if (str != null) {
            savedBible = App.instance.findBible(str)
            savedBible?.also { persistBible(it) }
        }
        val navView = findViewById<View>(R.id.bottuNavBar) as BottomNavigationView
        bottomNav = navView
        navView.setOnNavigationItemSelectedListener { item -> onMenuItemClick(item) }
        navigator.onReady = { reloadChapter(true) }
        navigator.onNavigated = {
            if (!isAudioVisible) {
                menuController?.run {
                    reset()
                    refresh(false, true)
                }
            }
        }

        navigator.addListener { isTop, isBottom, i3 ->
            loadChapter(isTop, isBottom, i3)
            applyPageState(isTop, isBottom, i3)
            // Unlike the message below, this one is not removed first, so quick navigation can
            // queue several.
            if (!tocSlidder.i()) {
                handler.sendEmptyMessageDelayed(partIndex, 100.toLong())
            }
            // Removing the pending message first means only the last of several quick navigations
            // triggers it, 600 ms after it happens.
            handler.removeMessages(fontSizeIndex)
            handler.sendEmptyMessageDelayed(fontSizeIndex, 600.toLong())
        }
        leftRecycler = findViewById(R.id.verserecycler)
        recycler2 = findViewById(R.id.verserecycler2)
        leftRecycler.setHasFixedSize(true)
        recycler2.setHasFixedSize(true)
        leftRecycler.setItemAnimator(null)
        recycler2.setItemAnimator(null)
        primaryAdapter = VerseAdapter(this, null)
        val verseAdapter2 = VerseAdapter(this, null)
        rightAdapter = verseAdapter2
        // Stable ids must be set before the adapter is attached at setAdapter below, or
        // RecyclerView rejects the change.
        verseAdapter2.setHasStableIds(true)
        primaryAdapter!!.setHasStableIds(true)
        primaryAdapter!!.setSelectionListener { onSelectionChanged() }
        rightAdapter!!.setSelectionListener { onSelectionChanged() }
        primaryAdapter!!.addCallback { verse -> showVerseInPane(verse, firstPaneAdapter()) }
        rightAdapter!!.addCallback { verse -> showVerseInPane(verse, secondPaneAdapter()) }
        primaryAdapter!!.setStrongsListener { s -> delegateSetText(s) }
        rightAdapter!!.setStrongsListener { s -> delegateSetText(s) }
        // Orientation 1 is vertical, not reversed; each pane needs its own manager instance.
        val linearLayoutManager = LinearLayoutManager(getApplicationContext(), 1, false)
        val linearLayoutManager2 = LinearLayoutManager(getApplicationContext(), 1, false)
        linearLayoutManager.J1(true)
        linearLayoutManager2.J1(true)
        linearLayoutManager.J2(4)
        linearLayoutManager2.J2(4)
        leftRecycler.setLayoutManager(linearLayoutManager)
        recycler2.setLayoutManager(linearLayoutManager2)
        leftRecycler.setAdapter(primaryAdapter)
        recycler2.setAdapter(rightAdapter)
        leftRecycler.k(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, i: Int) {
                super.onScrollStateChanged(recyclerView, i)
                // State 1 is RecyclerView's dragging state, so this fires when a touch drag
                // begins.
                if (i == 1) {
                    onScrollIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, i: Int, i2: Int) {
                super.onScrolled(recyclerView, i, i2)
                // Mirror the scroll in the second pane, scaled by the split ratio
                if (recycler2.visibility == 0) {
                    // Visibility 0 is View.VISIBLE, so a hidden second pane is never scrolled.
                    val otherPane = recycler2
                    val dy = i2.toFloat()
                    // At ratio 0.5 the second pane moves exactly dy; at 0.75 a drag of 20 px moves
                    // it 25 px, at 0.25 it moves 15 px.
                    otherPane.scrollBy(i, Math.round(dy + (splitRatio - 0.5f) * dy))
                }
            }
        })
        setupSplitViews()
        setupRecyclers()
        bindViews()
        noOp()
        applyListPadding()
        // getString is typed nullable, so the default name is repeated to guarantee a non-null
        // value.
        val string2 = pref?.getString(App.PREF_DEFAULT_BIBLE, getString(R.string.default_bible))
            ?: getString(R.string.default_bible)
        navigator.bible = App.instance.findBible(string2)
        val intent = getIntent()
        // The initial bible is loaded only when the launch intent did not already decide what to
        // show.
        if (!handleIntent(intent)) {
            loadInitialBible()
        }
        bottomSheetView = findViewById(R.id.verseBottomSheet)
        bottomSheetBehavior = BottomSheetBehavior.from<View>(verseBottomSheet)
        val colorScroll: HorizontalScrollView = findViewById(R.id.color_scroll)
        val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, i2: Int) {
                // 3 is the expanded state and 5 the hidden state; hiding the sheet clears the
                // selection in both panes.
                if (i2 != 3) {
                    if (i2 == 5) {
                        firstPaneAdapter()?.refreshSelection(false)
                        secondPaneAdapter()?.refreshSelection(false)
                    }
                } else {
                    // Right-to-left layouts start the colour strip from its far end
                    colorScroll.smoothScrollTo(if (forward) colorScroll.width else 0, colorScroll.scrollY)
                }
            }

            override fun onSlide(view: View, f1: Float) {}
        }
        // The sheet callback reads this field when an event arrives, so assigning it after the
        // callback is built still takes effect.
        this.forward = getResources().getBoolean(R.bool.is_right_to_left)

        val viewFindViewById = findViewById<View>(R.id.prevFab)
        prevFab = viewFindViewById
        // Both arrows get a 140 dp touch area so they are easy to hit beside the text.
        expandTouchArea(viewFindViewById!!, VerseTextUtils.dpToPx(getResources(), 140.0f))
        prevFab!!.setOnClickListener { view -> onPrevClick(view) }
        val viewFindViewById2 = findViewById<View>(R.id.nextFab)
        nextFab = viewFindViewById2
        expandTouchArea(viewFindViewById2!!, VerseTextUtils.dpToPx(getResources(), 140.0f))
        nextFab!!.setOnClickListener { view -> onNextClick(view) }
        val textViewFindViewById = findViewById<TextView>(R.id.bottom_title)
        bottomTitle = textViewFindViewById
        textViewFindViewById?.setOnClickListener { view -> onBottomTitleClick(view) }
        val topTitle = findViewById<TextView>(R.id.topTitle)
        this.topTitle = topTitle
        topTitle?.setOnClickListener { view -> onTopTitleClick(view) }
        val viewFindViewById3 = findViewById<View>(R.id.spinnerHelper) as View
        fakeSpinners = viewFindViewById3
        viewFindViewById3.setOnClickListener { view -> onReloadClick(view) }
        expandTouchArea(viewFindViewById3, VerseTextUtils.dpToPx(getResources(), 30.0f))

        share.setOnClickListener { view -> onShareClick(view) }
        fb_share.setOnClickListener { view -> onFbShareClick(view) }
        note.setOnClickListener { view -> onBackPressedClick(view) }
        add_to_title.setOnClickListener { view -> onAddToTitleClick(view) }
        copy.setOnClickListener { view -> onCopyClick(view) }
        image.setOnClickListener { view -> onFilterClick(view) }
        val showMenu = findViewById<ImageView>(R.id.showMenu)
        this.showMenu = showMenu
        showMenu?.setOnClickListener { view -> onBottomNavClick(view) }
        val showRecent = findViewById<ImageView>(R.id.showRecent)
        this.showRecent = showRecent
        showRecent?.setOnClickListener { view -> onSheetCollapseClick(view) }
        val behavior = bottomSheetBehavior
        if (behavior != null) {
            behavior.v0(sheetCallback)
            behavior.I0(5)
        }
        setupRecentPanel()
        buildToolbar()
        val fontSettings = App.findFontSettings()
        applyThemeColors(fontSettings)
        setupHighlighters()
        setSplitRatio(0.5f)
        // With a missing key this falls back to horizontal, but with no preferences at all str2 is
        // null and vertical is chosen.
        val str2 = pref?.getString(
            App.orientationKey(),
            TouchSliderView.SliderOrientation.horizontal.name
        )
        val horizontal = TouchSliderView.SliderOrientation.horizontal
        if (horizontal.name == str2) {
            splitHandle?.setOrientation(horizontal)
        } else {
            splitHandle?.setOrientation(TouchSliderView.SliderOrientation.vertical)
        }
        if (savedBible != null) {
            openSavedBible()
        }
        updateHighlights()
        handler.sendEmptyMessageDelayed(marginStart, 1000.toLong())
        // Keep the screen on while reading
        getWindow().addFlags(128)
        // 10 × 60000 ms = 600000 ms, so the idle message arrives after ten minutes.
        handler.sendEmptyMessageDelayed(idleMessage, 10.toLong() * 60000)
        scheduleIdleCheck()
        leftRecycler.postDelayed({ onActivityReady() }, 500.toLong())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.darawer, menu)
        // Books are reloaded 400 ms after the menu is inflated, not immediately.
        handler.postDelayed({ reloadBooks() }, 400.toLong())
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        val keyBible: String
        val keyPreferences: String
        val fontKey: String
        val bibleDir: File
        val cacheFile: File
        /**
         * SDK_INT above 28 means API 29 and later use the app's private files directory; older
         * versions use the external storage root. Chosen once when the class loads.
         */
        private var storageRoot: File = if (Build.VERSION.SDK_INT > 28)
            App.instance.getFilesDir() else
            Environment.getExternalStorageDirectory()
        /**
         * The leading dot hides the directory from ordinary file listings.
         */
        private val hiddenDir: File = File(storageRoot, ".SmVzdXM")

        /**
         * Does nothing unless the bible needs a password and has info; otherwise the converted
         * store replaces the current one and is saved.
         */
        fun persistBible(bible: Bible) {
            if (bible.isPasswordRequired() && bible.info != null) {
                bible.store = BibleConverter.convert(bible.info!!)
                BibleParser.save(bible, bible.store)
            }
        }

        /**
         * Reuses a running reader instead of stacking a new one over it.
         */
        fun createIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            intent.setFlags(603979776)
            return intent
        }
    }
}
