/*
 * Tests the reading screen's gestures by sending built MotionEvents to the window's decor view, so
 * they pass through the whole view tree as real touches do. The helpers read screen positions, the
 * shown verse text and the chapter number parsed from the sample text, which is how each gesture's
 * effect is seen. One test covers the search panel's fit, a one-finger drag and a two-finger
 * spread; the other opens the split view, drags its handle and reopens the screen.
 */
package app.bible

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.MainActivity
import com.raltetra.bible.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Issue 21: side panels, drags on the text and the split view, used through the reading screen's views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class GesturesTest {

    /**
     * Set by each test before any helper reads it.
     */
    private lateinit var main: MainActivity

    /**
     * Screen position of the view's top-left corner, x then y.
     */
    private fun screen(view: View): IntArray = IntArray(2).also { view.getLocationOnScreen(it) }

    /** A touch with a finger at each of [points] (screen px), given to the window as Android gives it. */
    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids match their index in points.
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        // Built with no meta or button state, precision 1 and edge flags 0, as from a touchscreen.
        val ev = MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        main.window.decorView.dispatchTouchEvent(ev)
        ev.recycle()
        // Lets the app react before the next event is sent.
        Screens.idle(100)
    }

    /**
     * Waits for the list to settle, then reads the first visible row.
     */
    private fun verseText(list: Int): TextView {
        Screens.idle(1000)
        val row = main.findViewById<RecyclerView>(list).getChildAt(0)
        return row.findViewById(R.id.verseText)
    }

    /**
     * The sample text names its chapter; the !! fails the test if no such text is shown.
     */
    private fun chapterShown(): Int = Regex("Genesis chapter (\\d+)").find(verseText(R.id.verserecycler).text)!!.groupValues[1].toInt()

    /**
     * Runs the toolbar's menu item as if it were chosen.
     */
    private fun toolbarEntry(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    /**
     * Collects views with no children, going down through every group.
     */
    private fun leaves(view: View): List<View> =
        if (view is ViewGroup && view.childCount > 0) (0 until view.childCount).flatMap { leaves(view.getChildAt(it)) } else listOf(view)

    @Test
    fun searchPanelFitsAndDragsOnTheTextStepAChapterAndEnlargeIt() {
        main = Screens.launchReader()

        toolbarEntry(R.id.action_search)
        Screens.idle(500)
        // The app shows its Ge'ez keyboard only for a Bible in Ge'ez script, and both bundled Bibles are
        // in Latin script: show it as the app does for such a Bible (toggleSoftKeyboard).
        val keyboardContainer = main.findViewById<ViewGroup>(R.id.customKeyboardContainer)
        keyboardContainer.getChildAt(0).visibility = View.VISIBLE
        Screens.idle(500)
        // Only keys actually shown are checked.
        val keys = leaves(keyboardContainer).filter { it.isShown }
        assertTrue(keys.size > 10)
        for (view in keys + main.findViewById<View>(R.id.go_search_btn)) {
            val x = screen(view)[0]
            // 1080 px is the screen width: 360 dp at xxhdpi's factor of 3.
            assertTrue("${view.javaClass.simpleName} at $x..${x + view.width}", x >= 0 && x + view.width <= 1080)
        }
        // The toolbar's home button shuts the open panel.
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        Screens.idle(500)

        val text = main.findViewById<View>(R.id.splitRoot)
        // The middle of the text area, in screen px.
        val x = screen(text)[0] + text.width / 2f
        val y = screen(text)[1] + text.height / 2f
        val chapter = chapterShown()
        // A drag 100 px to the right must move to the next chapter.
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_MOVE, x + 60 to y)
        touch(MotionEvent.ACTION_MOVE, x + 100 to y)
        touch(MotionEvent.ACTION_UP, x + 100 to y)
        assertEquals(chapter + 1, chapterShown())

        val size = verseText(R.id.verserecycler).textSize
        // Pointer index 1 is shifted into the action, so the second finger is the one going down
        // or up.
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointerUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // The fingers start 200 px apart and end 300 px apart, a factor of 1.5; 1.4 leaves room
        // for rounding.
        touch(MotionEvent.ACTION_DOWN, x - 100 to y)
        touch(pointerDown, x - 100 to y, x + 100 to y)
        touch(MotionEvent.ACTION_MOVE, x - 130 to y, x + 130 to y)
        touch(MotionEvent.ACTION_MOVE, x - 150 to y, x + 150 to y)
        touch(pointerUp, x - 150 to y, x + 150 to y)
        touch(MotionEvent.ACTION_UP, x - 150 to y)
        assertTrue(verseText(R.id.verserecycler).textSize > size * 1.4f)
    }

    @Test
    fun splitViewShowsTheSecondBibleBesideTheFirstAndKeepsItWhenResized() {
        main = Screens.launchReader()
        toolbarEntry(R.id.action_split)
        Screens.idle(1000)
        // The list of Bibles in the dialog the split entry opens.
        val bibles = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        val second = (0 until bibles.childCount).map { bibles.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.long_name).text == "Simple Bible" }
        second.performClick()

        /** Both Bibles side by side, on the same chapter. */
        fun bothOn(chapter: Int) {
            assertTrue(verseText(R.id.verserecycler).text.contains("In this verse of Genesis chapter $chapter"))
            assertTrue(verseText(R.id.verserecycler2).text.contains("Here in Genesis chapter $chapter"))
            val first = main.findViewById<View>(R.id.verserecycler)
            val other = main.findViewById<View>(R.id.verserecycler2)
            assertTrue(other.isShown && other.width > 0 && other.height > 0)
            // Same top edge, and the second list starts at or right of the first one's right edge.
            assertEquals(screen(first)[1], screen(other)[1])
            assertTrue(screen(other)[0] >= screen(first)[0] + first.width)
        }
        val chapter = chapterShown()
        bothOn(chapter)
        main.findViewById<View>(R.id.nextFab).performClick()
        bothOn(chapter + 1)

        val first = main.findViewById<View>(R.id.verserecycler)
        val handle = main.findViewById<View>(R.id.splitHandleButton)
        val width = first.width
        val x = screen(handle)[0] + handle.width / 2f
        val y = screen(handle)[1] + handle.height / 2f
        // A finger moves a little at a time, and the handle follows it between moves.
        touch(MotionEvent.ACTION_DOWN, x to y)
        // Ten moves of 15 px take the handle 150 px left.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, x - 15 * step to y)
        touch(MotionEvent.ACTION_UP, x - 150 to y)
        Screens.idle(500)
        // The first list must lose more than 100 px of width.
        assertTrue("${first.width} of $width", first.width < width - 100)
        bothOn(chapter + 1)
        // The second Bible is kept: the reading screen, opened again, shows it beside the first.
        main = Screens.launchReader()
        bothOn(chapter + 1)
    }
}
