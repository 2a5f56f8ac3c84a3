package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.BibleStorage
import app.bible.BookAdapter
import app.bible.Navigator
import app.bible.RecentAdapter
import app.bible.VerseAdapter
import app.bible.ViewIds
import app.bible.audio.AudioPlayer
import app.bible.audio.PlaybackListener
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import com.flaviofaria.kenburnsview.KenBurnsView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import dm.audiostreamer.MediaMetaData
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    var recyclerView: RecyclerView? = null
    private lateinit var navigator: Navigator
    private var logoView: ImageView? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var isSearching2 = false
    private val defaultColor = 1
    private var active = false
    private var backPressCount = 0
    private var bottomBar2: View? = null
    private var bottomPanel: View? = null
    private var bottomBar: View? = null
    private var titleView2: TextView? = null
    private var chapterList: RecyclerView? = null
    private var verseList: RecyclerView? = null
    private var primaryAdapter: BookAdapter? = null
    private var secondaryAdapter: BookAdapter? = null
    private var searchResults: RecyclerView? = null
    private var bottomBar4: View? = null
    private var primaryAdapter2: VerseAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    private var loadingView: View? = null
    private var bottomNav: BottomNavigationView? = null
    private var footerText: TextView? = null
    private var audioController: GeezKeyboard? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private var bottomSheet2: BottomSheetBehavior<View>? = null
    private var adapter: RecentAdapter? = null
    private var toolbar: Toolbar? = null
    private var audioPlayer: AudioPlayer? = null
    private var clearHistoryButton: View? = null
    private lateinit var tocSlidder: SlidingMenu
    private var coverImage: ImageView? = null
    private var titleText: TextView? = null
    private var controlsView: View? = null
    private var searchView: View? = null
    private var prefs: SharedPreferences? = null
    private var isBusy = false
    private var activeNavigator: Navigator? = null
    private val swipeThreshold = 0f
    /**
     * updateMessage and refreshMessage share the what-code 2, so removing either one also removes
     * messages sent under the other.
     */
    private val updateMessage = 2
    private val refreshMessage = 2
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    lateinit var viewCache: MutableMap<Int, View>

    /**
     * Messages stay queued until removed, so the handler gets the activity only through a
     * WeakReference.
     */
    private val handler = MainHandler(WeakReference(this))
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { adjustAppBarLayout() }
    /**
     * Swiping left sets the split handle to state TWO, and swiping right sets it to state ONE.
     */
    private val swipeListener = object : SwipeLinearLayout.DragListener {
        override fun onSwipeLeft() { splitHandle?.setState(GeezKeyboard.ButtonState.TWO) }
        override fun onSwipeRight() { splitHandle?.setState(GeezKeyboard.ButtonState.ONE) }
    }

    // Posted again on every resume
    private lateinit var deferredRunnable: Runnable

    companion object {
        private lateinit var EXTRA_KEY: String

        /**
         * Does nothing unless the bible needs a password and has info. In that case the converted
         * info replaces store and is saved.
         */
        fun persistBible(bible: Bible) {
            if (bible.isPasswordRequired && bible.info != null) {
                bible.store = BibleConverter.convert(bible.info!!)
                BibleStorage.save(bible, bible.store)
            }
        }

        /**
         * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the intent to
         * onNewIntent instead of creating a new instance.
         */
        fun createIntent(con: Context): Intent = Intent(con, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        lateinit var PREF_BIBLE_ID: String
        lateinit var PLAN_PREFS: String
        lateinit var FONT_PREFS: String
        lateinit var filesDir: File
        lateinit var cacheDirectory: File
    }

    override fun onDestroy() {
        // Pending messages and audio are stopped before super.onDestroy. Listeners, adapters and
        // view fields are cleared after it.
        handler.removeMessages(updateMessage)
        audioPlayer?.release()
        audioPlayer = null
        navigator.reset()
        super.onDestroy()
        leftRecycler.setAdapter(null)
        recycler2.setAdapter(null)
        primaryAdapter2 = null
        secondaryAdapter2 = null
        bottomNav?.setBackgroundResource(0)
        toolbar = null
        bottomPanel = null
        chapterList?.setAdapter(null)
        chapterList = null
        verseList?.setAdapter(null)
        verseList = null
        searchResults?.setAdapter(null)
        searchResults = null
        adapter?.setListener(null)
        adapter = null
        primaryAdapter?.setListener(null)
        secondaryAdapter?.setListener(null)
        loadingView?.findViewById<KenBurnsView>(R.id.kenburns_view)?.setImageResource(0)
        tocSlidder.setSecondaryOnOpenListner(null)
        tocSlidder.setOnOpenListener(null)
        App.instance.getAdHelper().destroy()
        primaryAdapter = null
        secondaryAdapter = null
        bottomNav = null
        splitHandle?.setButtonPressListener(null)
        splitHandle = null
        bottomBar?.setOnClickListener(null)
        bottomBar = null
        bottomBar4?.setOnClickListener(null)
        bottomBar4 = null
        footerText?.setOnClickListener(null)
        footerText = null
        audioController?.release()
        audioController = null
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
        loadingView = null
        activeNavigator = null
        // Detaches layoutListener, which otherwise calls adjustAppBarLayout on every global
        // layout.
        splitRoot.getViewTreeObserver()?.removeOnGlobalLayoutListener(layoutListener)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later getIntent calls return this intent rather than the one that first started the
        // activity.
        setIntent(intent)
        intent ?: return
        // An intent consumed by handleIntent skips the scroll request.
        if (handleIntent(intent)) return
        val scrollToId = intent.getStringExtra(EXTRA_KEY)
        if (scrollToId != null) {
            val activity = this
            // The scroll runs 200 ms later on leftRecycler's message queue.
            leftRecycler.postDelayed({ scrollToBookOrChapter(activity, scrollToId) }, 200)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_strongs -> {
                toggleStrongs()
                return true
            }
            R.id.action_strongs_dict -> {
                startActivity(Intent(this, StrongsActivity::class.java))
                return true
            }
            R.id.action_split -> {
                resetTutorialState()
                return true
            }
            android.R.id.home -> {
                tocSlidder.m()
                return true
            }
            R.id.manage_bibles -> {
                startActivity(VersionsActivity.newIntent())
                return true
            }
            // This branch and the about branch go on to super.onOptionsItemSelected instead of
            // returning true.
            R.id.action_fullscreen -> setFullscreen(!active)
            R.id.action_search -> {
                tocSlidder.o()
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
                openTitleScreen2()
                return true
            }
            R.id.menu_backup_retsore -> {
                startActivity(Intent(this, BackupActivity::class.java))
                return true
            }
            R.id.menu_recent -> {
                bottomSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
                return true
            }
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
            R.id.fix_common_problems -> {
                showFixProblemsDialog()
                return true
            }
            R.id.remove_ads -> {
                Snackbar.make(findCachedView(ViewIds.fb_share) as AppCompatButton, "This is Ad free app", Snackbar.LENGTH_SHORT).show()
                return super.onOptionsItemSelected(item)
            }
            R.id.action_rate -> {
                showRatingPromptIfNeeded(true)
                return super.onOptionsItemSelected(item)
            }
            R.id.menu_titles -> {
                openTitleScreen2()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        cancelPendingMessages()
        clearKeepScreenOn()
        // leftRecycler must use a LinearLayoutManager, or this cast throws.
        val firstVisible = (leftRecycler.layoutManager as LinearLayoutManager).f2()
        prefsEditor?.let { editor ->
            editor.putInt(App.verseIndexKey(), if (firstVisible > 0) firstVisible else 1)
            editor.apply()
        }
        val app = App.instance
        // Only the newest recent entry gets the position, and only when the list is not empty.
        // saveRecents runs either way.
        if (app.getRecents().size > 0) {
            app.getRecents()[0].verseIndex = if (firstVisible > 0) firstVisible else 1
        }
        app.saveRecents()
    }

    override fun onResume() {
        super.onResume()
        val activity = this
        leftRecycler.post { refreshOnResume(activity) }
        // The second pane is refreshed only while the split handle is shown.
        if (splitHandle?.isShown == true) {
            recycler2.post { refreshChapterView(activity) }
        }
        val bible = navigator.getBible()
        if (bible != null) {
            // Keeps activeNavigator on the same bible as navigator before both adapters are
            // refreshed.
            activeNavigator?.bible = bible
            secondaryAdapter?.m()
            primaryAdapter?.m()
        }
        // Removing before posting keeps at most one deferredRunnable pending, however often the
        // activity resumes.
        handler.removeCallbacks(deferredRunnable)
        handler.postDelayed(deferredRunnable, 1000)
        val bible1 = navigator.getBible()
        if (bible1 != null && bible1.hasPassword()) showAudioDownloadState()
        audioPlayer?.let { player ->
            updateAudioUi(player.state)
            // The player counts chapters from zero and the navigator from one, so player chapter 4
            // matches navigator chapter 5. While playing, a mismatch moves the navigator to the
            // playing chapter and notifies its listeners.
            if (player.isPlaying() && player.currentChapter() != navigator.getChapter() - 1) {
                navigator.setChapter(player.currentChapter() + 1)
                navigator.notifyListeners(true, true, 0)
            }
        }
        updateAudioVisibility()
        handler.removeMessages(refreshMessage)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 10 * 60 * 1000 ms is ten minutes. The removeMessages call above keeps only one refresh
        // message pending after repeated resumes.
        handler.sendEmptyMessageDelayed(refreshMessage, 10 * 60 * 1000L)
    }

    override fun onStart() {
        super.onStart()
        // Does nothing without a player. Otherwise the playback listener is replaced on every
        // start.
        audioPlayer?.setListener(object : PlaybackListener {
            override fun onStopped() {
                (findCachedView(ViewIds.play_pause) as PlayPauseView).toggle()
                (findCachedView(ViewIds.audio_loading_progress) as CircleBarView).setVisibility(View.INVISIBLE)
            }
            override fun onProgress(position: Int, total: Int, bufferf1: Int) {
                // Buffer progress is applied only when positive, so a zero report leaves the
                // previous buffered mark in place.
                if (bufferf1 > 0) (findCachedView(ViewIds.audio_play_progress) as SeekBar).setSecondaryProgress(bufferf1)
                // A total below 1 means the length is unknown, so the bar shows the raw position
                // and is disabled, and the circle is fixed at 100. Otherwise the progress is a
                // percentage: position 2500 of total 10000 gives 25.
                if (total < 1) {
                    (findCachedView(ViewIds.audio_play_progress) as SeekBar).setProgress(position)
                    (findCachedView(ViewIds.audio_play_progress) as SeekBar).setEnabled(false)
                    (findCachedView(ViewIds.audio_progress_circular) as CircleBarView).setProgress(100f)
                } else {
                    (findCachedView(ViewIds.audio_play_progress) as SeekBar).setProgress((position * 100f / total).toInt())
                    (findCachedView(ViewIds.audio_play_progress) as SeekBar).setEnabled(true)
                    (findCachedView(ViewIds.audio_progress_circular) as CircleBarView)
                        .setProgress((findCachedView(ViewIds.audio_play_progress) as SeekBar).getProgress().toFloat())
                }
            }
            override fun onStarted(index: Int, mediaMetaData: MediaMetaData?) {}
            override fun onPrevious(position: Int, mediaMetaData: MediaMetaData) {
                getNavigator(this@MainActivity).previousChapter()
                (findCachedView(ViewIds.audio_play_progress) as SeekBar).setProgress(0)
                (findCachedView(ViewIds.audio_play_progress) as SeekBar).setEnabled(true)
                (findCachedView(ViewIds.audio_progress_circular) as CircleBarView)
                    .setProgress((findCachedView(ViewIds.audio_play_progress) as SeekBar).getProgress().toFloat())
                // Removing before sending again merges quick previous or next events into one
                // message, delivered 300 ms after the last one.
                getEventSink(this@MainActivity).removeMessages(getDefaultColor(this@MainActivity))
                getEventSink(this@MainActivity).sendEmptyMessageDelayed(getDefaultColor(this@MainActivity), 300)
            }
            override fun onStateChanged(index: Int) { selectVerse(this@MainActivity, index) }
            override fun onNext(position: Int, mediaMetaData: MediaMetaData) {
                getNavigator(this@MainActivity).nextChapter()
                (findCachedView(ViewIds.audio_play_progress) as SeekBar).setProgress(0)
                (findCachedView(ViewIds.audio_play_progress) as SeekBar).setEnabled(true)
                (findCachedView(ViewIds.audio_progress_circular) as CircleBarView)
                    .setProgress((findCachedView(ViewIds.audio_play_progress) as SeekBar).getProgress().toFloat())
                // Merges rapid events the same way as in onPrevious.
                getEventSink(this@MainActivity).removeMessages(getDefaultColor(this@MainActivity))
                getEventSink(this@MainActivity).sendEmptyMessageDelayed(getDefaultColor(this@MainActivity), 300)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // The player is released on every stop, but the field keeps its reference, and onStart
        // attaches a new listener to it.
        audioPlayer?.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Also runs on every global layout through layoutListener.
        if (hasFocus) adjustAppBarLayout()
    }

    private fun noOp() {}

    fun setSearchProgress(view: View?) { controlsView = view }
    fun setSerchView(view: View?) { searchView = view }
    fun setTocView(view: View?) { loadingView = view }
    fun setBottomsheetView(view: View?) { bottomPanel = view }

    /**
     * Only found views are cached, so a missing id is looked up again on every call. viewCache
     * must be set before the first call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view != null) return view
        view = findViewById(id)
        if (view != null) { viewCache[id] = view }
        return view
    }
}
