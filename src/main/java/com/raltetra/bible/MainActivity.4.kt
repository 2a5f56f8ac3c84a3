package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.filechooser.FileChooserResult
import com.raltetra.bible.model.UiThreads
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.Events
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.ProcessPhoenix
import com.raltetra.bible.util.SwipeLinearLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import app.bible.AudioHelper
import app.bible.BookAdapter
import core.FontSettings
import core.Navigator
import core.VerseAdapter
import app.bible.VerseUtils
import core.dpToPx
import java.io.File
import media.ChapterAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor
import ui.DimensionUtils
import app.bible.core.GeezKeyboard

class MainActivity : AppCompatActivity() {
    private var title_bar: Toolbar? = null
    private var mDrawerLayout: SlidingMenu? = null
    private var mDrawerList: RecyclerView? = null
    private var bible: Bible? = null
    private var cover_iv: ImageView? = null
    private var logo_iv: ImageView? = null
    private var currentIndex = 0
    private lateinit var navigator: Navigator
    private var navigator2: Navigator? = null
    private var prefs: SharedPreferences? = null
    private var audioPlayer: ChapterAdapter? = null

    private var bottomsheet: BottomSheetBehavior<View>? = null
    private var bottom_navi_b: BottomNavigationView? = null
    private var isSearching = false
    private var adapter1: VerseAdapter? = null
    private var adapter2: VerseAdapter? = null
    private var bookAdapter: BookAdapter? = null
    private var bookAdapter2: BookAdapter? = null
    private var easy_nav: TextView? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var geezKeyboard: GeezKeyboard? = null
    private var subtitle_tv: TextView? = null
    private var title_tv2: TextView? = null
    private var title_tv: TextView? = null
    private var ap: TextView? = null

    // Assigned when the activity is constructed
    private val REQUEST_CODE: Int
    private val swipeListener: SwipeLinearLayout.OnSwipeListener
    private val INTENT_CHAPTER: Int
    private val eventListener: Events.Listener
    private val handler: UiHandler
    private val MESSAGE_REFRESH: Int
    private val MESSAGE_SEARCH: Int
    private val MESSAGE_UPDATE: Int
    private val deferredRunnable: Runnable

    private fun tintIcons(settings: FontSettings = App.getFontSettings()) {
        val iconColor = settings.getToolbarIconColor()
        val textColorMuted = settings.getTextColorMuted()

        title_tv2?.let { tv ->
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
                // The tint list is cleared so the muted color filter is the only coloring on the
                // image.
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
                menu.findItem(com.fynsystem.amharic_bible.R.id.action_split)?.icon?.let {
                    DimensionUtils.tint(it, iconColor)
                    // The drawable is invalidated so the new tint shows without waiting for
                    // another redraw.
                    toolbar.invalidateDrawable(it)
                }

                menu.findItem(com.fynsystem.amharic_bible.R.id.action_search)?.icon?.let { searchIcon ->
                    DimensionUtils.tint(searchIcon, iconColor)
                    toolbar.invalidateDrawable(searchIcon)
                }

                menu.findItem(com.fynsystem.amharic_bible.R.id.menu_recent)?.icon?.let { it ->
                    DimensionUtils.tint(it, iconColor)
                    toolbar.invalidateDrawable(it)
                }

                menu.findItem(com.fynsystem.amharic_bible.R.id.manage_bibles)?.icon?.let { it ->
                    DimensionUtils.tint(it, iconColor)
                    toolbar.invalidateDrawable(it)
                }
            }
        }

        // Bottom Navigation
        bottom_navi_b?.let { nav ->
            // Use luminance to decide if we should use white or black for text/icons
            val lum = a0.a_2.e(VerseUtils.brightenColor(App.getFontSettings(), 35))
            // Values at or below 0.4 get white text and icons; anything brighter gets black, so
            // items stay readable on the brightened background.
            val itemTextColor = if (lum <= 0.4f) Color.WHITE else Color.BLACK
            nav.itemTextColor = ColorStateList.valueOf(itemTextColor)
            nav.itemIconTintList = ColorStateList.valueOf(itemTextColor)
        }

