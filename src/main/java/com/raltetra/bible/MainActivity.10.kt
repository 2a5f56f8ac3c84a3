package com.raltetra.bible

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.share.model.ShareLinkContent
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.EmptyRecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import player.MenuController
import app.bible.AudioHelper
import reader.BibleStorage
import reader.Navigator
import app.bible.RecentAdapter
import app.bible.SearchResultsAdapter
import app.bible.Skin
import reader.SkinColors
import reader.UpdateCallback
import reader.VerseAdapter

class MainActivity : AppCompatActivity() {
    private lateinit var executor: ExecutorService
    private var isBusy = false
    private var messageRefresh: Int = 0
    private var active = false
    private var marginStart: Int = 0

    private var actionsButtonId: Int = 0
    private lateinit var handler: MainHandler
    private var prefs: SharedPreferences? = null

    private lateinit var swipeListener: SwipeLinearLayout.DragListener
    private var swipeThreshold: Float = 0f

    lateinit var swipeLayout: SwipeLinearLayout
    private lateinit var splitListener: TouchSliderView.SliderListener

    private var bible: Bible? = null
    private var currentIndex: Int = 0

    private var menuSheet: BottomSheetBehavior<View>? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private var bottomSheet2: BottomSheetBehavior<View>? = null
    private var adapter: RecentAdapter? = null
    lateinit var recyclerView: RecyclerView
    private var primaryAdapter2: VerseAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    private var controlsView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var closeSplit: View? = null
    private var titleText: TextView? = null
    private var fakeSpinner: TextView? = null

    private var audioPlayer: MenuController? = null
    private var audioController: GeezKeyboard? = null

    private var searchView: View? = null
    private var chipAll: Chip? = null
    private var chipBook: Chip? = null
    private var chipChapter: Chip? = null
    private var verseList: RecyclerView? = null
    private var chapterList: RecyclerView? = null

    private var bottomNav: BottomNavigationView? = null
    private var isSearching2: Boolean = false

    private var prefsEditor: SharedPreferences.Editor? = null

    private var pagerState: SearchResultsAdapter? = null

    private var defaultColor: Int = 0
    private var marginBottom: Int = 0
    private var navBarTint: Int = 0

    private lateinit var navigator: Navigator

    private fun onShowVerseNumbersChanged(isChecked: Boolean) {
        App.showVerseNumbers = isChecked
        // Both panes are refreshed because split view shows a second adapter with the same
        // setting.
        primaryAdapter2?.refresh(true, true)
        secondaryAdapter2?.refresh(true, true)
        prefsEditor?.putBoolean(App.showVerseNumbersKey, isChecked)
        // apply writes asynchronously and does not report failure.
        prefsEditor?.apply()
    }

