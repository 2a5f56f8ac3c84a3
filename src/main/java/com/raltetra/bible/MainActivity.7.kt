package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.model.UiThreads
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.TouchSliderView
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.bible.core.BibleConverter
import reader.BibleStorage
import app.bible.ColorSwatchView
import reader.Navigator
import app.bible.RecentAdapter
import reader.VerseAdapter
import app.bible.VerseTextUtils
import reader.ViewIds
import java.io.File

class MainActivity : AppCompatActivity() {
    private var primaryAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null
    private var bible: Bible? = null
    private var titleView: TextView? = null
    private var titleView2: TextView? = null
    private var easyNavLabel: TextView? = null
    private var bottomSheet2: BottomSheetBehavior<View>? = null
    private var verseList: RecyclerView? = null
    private var apButton: TextView? = null
    private var bottomPanel2: View? = null
    private var footerText: TextView? = null
    private var adapter: RecentAdapter? = null
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private lateinit var navigator: Navigator
    private var splitHandle: LabeledSplitHandleButton? = null
    private val columnCount = 6
    private val actionsButtonId = 7
    private var isBusy = false
    private val marginBottom = 8

    private fun clearIgnoreFlag() {
        isBusy = false
    }

    /**
     * The request code is columnCount (6), so the result of this launch comes back to
     * onActivityResult with request code 6.
     */
    private fun openTitleScreen() {
        App.getInstance().adHelper.show()
        val i = Intent(this, TitleActivity::class.java)
        i.action = TitleActivity.KEYS.intentAction()
        startActivityForResult(i, columnCount)
    }

