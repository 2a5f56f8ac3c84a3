package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import core.BibleStorage
import app.bible.BookAdapter
import core.CircleView
import core.FontSettings
import core.Navigator
import app.bible.SearchResultsAdapter
import core.VerseAdapter
import app.bible.VerseTextUtils
import app.bible.VerseUtils
import core.ViewIds
import app.bible.core.BibleConverter
import app.bible.core.GeezKeyboard
import app.bible.core.MatchMode
import helpers.TextShadows
import com.flaviofaria.kenburnsview.KenBurnsView
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.TouchSliderView
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.fynsystem.amharic_bible.R
import ext.TextViewUtil
import ext.ViewBackgrounds
import java.io.File
import java.util.ArrayList
import state.ReaderState
import com.squareup.picasso.Picasso

class MainActivity : AppCompatActivity() {

    private var bible: Bible? = null
    private var readerState: ReaderState? = null

    private var controlsView: View? = null
    private var nextButton: View? = null
    private var highlightView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var apButton: TextView? = null

    private var currentIndex = 0

    lateinit var recycler2: RecyclerView

    private var modeBook: BookAdapter? = null
    private var modeChapter: BookAdapter? = null
    private var pagerState: SearchResultsAdapter? = null

    private var audioController: GeezKeyboard? = null
    private var bottomBar: BottomNavigationView? = null
    private var verseList: RecyclerView? = null
    private var bottomPanel: View? = null
    private var overlayView: View? = null
    private lateinit var navigator: Navigator

    private var fakeBook: TextView? = null

    private var contentBackground: View? = null
    private var loadingView: View? = null
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private lateinit var tocSlidder: SlidingMenu

    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private var primaryAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null

    private var chipBook: Chip? = null
    private var chipChapter: Chip? = null

    private var matchMode: MatchMode
    private var resultCountText: TextView? = null

    private var logoView: ImageView? = null
    private var bottomPanel2: View? = null

    private val defaultColor: Int
    private val chapterRequestCode: Int
    private val swipeThreshold: Float
    private val splitListener: TouchSliderView.SliderListener
    private val MODE_ALL: Int
    private val MODE_GRID: Int

    private var toolbar: Toolbar? = null
    private var titleText: TextView? = null
    private var titleView: TextView? = null
    private var titleView2: TextView? = null

    private var closeSplit: View? = null

    companion object {
        val basePath: String
        val booksPath: String
        val mediaPath: String
        /**
         * API levels above P keep files in the app's own filesDir. P and below use the root of
         * external storage.
         */
        var cacheDirectory: File = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) App.getInstance().filesDir else Environment.getExternalStorageDirectory()
        val booksDir: File

        /**
         * Saves only when a password is required and info is present; in every other case it does
         * nothing. The store is re-resolved from info before saving, so the save uses the fresh
         * store.
         */
        fun persistBible(bible: Bible) {
            if (bible.isPasswordRequired) {
                val info = bible.info
                if (info != null) {
                    bible.store = BibleConverter.resolveStore(info)
                    BibleStorage.save(bible, bible.store)
                }
            }
        }

        fun createIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // If this activity is already on the back stack, the activities above it are cleared
            // and the existing instance receives the intent instead of a new one being created.
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    /**
     * navigator is lateinit, so it must be assigned before verses load with keepPosition set.
     */
    private fun onVersesLoaded(verses: ArrayList<Verse>, keepPosition: Boolean, scrollToTop: Boolean) {
        secondaryAdapter?.setVerses(
            verses,
            bible?.hasTitles() == true,
            keepPosition,
            if (keepPosition) navigator.getCurrentPosition().coerceIn(navigator.getPageOffset(), 0) else 0,
            bible
        )
        if (scrollToTop) {
            recycler2.j1(0)
        }
    }

    private fun selectPosition(adapter: VerseAdapter?, position: Int) {
        adapter?.setSelectedPosition(position)
    }

    @SuppressLint("SetTextI18n")
    private fun setChapterChipText(s1: String) {
        chipChapter?.text = s1
    }

