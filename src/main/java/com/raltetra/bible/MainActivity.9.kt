package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.text.Layout
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.ActionLayout
import com.raltetra.bible.util.DrawingItem
import com.raltetra.bible.util.FontStyleView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.bible.core.BibleConverter
import java.io.File
import reader.BibleStorage
import reader.DisplayUtils
import app.bible.RecentAdapter
import app.bible.RecentCallback
import app.bible.SettingsSheet
import reader.VerseAdapter
import app.bible.VerseUtils
import unnamed.SafeCall
import widget.TextViewUtil

/**
 * Hosts the two verse lists (primary and secondary adapters), builds the settings sheet and runs
 * the bottom sheet of recently read passages.
 */
class MainActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    var prefsEditor: SharedPreferences.Editor? = null
    var primaryAdapter: VerseAdapter? = null
    var secondaryAdapter: VerseAdapter? = null
    lateinit var leftRecycler: RecyclerView
    lateinit var rightRecycler: RecyclerView
    private var hideBottomOnScroll = false
    private var bottomSettingChanged = false
    private var recentSheet: View? = null
    private var recentSheetBehavior: BottomSheetBehavior<View>? = null
    private var recentRecycler: RecyclerView? = null
    private var clearHistoryView: View? = null
    private var hideHistoryView: View? = null
    private var recentAdapter: RecentAdapter? = null

    companion object {

        /**
         * Above API 28 this is the app's private files directory, otherwise the external storage
         * root. It is fixed once, when the class loads.
         */
        private var storageDir: File =
                if (Build.VERSION.SDK_INT > 28) App.getInstance()
                        .filesDir else Environment.getExternalStorageDirectory()
        /**
         * The leading dot makes this a hidden folder under the storage directory.
         */
        private val lifeBibleDir: File = File(storageDir, ".lifeBible")
        /**
         * These labels are lateinit, so their getters throw if read before a value is assigned.
         */
        private lateinit var labelThree: String
        private lateinit var labelOne: String
        private lateinit var labelTwo: String

        /**
         * Runs only when the bible needs conversion and has raw data. The converted content is set
         * and then saved. With null data nothing happens.
         */
        fun convertIfNeeded(it: Bible) {
            if (it.needsConversion() && it.data != null) {
                val data = it.data!!
                it.setContent(BibleConverter.convert(data))
                BibleStorage.save(it, it.content)
            }
        }

        fun newIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // Bring an existing instance to the front instead of stacking a new one
            intent.flags = 603979776
            return intent
        }

        fun getLabelOne(): String {
            return labelOne
        }

        fun getLabelTwo(): String {
            return labelTwo
        }

        fun getLabelThree(): String {
            return labelThree
        }

        fun getStorageDir(): File {
            return storageDir
        }

        fun getLifeBibleDir(): File {
            return lifeBibleDir
        }
    }

    /**
     * Expects prefs to be set: reading the saved font size force-unwraps it and throws when prefs
     * is null. The theme wrapper makes FontStyleView use the light or dark theme of the current
     * skin.
     */
    private fun setupSettingsView(settingsView: View, dialog: SettingsSheet) {
        settingsView.setBackgroundColor(Color.TRANSPARENT)
        val theme = if (App.getCurrentSkin().isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark
        val contextWrapper = ContextThemeWrapper(this, theme)
        val fontStyleView = FontStyleView(contextWrapper)

        val fontContainer = settingsView.findViewById<View>(R.id.container_ll) as LinearLayout
        fontContainer.setBackgroundColor(VerseUtils.brightenColor(App.getCurrentSkin(), 10))
        // Index 0 puts the font controls above the existing children.
        fontContainer.addView(fontStyleView, 0)
        fontStyleView.hideButtonRow()

        val fontSeekBar: SeekBar = settingsView.findViewById(R.id.fontSizeSB)
        val lineSeekBar: SeekBar = settingsView.findViewById(R.id.lineSpace)
        val indentSwitch: SwitchCompat = settingsView.findViewById(R.id.indent_verse_checkbox)
        val bottomSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_bottom_onscroll)
        val inlineNotesSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_inline_note)
        val crossRefSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_cross_reference)
        val redLetterSwitch: SwitchCompat = settingsView.findViewById(R.id.toggle_red_letter)

        // If prefs is null, the switches keep their layout defaults. Missing keys default to on.
        val preferences = prefs
        if (preferences != null) {
            indentSwitch.isChecked = App.isIndentVerse()
            bottomSwitch.isChecked = preferences.getBoolean(App.getBottomOnScrollKey(), true)
            redLetterSwitch.isChecked = preferences.getBoolean(App.getRedLetterKey(), true)
            inlineNotesSwitch.isChecked = preferences.getBoolean(App.getInlineNotesKey(), true)
            crossRefSwitch.isChecked = preferences.getBoolean(App.getCrossReferenceKey(), true)
        }

        // Listeners are attached only after the initial checked states are set, so filling in the
        // saved values does not fire the handlers or write prefs again.
        indentSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onIndentVerseToggled(buttonView, isChecked) }
        bottomSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onBottomOnScrollToggled(buttonView, isChecked) }
        redLetterSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onRedLetterToggled(buttonView, isChecked) }
        inlineNotesSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onInlineNotesToggled(buttonView, isChecked) }
        crossRefSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onCrossReferenceToggled(buttonView, isChecked) }

        val themePreviewContainer: LinearLayout = settingsView.findViewById(R.id.themeScrollView)
        themePreviewContainer.setBackgroundColor(Color.parseColor("#38bbbbbb"))

        // Chip sizes are in dp and are converted to pixels for the screen density.
        val chipWidth = DisplayUtils.dpToPx(resources, 80f)
        val chipHeight = DisplayUtils.dpToPx(resources, 40f)
        val chipParams = LinearLayout.LayoutParams(chipWidth, chipHeight)
        chipParams.rightMargin = DisplayUtils.dpToPx(resources, 5f)
        chipParams.topMargin = DisplayUtils.dpToPx(resources, 3f)
        chipParams.bottomMargin = DisplayUtils.dpToPx(resources, 3f)
        chipParams.gravity = Gravity.CENTER_VERTICAL

        // One selectable chip per available skin
        for (skin in App.getInstance().getSkins().values) {
            SafeCall.tryRun {
                val skinOption: TextView = AppCompatTextView(this@MainActivity)
                skinOption.text = skin.name
                // View.foreground exists only from API 23, so older devices get no selectable
                // overlay.
                if (Build.VERSION.SDK_INT >= 23) {
                    skinOption.foreground = ContextCompat.getDrawable(this@MainActivity, R.drawable.selectable_list)
                }
                skinOption.textSize = 13f
                // Fits the skin name to the fixed 80dp chip by shrinking it from 13sp down to 7sp
                // in 1sp steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(skinOption, 7, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                TextViewUtil.setDrawableTint(skinOption, skin.toolbarIconColor)
                skinOption.gravity = Gravity.CENTER
                // Only the chip of the active skin gets the check mark.
                if (skin == App.getCurrentSkin()) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(skinOption, R.drawable.ic_selected_small, 0, 0, 0)
                }
                TextViewUtil.setBackgroundTint(skinOption, skin.resolveBgColor())
                skinOption.setTextColor(skin.accentColorSource)
                skinOption.isClickable = true
                // The skin name is saved before the skin is applied and the content refreshed. The
                // sheet is dismissed last.
                skinOption.setOnClickListener {
                    prefsEditor?.putString(App.getSkinKey(), skin.name)
                    prefsEditor?.apply()
                    applySkin(skin)
                    refreshContent()
                    dialog.dismiss()
                }
                themePreviewContainer.addView(skinOption, chipParams)
            }
        }

        fontStyleView.setOnActionListner(object : ActionLayout.ActionListener {
            override fun onStyleApplied(
                fontEntry: FontStyleView.FontEntry?,
                isBold: Boolean, isItalic: Boolean, isUnderline: Boolean, isStrike: Boolean,
                size: Int, alignment: Layout.Alignment?
            ) {
                // A null entry is ignored. A null file name is saved to prefs as is, but App
                // receives an empty string.
                if (fontEntry != null) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putString(App.getFontNameKey(), fontEntry.fileName)
                        editor.apply()
                    }
                    App.setFontName(fontEntry.fileName ?: "")
                    applyFont()
                }
            }

            override fun onItemSelected(item: DrawingItem?) = Unit
        })

        fontStyleView.setFontLabel(App.getInstance().getFontInfo(App.getCurrentFontName()))
        fontStyleView.setControlsVisible(false)

        // The bar starts at a font size of 10
        fontSeekBar.progress = prefs?.getInt(App.getFontScaleKey(), 18)!! - 10
        // Progress p means font size p + 10, so the default of 18 shows as progress 8.
        fontSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags save and apply a size. Setting the progress from code does not
                // write it back.
                if (fromUser) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putInt(App.getFontScaleKey(), progress + 10)
                        editor.apply()
                    }
                    val primary = primaryAdapter
                    if (primary != null) {
                        primary.setFontSize(progress + 10f)
                        primary.refresh(true, false, true)
                    }
                    val secondary = secondaryAdapter
                    if (secondary != null) {
                        secondary.setFontSize(progress + 10f)
                        secondary.refresh(true, false, true)
                    }
                    // Book lists and the passage view use one size smaller, but never below 16.
                    // Progress 4 gives 14, which becomes 16. Progress 12 gives 21.
                    secondaryBookAdapter?.setTextSize(maxOf(16f, progress + 10f - 1f))
                    primaryBookAdapter?.setTextSize(maxOf(16f, progress + 10f - 1f))
                    passageView?.setTextSize(maxOf(16f, progress + 10f - 1f))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        // Line spacing runs from 1.0 in steps of 0.1
        lineSeekBar.progress = (((prefs?.getFloat(App.getLineSpacingKey(), 1.0f) ?: 1.0f) - 1.0f) * 10).toInt()
        // Progress p means spacing 1.0 + p/10, so progress 5 is 1.5.
        lineSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val editor = prefsEditor
                    if (editor != null) {
                        editor.putFloat(App.getLineSpacingKey(), progress / 10.0f + 1.0f)
                        editor.apply()
                    }
                    val primary = primaryAdapter
                    if (primary != null) {
                        primary.setLineSpacing(progress / 10.0f + 1.0f)
                        primary.refresh(true, false, true)
                    }
                    val secondary = secondaryAdapter
                    if (secondary != null) {
                        secondary.setLineSpacing(progress / 10.0f + 1.0f)
                        secondary.refresh(true, false, true)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * The sheet behavior is set to hidden, with a 240dp peek height, before the view is made
     * visible at the end.
     */
    private fun setupRecentPanel() {
        val recentTitle = findViewById<View>(R.id.recent_title) as TextView
        recentTitle.typeface = App.getInstance().getTypefaceByName(App.getCurrentFontName())
        recentSheet = findViewById<View>(R.id.recent_bottomSheet) as View
        recentSheetBehavior = BottomSheetBehavior.from<View>(findViewById<LinearLayout>(R.id.recent_bottomSheet))
        recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        recentSheetBehavior?.peekHeight = DisplayUtils.dpToPx(resources, 240f)
        recentRecycler = findViewById<View>(R.id.recentRecycler) as RecyclerView
        clearHistoryView = findViewById<View>(R.id.clear_history) as View
        hideHistoryView = findViewById<View>(R.id.hide_history) as View

        clearHistoryView?.setOnClickListener { onClearHistoryClick(it) }
        hideHistoryView?.setOnClickListener { onHideHistoryClick(it) }

        recentRecycler?.layoutManager = LinearLayoutManager(App.getInstance())
        recentAdapter = RecentAdapter(this, App.getInstance().getRecents())
        recentRecycler?.adapter = recentAdapter
        recentAdapter?.setListener(object : RecentCallback {
            override fun onRecentClick(position: Int, rec: RecentData) {
                recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                // Position 0 is never navigated to. Clicking it only hides the sheet.
                if (position > 0) {
                    val current = navigator.bible
                    // The name is compared before the bible is replaced, so passages reload only
                    // when the bible actually changes.
                    val needsReload = current?.name != rec.bibleName
                    navigator.bible = App.getInstance().findBible(rec.bibleName)
                    navigator.setPosition(rec.partIndex, rec.bookIndex, rec.chapter)
                    if (needsReload) {
                        reloadPassages(false)
                    }
                    navigator.notifyListeners(false, true, 0)
                    // The jump waits 200 ms after listeners are notified, giving the list time to
                    // rebind before it scrolls to the verse.
                    leftRecycler.postDelayed({ jumpToVerse(rec.verseIndex, forceJump = true) }, 200L)
                }
            }
        })
        recentSheet!!.visibility = View.VISIBLE
    }

    private fun onDictionaryClick(view: View) {
        lookUp()
    }

    /**
     * The setting is applied in memory and on screen before it is saved.
     */
    private fun onIndentVerseToggled(buttonView: CompoundButton, isChecked: Boolean) {
        App.setIndentVerse(isChecked)
        applyIndentSetting()
        prefsEditor?.putBoolean(App.getIndentVerseKey(), isChecked)
        prefsEditor?.apply()
    }

    /**
     * This empties the recents list held by App itself, so every holder of that list sees it
     * cleared. Every row is refreshed because all of them are gone.
     */
    private fun onClearHistoryClick(view: View) {
        App.getInstance().getRecents().clear()
        recentAdapter?.notifyDataSetChanged()
    }

    private fun onFbShareClick(view: View) {
        shareApp()
    }

    private fun onBottomOnScrollToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // This must run before setToggleBottomOnScroll, so the comparison uses the old value. It
        // is true only when the setting really changes.
        bottomSettingChanged = hideBottomOnScroll != isChecked
        setToggleBottomOnScroll(isChecked)
        prefsEditor?.putBoolean(App.getBottomOnScrollKey(), isChecked)
        prefsEditor?.apply()
    }

    private fun onHideHistoryClick(view: View) {
        recentSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun onSupportClick(view: View) {
        showSupport()
    }
}
