package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.bible.BibleNavigator
import core.BibleStorage
import app.bible.SearchResultsAdapter
import core.VerseAdapter
import app.bible.VerseUtils
import core.ViewIds
import app.bible.core.BibleConverter
import core.testamentOf
import core.toGlobalBookIndex
import core.toLocalBookIndex
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.RequestCodes
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.util.TouchSliderView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import adapter.ChapterAdapter
import verses.Pericope
import ari.AriCodec
import dialogs.AlertBuilder
import yuku.alkitab.model.Book
import java.io.File
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.ExecutorService

class MainActivity : AppCompatActivity() {
    private var backPressCount = 0

    // --- Bible / navigation ----------------------------------------------------
    private lateinit var executor: ExecutorService

    // --- Request codes ---------------------------------------------------------
    private val firstRequestCode: Int
    private val secondRequestCode: Int
    private val thirdRequestCode: Int
    private val fourthRequestCode: Int
    private val CHAPTER_REQUEST_CODE: Int

    // --- Adapters / data -------------------------------------------------------
    private var pagerState: SearchResultsAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    private var primaryAdapter2: VerseAdapter? = null

    // --- Preferences -----------------------------------------------------------
    private var prefsEditor: SharedPreferences.Editor? = null

    // --- Views -----------------------------------------------------------------
    lateinit var recyclerView: RecyclerView
    private var recycler: RecyclerView? = null

    lateinit var highlightColors: IntArray

    private var bottomSheet2: BottomSheetBehavior<View>? = null
    lateinit var parallelList: RecyclerView
    lateinit var swipeLayout: SwipeLinearLayout
    private val splitListener: TouchSliderView.SliderListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var audioPlayer: ChapterAdapter

    // --- Bottom sheet / menus --------------------------------------------------
    private var menuSheet: BottomSheetBehavior<View>? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null

    private var loadingView: View? = null
    private var logoView: ImageView? = null
    private lateinit var overlayView: View
    private var chip: Chip? = null

    private lateinit var splitHandle: LabeledSplitHandleButton
    private lateinit var tocSlidder: SlidingMenu

    // --- Layout / state ---------------------------------------------------------
    private var isBusy = false
    private var isEditing = false
    private var active = false       // Whether fullscreen mode is on
    private lateinit var navigator: BibleNavigator

    companion object {
        // --- Static utilities / singletons -----------------------------------------
        private var storageDir = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            App.get().filesDir
        } else {
            Environment.getExternalStorageDirectory()
        }
        // Yes/ZBL persistence helpers
        fun persistBible(bible: Bible) {
            // Runs only when a password is required and info is present. Any existing store is
            // replaced by a fresh conversion before it is saved.
            if (bible.isPasswordRequired() && bible.info != null) {
                val yes = bible.info!!
                bible.store = BibleConverter.convert(yes)
                BibleStorage.Reader.save(bible, bible.store)
            }
        }
        fun createIntent(con: Context): Intent {
            val i = Intent(con, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses a running instance, which then receives the intent
            // in onNewIntent, and closes activities above it.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return i
        }
        val labelOne: String get() = keyBible
        val labelTwo: String get() = keyPreferences
        val labelThree: String get() = fontKey
        val lifeBibleDir: File get() = filesDir2
        val cacheDirectory: File get() = cacheFile
    }