    private fun showTutorialNotice() {
        // The notice shows at most once. The flag is written as soon as the dialog is built, so
        // closing it without choosing still counts as shown. With null prefs it never shows.
        if (prefs != null && !prefs!!.getBoolean(App.indentExtra, false)) {
            val dialog = v1.f_2.d_2(this)
            val color = if (App.skin.isLightTheme) R.color.md_grey_100 else R.color.md_grey_800
            dialog.c(computeSplitWidth(color))
                .l(App.skin.textColor)
                .j(R.string.show_app_tutorial_notice, true)
                .H(R.string.ok)
                .w(R.string.close)
                .E { _, _ -> showTutorial() }
                .K()
            editor?.putBoolean(App.indentExtra, true)?.apply()

        }
    }

    private fun onVerseActionClick(view: View?) {
        // The first adapter with a selection provides the verse
        if (primaryAdapter?.getSelectionCount() != 0) {
            primaryAdapter!!.getSelectedVerse()?.let { openVerseActions(it, primaryAdapter) }
        } else if (secondaryAdapter?.getSelectionCount() != 0) {
            secondaryAdapter!!.getSelectedVerse()?.let { openVerseActions(it, secondaryAdapter) }
        }
        bottomSheet?.I0(5)
    }

    private fun onColorPicked(circle: CircleView) {
        primaryAdapter?.setHighlightColor(circle.getMainColor())
        secondaryAdapter?.setHighlightColor(circle.getMainColor())
        App.getInstance().getSettings().save()
    }

    private fun setSearchModeLabel() {
        // Any mode other than ANY or ALL is labelled as an exact-word match.
        chipBook?.text = when (matchMode) {
            MatchMode.ANY -> getString(R.string.any_words)
            MatchMode.ALL -> getString(R.string.all_words)
            else -> getString(R.string.exact_word)
        }
    }

    private fun onSheetActionClick(view: View?) {
        handleSheetAction()
    }

    private fun onMenuClick(view: View?) {
        handleMenuAction()
    }

    private fun loadHeaderImage() {
        try {
            val imageView = findViewById<KenBurnsView>(ViewIds.kenburns_view)
            val res = BibleConverter.getHeaderImageRes()
            // A resource id of 0 means no header image was supplied, so the bundled nav header is
            // used.
            val logoRes = if (res == 0) R.drawable.nav_header else res

            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
            // memory of a large header bitmap.
            Picasso.get().load(logoRes).config(Bitmap.Config.RGB_565).f().b()
                .into(imageView)

        } catch (e: OutOfMemoryError) {
            val imageView = findViewById<KenBurnsView>(ViewIds.kenburns_view)
            imageView.setImageResource(R.color.md_blue_grey_400)
            e.printStackTrace()
        }
    }

    private fun setSplitRatio(f1: Float) {
        // Does nothing until closeSplit has been bound.
        closeSplit ?: return
        // The float parameter is shadowed here by the boolean that isEdgeSwipe returns.
        val f1 = isEdgeSwipe(f1)
        // The early returns skip starting a transition when the visibility already matches, so
        // repeated calls during a drag do not restart the animation.
        if (f1 && closeSplit!!.visibility == View.VISIBLE) return
        if (!f1 && closeSplit!!.visibility == View.GONE) return
        // This is a 160 ms eased transition applied to the whole transition_layout.
        val transition = k7.j_2()
            .U(l7.a_2(0.5f))
            .U(k7.d_2())
            .N(160L)
            .a0(0)
            .O(AccelerateDecelerateInterpolator())
        k7.i_2.d(
            findViewById<View>(R.id.transition_layout) as FrameLayout,
            transition
        )
        closeSplit!!.visibility = if (f1) View.VISIBLE else View.GONE
    }

