package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.method.ArrowKeyMovementMethod
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.model.BibleVersionDialogs
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SplitDragHelper
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.MultiHighlightTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.ChipGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import core.BibleDatabase
import core.BibleRegistry
import core.BookIndex
import core.HighlightDao
import core.Navigator
import app.bible.RecentAdapter
import app.bible.SettingsSheet
import core.ThemeUtils
import core.VerseAdapter
import core.VerseFormat
import dialogs.AppDialog
import helpers.BibleRepository
import helpers.BibleUtils
import helpers.MailIntentBuilder
import keys.VerseKeys
import rating.RateDialog
import tasks.runInBackground
import java.io.File
import java.util.concurrent.ExecutorService

class MainActivity : AppCompatActivity() {
    private var bookList: RecyclerView? = null
    private var bottomPanel: View? = null
    private var bottomPanel2: View? = null
    private var isBusy = false
    private var splitToggle: View? = null
    private var logoView: ImageView? = null
    private lateinit var tocSlidder: SlidingMenu
    private var fakeSpinner: TextView? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var isSearching = false
    lateinit var recyclerView: RecyclerView
    private var primaryAdapter2: VerseAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    private var toolbar: Toolbar? = null
    private var clearHistoryButton: View? = null
    private var titleText: TextView? = null
    private var titleView2: TextView? = null
    private var searchResults: RecyclerView? = null
    private var bottomBar: View? = null
    private var bottomSheet2: BottomSheetBehavior<View>? = null
    private var adapter: RecentAdapter? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    lateinit var swipeLayout: SwipeLinearLayout
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private lateinit var navigator: Navigator
    private var prefs: SharedPreferences? = null
    private var chapterList: RecyclerView? = null
    private val defaultColor: Int
    private val swipeListener: SwipeLinearLayout.DragListener
    private val executor: ExecutorService
    private val bottomInset: Int
    private val splitListener: SplitDragHelper.Callback
    private val actionsButtonId: Int
    private val sideMargin: Int
    private val topInset: Int
    private var fontScale = 0f

    companion object {
        // Converts the legacy metadata of a bible that still needs it and stores the result
        fun upgradeMetadata(it: Bible) {
            // Only bibles that are flagged for upgrade and still hold legacy metadata are
            // converted.
            if (it.needsUpgrade && it.legacyMetadata != null) {
                val legacy = it.legacyMetadata!!
                it.metadata = BibleUtils.toMetadata(legacy)
                BibleRegistry.update(it, it.metadata)
            }
        }

        fun newIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // An existing instance on top of the task is reused, and any activities above it are
            // cleared, instead of starting a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        fun getBibleKey(): String = keyBible

        fun getPreferencesKey(): String = keyPreferences

        fun getFontPrefKey(): String = fontKey

        fun getDataDir(): File = filesDir2

        fun getCacheDataFile(): File = cacheFile
    }

