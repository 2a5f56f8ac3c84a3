package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import core.BibleStorage
import core.Navigator
import core.StringConverter
import core.VerseAdapter
import app.bible.VerseUtils
import core.ViewIds
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import dialogs.AlertBuilder
import dialogs.DialogAction
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity: AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    private var verseList: RecyclerView? = null
    lateinit var parallelList: RecyclerView
    private var prefsEditor: SharedPreferences.Editor? = null
    private var prefs: SharedPreferences? = null
    private var isBusy = false

    // Split Views
    private var fakeSpinner: TextView? = null
    private var searchView: View? = null
    private var overlayView: View? = null
    private var controlsView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null

    // Sliding Menu and related
    private lateinit var slidingMenu: SlidingMenu
    private var active = false
    // Swipe and Gesture Listeners
    private var swipeListener: SwipeLinearLayout.DragListener? = null
    // Bottom Sheet
    private var bottomSheet2: BottomSheetBehavior<View>? = null
    // Bible Navigation and Data
    private lateinit var navigator: Navigator
    private var bible: Bible? = null

    private var primaryAdapter2: VerseAdapter? = null
    private var secondaryAdapter2: VerseAdapter? = null
    private var bottomPanel2: View? = null
    lateinit var swipeLayout: SwipeLinearLayout

    private var chipAll: Chip? = null
    lateinit var highlightColors: IntArray
    private val defaultColor = Color.TRANSPARENT
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val presetValue = 422

    private fun setupSplitViews() {
        // Initialize the SlidingMenu
        slidingMenu = SlidingMenu(this)
        slidingMenu.setBackgroundResource(0)

        slidingMenu.f(this, SlidingMenu.SLIDING_CONTENT)
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT)
        slidingMenu.setMenu(R.layout.toc)
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset)
        slidingMenu.setShadowDrawable(R.drawable.shadow)
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width)

        // Configure for the secondary (right) menu
        slidingMenu.setSecondaryMenu(R.layout.search_view)
        slidingMenu.setFadeEnabled(true)
        slidingMenu.setFadeDegree(0.35f)

        // Set listeners for sliding menu
        slidingMenu.setOnClosedListener {
            postSplitUpdate(this)
        }

        slidingMenu.e(splitHandle)
        slidingMenu.e(searchView)
        slidingMenu.e(findViewById<View>(ViewIds.color_scroll) as HorizontalScrollView)

        slidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright)
        slidingMenu.setSecondaryOnOpenListner({
            runDeferredRefresh(this)
        })
    }

    fun updateHighlights() {
        fakeSpinner?.setText(navigator.bible?.metadata?.shortName)
        (overlayView as AppCompatTextView?)?.setText(navigator.bible?.metadata?.shortName)

        // Label 1 shows the navigator's bible with an up arrow. Label 2 shows the bible field with
        // a down arrow.
        splitHandle?.setLabel1("\u25b2 " + navigator.bible?.metadata?.shortName)
        splitHandle?.setLabel2("${bible?.metadata?.shortName} \u25bc")

        chipAll?.setText(navigator.bible?.metadata?.shortName)
    }

    fun persistOrientation() {
        // The orientation is stored by enum name.
        prefsEditor?.putString(App.getSplitOrientationKey(), splitHandle?.orientation?.name)
        prefsEditor?.apply()

        // Split views are built only when the split button is not already shown. The spinner goes
        // INVISIBLE and keeps its space, while the overlay goes GONE.
        if (getSplitButton()?.visibility != View.VISIBLE) {
            splitViews()
            applyListPadding()
            fakeSpinner?.visibility = View.INVISIBLE
            overlayView?.visibility = View.GONE
        }
    }

    /**
     * Gets the primary verse adapter.
     *
     * @return the primary adapter.
     */
    fun getPrimaryPanel(): VerseAdapter? {
        return primaryAdapter2
    }

    /**
     * Gets the secondary verse adapter.
     *
     * @return the secondary adapter.
     */
    fun getRightAdapter(): VerseAdapter? {
        return secondaryAdapter2
    }

    /**
     * Gets the highlight colors array.
     *
     * @return the highlight colors array.
     */
    fun getColors(): IntArray {
        return highlightColors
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
        return recyclerView
    }

    /**
     * Gets the second recycler view.
     *
     * @return the second recycler view.
     */
    fun getRecycler2(): RecyclerView {
        return parallelList
    }

    /**
     * Gets the toc view.
     *
     * @return the toc view.
     */
    fun getTocView(): View? {
        return controlsView
    }

    fun resetTutorialState() {
        // A visible split button means compare mode is on, so it is closed. Otherwise a missing
        // second bible opens the selector before splitting.
        if(getSplitButton()?.visibility == View.VISIBLE) {
            hideComparePanel()
        }else if (bible == null) {
            showBibleSelector()
        } else {
            persistOrientation()
        }
    }

    fun buildSubtitle(): String? {
        val subtitle: String?
        if (secondaryAdapter2?.getSelectedCount() == 0 || primaryAdapter2?.getSelectedCount() == 0) {
            subtitle = if (navigator.bible != null && primaryAdapter2?.getSelectedCount() != 0) {
                primaryAdapter2?.buildShareText(navigator, navigator.bible!!)
            } else {
                if (bible != null) {
                    secondaryAdapter2?.buildShareText(navigator, bible!!)
                }else ""
            }
        }else {
            // Both sides selected gives each block prefixed by its bible's short name, e.g. "(A)…"
            // + "\n\n" + "(B)…".
            subtitle = "(" + navigator.bible?.metadata?.shortName + ")" +
                        primaryAdapter2?.buildShareText(navigator, navigator.bible!!) +
                        "\n\n" + "(" + bible?.metadata?.shortName + ")" +
                        secondaryAdapter2?.buildShareText(navigator, bible!!)
        }
        return subtitle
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
        return swipeLayout
    }

    /**
     * Copies the given location into the navigator.
     *
     * @param location the location.
     */
    fun setLocation(location: Navigator?) {
        // A null location leaves the navigator unchanged.
        if (location != null) {
            navigator.copyFrom(location, true)
        }
    }

    /**
     * Gets the bottom sheet.
     *
     * @return the bottom sheet.
     */
    fun getBottomSheet(): BottomSheetBehavior<View>? {
        return bottomSheet2
    }

    /**
     * Loads the current chapter.
     *
     * @param startIndex the start verse index.
     */
    @SuppressLint("SetTextI18n")
    fun loadChapter(runBgTask: Boolean, reset: Boolean,
               startIndex: Int) {
        val part = navigator.currentPart
        val s = part?.books?.size ?: 0
        // An empty or missing part has two outcomes: with no bible loaded, the default bible is
        // set and the load retried; otherwise a single hint verse replaces the list.
        if (s == 0) {
            if (navigator.bible == null) {
                val app = App.getInstance()
                navigator.setBible(app.findBible(
                    getString(R.string.default_bible)))
                reloadBible()
                // The retry runs with the same arguments, after the default bible has been set and
                // reloaded.
                loadChapter(runBgTask, reset, startIndex)
            } else {
                val hint = "\uD83D\uDCD6 \"${navigator.bible?.name
                    }\" doesn't contain \"${navigator.currentPart?.name
                    }\" \n \u261e Swipe to change chapter."
                // The placeholder is verse 1 with the hint as its text, tagged with the current
                // part index.
                val verse = Verse("", hint, 1,
                                false, 0,
                    navigator.partIndex,"","")
                primaryAdapter2?.setVerses(mutableListOf(verse))
            }
            return
        }
        // Without reset, an adapter holding more than one verse is reused and only scrolled. A
        // lone hint verse does not count, so it forces a reload.
        if (!reset && (primaryAdapter2?.getItemCount() ?: 0) > 1) {
            // A start index of 0 skips scrolling. Otherwise the scroll is posted 150 ms later
            // instead of running at once.
            if (startIndex > 0)
                recyclerView.postDelayed(Runnable {
                    scrollToVerseAndShow(startIndex)
                }, 150)
            return
        }
        // Verses load off the main thread, but the navigator state is saved and the bottom sheet
        // hidden without waiting for that load.
        BackgroundExecutor.runInBackground {
            loadVersesForChapter(startIndex, runBgTask)
        }
        saveNavigatorState()
        bottomSheet2?.I0(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun readBibleVerses(bible: Bible?): ArrayList<Verse> {
        val verseList: ArrayList<Verse>
        // A null bible yields an empty list without touching storage.
        if (bible == null) return ArrayList<Verse>()
        val read: String?
        if (!bible.metadata!!.enabled!!) {
            var stream: InputStream? = null
            // An IOException here is only logged, so the stream stays null and a null text is
            // passed on to parsing.
            try {
                val path = navigator.getFilePath(bible)
                stream = assets.open(path ?: "")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // read the entire file
            read = stream?.let { BibleStorage.reader.readStreamText(it) }
            stream?.close()
        } else read = BibleStorage.reader.readFileText(File(navigator.getFilePath(bible)!!))

        // Encrypted bibles are converted through StringConverter before parsing. Plain ones are
        // parsed as read.
        verseList = if (bible.isEncrypted) {
            val text = StringConverter.convert(read)
            VerseUtils.parseVerses(text, navigator, App.getInstance(), bible)
        } else {
            VerseUtils.parseVerses(read, navigator, App.getInstance(), bible)
        }
        return verseList
    }

    companion object {

        // Base storage directory: the app files dir on newer API levels, external storage otherwise.
        private var storageDir: File? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            App.getInstance().filesDir
        else Environment.getExternalStorageDirectory()
        /**
         * The leading dot marks the directory as hidden under Unix naming conventions.
         */
        private val lifeBibleDir: File = File(storageDir, ".lifeBible")

        /**
         * Leaves the pending full screen state and refreshes the primary panel.
         *
         * @param activity the activity.
         */
        private fun refreshOnResume(activity: MainActivity) {
            // The active flag is consumed once: full screen is applied and the flag cleared before
            // the refresh.
            if(activity.active) {
                activity.active = false
                activity.setFullscreen(true)
            }
            activity.primaryAdapter2?.refresh(isSlideOut = true,
                saveState = true, keepPosition = true)
        }

        private fun dismissDialog(dialog: AlertBuilder, which: DialogAction) {
            dialog.dismiss()
        }
    }
}