    /**
     * Calls are serialized on the activity, so two threads cannot both see a null store and
     * convert it twice.
     */
    @Synchronized
    fun buildVerseList(current: Bible?): ArrayList<Verse> {
        val list = ArrayList<Verse>()
        // A null Bible, or one whose isPasswordRequired() is false, gets an empty list with no
        // header row.
        if (current == null || !current.isPasswordRequired()) return list

        // The converted store is cached on the Bible, so the conversion runs only on the first
        // call for that Bible.
        if (current.store == null) {
            val y = current.info!!
            current.store = BibleConverter.convert(y)
        }

        val book: Book? = navigator.getModelBook(current)
        val chapter = navigator.chapter
        val bookIndex = navigator.bookIndex
        val partIndex = navigator.partIndex
        val bibleName = current.name
        val bookName = book?.EnglishTitle

        // Header row for the chapter
        list.add(Verse("", "", chapter, false, bookIndex, partIndex, bibleName, bookName))

        // Both buffers hold 30 entries, and vids.size is passed as their capacity. count is how
        // many slots indexVerses actually filled.
        val vids = IntArray(30)
        val pas = arrayOfNulls<Pericope>(30)
        val count = current.store!!.indexVerses(navigator.getBookNumber(current), navigator.chapter, vids, pas, vids.size)

        // Without a verse source the list holds only the header row added above.
        val scv = navigator.getVerseSource(current) ?: return list
        // Negative ids point into the pericope array, the others are verse ids
        val ids = VerseUtils.buildPericopeIndex(scv.getVerseIds(), vids, pas, count)

        ids.forEach { id ->
            if (id >= 0) {
                val num = scv.getVerseNumberText(id)
                val txt = scv.getVerse(id)
                val verse = Verse(num, txt, navigator.chapter, false, navigator.bookIndex, navigator.partIndex, current.name, book?.EnglishTitle)
                verse.setISyesBible(true)
                val globalBookIndex = toGlobalBookIndex(navigator.bookIndex, navigator.partIndex, current)
                // Only verse rows get an ari. The header and pericope rows are left without one.
                val ari = AriCodec.encode(globalBookIndex, navigator.chapter, verse.getVerseNum().toInt())
                verse.setAri(ari)
                list.add(verse)
            } else {
                // Negative ids map back into pas with -id - 1, so -1 reads pas[0] and -3 reads
                // pas[2]. A null slot is skipped and adds no row.
                val pericope = pas[-id - 1]
                if (pericope != null) {
                    val p = Verse("", pericope.title, navigator.chapter, false, navigator.bookIndex, navigator.partIndex, current.name, book?.EnglishTitle)
                    p.setISyesBible(true)
                    list.add(p)
                }
            }
        }
        // Annotations are loaded once, after every row is in the list.
        VerseUtils.loadVerseAnnotations(list, App.get())
        return list
    }

    fun navigateToAri(ari: Int) {
        // The book and testament are looked up from the stripped ari, while chapter and verse are
        // read from the raw value.
        val cleanAri = AriCodec.stripFlags(ari)
        navigator.setPosition(
            testamentOf(cleanAri, navigator.getBible()),
            toLocalBookIndex(cleanAri, navigator.getBible()),
            AriCodec.chapter(ari),
            AriCodec.verse(ari)
        )
    }

    // Scrolls to a verse by name
    fun scrollToVerse(verseName: String, animated: Boolean) {
        // Deferred by 150 ms
        getLeftRecycler().postDelayed({ scrollToVerseName(this, verseName) }, 150)
    }

    fun setSelectedVerseIndices(indices: IntArray) {
        // The caller's array is kept by reference, so later writes to it show up here.
        highlightColors = indices
    }

    /**
     * Toggles fullscreen mode. Ensures UI is immersive where appropriate and restores or hides system bars as needed.
     * Saves the current mode in the preferences.
     */
    fun setFullscreen(fullscreen: Boolean) {
        // An unchanged mode returns early, so window flags are not reapplied and the preference is
        // not rewritten.
        if (active == fullscreen) return
        val decorView = this.window.decorView
        var withCutout = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets is null before the view is attached; withCutout then stays false
            // and the plain fullscreen flag is used.
            val displayCutout =decorView.rootWindowInsets?.displayCutout
            withCutout = displayCutout != null
        }
        if (fullscreen) {
            // On a cutout display the window flag is skipped and the theme colors are reapplied
            // instead.
            if (!withCutout) this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (withCutout) applyThemeColors(App.fontSettings)

        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) decorView.systemUiVisibility = 0

