/*
 * Robolectric tests of ImageCreaterActivity and its DrawingView, with native graphics on a fixed
 * 360×640 dp xhdpi screen. Tests either start the maker directly with a chosen last verse or reach
 * it from the reader by tapping a verse and then the Image button. They then drive backgrounds,
 * edit tools, touch gestures, saving and sharing. Results are checked by rendering the view into a
 * bitmap and testing pixel colours within a tolerance, and by decoding the JPEG written under
 * BibleImages. One test serves an online list and images from a local HTTP server to cover
 * listing, downloading and drawing a remote background.
 */
package com.raltetra.bible

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.util.DrawingItem
import com.raltetra.bible.util.DrawingView
import com.raltetra.bible.util.LayoutColumn
import com.raltetra.bible.util.LayoutContainer
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ImageMakerTest {
    private val verseText = "For God so loved the world"

    /**
     * The verse is stored as the app's last verse before the activity is built; tests then find
     * its text among the view's textDrawData.
     */
    private fun start(verse: Verse = Verse("16", verseText, 3, false, 42, 1, "Plain Bible", "John")): ImageCreaterActivity {
        App.instance.initialize()
        // the system creates Picasso's provider at app start; Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        App.instance.setLastVerse(verse)
        return Robolectric.buildActivity(ImageCreaterActivity::class.java).setup().get()
    }

    /** Draws the view the way the screen does, after pending text refits have run. */
    private fun render(view: DrawingView): Bitmap {
        // The bitmap matches the view's size, so pixel coordinates match touch coordinates.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Three draws with the looper idled between them let refits posted by one draw run before
        // the next. The last draw's bitmap is returned.
        repeat(3) {
            view.draw(Canvas(bitmap))
            shadowOf(Looper.getMainLooper()).idle()
        }
        return bitmap
    }

    private fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean): T? {
        // A depth-first search that checks the view itself before its children and returns the
        // first match.
        if (type.isInstance(this) && match(type.cast(this)!!)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, match)?.let { return it }
        return null
    }

    /**
     * A tolerance of 12 per channel absorbs anti-aliasing and JPEG loss, so a pixel counts as the
     * expected colour without matching it exactly.
     */
    private fun near(color: Int, r: Int, g: Int, b: Int) =
        abs(Color.red(color) - r) <= 12 && abs(Color.green(color) - g) <= 12 && abs(Color.blue(color) - b) <= 12

    /** Magenta pixels of [bitmap] inside [box] (or outside it, with [inside] false). */
    private fun magenta(bitmap: Bitmap, box: RectF, inside: Boolean): Int {
        // Each pixel index maps to x = i % width and y = i / width. For example, with a width of
        // 720, index 1450 is the pixel at x 10, y 2.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.indices.count { i ->
            box.contains((i % bitmap.width).toFloat(), (i / bitmap.width).toFloat()) == inside && near(pixels[i], 255, 0, 255)
        }
    }

    /** The reading screen: the first verse tapped, then the Image button. */
    private fun makerFromReader(): ImageCreaterActivity {
        val main = Screens.launchReader()
        // Tapping the first verse row selects it; the Image button then starts the maker.
        main.findViewById<RecyclerView>(R.id.verserecycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.findViewById<View>(R.id.image).performClick()
        return Screens.follow(main, ImageCreaterActivity::class.java)
    }

    private fun touch(view: View, item: DrawingItem) {
        // A down and an up at the item's centre, 10 ms apart, act as a tap on that item.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, item.bounds.centerX(), item.bounds.centerY(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, item.bounds.centerX(), item.bounds.centerY(), 0))
    }

    @Test
    fun drawsVerseOverBackgroundRestylesSavesAndShares() {
        val activity = start()
        val view = activity.drawingView!!
        val verse = view.textDrawData.first { it.text == verseText }

        // a built-in background from the row list: the verse is drawn in white over it
        val rows = activity.findViewById<RecyclerView>(R.id.imageRecycler)
        // Row 3 of the background list selects the header_eight drawable.
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(R.drawable.header_eight, view.imageResId)
        val onHeader = render(view)
        // The corner pixel must show the header's own colour, and some pixel inside the verse's
        // bounds must be white.
        assertTrue(near(onHeader.getPixel(2, 2), 0x33, 0x69, 0x1E))
        val box = verse.bounds
        assertTrue((box.left.toInt() until box.right.toInt()).any { x ->
            (box.top.toInt() until box.bottom.toInt()).any { y -> near(onHeader.getPixel(x, y), 255, 255, 255) }
        })

        // edit mode: select the verse, switch bold off, then a thicker stroke changes the drawing
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).isChecked = true
        touch(view, verse)
        val tools = activity.findViewById<ViewGroup>(R.id.editing_tools_container)
        // The bold switch is found by its "B" label; clicking it while the verse is selected turns
        // bold off.
        tools.find(SwitchCompat::class.java) { it.text.toString() == "B" }!!.performClick()
        assertFalse(verse.bold)
        val thinStroke = render(view)
        // A seek bar progress of 90 gives a stroke width of 0.9, so the width is the progress
        // divided by 100. The new render must differ from the thin-stroke one.
        tools.find(AppCompatSeekBar::class.java) { true }!!.progress = 90
        assertEquals(0.9f, verse.strokeWidth, 0.001f)
        assertFalse(render(view).sameAs(thinStroke))

        // save: a JPEG of the background's size in BibleImages
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Saving needs the storage permission, which was granted just before; afterwards the
        // folder must hold exactly one file.
        activity.findViewById<View>(R.id.save_image).performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "BibleImages").listFiles()!!.single()
        // The first two bytes are the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2))
        val image = saved.inputStream().use { BitmapFactory.decodeStream(it) }
        // The saved image is 1000 by 800, the background's size, not the view's.
        assertEquals(1000 to 800, image.width to image.height)
        // the verse keeps above the reference, which starts 86% down
        assertTrue(verse.bounds.bottom < image.height * 0.86f)

        // share: a chooser carrying the FileProvider Uri of the session image
        activity.findViewById<View>(R.id.share_image).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is the FileProvider Uri of the one session file, TextImage.jpg.
        assertEquals("content://com.fynsystem.amharic_bible.fileprovider/internal/BibleImages/TextImage.jpg", stream.toString())

        // a plain colour from the colour picker replaces the header
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Accepting the colour picker as offered gives black; idling lets its posted update reach
        // the view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.BLACK, view.colorMode[0])
        val onColour = render(view)
        // A pixel at the left edge halfway down must now be black.
        assertTrue(near(onColour.getPixel(3, onColour.height / 2), 0, 0, 0))
    }

    @Test
    fun drawnTextCanBeSavedAndReadBack() {
        val view = start().drawingView!!
        render(view)
        val verse = view.textDrawData.first { it.text == verseText }
        // The item is written and read back through Java serialization, and its text must survive
        // the round trip.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(verse) } }.toByteArray()
        assertEquals(verseText, (ObjectInputStream(bytes.inputStream()).readObject() as DrawingItem).text)
    }

    @Test
    fun turnedOutlinedTextDrawsItsShapeTurnedWithIt() {
        val view = start().drawingView!!
        val verse = view.textDrawData.first { it.text == verseText }
        // the verse has an outline (stroke size above 0); a magenta shape behind it, turned a quarter
        verse.shadow = DrawingItem.ShadowStyle().apply { color = Color.MAGENTA }
        verse.rotation = 90
        val image = render(view)
        // Negative insets widen the box by 10 px on each side. Magenta must appear inside it and
        // nowhere outside it, so the shape turned with the text.
        val box = RectF(verse.bounds).apply { inset(-10f, -10f) }
        assertTrue(magenta(image, box, true) > 0)
        assertEquals(0, magenta(image, box, false))
    }

    @Test
    fun widthHandleStaysAtTheSelectedTextWhenALaterTextIsTurned() {
        val activity = start()
        val view = activity.drawingView!!
        val verse = view.textDrawData.first { it.text == verseText }
        // Only the last text is turned; the selected verse keeps its rotation.
        view.textDrawData.last().rotation = 45
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).isChecked = true
        render(view)
        touch(view, verse)
        render(view)
        // a drag to the right from the width handle, drawn at the top-right corner of the verse
        val width = verse.width
        // The drag starts 20 px right of and above the verse's top-right corner, where the width
        // handle is drawn, and moves 100 px to the right.
        val x = verse.bounds.right + 20
        val y = verse.bounds.top - 20
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + 100, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + 100, y, 0))
        // The message shows the width reached if the check fails.
        assertTrue("${verse.width}", verse.width > width)
    }

    @Test
    fun emphasisLayoutIsTouchableAndDrawnWithNoOtherText() {
        val activity = start()
        val view = activity.drawingView!!
        // Clearing the text items leaves the layout column as the only text the view draws.
        view.textDrawData.clear()
        val column = LayoutColumn()
        view.layoutSet = LayoutContainer().apply { addColumn(column) }
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).isChecked = true
        render(view)
        // a touch on a column that holds no text yet selects nothing
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))

        val word = DrawingItem().apply { text = "Word"; textColor = Color.MAGENTA; shadowRadius = 0 }
        column.addItem(word)
        val image = render(view)
        // The word only gets bounds once it has been drawn, and magenta pixels must fall within
        // them.
        assertNotNull(word.bounds)
        assertTrue(magenta(image, word.bounds, true) > 0)
    }

    @Test
    fun pictureThatCannotBeOpenedKeepsTheBackgroundAndTheImageStillSaves() {
        val activity = start()
        val view = activity.drawingView!!
        // The file does not exist, so loading it fails and header_ten stays as the background.
        view.setImageURI(Uri.fromFile(File(activity.cacheDir, "missing.jpg")))
        assertEquals(R.drawable.header_ten, view.imageResId)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.save_image).performClick()
        assertEquals(1, File(Environment.getExternalStorageDirectory(), "BibleImages").listFiles()!!.size)
    }

    @Test
    fun galleryPickIsCroppedToFiveByFourOntoTheCanvas() {
        val activity = start()
        val photo = File(activity.cacheDir, "photo.png")
        FileOutputStream(photo).use {
            // A red 1000 by 1000 PNG, so both the crop and the drawn colour can be checked.
            Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Row 0 starts the picker; its result hands back the photo, and the maker then starts a
        // crop request.
        activity.findViewById<RecyclerView>(R.id.imageRecycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        val cropRequest = shadowOf(activity).nextStartedActivity
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest).setup().get()
        // The crop activity's own result code and intent are fed back to the maker as the crop
        // result.
        shadowOf(activity).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val cropped = File(activity.cacheDir, "picked_cropped.jpg").inputStream().use { BitmapFactory.decodeStream(it) }
        // The crop is 1000 by 800, a 5:4 shape. imageResId becomes -1 once the picked picture
        // replaces the resource background.
        assertEquals(1000 to 800, cropped.width to cropped.height)
        assertEquals(-1, activity.drawingView!!.imageResId)
        assertTrue(near(render(activity.drawingView!!).getPixel(2, 2), 255, 0, 0))
    }

    @Test
    fun savedImageStacksTheEmphasisedWordAndReadsTheReferenceOnOneLine() {
        val maker = makerFromReader()
        maker.findViewById<SwitchCompat>(R.id.edit_mode_switch).performClick()
        val tools = maker.findViewById<ViewGroup>(R.id.editing_tools_container)
        // a style before any text is chosen
        tools.find(SwitchCompat::class.java) { it.text.toString() == "B" }!!.performClick()
        // Choosing a style with no text selected only shows this toast.
        assertEquals("Click on the text first", ShadowToast.getTextOfLatestToast())

        // emphasise the word the editor preselects, let the screen draw, save
        tools.find(ImageButton::class.java) { it.contentDescription?.startsWith("Experimental") == true }!!.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Five rounds of drawing and idling let layout refits settle before the image is saved.
        repeat(5) { render(maker.drawingView!!); Screens.idle(100) }
        shadowOf(maker.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        maker.findViewById<View>(R.id.save_image).performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "BibleImages").listFiles()!!.single()
        val image = saved.inputStream().use { BitmapFactory.decodeStream(it) }
        val (w, h) = image.width to image.height
        val pixels = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
        // Returns the row indices that hold at least one pixel near colour c.
        fun rowsOf(c: Int) = (0 until h).filter { y -> (0 until w).any { near(pixels[y * w + it], Color.red(c), Color.green(c), Color.blue(c)) } }

        // the yellow word has white verse text above and below it, on rows of its own
        val word = rowsOf(ContextCompat.getColor(maker, R.color.md_yellow_600))
        val white = rowsOf(Color.WHITE)
        // The yellow word's rows share no row with white text, so the word sits on lines of its
        // own.
        assertTrue(word.isNotEmpty() && word.none { it in white })
        // White text must lie both above the word and below it, and the lower text must stay above
        // the 86% line where the reference starts.
        assertTrue(white.any { it < word.first() } && white.any { it > word.last() && it < h * 86 / 100 })
        // the reference: one centred line in the band under the verse
        val band = h * 86 / 100 until h * 94 / 100
        val columns = (0 until w).filter { x -> band.any { near(pixels[it * w + x], 255, 255, 255) } }
        // The white columns in the band must reach from left of 40% to right of 60% of the width.
        // For a width of 1000 that means before column 400 and past column 600, which a single
        // centred reference line satisfies.
        assertTrue("${columns.first()}..${columns.last()}", columns.first() < w * 0.4 && columns.last() > w * 0.6)
    }

    @Test
    fun verseKeepsDigitsPastItsNumberAndTextTypedInTheEmphasisEditorIsLeftOut() {
        // verse 1 whose text starts with its number and has a 1 further on
        val view = start(Verse("1", "1 In the beginning was 1 Word", 1, false, 42, 1, "Plain Bible", "John")).drawingView!!
        // The leading "1 " is removed while the 1 inside the text is kept.
        assertTrue(view.textDrawData.any { it.text == "In the beginning was 1 Word" })

        val tools = view.rootView.findViewById<ViewGroup>(R.id.editing_tools_container)
        tools.find(ImageButton::class.java) { it.contentDescription?.startsWith("Experimental") == true }!!.performClick()
        // words typed after the verse and selected there
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val editor = dialog.customView!!.find(EditText::class.java) { true }!!
        // " and more" is appended and only its last four characters, "more", are selected. The
        // emphasised item must still hold just the verse text.
        editor.append(" and more")
        editor.setSelection(editor.length() - 4, editor.length())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("In the beginning was 1 Word", view.layoutSet!!.firstItem.text)
    }

    @Test
    fun onlineBackgroundIsListedDownloadedAndDrawn() {
        // Port 0 lets the system choose a free port, which is read back into base.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val red = ByteArrayOutputStream().also {
            Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The list path returns one image entry whose small and large links point back at this
        // server; every other path returns the red PNG.
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/online.xml")
                "<images><image small=\"$base/small.png\" large=\"$base/large.png\"/></images>".toByteArray() else red
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            App.instance.pref.edit().putString(App.PREF_ONLINE_LIST_URL, "$base/online.xml").apply()
            // the app fetches the list as its process starts, before a test can set the preference
            App.instance.updateOnlineList()
            val list = File(App.instance.filesDir, "online.xml")
            // Waits up to 100 rounds of 100 ms for the fetched list to be written to filesDir.
            for (i in 0 until 100) if (list.length() == 0L) Screens.idle(100)

            val maker = makerFromReader()
            val rows = maker.findViewById<RecyclerView>(R.id.imageRecycler)
            // The list holds 14 rows, and the last, at index 13, is the online image; scrolling to
            // it makes its view holder exist.
            assertEquals(14, rows.adapter!!.itemCount)
            rows.scrollToPosition(13)
            Screens.idle(200)
            fun row() = rows.findViewHolderForAdapterPosition(13)!!.itemView
            // Before the download the row shows its download icon.
            assertEquals(View.VISIBLE, row().findViewById<View>(R.id.downloadIV).visibility)
            row().performClick()
            // Picasso holds its target weakly: collections during the download must not lose it
            fun shown(id: Int) = row().findViewById<View>(id).visibility == View.VISIBLE
            // While the icon or the progress bar shows, each round forces a collection and idles,
            // for up to 100 rounds. This checks that the download still finishes.
            for (i in 0 until 100) if (shown(R.id.downloadIV) || shown(R.id.downloadProgress)) {
                System.gc()
                Screens.idle(100)
            }
            // Afterwards neither indicator shows, and the large image is saved in filesDir.
            assertFalse(shown(R.id.downloadIV) || shown(R.id.downloadProgress))
            assertTrue(File(App.instance.filesDir, "large.png").exists())

            // tapped again, the downloaded picture becomes the background
            row().performClick()
            // A second tap draws the downloaded red picture, so the corner pixel must be red.
            assertTrue(near(render(maker.drawingView!!).getPixel(2, 2), 255, 0, 0))
        } finally {
            // The server is stopped in finally, so it closes even when an assertion fails.
            server.stop(0)
        }
    }
}
