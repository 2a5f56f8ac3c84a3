/*
 * Builds a shareable image of the last-read verse: the verse text is laid over a background in a
 * DrawingView, the user can emphasize part of it, restyle the text, change the background, then
 * save or share the picture. onCreate reads App.instance.lastVerse, draws it once through
 * renderVerse and wires the toolbar, size seek bar, background list and buttons. The `selection`
 * point is the state shared between the emphasis dialog and renderVerse; the dialog callbacks set
 * it before renderVerse reads it. A gallery background passes through a permission request, a
 * chooser, onActivityResult with pickRequestCode, startCrop, and onActivityResult again with the
 * crop code before the image is applied. Save and both share actions render the picture through
 * DrawingView.saveImage.
 */
package com.raltetra.bible

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.ImageAdapter
import app.bible.ImageData
import app.bible.ImageListParser
import app.bible.buildVerseTitle
import app.bible.RandomPicker
import app.bible.stripSpecialCodes
import app.bible.core.BibleConverter
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.DrawingItem
import com.raltetra.bible.util.DrawingView
import com.raltetra.bible.util.FontStyleView
import com.raltetra.bible.util.LayoutColumn
import com.raltetra.bible.util.LayoutContainer
import com.raltetra.bible.util.ActionLayout
import com.squareup.picasso.Target
import com.yalantis.ucrop.UCrop
import grants.PermissionToken
import permissions.askWith
import presets.TitleFormatter
import views.applyCropResult
import yuku.ambilwarna.AmbilWarnaDialog
import java.io.File
import java.util.ArrayList

class ImageCreaterActivity : BaseActivity() {

    /**
     * Public to read but set only inside the class, in onCreate, so it is null before then. Most
     * members reach it with ?., but renderVerse uses !!, so renderVerse must run only after
     * onCreate has assigned it.
     */
    var drawingView: DrawingView? = null
        private set
    private var textToolbar: FontStyleView? = null
    /**
     * Entries shown in the background list. Index 0 is the gallery picker and index 1 the colour
     * picker, and onImageOptionSelected depends on that order. Samples and parsed online entries
     * follow.
     */
    private var imageOptions: ArrayList<ImageData>? = null
    private var imageAdapter: ImageAdapter? = null
    private var editingToolsContainer: LinearLayout? = null
    private var textEditor: EditText? = null

    /**
     * Lookups made through findCachedViewById. Only views that were found are stored, and nothing
     * removes entries, so they last as long as the activity.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    // request code for picking an image from the gallery
    private val pickRequestCode = 0x34f

    val resultList: ArrayList<Target> = ArrayList()

    /**
     * Emphasized range in the trimmed verse text: x is the start offset and y the end offset. The
     * dialog callbacks set it and renderVerse clamps and reads it. (0,0) means no emphasis.
     */
    private val selection: Point = Point()

    /**
     * Requests READ_EXTERNAL_STORAGE through askWith. Once it is granted, the image chooser opens
     * with pickRequestCode so onActivityResult can pass the picked URI to startCrop. onDismiss
     * shows a rationale whose GRANT button proceeds with the token, and onRefuse only shows a
     * toast.
     */
    private fun pickImage() {
        askWith(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) { pickPhotoWithChooser(this, pickRequestCode) }
            .ask()
            .onDismiss { showStoragePermissionRationale(this, it) }
            .onRefuse { onStoragePermissionDenied(this, it) }
    }

    /**
     * Explains why storage access is needed. GRANT calls token.proceed through
     * grantStoragePermission so the pending request continues. STILL DENY does nothing, so no
     * background is picked.
     */
    private fun showStoragePermissionRationale(
        activity: ImageCreaterActivity,
        token: PermissionToken,
    ) {
        MaterialDialog.Builder(activity)
            .title("Permission Required")
            .content("This app needs permission to read/write on external storage to store important data like configurations, bible translations and other files that are important for this app to function as expected. Grant us this permission?")
            .positiveText("GRANT")
            .onPositive { dialog, which -> grantStoragePermission(token, dialog, which) }
            .negativeText("STILL DENY")
            .onNegative { dialog, which -> doNothing(dialog, which) }
            .show()
    }

