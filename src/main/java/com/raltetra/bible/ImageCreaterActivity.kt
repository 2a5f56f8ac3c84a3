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
import com.fynsystem.amharic_bible.R.id as ViewIds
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

    var drawingView: DrawingView? = null
        private set
    private var textToolbar: FontStyleView? = null
    private var imageOptions: ArrayList<ImageData>? = null
    private var imageAdapter: ImageAdapter? = null
    private var editingToolsContainer: LinearLayout? = null
    private var textEditor: EditText? = null

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    // request code for picking an image from the gallery
    private val pickRequestCode = 0x34f

    val resultList: ArrayList<Target> = ArrayList()

    private val selection: Point = Point()

    private fun pickImage() {
        val activity = this
        askWith(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) { pickPhotoWithChooser(activity, activity.pickRequestCode) }
            .ask()
            .onDismiss { showStoragePermissionRationale(activity, it) }
            .onRefuse { onStoragePermissionDenied(activity, it) }
    }

    private fun showStoragePermissionRationale(
        this_: ImageCreaterActivity,
        c: PermissionToken,
    ) {
        MaterialDialog.Builder(this_)
            .title("Permission Required")
            .content("This app needs permission to read/write on external storage to store important data like configurations, bible translations and other files that are important for this app to function as expected. Grant us this permission?")
            .positiveText("GRANT")
            .onPositive { f, b -> grantStoragePermission(c, f, b) }
            .negativeText("STILL DENY")
            .onNegative { f, b -> doNothing(f, b) }
            .show()
    }

    private fun onStoragePermissionDenied(this_: ImageCreaterActivity, c: PermissionToken) {
        Toast.makeText(this_, "Permission Denied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Precondition: 0 <= point.x <= s.length, otherwise substring throws.
     */
    private fun textBefore(point: Point, s: String?, z: Boolean): String? {
        return if (!z && point.x <= 0) null else s?.substring(0, point.x)
    }

    /**
     * Precondition: point.y <= s.length. When z is false and nothing follows the selection, null
     * is returned.
     */
    private fun textAfter(point: Point, s: String?, z: Boolean): String? {
        return if (!z && point.y >= s!!.length) null else s?.substring(point.y)
    }

    private fun isPackageInstalled(s: String): Boolean {
        val packageManager: PackageManager = applicationContext.packageManager

        intent.component = null
        return try {
            packageManager.getPackageInfo(s, PackageManager.GET_META_DATA)
            true
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
            false
        }
    }

    private fun onImageOptionSelected(i: Int) {
        when (i) {
            0 -> pickImage()
            1 -> {
                AmbilWarnaDialog(
                    this,
                    drawingView?.colorMode?.get(0) ?: Color.BLACK,
                    false,
                    object : AmbilWarnaDialog.OnAmbilWarnaListener {
                        override fun onOk(dialog: AmbilWarnaDialog, selectedColor: Int) {
                            // Keeps the picked color plus a 40% alpha copy of it.
                            val parents = intArrayOf(
                                selectedColor,
                                BibleConverter.withAlpha(selectedColor, 0.4f)
                            )
                            drawingView?.colorMode = parents
                        }

                        override fun onCancel(dialog: AmbilWarnaDialog) {}
                    }
                ).show()
            }
            else -> imageOptions?.get(i)?.also { b ->
                if (b.isResource) {
                    val resId = b.resId
                    drawingView?.setImageResource(resId)
                    // Title presets are reapplied only when no emphasis layout is active.
                    if (drawingView!!.layoutSet == null) {
                        val titleOptions = TitleFormatter.getInstance().optionsFor(b.resId)
                        titleOptions.applyTo(drawingView?.textDrawData)
                    }
                } else b.fileName?.let { file ->
                    drawingView?.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image_creater)
        drawingView = findViewById<View>(R.id.drawingView) as DrawingView
        if (!imageDir.exists()) {
            imageDir.mkdir()
        }
        val activity = this
        val lastVerse = App.instance.lastVerse
        // Without a verse there is nothing to draw, so setup stops before any listener is
        // attached. The screen closes only when Close is tapped.
        if (lastVerse == null) {
            MaterialDialog.Builder(activity)
                .content("Unexpected Error...\n Please try again.")
                .positiveText("Close")
                .onPositive { f, b -> finishActivity(activity, f, b) }
                .show()
            return
        }
        // Same stripping as in renderVerse, so editor selection offsets match the text laid out
        // there. The verse number is removed only where it leads the text.
        val s = trimSpaces(lastVerse.verse.stripSpecialCodes()).removePrefix(lastVerse.verseNum)
        val s22 = trimSpaces(s)

        TitleFormatter.getInstance()

        renderVerse(lastVerse)


        val bar = findViewById<View>(R.id.size_seekbar) as AppCompatSeekBar
        drawingView?.setOnTextSelctedListner { h -> onTextSelected(activity, bar, h) }

        editingToolsContainer = findViewById(R.id.editing_tools_container)

        val editModSwitchButton = findViewById<View>(R.id.edit_mode_switch) as SwitchCompat

        editModSwitchButton.setOnCheckedChangeListener { button, b ->
            onEditModeChanged(activity, button, b)
        }

        drawingView?.setImageResource(R.drawable.header_ten)
        drawingView?.setEditable(false)
        val layout = findViewById<View>(R.id.fontcontainer) as LinearLayout
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, i: Int, z: Boolean) {
                // Only user drags resize the text. Setting progress from onTextSelected does not
                // feed back into setTextHeight.
                if (z) {
                    drawingView?.setTextHeight(i)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        val actionListener: ActionLayout.ActionListener = object : ActionLayout.ActionListener {
            override fun onItemSelected(h: DrawingItem) {
                drawingView?.invalidate()
            }

            override fun onStyleApplied(
                e_: FontStyleView.FontEntry?,
                z: Boolean,
                z1: Boolean,
                z2: Boolean,
                z3: Boolean,
                i: Int,
                alignment: Layout.Alignment?
            ) {

                // The style is still passed on even when nothing is selected; the toast is only a
                // hint.
                if (drawingView?.selectedText == null) {
                    Toast.makeText(
                        this@ImageCreaterActivity,
                        "Click on the text first",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                drawingView?.applyTextStyle(e_, z, z1, z2, z3, i, alignment)
            }
        }
        val tb = FontStyleView(this)
        tb.setOnActionListner(actionListener)
        textToolbar = tb
        editingToolsContainer?.addView(textToolbar)

        textToolbar?.emphasizeButton?.setOnClickListener { onEmphasizeClicked(activity, s22, lastVerse, it) }

        (findCachedViewById(ViewIds.imageRecycler) as RecyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            false
        )
        (findCachedViewById(ViewIds.imageRecycler) as RecyclerView).setHasFixedSize(true)
        val iArr = arrayOf(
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
        // Order matters. The gallery-pick and color-pick entries must stay at positions 0 and 1
        // for onImageOptionSelected. Built-in samples start at 2, and entries parsed from
        // online.xml are appended after them.
        val arrayList = ArrayList<ImageData>()
        imageOptions = arrayList
        val f = ImageData("Image Color", null, true, true, null)
        f.resId = R.drawable.gallery_pick
        val f2 = ImageData("Pick Color", null, true, true, null)
        f2.resId = R.drawable.color_pallate
        arrayList.add(f)
        arrayList.add(f2)
        for (i in iArr) {
            val sample = ImageData("sample", null, true, true, null)
            sample.resId = i
            arrayList.add(sample)
        }
        // The online list is optional; when the file is absent only the built-in images are
        // offered.
        val file = File(filesDir, "online.xml")
        if (file.exists()) {
            ImageListParser.parseImages(file, arrayList)
        }
        val imageAdapter = ImageAdapter(this, imageOptions)
        this.imageAdapter = imageAdapter
        imageAdapter.clickListener = { i -> onImageOptionClicked(activity, i) }
        (findCachedViewById(ViewIds.imageRecycler) as RecyclerView).adapter = this.imageAdapter
        val viewById = findViewById<View>(R.id.save_image)
        val viewById2 = findViewById<View>(R.id.reset)
        val viewById3 = findViewById<View>(R.id.share_image)
        val viewById4 = findViewById<View>(R.id.share_facebook)

        viewById2.setOnClickListener { onResetClicked(activity, lastVerse, it) }
        viewById.setOnClickListener { checkPermissionThenSave(activity, it) }
        viewById3.setOnClickListener { shareImage(activity, it) }
        viewById4.setOnClickListener { shareToFacebook(activity, it) }

        drawingView?.clearSelection()

        // Gives the initial text the current app font in bold, with no size or alignment override
        // (-1, null).
        drawingView?.applyTextStyle(App.instance.getFontInfo(App.currentFont),
            true,
            false,
            false,
            false,
            -1,
            null)
    }

    fun renderVerse(verse: Verse) {
        val s = trimSpaces(verse.verse.stripSpecialCodes()).removePrefix(verse.verseNum)
        val s2 = trimSpaces(s)
        // The editor's text can be changed, so its offsets may run past the verse.
        selection.set(minOf(selection.x, s2.length), minOf(selection.y, s2.length))
        val drawingView = drawingView

        drawingView!!.textDrawData.clear()
        drawingView.layoutSet = null
        // (0,0) means no emphasis and (0, length) means the whole verse, so both take the
        // single-item branch below.
        if (!selection.equals(0, 0) && !selection.equals(0, s2.length)) {
            val g = LayoutContainer()
            val f = LayoutColumn()
            // True only when the selection leaves text on both sides, which needs three items;
            // otherwise one side is empty or null and two items are drawn.
            val z = selection.x > 0 && selection.y < s2.length
            val s3 = trimSpaces(s2.substring(selection.x, selection.y))
            // With z false and x at 0, textBefore returns null, so the first item falls through to
            // the emphasized text.
            val s4 = textBefore(selection, s2, z)?.let { trimSpaces(it) }

            val s5 = textAfter(selection, s2, z)
            val s6 = if (s5 != null) trimSpaces(s5) else null
            s3.length
            val e_ = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]
            val e_1 = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]

            val i = (if (z) 2 else 1)
            // The range is inclusive, so this runs 3 times when z is true and 2 times otherwise.
            for (i2 in 0..i) {

                val h = DrawingItem()
                h.textColor = Color.WHITE
                h.font = e_
                h.strokeWidth = 0.3f

                // Index 1 is the emphasized middle, drawn larger with the second random font and a
                // yellow color; 0 and 2 are the plain sides.
                if (z) {
                    when (i2) {
                        1 -> {
                            h.text = s3
                            h.weight = 2.0f
                            h.font = e_1
                            h.textColor =
                                ContextCompat.getColor(this, R.color.md_yellow_600)
                        }
                        2 -> {
                            h.text = s6
                            h.weight = 1.0f
                        }
                        else -> {
                            h.text = s4
                            h.weight = 1.0f
                        }
                    }
                } else if (i2 == 0) {
                    if (s4 == null || s4.isEmpty()) {
                        h.text = s3
                        h.weight = 2.0f
                        h.font = e_1
                        h.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                    } else {
                        h.text = s4
                        h.weight = 1.0f
                    }
                } else if (s6 == null || s6.isEmpty()) {
                    h.text = s3
                    h.weight = 2.0f
                    h.font = e_1
                    h.textColor = ContextCompat.getColor(this, R.color.md_yellow_600)
                } else {
                    h.text = s6
                    h.weight = 1.0f
                }
                h.strokeWidth = 0f
                h.shadowRadius = 2
                h.shadowDy = 1
                h.shadowDx = 1
                h.fontSize = 2f
                // The later assignment wins, so every item in the layout ends with strokeWidth 0.3f.
                h.strokeWidth = 0.3f
                h.height = 90f
                h.originX = 0f
                h.originY = 0f
                h.bold = true
                h.width = 60
                h.locked = true

                // Fonts picked at random may not have their typeface loaded yet.
                if (h.font.typeface == null) {
                    h.font.typeface = App.instance.getTypefaceByName(h.font.fileName)
                }
                f.addItem(h)
            }
            // Width follows the full verse length, not the emphasized part.
            g.itemWidth = textSizeFor(s2)
            g.itemHeight = 80
            g.originY = 15
            g.originX = 10
            g.addColumn(f)
            drawingView.layoutSet = g
        } else {
            val h = DrawingItem()

            h.shadowRadius = 2
            h.shadowDy = 1
            h.shadowDx = 1
            h.fontSize = 2f
            h.strokeWidth = 0.2f
            h.height = textSizeFor(s2).toFloat()
            h.originX = 10f
            h.originY = 15f
            h.bold = true
            h.width = 80
            h.locked = true
            h.textColor = Color.WHITE
            h.text = s2
            val e_ = App.fontMap[RandomPicker.pickRandom(App.fontMap.keys) as String]
            h.font = e_

            if (h.font.typeface == null) {
                h.font.typeface = App.instance.getTypefaceByName(h.font.fileName)
            }
            drawingView.addTextItem(h)
        }
        // Verse reference title, placed near the bottom at originY 86 and drawn on every render,
        // with or without emphasis.
        val h = DrawingItem()

        h.text = buildVerseTitle(verse)
        h.strokeWidth = 0.2f
        h.borderColor = Color.BLACK
        h.shadowDy = 1
        h.shadowDx = 1
        h.fontSize = 7f
        h.bold = true
        h.textColor = Color.WHITE
        h.originX = 0f
        h.originY = 86f
        h.height = 6f
        h.width = 100
        h.shadowColor = Color.TRANSPARENT
        h.shadowRadius = 0
        h.font = App.instance.getFontInfo(App.currentFont)
        val h1 = DrawingItem()
        // Falls back to the raw bible name when no bible with short-name metadata is found.
        val biblePrefix = App.instance.findBible(verse.bibleName)?.metadata?.shortName ?: verse.bibleName
        h1.text = biblePrefix
        h1.strokeWidth = 0f
        h1.fontSize = 4f
        h1.originX = 1f
        h1.originY = 94f
        h1.alignment = Layout.Alignment.ALIGN_OPPOSITE
        h1.textColor = Color.WHITE
        h1.shadowColor = Color.BLACK
        h1.shadowRadius = 1
        h1.height = 4f
        h1.width = 98
        h1.font = App.instance.getFontInfo(App.currentFont)

        if (drawingView != null) {
            drawingView.addTextItem(h)
            drawingView.addTextItem(h1)
            loadTypefaces(drawingView.textDrawData)
            // Title presets apply only to the plain layout; an emphasis layout keeps its own
            // styling.
            if (drawingView.layoutSet == null) {
                val titleOptions = TitleFormatter.getInstance().optionsFor(drawingView.imageResId)
                titleOptions.applyTo(drawingView.textDrawData)
            }
        }
    }

    // Loads the typeface of every item whose font has not been loaded yet
    private fun loadTypefaces(list: ArrayList<DrawingItem>?) {
        if (list != null) {
            for (h in list) {
                val font = h.font
                if (font != null && font.typeface == null) {
                    font.typeface = App.instance.getTypefaceByName(h.font.fileName)
                }
            }
        }
    }

    private fun setEditMode(z: Boolean) {
        editingToolsContainer?.visibility = if (z) View.VISIBLE else View.GONE
        drawingView?.let {
            it.setEditable(z)
            // Leaving edit mode also drops the current selection, so no item stays highlighted.
            if (!z) {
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
        // false saves a kept image. Share paths pass true. A null result means saving failed.
        val fd = drawingView?.saveImage(false)

        if (fd == null) {
            Toast.makeText(
                this,
                "ERROR! Image not Saved.",
                Toast.LENGTH_SHORT
            ).show()

        } else Toast.makeText(this, "Successfully Saved.", Toast.LENGTH_SHORT).show()

    }

    private fun showTextEditor(s: String, verse: Verse) {
        if (textEditor == null) {
            textEditor = EditText(App.instance)
            textEditor?.apply {
                setTextIsSelectable(true)
                setTextColor(App.skin.textColor)
                textSize = 17f
            }
        }
        textEditor?.setText(s)

        // Preselect the word in the middle of the verse
        val trimmed = s.split(" ")
        // Padding with spaces means the first and last words never match because they lack a space
        // on one side. Then start is -1 and nothing is preselected.
        val trimmedText = " " + trimmed[trimmed.size / 2] + " "

        val start = s.indexOf(trimmedText)
        if (start >= 0) {
            textEditor?.setSelection(
                start,
                start + trimmedText.length
            )
        }

        MaterialDialog.Builder(this)
            .title(this.getString(R.string.emphasis_notice))
            .titleColor(App.skin.accentColorInt)
            .customView(textEditor!!, true)
            .positiveText("Emphasize selected")
            .onPositive { f, b -> onEmphasizeSelected(this, verse, f, b) }
            .negativeText("Don't Emphasize")
            .onNegative { f, b -> onDontEmphasize(this, verse, f, b) }
            .neutralText("Cancel")
            .onNeutral { f, b -> onCancelEmphasis(this, f, b) }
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
     * The gallery pick leads to startCrop. Its result returns under the other code and is read
     * with UCrop.getOutput.
     */
    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        if (i == 69) {
            if (i2 == Activity.RESULT_OK) drawingView?.let {
                applyCropResult(it, intent?.let(UCrop::getOutput))
            }
        } else if (i == pickRequestCode && i2 == Activity.RESULT_OK) intent?.data?.also(::startCrop)
    }

    override fun onDestroy() {
        // Drawing resources are released before the activity is torn down.
        drawingView?.releaseResources()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Detaches the adapter listener so item events do not reach a paused activity.
        imageAdapter?.itemListener = null
    }

    fun startCrop(sourceUri: Uri) {
        // The crop output always goes to the same cache file, so each crop overwrites the last.
        val uCrop = UCrop.of(sourceUri, Uri.fromFile(File(cacheDir, "picked_cropped.jpg")))
        val options = UCrop.Options()
        options.setCompressionQuality(80)
        // Forces a 5:4 crop capped at 1400x864, saved at JPEG quality 80.
        options.withAspectRatio(5f, 4f)
        options.withMaxResultSize(1400, 864)
        uCrop.withOptions(options).start(this)
    }

    /**
     * Only found views are cached; an id with no view is looked up again on each call.
     */
    fun findCachedViewById(i: Int): View? {
        var view = viewCache[i]
        if (view == null) {
            view = findViewById(i)
            if (view != null) {
                viewCache[i] = view
            }
        }

        return view
    }

    companion object {

        /**
         * Removes spaces from the front and back of a string
         */
        fun trimSpaces(txt: String): String {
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
         * Dot-prefixed folder inside the app's external pictures directory. mkdir in onCreate
         * creates only this last level.
         */
        private val imageDir = File(App.instance
        .getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".BibleImg")

        private fun finishActivity(this_: ImageCreaterActivity, f: MaterialDialog, b: DialogAction) {
            this_.finish()
        }

        private fun onImageOptionClicked(activity: ImageCreaterActivity, i: Int) {
            activity.onImageOptionSelected(i)
        }

        private fun checkPermissionThenSave(this_: ImageCreaterActivity, view: View) {
            this_.askWith(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { saveImageAfterPermission(this_) }
                .ask()
                .onDismiss { showPermissionRationale(this_, it) }
                .onRefuse { showPermissionError(this_, it) }

        }

        private fun showPermissionError(this_: ImageCreaterActivity, c: PermissionToken) {
            Toast.makeText(this_, "Permission Error", Toast.LENGTH_SHORT).show()
        }

        private fun showPermissionRationale(activity: ImageCreaterActivity, c: PermissionToken) {
            MaterialDialog.Builder(activity)
                .title("Permission Required")
                .content("This app needs permission to write on external storage to save images with verse. Grant us this permission?")
                .positiveText("GRANT")
                .onPositive { f, b -> grantPermission(c, f, b) }
                .negativeText("STILL DENY")
                .onNegative { f, b ->
                    onPermissionDenied(
                        activity,
                        f,
                        b
                    )
                }
                .show()
        }

        private fun grantStoragePermission(c: PermissionToken, f: MaterialDialog, b: DialogAction) {
            c.proceed()
        }

        private fun grantPermission(c: PermissionToken, f: MaterialDialog, b: DialogAction) {
            c.proceed()
        }

        private fun onPermissionDenied(
            this_: ImageCreaterActivity,
            f: MaterialDialog,
            b: DialogAction,
        ) {
            Toast.makeText(this_, "Permission Error", Toast.LENGTH_SHORT).show()
        }

        private fun shareImage(this_: ImageCreaterActivity, view: View) {
            Toast.makeText(this_, "Saving...", Toast.LENGTH_SHORT).show()

            // true marks a save meant for sharing. A null file stops the share.
            var fd = this_.drawingView?.saveImage(true)

            if (fd == null) {
                Toast.makeText(this_, "Permission Error", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_TEXT, this_.getString(R.string.share_dynamic_link))
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            intent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this_,
                    this_.packageName.toString() + ".fileprovider",
                    fd
                )
            )
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this_.startActivity(Intent.createChooser(intent, "Share verse Image"))
        }

        private fun shareToFacebook(this_: ImageCreaterActivity, view: View) {
            Toast.makeText(this_, "Saving...", Toast.LENGTH_SHORT).show()

            var fd = this_.drawingView?.saveImage(true)

            if (fd == null) {
                Toast.makeText(this_, "Permission Error", Toast.LENGTH_SHORT).show()
                return
            }


            val mainPackage = "com.facebook.katana"
            if (this_.isPackageInstalled(mainPackage)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/*"
                intent.setPackage(mainPackage)
                intent.putExtra(Intent.EXTRA_TEXT, this_.getString(R.string.share_dynamic_link))
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this_,
                        this_.packageName.toString() + ".fileprovider",
                        fd!!
                    )
                )

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // A package check can pass while no activity handles the send, so it falls back to
                // the general chooser.
                try {
                    this_.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this_, "Facebook is not installed", Toast.LENGTH_SHORT).show()
                    val intent1 = Intent(Intent.ACTION_SEND)
                    intent1.type = "image/*"
                    intent1.putExtra(Intent.EXTRA_STREAM, this_.drawingView?.tempUri)
                    this_.startActivity(Intent.createChooser(intent1, "Share verse Image"))
                }
            } else {
                Toast.makeText(this_, "Facebook is not installed", Toast.LENGTH_SHORT).show()
            }
        }

        private fun onTextSelected(
            this_: ImageCreaterActivity,
            sizeSeekbar: AppCompatSeekBar,
            h: DrawingItem?,
        ) {
            this_.textToolbar?.setStyle(h)
            if (h != null) {
                // Seekbar progress shows the selected item's width; the seekbar listener ignores
                // this programmatic change.
                sizeSeekbar.progress = h.width
            }
        }

        private fun onEditModeChanged(
            this_: ImageCreaterActivity,
            button: CompoundButton,
            z: Boolean,
        ) {
            this_.setEditMode(z)
        }

        private fun onEmphasizeClicked(
            this_: ImageCreaterActivity,
            ver: String,
            verse: Verse,
            view: View,
        ) {
            this_.showTextEditor(ver, verse)
        }

        private fun onResetClicked(a: ImageCreaterActivity, b: Verse, view: View) {
            MaterialDialog.Builder(a)
                .title("Reset text?")
                .positiveText("OK")
                .onPositive { dialog, which ->
                    a.renderVerse(b)
                    // Clears selection after rebuild so no stale item stays selected.
                    a.drawingView?.clearSelection()
                }
                .negativeText("Cancel")
                .show()
        }


        private fun onEmphasizeSelected(
            this_: ImageCreaterActivity,
            verse: Verse,
            f: MaterialDialog,
            b: DialogAction,
        ) {
            // With nothing selected, both values equal the cursor position.
            this_.selection.set(this_.textEditor!!.selectionStart, this_.textEditor!!.selectionEnd)
            this_.renderVerse(verse)
        }

        private fun onDontEmphasize(
            this_: ImageCreaterActivity,
            verse: Verse,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            // (0,0) makes renderVerse draw the plain single-item layout.
            this_.selection.set(0, 0)
            this_.renderVerse(verse)
        }

        private fun onCancelEmphasis(
            this_: ImageCreaterActivity,
            dialog: MaterialDialog,
            which: DialogAction,
        ) {
            // Resets without redrawing, so the next render draws the plain layout.
            this_.selection.set(0, 0)
        }

        private fun doNothing(f: MaterialDialog, b: DialogAction) {

        }

        private fun saveImageAfterPermission(activity: ImageCreaterActivity) {
            activity.saveImage()

        }

        private fun pickPhotoWithChooser(activity: ImageCreaterActivity, reqId: Int) {
            val intent = Intent.createChooser(
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                "PICK IMAGE"
            )
            activity.startActivityForResult(intent, reqId)
        }

    }
}