    // Lets the user highlight parts of a verse; cancelling restores the previous highlights
    private fun showSubVerseHighlightDialog(verse: Verse, verseAdapter: VerseAdapter?) {
        // The dialog edits the verse in place, so the highlight list and colour are copied first
        // for the cancel button to restore.
        val backup = ArrayList(verse.highlights)
        val highlightColor = verse.highlightColor
        val v = LayoutInflater.from(ContextThemeWrapper(this,
                if (App.currentTheme().isLight()) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .inflate(R.layout.select_sub_verse, null)
        val currentHighlights = v.findViewById<View>(R.id.current_highlights) as ChipGroup
        val verseView = v.findViewById<View>(R.id.verse) as MultiHighlightTextView
        // When the text is already a Spannable it is used as is instead of being wrapped in a new
        // one, so spans added to it stay on the text the view shows.
        verseView.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence): Spannable =
                    source as? Spannable ?: super.newSpannable(source)
        })
        val title = v.findViewById<View>(R.id.main_title) as TextView
        val colorsContainer = v.findViewById<View>(R.id.colors_container) as LinearLayout
        verseView.setTextIsSelectable(true)
        // Selectable text with arrow-key movement lets the user mark the range to highlight.
        verseView.movementMethod = ArrowKeyMovementMethod.getInstance()
        title.text = VerseFormat.reference(verse)
        // Only bibles with iSyesBible set get the verse number in front of the text.
        val verseText = (if (verse.iSyesBible) "${verse.verseNum} " else "") +
                BibleUtils.plainText(verse.verse, true, null, null)
        ThemeUtils.applyTypeface(verseView)
        BibleUtils.bindVerse(verseView, verse, false, title, null, 15.0f)
        AppDialog.Builder(ContextThemeWrapper(this,
                if (App.currentTheme().isLight()) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                .customView(v, false)
                .positiveText(R.string.save)
                .backgroundColor(ThemeUtils.backgroundColor(App.currentTheme(), 10))
                .onPositive { _, _ ->
                    BibleDatabase.getInstance(App.instance()).use {
                        // The ranges are sorted before they are written, so stored highlights are
                        // always in order.
                        verse.highlights.sort()
                        HighlightDao.write(this, "highlights", null, verse)
                    }
                    verseAdapter?.updateVerse(verse)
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
        // The text is set later on the UI thread, after the dialog has been shown and the view has
        // asked for focus.
        runInBackground {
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
            // A missing "last_rate_shown" reads as 0, so the dialog is offered whenever no show
            // time has been stored, or when the stored result is 2.
            if (lastRateShown == 0L || rateResult == 2) {
                RateDialog.Builder(ContextThemeWrapper(this,
                        if (App.currentTheme().isLight()) R.style.AppTheme else R.style.Fyn_AppThemeDark))
                        .threshold(3.0f)
                        .session(5)
                        .forceShow(force)
                        .onFeedback { fb ->
                            val intent = MailIntentBuilder.from(this@MainActivity)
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
        AppDialog.Builder(this)
                .content(R.string.smart_search_tips, true)
                .positiveText(R.string.close)
                .show()
    }

    private fun onRefreshRequested() {
        refreshContent()
    }

    // Shows the verse next to the same verse of the other selected bibles
    private fun showCompareDialog(verse: Verse) {
        val bookIndex = verse.bookIndex
        val partIndex = verse.partIndex
        // The key combines the book's global index under the current book order with the chapter
        // and verse number, so the same verse can be looked up in every other bible.
        val verseKey = VerseKeys.encode(BookIndex.globalIndex(bookIndex, partIndex, navigator.bookOrder),
                verse.chapter, BookIndex.verseNumber(verse.verseNum))
        val layoutInf = LayoutInflater.from(if (App.currentTheme().isLight()) this
                else ContextThemeWrapper(this, R.style.Fyn_AppThemeDark))
        val view = layoutInf.inflate(R.layout.compare_layout, null)
        val single = layoutInf.inflate(R.layout.compare_single_verse_layout, null)
        val othersContainer = view.findViewById<View>(R.id.others_container) as LinearLayout
        othersContainer.addView(single)
        BibleUtils.bindSingleVerse(verse, single, verse.iSyesBible,
                primaryAdapter2?.textSize ?: 16.0f, null, false)
        single.findViewById<View>(R.id.delete_btn).visibility = View.GONE
        // Preferences are loaded lazily because this dialog can open before they are set.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(App.instance())
        }
        val comparingBibleArray = ArrayList<String>()
        val saved = prefs!!.getString(App.compareBiblesKey(), null)
        if (saved != null) {
            // Saved bible names are joined with "@@"; for example "A@@B" gives [A, B].
            comparingBibleArray.addAll(saved.split("@@"))
        }
        // Empty pieces, such as one left by a trailing "@@", are dropped so they are never treated
        // as a bible name.
        comparingBibleArray.removeAll { it.isEmpty() }
        if (comparingBibleArray.size == 0) {
            // Nothing saved yet: offer up to ten installed bibles other than the verse's own
            val bibles = BibleRepository.installedBibles(true)
            // Only the first ten installed bibles are checked, and the verse's own bible is
            // skipped but still counts towards the ten.
            val count = Math.min(10, bibles.size)
            for (index in 0 until count) {
                if (bibles[index].name != verse.bibleName) {
                    comparingBibleArray.add(bibles[index].name)
                }
            }
        }
        val addBible = view.findViewById<View>(R.id.add_bible) as ImageView
        addBible.setOnClickListener {
            BibleVersionDialogs.pickBible(this, false, null) { bible ->
                if (bible != null) {
                    // A bible already in the list is refused, so it is never shown or saved twice.
                    if (!comparingBibleArray.contains(bible.name)) {
                        addCompareVerse(bible, comparingBibleArray, othersContainer, verseKey, layoutInf)
                        comparingBibleArray.add(bible.name)
                        // The whole list is rebuilt with "@@" between names and no trailing
                        // separator; for example [A, B, C] gives "A@@B@@C".
                        val builder = StringBuilder()
                        val size = comparingBibleArray.size
                        for (index in 0 until size) {
                            builder.append(comparingBibleArray[index])
                            if (index < comparingBibleArray.size - 1) {
                                builder.append("@@")
                            }
                        }
                        prefs!!.edit().putString(App.compareBiblesKey(), builder.toString()).apply()
                    } else {
                        Toast.makeText(this, "already added", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        AppDialog.Builder(if (App.currentTheme().isLight()) this
                else ContextThemeWrapper(this, R.style.Fyn_AppThemeDark))
                .backgroundColor(computeSplitWidth(if (App.currentTheme().isLight()) R.color.md_grey_100
                        else R.color.md_grey_800))
                .theme(App.currentTheme().dialogTheme())
                .customView(view, false)
                .cancelable(false)
                .positiveText(R.string.close)
                .onPositive { dialog, which -> dismissDialog(dialog, which) }
                .show()
        runInBackground {
            // Saved names with no matching installed bible are dropped here, and the verses appear
            // in installed order rather than saved order.
            val bibles = BibleRepository.installedBibles(true).filter { comparingBibleArray.contains(it.name) }
            runOnUiThread {
                for (bible in bibles) {
                    addCompareVerse(bible, comparingBibleArray, othersContainer, verseKey, layoutInf)
                }
            }
        }
    }

    private fun allowScreenOff() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun onSmartSearchToggled(button: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is ON"
        } else {
            findViewById<TextView>(R.id.search_empty_view).text = "Smart Search is OFF"
        }
    }

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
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
            openTitleScreen2()
            return true
        }
        // Returning false leaves unknown items for other handlers.
        return false
    }

    private fun switchToc() {
        tocSlidder.k()
    }

    private fun showSettingsSheet() {
        if (prefsEditor == null) {
            prefsEditor = prefs?.edit()
        }
        SettingsSheet(object : SettingsSheet.Listener {
            override fun onSheetViewCreated(v: View, d: SettingsSheet) {
                handleVerseClick(this@MainActivity, v, d)
            }

            override fun onDismiss() {
                App.instance().settingsManager().applyChanges()
            }
        }).showSheet(supportFragmentManager, "settings_bottom_sheet")
    }

    // Scrolls to the verse matching the reference, or to the number it holds
    private fun scrollToReference(ref: String) {
        // findPosition gives -1 when nothing matches; the reference is then read as a plain
        // position number, and anything else falls back to 0, the top.
        var position = primaryAdapter2?.findPosition(ref) ?: -1
        if (position <= -1) {
            position = ref.toIntOrNull() ?: 0
        }
        scrollToVerse(position, getLeftRecycler(), primaryAdapter2, true)
    }

    private fun closeSplitView() {
        // Closing an already closed split view does nothing, so this can be called repeatedly.
        if (splitHandle?.visibility == View.GONE) {
            return
        }
        splitHandle?.visibility = View.GONE
        getRecycler2().visibility = View.GONE
        val layoutParams = getLeftRecycler().layoutParams
        // With the second list hidden, the left list takes the whole area.
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        getLeftRecycler().layoutParams = layoutParams
        fakeSpinner?.visibility = View.INVISIBLE
        splitToggle?.visibility = View.VISIBLE
        // Removing the key makes the next start open unsplit; this is skipped when no editor has
        // been created yet.
        prefsEditor?.remove(App.splitViewKey())
        prefsEditor?.apply()
        // The ratio goes back to an even split, so reopening the split view starts at half and
        // half.
        setSplitRatio(0.5f)
        applyListPadding()
    }
}