    /**
     * The token is not used; the refusal only shows a toast.
     */
    private fun onStoragePermissionDenied(activity: ImageCreaterActivity, token: PermissionToken) {
        Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the part of s before point.x. Example: s = "abcdef" and point (2,4) gives "ab". With
     * bothSides false and x at 0 or less it returns null, and a null s also gives null.
     */
    private fun textBefore(point: Point, s: String?, bothSides: Boolean): String? {
        return if (!bothSides && point.x <= 0) null else s?.substring(0, point.x)
    }

    /**
     * Precondition: point.y <= s.length. When bothSides is false and nothing follows the selection,
     * null is returned.
     */
    private fun textAfter(point: Point, s: String?, bothSides: Boolean): String? {
        // Example: s = "abcdef" and point (2,4) gives "ef". With bothSides false and y at 6 the
        // result is null. When bothSides is true the length check is skipped, so s!! is never
        // evaluated.
        return if (!bothSides && point.y >= s!!.length) null else s?.substring(point.y)
    }

    /**
     * Reports whether the package is present by asking PackageManager for its info.
     * NameNotFoundException is the not-installed case and turns into false.
     */
    private fun isPackageInstalled(name: String): Boolean {
        val packageManager: PackageManager = applicationContext.packageManager

        intent.component = null
        return try {
            packageManager.getPackageInfo(name, PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Handles a tap on the background list. Index 0 starts the gallery pick and index 1 opens a
     * colour dialog. Any other index applies that entry as a bundled drawable or as a file. For a
     * drawable, the title formatting for that drawable is applied only when no emphasis layout is
     * active.
     */
    private fun onImageOptionSelected(i: Int) {
        when (i) {
            0 -> pickImage()
            1 -> {
                // The dialog starts from the first entry of the current colorMode, or black when
                // there is none.
                AmbilWarnaDialog(
                    this,
                    drawingView?.colorMode?.get(0) ?: Color.BLACK,
                    false,
                    object : AmbilWarnaDialog.OnAmbilWarnaListener {
                        override fun onOk(dialog: AmbilWarnaDialog, selectedColor: Int) {
                            // colorMode becomes a pair: the chosen colour, and the same colour
                            // passed through BibleConverter.withAlpha with 0.4f.
                            val colors = intArrayOf(
                                selectedColor,
                                BibleConverter.withAlpha(selectedColor, 0.4f)
                            )
                            drawingView?.colorMode = colors
                        }

                        override fun onCancel(dialog: AmbilWarnaDialog) {}
                    }
                ).show()
            }
            else -> imageOptions?.get(i)?.also { option ->
                if (option.isResource) {
                    val resId = option.resId
                    drawingView?.setImageResource(resId)
                    // renderVerse sets layoutSet only for an emphasized verse, so null here means
                    // the plain single text item is showing. Only that case takes the
                    // per-background title options; an emphasis layout keeps its own styling.
                    if (drawingView!!.layoutSet == null) {
                        val titleOptions = TitleFormatter.getInstance().optionsFor(option.resId)
                        titleOptions.applyTo(drawingView?.textDrawData)
                    }
                } else option.file?.let { file ->
                    drawingView?.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    /**
     * The order matters here. drawingView has to be found before renderVerse uses it with !!, and
     * listeners are wired only when a verse exists.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image_creater)
        drawingView = findViewById<View>(R.id.drawingView) as DrawingView
        // mkdir creates only the last folder, so this relies on the parent pictures directory
        // already existing.
        if (!imageDir.exists()) {
            imageDir.mkdir()
        }
        val lastVerse = App.instance.lastVerse
        // Without a last verse, the dialog's Close button finishes the activity. The return skips
        // all the wiring below, so no control works while the dialog is showing.
        if (lastVerse == null) {
            MaterialDialog.Builder(this)
                .content("Unexpected Error...\n Please try again.")
                .positiveText("Close")
                .onPositive { dialog, which -> finishActivity(this, dialog, which) }
                .show()
            return
        }
        // Same stripping as in renderVerse, so editor selection offsets match the text laid out
        // there. The verse number is removed only where it leads the text.
        val verseText = trimSpaces(lastVerse.verse.stripSpecialCodes()).removePrefix(lastVerse.verseNum)
        // The second trim removes spaces left after the verse number is cut off. Example: "3 In
        // the beginning" with verseNum "3" becomes " In the beginning", then "In the beginning".
        // This text seeds the emphasis editor.
        val trimmedText = trimSpaces(verseText)

        TitleFormatter.getInstance()

        // At this point selection is still (0,0), so the whole verse is drawn as a single item.
        renderVerse(lastVerse)


        val bar = findViewById<View>(R.id.size_seekbar) as AppCompatSeekBar
        // The seek bar is handed over so that selecting a text item moves the bar to that item's
        // width.
        drawingView?.setOnTextSelctedListner { item -> onTextSelected(this, bar, item) }

        editingToolsContainer = findViewById(R.id.editing_tools_container)

        val editModSwitchButton = findViewById<View>(R.id.edit_mode_switch) as SwitchCompat

        editModSwitchButton.setOnCheckedChangeListener { button, isChecked ->
            onEditModeChanged(this, button, isChecked)
        }

        // Editing starts off, and the edit-mode switch turns it on through setEditMode.
        drawingView?.setImageResource(R.drawable.header_ten)
        drawingView?.setEditable(false)
        val layout = findViewById<View>(R.id.fontcontainer) as LinearLayout
        // Only user drags change the text height. onTextSelected sets progress in code, which
        // reports fromUser as false, so it never feeds back into setTextHeight.
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    drawingView?.setTextHeight(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // Selecting an item only redraws the view. When a style is applied with no text selected,
        // a toast is shown, but applyTextStyle is still called.
        val actionListener: ActionLayout.ActionListener = object : ActionLayout.ActionListener {
            override fun onItemSelected(item: DrawingItem) {
                drawingView?.invalidate()
            }

            override fun onStyleApplied(
                font: FontStyleView.FontEntry?,
                bold: Boolean,
                italic: Boolean,
                underline: Boolean,
                selected: Boolean,
                color: Int,
                alignment: Layout.Alignment?
            ) {

                if (drawingView?.selectedText == null) {
                    Toast.makeText(
                        this@ImageCreaterActivity,
                        "Click on the text first",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                drawingView?.applyTextStyle(font, bold, italic, underline, selected, color, alignment)
            }
        }
        // The style toolbar is built in code and placed inside the editing-tools container, so it
        // shows and hides together with edit mode.
        val tb = FontStyleView(this)
        tb.setOnActionListner(actionListener)
        textToolbar = tb
        editingToolsContainer?.addView(textToolbar)

        // The button reopens the editor with the text and verse captured here at creation, not
        // with any edited text.
        textToolbar?.emphasizeButton?.setOnClickListener { onEmphasizeClicked(this, trimmedText, lastVerse, it) }

        (findCachedViewById(R.id.imageRecycler) as RecyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            false
        )
        (findCachedViewById(R.id.imageRecycler) as RecyclerView).setHasFixedSize(true)
        // Bundled backgrounds. They are added after the two picker entries, so sample n ends up at
        // list index n + 2.
        val sampleImages = arrayOf(
            R.drawable.nav_header,
            R.drawable.header_eight,
            R.drawable.header_nine,
            R.drawable.header_ten,
            R.drawable.header_seven,
            R.drawable.header_six,
            R.drawable.header_five,
            R.drawable.header,
            R.drawable.header_two,
            R.drawable.header_three,
            R.drawable.header_four
        )
        // imageOptions and the adapter share this same list, so entries added here, including
        // parsed online ones, are what the adapter shows.
        val options = ArrayList<ImageData>()
        imageOptions = options
        val galleryPick = ImageData("Image Color", null, true, true, null)
        galleryPick.resId = R.drawable.gallery_pick
        val colorPick = ImageData("Pick Color", null, true, true, null)
        colorPick.resId = R.drawable.color_pallate
        options.add(galleryPick)
        options.add(colorPick)
        for (resId in sampleImages) {
            val sample = ImageData("sample", null, true, true, null)
            sample.resId = resId
            options.add(sample)
        }
        // The parser is called only when an online.xml file exists in filesDir.
        val file = File(filesDir, "online.xml")
        if (file.exists()) {
            ImageListParser.parseImages(file, options)
        }
        val imageAdapter = ImageAdapter(this, imageOptions)
        this.imageAdapter = imageAdapter
        // The adapter reports the tapped position, which selects the action in
        // onImageOptionSelected.
        imageAdapter.clickListener = { i -> onImageOptionClicked(this, i) }
        (findCachedViewById(R.id.imageRecycler) as RecyclerView).adapter = this.imageAdapter
        val saveButton = findViewById<View>(R.id.save_image)
        val resetButton = findViewById<View>(R.id.reset)
        val shareButton = findViewById<View>(R.id.share_image)
        val facebookButton = findViewById<View>(R.id.share_facebook)

        // Reset rebuilds the text from the verse after a confirmation dialog. selection is not
        // cleared, so any current emphasis is drawn again.
        resetButton.setOnClickListener { onResetClicked(this, lastVerse, it) }
        // Saving goes through a WRITE_EXTERNAL_STORAGE request first.
        saveButton.setOnClickListener { checkPermissionThenSave(this, it) }
        shareButton.setOnClickListener { shareImage(this, it) }
        facebookButton.setOnClickListener { shareToFacebook(this, it) }

        drawingView?.clearSelection()

        // Runs after clearSelection and applies the current app font with bold on, italic,
        // underline and selected off, colour -1 and no alignment.
        drawingView?.applyTextStyle(App.instance.getFontInfo(App.currentFont),
            true,
            false,
            false,
            false,
            -1,
            null)
    }

    /**
     * Clears the drawn text and layoutSet, then rebuilds the text from the verse. A selection
     * strictly inside the text, or touching only one end, becomes a column of two or three
     * weighted items, and any other selection becomes one item. The title and bible-name items are
     * then added, missing typefaces are loaded, and title formatting for the current background is
     * applied when there is no layout.
     */
    fun renderVerse(verse: Verse) {
        val verseText = trimSpaces(verse.verse.stripSpecialCodes()).removePrefix(verse.verseNum)
        val text = trimSpaces(verseText)
        // The editor's text can be changed, so its offsets may run past the verse.
        selection.set(minOf(selection.x, text.length), minOf(selection.y, text.length))
        val drawingView = drawingView

        drawingView!!.textDrawData.clear()
        drawingView.layoutSet = null
        // Both no selection (0,0) and the full text (0,length) count as no emphasis. Example: with
        // a 30-character text, selection (0,30) takes the single-item branch below.
        if (!selection.equals(0, 0) && !selection.equals(0, text.length)) {
            val container = LayoutContainer()
            val column = LayoutColumn()
            // Example with text "abcdefghij". Selection (3,6) sets bothSides, giving before "abc",
            // emphasized "def" and after "ghij". Selection (0,4) gives a null before, so item 0 is
            // "abcd" and item 1 is "efghij". Selection (4,10) gives item 0 "abcd" and item 1
            // "efghij".
            val bothSides = selection.x > 0 && selection.y < text.length
            val emphasized = trimSpaces(text.substring(selection.x, selection.y))
            // With bothSides false and x at 0, textBefore returns null, so the first item falls through
            // to the emphasized text.
            val before = textBefore(selection, text, bothSides)?.let { trimSpaces(it) }

            val rawAfter = textAfter(selection, text, bothSides)
            val after = if (rawAfter != null) trimSpaces(rawAfter) else null
            // The two fonts are picked at random and separately from fontMap keys, so they can be
            // the same font. Each call to renderVerse picks again.
            val font = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]
            val emphasisFont = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]

            val lastIndex = (if (bothSides) 2 else 1)
            // The range is inclusive, so this runs 3 times when bothSides is true and 2 times
            // otherwise.
            for (index in 0..lastIndex) {

                // Every item starts white with the regular font. The branches below switch the
                // emphasized one to the emphasis font, yellow colour and weight 2.
                val item = DrawingItem()
                item.textColor = Color.WHITE
                item.font = font
                item.strokeWidth = 0.3f

                // With a selection in the middle, index 1 is always the emphasized part. Index 0
                // holds the text before and index 2 the text after.
                if (bothSides) {
                    when (index) {
                        1 -> {
                            item.text = emphasized
                            item.weight = 2.0f
                            item.font = emphasisFont
                            item.textColor =
                                ContextCompat.getColor(this, R.color.md_yellow_600)
                        }
                        2 -> {
                            item.text = after
                            item.weight = 1.0f
                        }
                        else -> {
                            item.text = before
                            item.weight = 1.0f
                        }
                    }
                } else if (index == 0) {
                    if (before == null || before.isEmpty()) {
                        item.text = emphasized
                        item.weight = 2.0f
                        item.font = emphasisFont
                        item.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                    } else {
                        item.text = before
                        item.weight = 1.0f
                    }
                } else if (after == null || after.isEmpty()) {
                    item.text = emphasized
                    item.weight = 2.0f
                    item.font = emphasisFont
                    item.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                } else {
                    item.text = after
                    item.weight = 1.0f
                }
                item.strokeWidth = 0f
                item.shadowRadius = 2
                item.shadowDy = 1
                item.shadowDx = 1
                item.fontSize = 2f
                // The later assignment wins, so every item in the layout ends with strokeWidth 0.3f.
                item.strokeWidth = 0.3f
                // Every layout item uses the same fixed box; the container below sets the sizing
                // that depends on length.
                item.height = 90f
                item.originX = 0f
                item.originY = 0f
                item.bold = true
                item.width = 60
                item.locked = true

                // Fonts from fontMap may not have a typeface yet, so it is loaded by file name
                // before the item is drawn.
                if (item.font.typeface == null) {
                    item.font.typeface = App.instance.getTypefaceByName(item.font.fileName)
                }
                column.addItem(item)
            }
            // Column item width follows the verse length. Example: a 50-character text gives 45.
            container.itemWidth = textSizeFor(text)
            container.itemHeight = 80
            container.originY = 15
            container.originX = 10
            container.addColumn(column)
            drawingView.layoutSet = container
        } else {
            // Without emphasis, the whole text is one item whose height comes from textSizeFor.
            // Example: a 70-character text gives 55.
            val item = DrawingItem()

            item.shadowRadius = 2
            item.shadowDy = 1
            item.shadowDx = 1
            item.fontSize = 2f
            item.strokeWidth = 0.2f
            item.height = textSizeFor(text).toFloat()
            item.originX = 10f
            item.originY = 15f
            item.bold = true
            item.width = 80
            item.locked = true
            item.textColor = Color.WHITE
            item.text = text
            val font = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]
            item.font = font

            if (item.font.typeface == null) {
                item.font.typeface = App.instance.getTypefaceByName(item.font.fileName)
            }
            drawingView.addTextItem(item)
        }
        // Verse reference line, built by buildVerseTitle and placed below the verse text at
        // originY 86. It uses the current app font rather than a random one.
        val titleItem = DrawingItem()

        titleItem.text = buildVerseTitle(verse)
        titleItem.strokeWidth = 0.2f
        titleItem.borderColor = Color.BLACK
        titleItem.shadowDy = 1
        titleItem.shadowDx = 1
        titleItem.fontSize = 7f
        titleItem.bold = true
        titleItem.textColor = Color.WHITE
        titleItem.originX = 0f
        titleItem.originY = 86f
        titleItem.height = 6f
        titleItem.width = 100
        titleItem.shadowColor = Color.TRANSPARENT
        titleItem.shadowRadius = 0
        titleItem.font = App.instance.getFontInfo(App.currentFont)
        val bibleNameItem = DrawingItem()
        // Uses the bible's short name when findBible returns metadata, and otherwise the raw
        // bibleName.
        val biblePrefix = App.instance.findBible(verse.bibleName)?.metadata?.shortName ?: verse.bibleName
        bibleNameItem.text = biblePrefix
        bibleNameItem.strokeWidth = 0f
        bibleNameItem.fontSize = 4f
        bibleNameItem.originX = 1f
        bibleNameItem.originY = 94f
        bibleNameItem.alignment = Layout.Alignment.ALIGN_OPPOSITE
        bibleNameItem.textColor = Color.WHITE
        bibleNameItem.shadowColor = Color.BLACK
        bibleNameItem.shadowRadius = 1
        bibleNameItem.height = 4f
        bibleNameItem.width = 98
        bibleNameItem.font = App.instance.getFontInfo(App.currentFont)

        if (drawingView != null) {
            drawingView.addTextItem(titleItem)
            drawingView.addTextItem(bibleNameItem)
            // Also covers the title and name items, whose fonts come from getFontInfo without a
            // loaded typeface.
            loadTypefaces(drawingView.textDrawData)
            // The same rule as in onImageOptionSelected: per-background title formatting applies
            // only to the single-item case.
            if (drawingView.layoutSet == null) {
                val titleOptions = TitleFormatter.getInstance().optionsFor(drawingView.imageResId)
                titleOptions.applyTo(drawingView.textDrawData)
            }
        }
    }

    // Loads the typeface of every item whose font has not been loaded yet
    private fun loadTypefaces(list: ArrayList<DrawingItem>?) {
        if (list != null) {
            for (item in list) {
                val font = item.font
                // Items with no font, and fonts whose typeface is already loaded, are skipped.
                if (font != null && font.typeface == null) {
                    font.typeface = App.instance.getTypefaceByName(item.font.fileName)
                }
            }
        }
    }

    /**
     * GONE removes the tools from the layout entirely. Turning editing off also clears the
     * selection, so no item stays highlighted.
     */
    private fun setEditMode(editable: Boolean) {
        editingToolsContainer?.visibility = if (editable) View.VISIBLE else View.GONE
        drawingView?.let {
            it.setEditable(editable)
            if (!editable) {
                it.clearSelection()
            }
        }
    }

    private fun saveImage() {
        Toast.makeText(
            this,
            "Saving...",
            Toast.LENGTH_SHORT
        ).show()
        // A null result means nothing was written and gives the error toast. The share paths call
        // saveImage with true instead.
        val imageFile = drawingView?.saveImage(false)

        if (imageFile == null) {
            Toast.makeText(
                this,
                "ERROR! Image not Saved.",
                Toast.LENGTH_SHORT
            ).show()

        } else Toast.makeText(this, "Successfully Saved.", Toast.LENGTH_SHORT).show()

    }

    /**
     * Builds the editor once, using the App.instance context, and reuses it; its text is replaced
     * each time. The middle word is preselected together with its surrounding spaces. Example:
     * "For God so loved the world" has 6 words, so index 3 gives " loved ", found at 10, and
     * 10..17 is selected. A word at either end has no space on one side, indexOf returns -1, and
     * nothing is preselected.
     */
    private fun showTextEditor(text: String, verse: Verse) {
        if (textEditor == null) {
            textEditor = EditText(App.instance)
            textEditor?.apply {
                setTextIsSelectable(true)
                setTextColor(App.skin.textColor)
                textSize = 17f
            }
        }
        textEditor?.setText(text)

        // Preselect the word in the middle of the verse
        val words = text.split(" ")
        val middleWord = " " + words[words.size / 2] + " "

        val start = text.indexOf(middleWord)
        if (start >= 0) {
            textEditor?.setSelection(
                start,
                start + middleWord.length
            )
        }

        // The positive button copies the editor selection into selection and redraws. The negative
        // button resets selection to (0,0) and redraws. Cancel resets selection but does not
        // redraw, so the current image stays until the next renderVerse.
        MaterialDialog.Builder(this)
            .title(this.getString(R.string.emphasis_notice))
            .titleColor(App.skin.accentColorInt)
            .customView(textEditor!!, true)
            .positiveText("Emphasize selected")
            .onPositive { dialog, which -> onEmphasizeSelected(this, verse, dialog, which) }
            .negativeText("Don't Emphasize")
            .onNegative { dialog, which -> onDontEmphasize(this, verse, dialog, which) }
            .neutralText("Cancel")
            .onNeutral { dialog, which -> onCancelEmphasis(this, dialog, which) }
            .show()
    }

    /**
     * Maps verse length to a height. Up to 40 chars gives 35, 41 to 60 gives 45, longer gives 55,
     * and null gives 10. Example: 50 chars gives 45.
     */
    fun textSizeFor(s: String?): Int {
        if (s != null) {
            return (if (s.length <= 40) 35 else if (s.length <= 60) 45 else 55)
        }
        return 10
    }

    /**
     * 69 is UCrop's request code, used by start(this) in startCrop; only an OK crop result is
     * applied, and a null intent passes a null output. A successful gallery pick with a data URI
     * goes on to cropping. Any other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 69) {
            if (resultCode == Activity.RESULT_OK) drawingView?.let {
                applyCropResult(it, intent?.let(UCrop::getOutput))
            }
        } else if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) intent?.data?.also(::startCrop)
    }

    /**
     * The view's resources are released before the activity is torn down.
     */
    override fun onDestroy() {
        drawingView?.releaseResources()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Detaches the adapter's item listener while the activity is not in the foreground.
        imageAdapter?.itemListener = null
    }

    /**
     * The crop is written to one fixed file in cacheDir, which each pick overwrites. The crop is
     * limited to a 5:4 aspect, at most 1400 by 864, with quality 80. The result comes back through
     * onActivityResult.
     */
    fun startCrop(sourceUri: Uri) {
        val uCrop = UCrop.of(sourceUri, Uri.fromFile(File(cacheDir, "picked_cropped.jpg")))
        val options = UCrop.Options()
        options.setCompressionQuality(80)
        options.withAspectRatio(5f, 4f)
        options.withMaxResultSize(1400, 864)
        uCrop.withOptions(options).start(this)
    }

    /**
     * Checks the cache first and otherwise falls back to findViewById. A missing view returns null
     * and is looked up again on the next call.
     */
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }

        return view
    }

    companion object {

        /**
         * Removes spaces from the front and back of a string
         */
        fun trimSpaces(txt: String): String {
            // Only the ' ' character is removed; tabs and newlines stay. Example: "  ab " becomes
            // "ab", and a string of only spaces becomes empty.
            var txt = txt
            while (txt.startsWith(" ")) {
                txt = txt.substring(1)
            }
            while (txt.endsWith(" ")) {
                txt = txt.substring(0, txt.length - 1)
            }
            return txt
        }

        /**
         * A dot-named folder inside the app's external Pictures directory. It is built when the
         * companion is first used, which needs App.instance at that point.
         */
        private val imageDir = File(App.instance
        .getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".BibleImg")

        private fun finishActivity(activity: ImageCreaterActivity, dialog: MaterialDialog, which: DialogAction) {
            activity.finish()
        }

        private fun onImageOptionClicked(activity: ImageCreaterActivity, i: Int) {
            activity.onImageOptionSelected(i)
        }

        /**
         * Follows the same flow as pickImage with WRITE_EXTERNAL_STORAGE: saving on grant, a
         * rationale on dismiss and a toast on refusal.
         */
        private fun checkPermissionThenSave(activity: ImageCreaterActivity, view: View) {
            activity.askWith(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { saveImageAfterPermission(activity) }
                .ask()
                .onDismiss { showPermissionRationale(activity, it) }
                .onRefuse { showPermissionError(activity, it) }

        }

        private fun showPermissionError(activity: ImageCreaterActivity, token: PermissionToken) {
            Toast.makeText(activity, "Permission Error", Toast.LENGTH_SHORT).show()
        }

        /**
         * GRANT proceeds with the token, which continues the save. STILL DENY shows the error
         * toast.
         */
        private fun showPermissionRationale(activity: ImageCreaterActivity, token: PermissionToken) {
            MaterialDialog.Builder(activity)
                .title("Permission Required")
                .content("This app needs permission to write on external storage to save images with verse. Grant us this permission?")
                .positiveText("GRANT")
                .onPositive { dialog, which -> grantPermission(token, dialog, which) }
                .negativeText("STILL DENY")
                .onNegative { dialog, which ->
                    onPermissionDenied(
                        activity,
                        dialog,
                        which
                    )
                }
                .show()
        }

        private fun grantStoragePermission(token: PermissionToken, dialog: MaterialDialog, which: DialogAction) {
            token.proceed()
        }

        private fun grantPermission(token: PermissionToken, dialog: MaterialDialog, which: DialogAction) {
            token.proceed()
        }

        private fun onPermissionDenied(
            activity: ImageCreaterActivity,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            Toast.makeText(activity, "Permission Error", Toast.LENGTH_SHORT).show()
        }

        /**
         * Saves with true and stops with a toast when no file comes back. The file is shared
         * through FileProvider under the packageName + ".fileprovider" authority, which must match
         * the provider declared for the app. The read-permission flag lets the receiving app open
         * the URI.
         */
        private fun shareImage(activity: ImageCreaterActivity, view: View) {
            Toast.makeText(activity, "Saving...", Toast.LENGTH_SHORT).show()

            var imageFile = activity.drawingView?.saveImage(true)

            if (imageFile == null) {
                Toast.makeText(activity, "Permission Error", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_dynamic_link))
            intent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    activity,
                    activity.packageName.toString() + ".fileprovider",
                    imageFile
                )
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, "Share verse Image"))
        }

        /**
         * Saves the picture and targets the package in mainPackage directly, only when
         * isPackageInstalled finds it. If that package has no activity for ACTION_SEND, a toast is
         * shown and a general chooser is opened with drawingView.tempUri instead.
         */
        private fun shareToFacebook(activity: ImageCreaterActivity, view: View) {
            Toast.makeText(activity, "Saving...", Toast.LENGTH_SHORT).show()

            var imageFile = activity.drawingView?.saveImage(true)

            if (imageFile == null) {
                Toast.makeText(activity, "Permission Error", Toast.LENGTH_SHORT).show()
                return
            }


            val mainPackage = "com.facebook.katana"
            if (activity.isPackageInstalled(mainPackage)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.setPackage(mainPackage)
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_dynamic_link))
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName.toString() + ".fileprovider",
                        imageFile
                    )
                )

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Facebook is not installed", Toast.LENGTH_SHORT).show()
                    val intent1 = Intent(Intent.ACTION_SEND)
                    intent1.type = "image/*"
                    intent1.putExtra(Intent.EXTRA_STREAM, activity.drawingView?.tempUri)
                    activity.startActivity(Intent.createChooser(intent1, "Share verse Image"))
                }
            } else {
                Toast.makeText(activity, "Facebook is not installed", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Syncs the style toolbar with the tapped item, and null is passed on to it as well. For a
         * real item, the seek bar moves to the item's width; since that is not a user change, the
         * text height stays as it is.
         */
        private fun onTextSelected(
            activity: ImageCreaterActivity,
            sizeSeekbar: AppCompatSeekBar,
            item: DrawingItem?,
        ) {
            activity.textToolbar?.setStyle(item)
            if (item != null) {
                sizeSeekbar.progress = item.width
            }
        }

        private fun onEditModeChanged(
            activity: ImageCreaterActivity,
            button: CompoundButton,
            checked: Boolean,
        ) {
            activity.setEditMode(checked)
        }

        private fun onEmphasizeClicked(
            activity: ImageCreaterActivity,
            text: String,
            verse: Verse,
            view: View,
        ) {
            activity.showTextEditor(text, verse)
        }

        /**
         * After confirmation, the verse is redrawn with the current selection and the view's
         * selection is cleared.
         */
        private fun onResetClicked(activity: ImageCreaterActivity, verse: Verse, view: View) {
            MaterialDialog.Builder(activity)
                .title("Reset text?")
                .positiveText("OK")
                .onPositive { dialog, which ->
                    activity.renderVerse(verse)
                    activity.drawingView?.clearSelection()
                }
                .negativeText("Cancel")
                .show()
        }


        private fun onEmphasizeSelected(
            activity: ImageCreaterActivity,
            verse: Verse,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            // Offsets come from the editor's possibly edited text; renderVerse clamps them to the
            // verse length.
            activity.selection.set(activity.textEditor!!.selectionStart, activity.textEditor!!.selectionEnd)
            activity.renderVerse(verse)
        }

        private fun onDontEmphasize(
            activity: ImageCreaterActivity,
            verse: Verse,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            activity.selection.set(0, 0)
            activity.renderVerse(verse)
        }

        /**
         * Only resets the shared selection. The image keeps its layout until something calls
         * renderVerse again.
         */
        private fun onCancelEmphasis(
            activity: ImageCreaterActivity,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            activity.selection.set(0, 0)
        }

        private fun doNothing(dialog: MaterialDialog, which: DialogAction) {

        }

        private fun saveImageAfterPermission(activity: ImageCreaterActivity) {
            activity.saveImage()

        }

        /**
         * Opens a chooser for picking from external images. reqId comes back in onActivityResult
         * to route the picked URI to cropping.
         */
        private fun pickPhotoWithChooser(activity: ImageCreaterActivity, reqId: Int) {
            val intent = Intent.createChooser(
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                "PICK IMAGE"
            )
            activity.startActivityForResult(intent, reqId)
        }

    }
}