        // Bible Version Name
        title_tv2?.let {
            // The version name uses the icon color scaled by 0.9, so it is set slightly apart from
            // the icons.
            val versionColor = DimensionUtils.scaleColor(iconColor, 0.9f)
            it.textColor = versionColor
        }

    }

    private fun go_home() {
        navigator.previousChapter()
    }

    private val currentVerse: Verse?
        get() {
            // Pane one wins when both panes have a selection; null means neither has one.
            if (adapter1?.selectedCount != 0) {
                return adapter1!!.firstSelectedVerse
            }
            if (adapter2?.selectedCount != 0) {
                return adapter2!!.firstSelectedVerse
            }
            return null
        }

    private fun diyo() {
        App.instance.getAdHelper().recordAction()
        val v: Verse? = currentVerse

        // Without a selected verse nothing opens, though the action was already recorded above.
        if (v != null) {
            App.instance.setVerse(v)

            // The verse is stored on App.instance before the activity starts; the intent carries
            // no extras.
            val intent = Intent(this, ImageCreaterActivity::class.java)
            startActivity(intent)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadInitialBible() {
        val p = prefs
        // Without preferences nothing is loaded, not even the current chapter.
        if (p == null) return
        val scroll = p.getInt(App.SCROLL, 0)

        refreshBibleView(true)
        navigator.notifyListeners(false, true, 0)

        if (scroll > 0) {
            // Scroll once the list has been laid out
            list.postDelayed({ scrollToVerse(scroll, highlight = true) }, 400)
        }
    }

    private fun handleIntentExtras() {
        val b = intent.getBundleExtra("bundle")
        val extras = b?.getIntArray(EXTRA_WIDGET_BUNDLE)

        // With no widget bundle the last saved position is restored instead.
        if (b != null && extras != null) {
            // The widget array must hold at least four ints, passed in order to setPosition; a
            // shorter array throws here.
            navigator.setPosition(extras[0], extras[1], extras[2], extras[3])
            updateHighlights()
            val target = intent.getStringExtra(EXTRA_KEY)
            if (target != null) {
                list.postDelayed({
                    var index = if (adapter1 != null) adapter1!!.findVerseIndex(target) else -1
                    // findVerseIndex gives -1 or less when the key is not found, so the key is
                    // then read as a plain index; "12" gives 12, and a non-numeric key gives 0.
                    if (index <= -1) index = target.toIntOrNull() ?: 0
                    scrollToVerse(index, list, adapter1, true)
                }, 200)
            }
        } else {
            loadInitialBible()
        }
    }

    private fun saveNavigatorState() {
        val p = prefs
        if (p == null) return

        // Book, part and chapter are saved, and the default bible name is written when no bible is
        // set; the scroll position is not written here.
        p.edit()?.let { ed ->
            ed.putInt(App.BOOK, navigator.bookIndex)
            ed.putInt(App.PART, navigator.partIndex)
            ed.putInt(App.CHAPTER, navigator.chapter)
            ed.putString(
                App.BIBLE,
                navigator.bible?.name ?: getString(com.fynsystem.amharic_bible.R.string.default_bible)
            )
            // apply writes to disk asynchronously, so the call does not block the UI.
            ed.apply()
        }
    }

    private fun refreshBibleView(clear: Boolean = false, clean: Boolean = false) {
        updateHighlights()
        // This returns after highlights are refreshed but before any view changes; it checks the
        // field bible, not navigator.bible.
        if (clean && bible == null) return

        val b = navigator.bible ?: return
        navigator2?.setBible(b)
        bookAdapter2?.notifyDataSetChanged()
        bookAdapter?.notifyDataSetChanged()
        val parts = b.parts

        // Part titles
        title_tv?.let { if (parts.size > 1) it.text = parts[1].name }
        // Part 0 labels easy_nav and part 1 labels title_tv; a bible with fewer parts leaves the
        // old text in place.
        easy_nav?.let { if (parts.size > 0) it.text = parts[0].name }
        ap?.let { tv ->
            if (parts.size > 2 && parts[2].books.isNotEmpty()) {
                tv.text = parts[2].name
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }

        navigator.refreshMedia()
        // When this returns true the player is stopped and reloaded with this bible's media;
        // otherwise it is only stopped and set up with the second flag true.
        if (updateAudioVisibility()) {
            audioPlayer?.let {
                it.stop()
                it.setup(false, false)
                it.setPlaylist(navigator.mediaList)
                it.setPlaylist(navigator.mediaList)
                // Chapters count from 1 and tracks from 0, so chapter 3 selects track 2.
                it.selectTrack(navigator.chapter - 1, false)
            }
        } else {
            audioPlayer?.let {
                it.stop()
                it.setup(false, true)
            }
        }

        geezKeyboard?.let {
            // A bible that needs the in-app keyboard gets it attached to the search field, and the
            // system soft keyboard is turned off; otherwise the in-app keyboard is detached and
            // the soft keyboard is turned back on.
            if (AudioHelper.needsKeyboard(b)) {
                val searchView = findViewById<EditText>(R.id.search_ET)
                it.attachTo(
                    searchView,
                    getString(com.fynsystem.amharic_bible.R.string.search),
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
     * MESSAGE_UPDATE is not removed, so an already queued update still runs.
     */
    private fun cancelPendingMessages() {
        handler.removeCallbacks(deferredRunnable)
        handler.removeMessages(MESSAGE_REFRESH)
        handler.removeMessages(INTENT_CHAPTER)
        handler.removeMessages(MESSAGE_SEARCH)
    }

    private fun collapseBottomSheet() {
        val b = navigator.bible
        // For a locked bible both panes reload their selected verses in the background; otherwise
        // only pane one's selection is cleared.
        if (b != null && !b.isUnlocked) {
            loadPane(adapter1)
            loadPane(adapter2)
        } else {
            adapter1?.clearSelection()
        }
        bottomsheet?.I0(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun resetNavigator() {
        navigator.reset()
    }

    private fun showRestartDialog() {
        v1.f_2.d_2(this)
            .M("FIX Complete")
            .k("The app must be restarted now!")
            .f(false)
            .I("Restart App")
            .E { dialog, _ ->
                dialog.dismiss()
                // Restart the app process fully
                ProcessPhoenix.triggerRebirth(App.instance)
            }.K()
    }

    private fun loadPane(adapter: VerseAdapter?) {
        // Run the pane's work in the background
        if (adapter != null) {
            // doAsync runs the loader off the main thread.
            doAsync(task = SelectedVersesLoader(adapter, this))
        }
    }

    private fun adjustAppBarLayout() {
        // 1. Slide the BottomNav and AppBar out of view
        if (App.isFullscreen()) {
            // Each bar moves by its own height over 100 ms: the bottom nav downwards, the app bar
            // upwards using a negative offset.
            bottom_navi_b?.animate()?.translationY(bottom_navi_b!!.height.toFloat())?.setDuration(100)
            findViewById<AppBarLayout>(R.id.app_bar).animate()?.translationY((-findViewById<AppBarLayout>(R.id.app_bar).height).toFloat())?.setDuration(100)
        }

        // 2. Adjust Margins for Body Linear
        val body_linear = findViewById<LinearLayout>(R.id.body_linear)
        val lp = body_linear.layoutParams
        if (lp != null) {
            // The cast throws if body_linear is not a direct child of a CoordinatorLayout.
            val lp2 = lp as CoordinatorLayout.LayoutParams
            if (App.isFullscreen()) {
                // Margins are only written when they differ, so repeated calls do not force a new
                // layout pass.
                if (lp2.topMargin != 0) {
                    lp2.topMargin = 0
                    body_linear.layoutParams = lp2
                    body_linear.requestLayout()
                }
            } else {
                // Outside fullscreen the body starts directly below the app bar, so its top margin
                // tracks the bar's current height.
                if (lp2.topMargin != findViewById<AppBarLayout>(R.id.app_bar).height) {
                    lp2.topMargin = findViewById<AppBarLayout>(R.id.app_bar).height
                    body_linear.layoutParams = lp2
                    body_linear.requestLayout()
                }
            }
        }

        // 3. Adjust AppBar Elevation (3dp while hidden, none otherwise)
        val elevationPx = if (App.isFullscreen()) {
            dpToPx(resources, 3f)
        } else {
            0f
        }
        ViewCompat.setElevation(findViewById<AppBarLayout>(R.id.app_bar), elevationPx)
    }

    private fun handleBibleSelected(b: Bible?) {
        // The bible is set first because refreshBibleView reads navigator.bible.
        navigator.setBible(b)
        refreshBibleView(false)
        updateSelection(false)
    }

    private fun finishOnDialogClick(dialog: v1.f_2, which: v1.b_2) {
        finish()
    }

    private fun importBibleFile(dial: FileChooserResult, c: MainActivity, defDial: v1.f_2) {
        VersionsActivity.importBible(File(dial.path), c)

        // Dismissing the dialog and showing the snackbar are posted to the UI thread, so this
        // method can run on a worker thread.
        UiThreads.runOnUi {
            defDial.dismiss()
            Snackbar.make(c.getSplitRoot(), "Finished importing... ", Snackbar.LENGTH_LONG).setAction("Open") { v: View? ->
                c.showCurrentBibleSelector()
            }.show()
        }
    }

    companion object {
        /**
         * Reading either key before it is assigned throws UninitializedPropertyAccessException.
         */
        private lateinit var EXTRA_WIDGET_BUNDLE: String
        private lateinit var EXTRA_KEY: String
    }
}