            applyThemeColors(App.fontSettings)
        }
        active = fullscreen
        // The mode is persisted only if an editor was given through setPrefsEditor. apply() writes
        // asynchronously.
        prefsEditor?.apply {
            putBoolean(App.fullscreenKey, active)
            apply()
        }
    }

    /**
     * Sets or clears the light navigation bar flag to match the theme (API 26 and up).
     */
    fun applyThemeFlag(f: Int): Int {
        var flags = f
        // Below API 26 the flags come back unchanged. From API 26 only the light navigation bar
        // bit changes and all other bits are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = if (App.fontSettings.isDarkTheme()) {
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

    fun setVerseList(v: RecyclerView){
        this.recyclerView = v
    }

    fun setParallelList(v: RecyclerView){
        this.parallelList = v
    }

    fun setSplitRoot(v: SwipeLinearLayout){
        this.swipeLayout = v
    }

    /**
     * Handles results of the file chooser (importing a .yes or .zbl Bible file with a progress dialog)
     * and of the title picker (adding the selected verses of both lists to the chosen title).
     */
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode != RESULT_OK) return

        if (requestCode == RequestCodes.FILE_CHOOSER_REQUEST_CODE) {
            val result = FileChooserActivity.resultFrom(intent) ?: return
            // Locale.US keeps lowercasing independent of the device locale, so ".YES" and ".Zbl"
            // still match.
            val filename = result.firstFilename.lowercase(Locale.US)

            // Files with any other extension are dropped without a message.
            if (!filename.endsWith(".yes") && !filename.endsWith(".zbl")) {
                return
            }

            val progress1 = AlertBuilder.AlertBuilderImpl(this)
                .setTitle("Importing ...")
                .setMessage("Please Wait...")
                .setProgress(true, 100)
                .show()
            // The import runs off the main thread and receives the progress dialog.
            BackgroundExecutor.runInBackground { importBibleFile(result, this@MainActivity, progress1) }

        } else if (requestCode == CHAPTER_REQUEST_CODE) {
            val i = intent ?: return
            val titleId = i.getIntExtra(TitleActivity.ExtraKeys.titleIndex(), -1)
            // -1 is the default when no title index was returned. Indexes past the end of the
            // title list are ignored.
            if (titleId > -1) {
                if(titleId < App.get().titles.size){
                    val title = App.get().titles[titleId]
                    primaryAdapter2?.selectedVerses?.also { sv ->
                        val size = sv.size()
                        // The size is captured before the loop. If the selection changes while it
                        // is being read, the loop throws rather than reading shifted indexes.
                        for (i in 0 until size) {
                            if (size != sv.size()) throw ConcurrentModificationException()
                            val verseId = sv.keyAt(i)
                            val selected = sv.valueAt(i)
                            if (selected) {
                                // The highlight color and note are taken from the adapter's own
                                // verse at the same id.
                                val verseObj = primaryAdapter2?.verses?.get(verseId)?.copy()
                                verseObj?.setHtmled(null)
                                verseObj?.setHighlightColor(primaryAdapter2?.verses?.get(verseId)?.getHighlightColor()!!)
                                verseObj?.setNote(primaryAdapter2?.verses?.get(verseId)?.getNote())
                                title.verses.add(verseObj)
                            }
                        }
                    }
                    // Secondary selections are appended after the primary ones, so the title keeps
                    // that order.
                    secondaryAdapter2?.selectedVerses?.also { sv ->
                        val size = sv.size()
                        for (i in 0 until size) {
                            if (size != sv.size()) throw ConcurrentModificationException()
                            val verseId = sv.keyAt(i)
                            val selected = sv.valueAt(i)
                            if (selected) {
                                val verseObj = secondaryAdapter2?.verses?.get(verseId)?.copy()
                                verseObj?.setHtmled(null)
                                verseObj?.setHighlightColor(secondaryAdapter2?.verses?.get(verseId)?.getHighlightColor()!!)
                                verseObj?.setNote(secondaryAdapter2?.verses?.get(verseId)?.getNote())
                                title.verses.add(verseObj)
                            }
                        }
                    }
                    // The title is saved once, after both lists are added, and the picker sheet is
                    // then hidden.
                    App.get().saveTitle(title, null, true)
                    bottomSheet2?.state = BottomSheetBehavior.STATE_HIDDEN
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
        // Each open panel takes one back press, in this order: slider, menu sheet, bottom sheet,
        // second bottom sheet. Closing any of them resets the counter.
        if (tocSlidder.isOpen) {
            tocSlidder.close()
            backPressCount = 0
            return
        }
        if (menuSheet != null && menuSheet!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            menuSheet?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        if (bottomSheet != null && bottomSheet!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        if (bottomSheet2 != null && bottomSheet2!!.state != BottomSheetBehavior.STATE_HIDDEN) {
            backPressCount = 0
            bottomSheet2?.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        val bottomNav = findViewById<BottomNavigationView>(ViewIds.bottuNavBar)
        // translationY >= height means the bar is fully off screen. Showing it counts as one
        // press, so the next press finishes without a prompt.
        if (bottomNav.translationY >= bottomNav.height) {
            backPressCount++
            BottomNavigationBehavior.showBar(bottomNav)
        } else if (backPressCount > 0) {
            this.finish()
        } else {
            // The activity finishes only from the dialog's positive button.
            backPressCount = 0
            val activity1 = this
            AlertBuilder.AlertBuilderImpl(ContextThemeWrapper(this, if (App.fontSettings.isDarkTheme()) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .setMessage(R.string.close_warrning).setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel)
                .setOnPositiveClick { dialog, which -> finishOnDialogClick(activity1, dialog, which) }
                .show()
        }
    }

}