    private fun applyFontSettings() {
        // The defaults are a 16 size and a 1.0 line spacing when nothing is stored.
        val fontSize = prefs?.getInt(App.fontSizeKey, 16)
        val lineSpacing = prefs?.getFloat(App.lineSpaceKey, 1f)

        primaryAdapter?.apply {
            setTextStyle(
                fontSize!!.toFloat(), App.getInstance().getTypefaceByName(App.getFontName()),
                lineSpacing!!
            )
        }
        secondaryAdapter?.apply {
            setTextStyle(
                fontSize!!.toFloat(), App.getInstance().getTypefaceByName(App.getFontName()),
                lineSpacing!!
            )
        }

        pagerState?.apply {
            // List text is one step smaller than the reader text, but never below 16. A size of 20
            // gives 19; a size of 14 gives 16.
            setResultTextSize(Math.max(16f, fontSize!! - 1f))
            setFontKey(App.getFontName())
        }
        modeBook?.apply {
            setTypeface(App.getInstance().getTypefaceByName(App.getFontName()))
            submitFontSize(Math.max(16f, fontSize!! - 1f))
        }
        modeChapter?.apply {
            setTypeface(App.getInstance().getTypefaceByName(App.getFontName()))
            submitFontSize(Math.max(16f, fontSize!! - 1f))
        }
        titleView?.typeface = App.getInstance().getTypefaceByName(App.getFontName())
        fakeBook?.typeface = App.getInstance().getTypefaceByName(App.getFontName())
        apButton?.typeface = App.getInstance().getTypefaceByName(App.getFontName())
    }

    private fun onCurrentVerseClick(view: View?) {
        val verse = findCurrentVerse()
        if (verse != null) {
            bottomSheet?.I0(5)
            showVerseOptions(verse)
        }
    }

    private fun onToolbarClick(view: View?) {
        handleToolbarAction()
    }

    private fun onHeaderPosted() {
        loadHeaderImage()
    }

    private fun onFirstColorClick(view: View?) {
        onColorPicked(view as CircleView)
    }

    private fun onFirstNavigationClick(view: View?) {
        handleNavigationAction()
    }

    private fun applyThemeFlag(k8_: FontSettings) {
        // The skin is set first because later lines read App.skin and expect the new skin.
        App.setSkin(k8_)
        if (App.isDarkTheme()) {
            contentBackground?.setBackgroundResource(0)
            loadingView?.setBackgroundResource(0)
        } else {
            // tocSlidder is lateinit, so in a light theme it must already be assigned when this
            // runs.
            tocSlidder.setBackgroundColor(VerseUtils.brightenColor(k8_, 10))
            (findViewById<View?>(com.yalantis.ucrop.R.id.content) as View)
                .setBackgroundResource(k8_.getBg())
        }

        resultCountText?.let { TextViewUtil.tintText(it, Color.WHITE) }
        resultCountText?.setShadowLayer(
            2f, 0.5f, 0.5f,
            TextShadows.shadowColor(Color.WHITE, App.skin)
        )
        titleView?.let { TextViewUtil.tintText(it, k8_.getTextColor()) }
        fakeBook?.let { TextViewUtil.tintText(it, k8_.getTextColor()) }
        apButton?.let { TextViewUtil.tintText(it, k8_.getTextColor()) }
        findViewById<CircleBarView>(ViewIds.audio_progress_circular)
            .setProgressColor(App.skin.accentColorSource)

        // The progress track is the accent colour at 20% alpha, so it stays paler than the
        // progress arc.
        findViewById<CircleBarView>(ViewIds.audio_progress_circular)
            .setProgressBgColor(
                BibleConverter.alphaColor(App.skin.accentColorSource, 0.2f)
            )

        toolbar?.setBackgroundResource(k8_.getToolBarBg())

        // The brightness offsets give layered shades from one skin: -5 for the bottom bar
        // container, 25 for the navigation bar, 50 for the audio bar and buttons, and 85 for the
        // bottom sheets.
        val color = VerseUtils.brightenColor(k8_, -5)
        applyThemeColors(k8_)
        val panelColor = VerseUtils.brightenColor(k8_, 25)
        val audioBar = VerseUtils.brightenColor(k8_, 50)

        bottomBar?.let { TextViewUtil.tintBackground(it, panelColor) }

        TextViewUtil.tintBackground(findViewById<LinearLayout>(ViewIds.bottom_bar_container), color)

        splitHandle?.updateColors()

        bottomPanel2?.setBackgroundColor(VerseUtils.brightenColor(k8_, 85))

        findViewById<EditText>(ViewIds.search_ET).setTextColor(k8_.getTextColor())
        findViewById<EditText>(ViewIds.search_ET).setHintTextColor(k8_.getTextColorMuted())

        findViewById<Chip>(ViewIds.search_location_fake_spinner).setTextColor(k8_.getTextColor())

        TextViewUtil.tintBackground(
            findViewById<LinearLayout>(ViewIds.recent_bottomSheet),
            VerseUtils.brightenColor(k8_, 85)
        )

        controlsView?.let { fab ->
            (fab as FloatingActionButton).apply {
                setColorNormal(audioBar)
                BibleConverter.tintDrawable(
                    this@MainActivity.resources.getDrawable(R.drawable.ic_action_prev),
                    k8_.getTextColor()
                )
                // Removing the tint list on API 21 and above keeps the button's own tint from
                // recolouring its icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setImageTintList(null)
                }
            }
        }
        // Next
        nextButton?.let { fab ->
            (fab as FloatingActionButton).apply {
                setColorNormal(audioBar)
                BibleConverter.tintDrawable(
                    this@MainActivity.resources.getDrawable(R.drawable.ic_action_next),
                    k8_.getTextColor()
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setImageTintList(null)
                }
            }
        }