    private fun setupRecyclers() {
        val searchET = findViewById<EditText>(R.id.search_ET)
        searchView = findViewById(R.id.search_view) as View

        // The on-screen keyboard is only attached for Ge'ez script bibles
        if (packageName == "com.fynsystem.amharic_bible" || "amharic" == "tigrigna" || "amharic" == "amharic_orthodox" || AudioHelper.isExcludedBible(navigator.bible)) {
            val keyboardContainer: FrameLayout = findViewById(R.id.customKeyboardContainer)
            audioController = GeezKeyboard(this)
            // The keyboard is created and attached only inside this branch, so audioController
            // stays null otherwise.
            audioController!!.attachTo(searchET, null, true)
            val params = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            keyboardContainer.addView(audioController, params)
        }
        searchET.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(searchET.text?.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        chipAll = findViewById(R.id.search_location_fake_spinner) as Chip
        chipAll?.text = "${navigator.bible?.metadata?.shortName}  \u25bc"
        chipAll?.setOnCloseIconClickListener { onLocationCloseClick() }
        chipAll?.setOnClickListener { onLocationClick() }
        chipBook = findViewById(R.id.search_type_fake_spinner) as Chip
        showSearchTypeDialogLabel()
        chipBook?.setOnCloseIconClickListener { onTypeCloseClick() }
        chipBook?.setOnClickListener { onTypeClick() }
        chipChapter = findViewById(R.id.search_scope_fake_spinner) as Chip
        setScopeLabel(getString(R.string.whole_bible))
        chipChapter?.setOnClickListener { onScopeClick() }
        chipChapter?.setOnCloseIconClickListener { onCompareClick(it) }
        val goSearch: View = findViewById(R.id.go_search_btn)
        goSearch.setOnClickListener { onSearchSubmit(searchET, it) }
        val searchRes: EmptyRecyclerView = findViewById(R.id.search_recycler)
        searchRes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        pagerState = SearchResultsAdapter(applicationContext, ArrayList())
        // Tapping a result jumps straight to that verse.
        pagerState?.addListener { verse ->
            showVerse(verse)
        }
        searchRes.isNestedScrollingEnabled = false
        searchRes.adapter = pagerState
        searchRes.setEmptyView(findViewById<TextView>(R.id.search_empty_view))
        findViewById<Chip>(R.id.smart_search).setOnCloseIconClickListener { showSearchTips(it) }
        // The label is set once from the chip's initial state. Later toggles go through the
        // checked listener.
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

    private fun scheduleIdleCheck() {
        audioPlayer = MenuController.getInstance(App.getInstance())
        audioPlayer!!.setPlayMultiple(true)
        audioPlayer!!.setShowNotification(true)
        val intent = Intent(App.getInstance(), MainActivity::class.java)
        // CLEAR_TOP returns to the running MainActivity from the notification instead of stacking
        // a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // FLAG_IMMUTABLE gives the notification intent an explicit mutability, which newer Android
        // versions require.
        val pendingIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
        audioPlayer!!.setPendingIntent(pendingIntent)

        findViewById<ImageButton>(R.id.playAudio).setOnClickListener { onPlayAudioClick() }
        findViewById<PlayPauseView>(R.id.play_pause).setOnClickListener { onPlayPauseClick() }
        findViewById<ImageView>(R.id.download_audio).setOnClickListener { onDownloadClick() }
        findViewById<SeekBar>(R.id.audio_play_progress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user are recorded, so progress updates made in code do not
                // feed back into the position.
                if (fromUser) setScrollPosition(progress)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                audioPlayer?.let { player ->
                    player.seekTo(player.getDuration() * getScrollPosition() / 100)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun onShowHeadingsChanged(isChecked: Boolean) {
        App.showHeadings = isChecked
        primaryAdapter2?.refresh(true, true)
        secondaryAdapter2?.refresh(true, true)
        prefsEditor?.let {
            it.putBoolean(App.showHeadingsKey, isChecked)
            it.apply()
        }
    }

    private fun onTitleButtonClick() {
        openTitleScreen()
    }

    private fun onPlayAudioClick() {
        findViewById<AutoHideLinearLayout>(R.id.audio_control).visibility =
            if (findViewById<AutoHideLinearLayout>(R.id.audio_control).isShown) View.GONE else View.VISIBLE
    }

    private fun onParagraphModeChanged(isChecked: Boolean) {
        App.paragraphMode = isChecked
        prefsEditor?.let {
            it.putBoolean(App.paragraphModeKey, isChecked)
            it.apply()
        }
        // Paragraph mode changes the layout of the selection, so it is redrawn after saving.
        updateSelection(false)
    }

    private fun onLocationCloseClick() {
        showCurrentBibleSelector()
    }

    private fun onCopyButtonClick() {
        copyVerses()
    }

    private fun onPlayPauseClick() {
        // Comparing with true treats a null player as not playing.
        if (audioPlayer?.isPlaying() == true) {
            findViewById<PlayPauseView>(R.id.play_pause).showPlay()
            audioPlayer?.pause()
            App.isAudioPlaying = false
        } else {
            findViewById<PlayPauseView>(R.id.play_pause).showPause()
            App.isAudioPlaying = true
            // Chapters are 1-based but the playlist is 0-based: chapter 3 plays media index 2.
            audioPlayer?.play(navigator.mediaList, navigator.chapter - 1)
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
        if (sdk >= 21) {
            val navColor = SkinColors.adjust(skin, -5)
            window.navigationBarColor = navColor
            if (resources.getResourceTypeName(skin.backgroundRes) == "color") {
                // Int.MIN_VALUE is the high bit, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, without which
                // the window ignores statusBarColor.
                window.addFlags(Int.MIN_VALUE)
                window.statusBarColor = ContextCompat.getColor(this, skin.backgroundRes)
                if (sdk >= 23) {
                    // -1 is opaque white as an ARGB int. The ratio runs from 1 (same color) to 21
                    // (white on black), so 6.0 marks a background too pale for white icons.
                    val contrast = ColorUtils.calculateContrast(-1, window.statusBarColor)
                    Log.d("ZOEBIBLE", "contrast : $contrast")
                    // Light status bar icons are requested when white text would have too little contrast
                    val flags = applyThemeFlag(
                        if (contrast <= 6.0) window.decorView.systemUiVisibility or 0x2000
                        else window.decorView.systemUiVisibility and 0x2000.inv()
                    )
                    window.decorView.systemUiVisibility = flags
                }
            } else {
                // The skin background is a drawable: derive the status bar color from it off the UI thread
                doAsync {
                    // The decode runs off the UI thread because it loads a full bitmap. The window
                    // changes below must go back through runOnUiThread.
                    val b = BitmapFactory.decodeResource(resources, skin.backgroundRes)
                    val palette: Palette = Palette.from(b).generate()
                    val color = palette.f(-16777216)
                    // The palette has already been read, so the bitmap can be freed before the UI
                    // callback runs.
                    b.recycle()
                    runOnUiThread {
                        window.addFlags(Int.MIN_VALUE)
                        window.statusBarColor = color
                        if (Build.VERSION.SDK_INT >= 23) {
                            val flags = applyThemeFlag(
                                if (ColorUtils.calculateContrast(-1, window.statusBarColor) <= 6.0) window.decorView.systemUiVisibility or 0x2000
                                else window.decorView.systemUiVisibility and 0x2000.inv()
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
        bottomNav?.let {
            BottomNavigationBehavior.show(it)
        }
    }

    private fun shareToFacebook() {
        val s1 = getSelectedVersesText()
        p2.a_2.v(
            this,
            ShareLinkContent.Builder()
                .h(Uri.parse("https://play.google.com/store/apps/details?id=com.fynsystem.amharic_bible")).s(s1).r()
        )
    }

    // Enlarges the touchable area of the view by the given amount on every side
    private fun expandTouchArea(view: View, extra: Int) {
        val parent = view.parent as View
        // Posting waits for layout. Before that the hit rect is empty and the delegate would cover
        // nothing.
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            rect.top -= extra
            rect.bottom += extra
            rect.left -= extra
            rect.right += extra
            // A parent holds a single delegate, so this replaces any earlier one. With extra = 20
            // the area grows by 40 px in width and height.
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    private fun onTypeClick() {
        showSearchTypeDialog()
    }

    private fun collapseBottomSheet() {
        bottomSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun shareSelection() {
        val s1 = getSelectedVersesText()
        if (!s1.isNullOrEmpty()) {
            share(s1)
        }
        // The sheet is hidden even when there was no text to share.
        bottomSheet2?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun onScopeClick() {
        showBookPicker()
    }

    private fun finishStartup() {
        // Fullscreen defaults to on when prefs are missing or the key was never saved.
        setFullscreen(prefs?.getBoolean(App.fullscreenKey, true) ?: true)
        adjustAppBarLayout()
        App.getInstance().getUpdateChecker().check(UpdateCallback(this))
        clearIgnoreFlag()
    }

    companion object {
        private var storageRoot: File =
            if (Build.VERSION.SDK_INT > 28) App.getInstance().filesDir else Environment.getExternalStorageDirectory()
        val lifeBibleDir = File(storageRoot, ".lifeBible")
        val altBibleDir = File(storageRoot, ".SmVzdXM")

        // Converts a bible still holding old-format info and stores it again
        fun migrateLegacyInfo(it: Bible) {
            // Conversion runs only when the bible is marked legacy and still carries old info.
            if (it.isLegacy && it.legacyInfo != null) {
                val info = it.legacyInfo!!
                it.info = BibleConverter.convert(info)
                // The converted bible is written back over the file at its own path.
                BibleStorage.save(it, it.path)
            }
        }

        fun newIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // Together with CLEAR_TOP, SINGLE_TOP delivers the intent to an existing instance
            // through onNewIntent instead of recreating it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