    private fun openNote() {
        App.getInstance().adHelper.show()

        val v = if (primaryAdapter?.selectedCount != 0) {
            primaryAdapter?.firstSelectedVerse
        } else if (secondaryAdapter?.selectedCount != 0) {
            // try another pane
            secondaryAdapter?.firstSelectedVerse
        } else {
            null
        }

        // Some verse found in either of the two panes
        v?.let {
            val intent = Intent(applicationContext, NoteActivity::class.java)
            App.getInstance().setVerse(v)
            startActivity(intent)
        }

        // The sheet is hidden whether or not a selected verse was found.
        bottomSheet2?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun updateRecents() {
        if(navigator.bible == null) {
            return
        }

        val firstOrNull = App.getInstance().recents.firstOrNull { it ->
            it.bibleName == navigator.bible?.name
                && it.bookIndex == navigator.bookIndex
                && it.partIndex == navigator.partIndex
                && it.chapter == navigator.chapter
        }
        // An entry for the same bible, book, part and chapter is moved to the front instead of
        // being added again, so the list has no duplicates and runs most recent first.
        if (firstOrNull != null) {
            // The existing entry keeps the scroll position it was first saved with; only new
            // entries read the current first visible item.
            App.getInstance().recents.remove(firstOrNull)
            App.getInstance().recents.add(0, firstOrNull)
            adapter?.notifyDataSetChanged()
            return
        } else {
            val bible = navigator.bible
            bible?.let {
                // The scroll position is taken from the first visible row of leftRecycler, so the
                // left pane must already be laid out for this to be meaningful.
                App.getInstance().recents.add(
                    0, RecentData(
                        bible.name,
                        navigator.currentBook?.displayName ?: "",
                        (leftRecycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition(),
                        navigator.chapter,
                        navigator.partIndex,
                        navigator.bookIndex
                    )
                )
            }
        }
        adapter?.notifyDataSetChanged()
    }

    private fun buildToolbar() {
        val color = intArrayOf(R.color.md_red_700A, R.color.md_deep_orange_A, R.color.md_amber_A, R.color.md_lime_A, R.color.md_green_A, R.color.md_teal_B, R.color.md_teal_A, R.color.md_red_700B, R.color.md_purple_A, R.color.md_light_blue_A, R.color.md_light_blue_B, R.color.md_indigo_A, R.color.md_brown_A)
        colors = color
        val toolBar = findViewById<View>(R.id.colorContainer) as LinearLayout
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Each item gets 8dp on both sides, so adjacent items are 16dp apart.
        param.leftMargin = VerseTextUtils.dpToPx(this.resources, 8f)
        param.rightMargin = VerseTextUtils.dpToPx(this.resources, 8f)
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
        highlights.setOnClickListener{ onHighlightsClick(this@MainActivity, it) }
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
        footerText!!.setOnClickListener{ onStrongsClick(this@MainActivity, it) }
        footerText?.isClickable = true
        // The Strong's button gets view id 8 (marginBottom) so it can be looked up later by id.
        footerText?.id = marginBottom

        val compare = TextView(this)
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(compare, 0, R.drawable.ic_compare, 0, 0)
        compare.setBackgroundResource(R.drawable.ripple_bg)
        compare.setTextSize(11f)
        compare.setTextColor(Color.BLACK)
        compare.setClickable(true)
        compare.setTypeface(sans)
        compare.setText(R.string.compare)
        compare.setOnClickListener{ onCompareButtonClick(this@MainActivity, it) }

        val clearColor = ColorSwatchView(this, null)
        clearColor.setColor(Color.TRANSPARENT)
        clearColor.setBackgroundResource(R.drawable.ripple_bg)
        clearColor.setCircle(isCircle)

        clearColor.setOnClickListener{
            onClearColorClick(this@MainActivity,  it)
        }

        clearColor.isClickable = true

        // Insertion order fixes the toolbar order: Strong's, compare, highlights, clear, then one
        // swatch per colour.
        toolBar.addView(footerText, param)
        toolBar.addView(compare, param)
        toolBar.addView(highlights, param)
        toolBar.addView(clearColor, param)

        for ( i in colors.indices) {
            val cola = ColorSwatchView(this, null)
            cola.setCircle(isCircle)
            // The match is by colour resource value, so the swatch for colors[1] gets view id 7
            // (actionsButtonId) and can be found by id.
            if (colors[i] == colors[1]) {
                cola.id=actionsButtonId
            }
            cola.setBackgroundResource(R.drawable.ripple_bg)
            cola.setColor(ContextCompat.getColor(this, colors[i]))
            cola.setOnClickListener{
                onColorClick(this@MainActivity, it)
            }
            cola.isClickable = true
            toolBar.addView(cola, param)
        }
    }

    companion object {
        /**
         * These getters run on every access, so the value is recomputed each time rather than
         * cached.
         */
        @JvmStatic
        val labelOne: String
            get() = getKeyBible()
        @JvmStatic
        val labelTwo: String
            get() = getKeyPreferences()

        @JvmStatic
        val labelThree: String
            get() = getFontKey()

        @JvmStatic
        fun persistBible(bible: Bible) {
            // Only bibles that need a password and have info are converted and saved. All others
            // are left untouched.
            if (bible.isPasswordRequired && bible.info != null) {
                val info = bible.info
                bible.store = BibleConverter.convert(info!!)
                BibleStorage.save(bible, bible.store)
            }
        }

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
            // Every entry with this bible name is removed, not just the first.
            comparings.removeAll { value -> value == verse.bibleName }
            // The remaining names are stored joined by "@@": ["A", "B"] is saved as "A@@B", and an
            // empty list is saved as "".
            val sb = StringBuilder()
            for (i in comparings.indices) {
                sb.append(comparings[i])
                if (i < comparings.size - 1) {
                    sb.append("@@")
                }
            }
            activity.prefsEditor?.putString(App.COMPARING_KEY, sb.toString())?.apply()
        }

        @JvmStatic
        private fun hideKeyboard(ime: InputMethodManager, et: EditText) {
            ime.hideSoftInputFromWindow(et.getWindowToken(), 0)
        }

        @JvmStatic
        private fun loadVersesAsync(activity: MainActivity, isRememberVersePosition: Boolean) {

            val t_ = System.currentTimeMillis()

            val hasPassword = activity.bible!!.isPasswordRequired
            val verseList: ArrayList<Verse> = if (hasPassword) {
                // A password-protected bible has its store rebuilt and saved before the verse list
                // is built from it.
                persistBible(activity.bible!!)
                activity.buildVerseList(activity.bible)
            } else {
                activity.readBibleVerses(activity.bible)
            }

            val t = System.currentTimeMillis()

            Log.e("ZOE", "time took : " + (t - t_) + "  " + activity.bible?.name)

            UiThreads.post {
                showLoadedVerses(activity, verseList, hasPassword, isRememberVersePosition)
            }
        }

        @JvmStatic
        private fun scrollToItem(activity: MainActivity, position: Int) {
            // The position is first treated as a verse label. If no such label exists (-1), the
            // raw number is used as an adapter index.
            val pos = activity.primaryAdapter!!.findVerseIndex(position.toString())

            val actualPos = if (pos > -1) pos else position
            activity.scrollToVerse(actualPos, activity.leftRecycler, activity.primaryAdapter, true)
        }

        @JvmStatic
        private fun scrollToVerseName(activity: MainActivity, verseName: String) {
            var actualPos = 0

            val pos = activity.primaryAdapter!!.findVerseIndex(verseName)

            // If the name is neither a known verse label nor a number, the list scrolls to the top
            // (0).
            if (pos > -1) {
                actualPos = pos
            } else {
                val pos2 = verseName.toIntOrNull()
                pos2?.let {
                    actualPos = pos2
                }
            }

            activity.scrollToVerse(actualPos, activity.leftRecycler, activity.primaryAdapter, true)
        }

        fun createIntent(mC: Context): Intent {
            val i = Intent(mC, MainActivity::class.java)
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity instance is reused and any
            // activities above it are finished.
            i.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return i
        }

        @JvmStatic
        fun getLifeBibleDir(): File {
            return getFilesDir()
        }

        @JvmStatic
        fun getCacheDirectory(): File {
            return getCacheFile()
        }

        @JvmStatic
        private fun addOtherView(othersContainer: LinearLayout, item: View) {
            othersContainer.addView(item)
        }
    }

    // Marks the tab that belongs to the navigator's current part
    private fun updateTabSelection(navigator: Navigator) {
        // partIndex 0, 1 and 2 select easyNavLabel, titleView and apButton respectively. Any other
        // value deselects all three.
        titleView?.setSelected(navigator.partIndex == 1)
        easyNavLabel?.setSelected(navigator.partIndex == 0)
        apButton?.setSelected(navigator.partIndex == 2)
    }

    /**
     * Any play state not handled below only clears the status text and progress ring. The
     * play/pause button and loading indicator keep their current state.
     */
    private fun updateAudioUi(playState: Int) {
        if (playState == 0) {
            findViewById<PlayPauseView>(ViewIds.play_pause).animateToPlay()
            findViewById<CircleBarView>(ViewIds.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(ViewIds.audio_error).setText("Idle")
            val audio_progress_circular = ViewIds.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
        } else if (playState == 6) {
            findViewById<PlayPauseView>(ViewIds.play_pause).animateToPause()
            findViewById<CircleBarView>(ViewIds.audio_loading_progress).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.audio_error).setText("Buffering")
            val audio_progress_circular = ViewIds.audio_progress_circular
            // While buffering, the ring shows a fixed 67 and runs, because there is no real
            // progress yet.
            findViewById<CircleBarView>(audio_progress_circular).setProgress(67F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(true)
        } else if (7 == playState) {
            findViewById<PlayPauseView>(ViewIds.play_pause).animateToPlay()
            findViewById<CircleBarView>(ViewIds.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(ViewIds.audio_error).setText("Error:check connection")
            val audio_progress_circular = ViewIds.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else if (2 == playState || 1 == playState) {
            findViewById<PlayPauseView>(ViewIds.play_pause).animateToPlay()
            findViewById<CircleBarView>(ViewIds.audio_loading_progress).visibility =
                View.INVISIBLE
            findViewById<TextView>(ViewIds.audio_error).setText("")
            val audio_progress_circular = ViewIds.audio_progress_circular
            // Paused and playing states copy the seek bar's current progress into the ring so both
            // show the same value.
            findViewById<CircleBarView>(audio_progress_circular).setProgress(
                findViewById<SeekBar>(
                    ViewIds.audio_play_progress
                ).progress.toFloat()
            )
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else if (3 == playState) {
            findViewById<PlayPauseView>(ViewIds.play_pause).animateToPause()
            findViewById<CircleBarView>(ViewIds.audio_loading_progress).visibility =
                View.INVISIBLE
            showAudioDownloadState()
            findViewById<TextView>(ViewIds.audio_error).setText("playing...")
            val audio_progress_circular = ViewIds.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(
                findViewById<SeekBar>(
                    ViewIds.audio_play_progress
                ).progress.toFloat()
            )
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        } else {
            findViewById<TextView>(ViewIds.audio_error).setText("")
            val audio_progress_circular = ViewIds.audio_progress_circular
            findViewById<CircleBarView>(audio_progress_circular).setProgress(0F)
            findViewById<CircleBarView>(audio_progress_circular).setRunning(false)
        }
    }


    private fun applyListPadding() {
        // Worked example: a recycler_margin of 14px gives dp = 10, so side padding is 10, or 2
        // (dp/5) when the split handle is horizontal.
        val dp = this.resources.getDimension(R.dimen.recycler_margin) / 1.4f
        var padding =
            if (splitHandle != null && splitHandle!!.visibility == View.GONE) dp
            else (if(splitHandle?.orientation === TouchSliderView.SliderOrientation.horizontal) dp/5 else dp)

        // No bottom padding while the split handle is gone or the panes are split horizontally
        val noBottomPadding = (splitHandle != null && splitHandle!!.visibility == View.GONE)
                || splitHandle?.orientation === TouchSliderView.SliderOrientation.horizontal

        val horizontalPadding = padding.toInt()
        // Bottom padding goes on the bottom of leftRecycler and on the top of recycler2. It is 0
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

        recycler2.setPadding(
            horizontalPadding,
            bottomPadding,
            horizontalPadding,
            0
        )
    }

}