        titleView2?.let { txt ->
            txt.setTextColor(Color.WHITE)

        }
        titleText?.let { txt ->
            txt.setTextColor(k8_.getTextColor())
            // A TextView must be selected for marquee ellipsizing to scroll.
            txt.isSelected = true
        }


        // Audio controls
        val audioContainer = findViewById<AutoHideLinearLayout>(ViewIds.audio_control)
        val cardColors = intArrayOf(
            BibleConverter.shadeColor(audioBar, 0.1f),
            BibleConverter.shadeColor(audioBar, 0.3f)
        )
        ViewBackgrounds.setBackgroundCompat(
            audioContainer,
            BibleConverter.gradientDrawable(
                cardColors,
                VerseTextUtils.dpToPx(resources, 30f),
                k8_.getTextColorMuted(), 0
            )
        )

        // Both verse lists are redrawn so that existing rows pick up the new colours.
        primaryAdapter?.apply {
            setTextStyle(invalidate = true)
        }
        secondaryAdapter?.apply {
            setTextStyle(invalidate = true)
        }
        // The book, chapter and search lists rebind their rows for the same reason.
        modeBook?.notifyDataSetChanged()
        modeChapter?.notifyDataSetChanged()
        pagerState?.notifyDataSetChanged()

        splitHandle?.refreshLabels()
        splitHandle?.invalidate()
        // The bubble is sized from the view's current width and height. Before layout these are 0.
        highlightView?.let {
            val accentShade = App.skin.accentShade
            it.background = BibleConverter.bubbleDrawable(
                accentShade, true, App.getInstance(),
                4, 8, RectF(10f, 0f, 10f, 10f), highlightView!!.width, highlightView!!.height
            )
        }

        (highlightView as TextView).setTextColor(
            if (ColorUtils.calculateLuminance(App.skin.accentShade) > 0.4f) {
                // Accent shades with luminance above 0.4 get black text, and darker shades get
                // white, which keeps the label readable on either.
                Color.BLACK
            } else {
                Color.WHITE
            }
        )

        audioController?.applyTheme(k8_)
        applyThemeColors()
    }

    private fun onSecondColorClick(view: View?) {
        onColorPicked(view as CircleView)
    }

    private fun onSecondNavigationClick(view: View?) {
        handleNavigationAction()
    }

}
