/*
 * Drives the full reading screen in Robolectric, with native graphics on a fixed 360 by 640 dp
 * xxhdpi screen. Screens.launchReader opens MainActivity, and each check acts as a user would:
 * menu actions, clicks, and touch events sent through the window's decor view. Screens.idle lets
 * animations and posted work finish before anything is measured. Helpers test whether a view lies
 * wholly inside the window, fake a finger drag, gather visible texts and read a verse row. The
 * checks cover the toolbar and bottom bar in and out of fullscreen, where the snackbar sits, where
 * HighlightDrawer draws, switching Bibles, the Night skin read from rendered pixels, a widget
 * intent flashing a verse, and the first-run tutorial.
 */
package app.bible

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.snackbar.Snackbar
import com.raltetra.bible.App
import com.raltetra.bible.HighlightDrawer
import com.raltetra.bible.MainActivity
import com.raltetra.bible.NoteVieweActivity
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.Screens
import com.raltetra.bible.TitleActivity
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
import org.robolectric.shadows.ShadowDialog

/** Issue 21: the reading screen's bars, Bible choice, verse jumps, Night skin and tutorial, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ReadingScreenTest {

    /** The whole view lies inside the window, as laid out and moved. */
    private fun onScreen(view: View): Boolean {
        // Filled with the view's visible part in window coordinates.
        val r = Rect()
        // getGlobalVisibleRect is false when nothing is visible. Requiring the rect to match the
        // full size rejects a view partly slid out of the window, such as the app bar while
        // fullscreen.
        return view.getGlobalVisibleRect(r) && r.height() == view.height && r.width() == view.width
    }

    /** One finger pressed on the middle of the text and moved [dy] px down, in the window's coordinates. */
    private fun dragDown(main: MainActivity, dy: Float) {
        // The drag starts over the reading text's split root.
        val text = main.findViewById<View>(R.id.splitRoot)
        // Window coordinates, so the events can go straight to the decor view.
        val at = IntArray(2).also { text.getLocationInWindow(it) }
        val x = at[0] + text.width / 2f
        val y = at[1] + text.height / 3f
        // Every event shares this down time, so they read as one gesture.
        val t = SystemClock.uptimeMillis()
        val root = main.window.decorView
        // Sent through the decor view so the whole touch dispatch chain sees the gesture, as with
        // a real finger.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Five moves 16 ms apart, each a fifth further. With dy 400 they land at y+80, y+160,
        // y+240, y+320 and y+400.
        for (i in 1..5) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0))
        // The finger lifts at the final point, 100 ms after the press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0))
        // Lets the scroll and any bar animations settle.
        Screens.idle(500)
    }

    /** The texts of the TextViews shown within [view]. */
    private fun shownTexts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible, so hidden labels are left
        // out.
        view is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        // Walks children depth-first in child order, so texts come back in layout order.
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Helper that returns a bound verse row's displayed text.
     */
    private fun rowText(main: MainActivity, position: Int): String {
        val list = main.findViewById<RecyclerView>(R.id.verserecycler)
        // Throws if the row at that position is not bound.
        return (list.findViewHolderForAdapterPosition(position) as VerseAdapter.VerseViewHolder).verseText.text.toString()
    }

    @Test
    fun leavingFullscreenBringsTheToolbarBackAndTheBottomBarOpensItsScreens() {
        // Launches the reading screen.
        val main = Screens.launchReader()
        val appBar = main.findViewById<View>(R.id.app_bar)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Starts in fullscreen, with the app bar out of the window.
        assertFalse("the reader starts in fullscreen", onScreen(appBar))

        // Runs the menu item's handler without opening the overflow menu.
        toolbar.menu.performIdentifierAction(R.id.action_fullscreen, 0)
        Screens.idle(500)
        assertTrue("the menu entry ends fullscreen", onScreen(appBar))
        // The same entry toggles fullscreen back on.
        toolbar.menu.performIdentifierAction(R.id.action_fullscreen, 0)
        Screens.idle(500)
        assertFalse(onScreen(appBar))
        // A 400 px downward drag over the text.
        dragDown(main, 400f)
        assertTrue("a drag down ends fullscreen", onScreen(appBar))

        // The drag was a scroll, which puts the bottom bar away; the menu button beside the title brings it.
        val bar = main.findViewById<View>(R.id.bottuNavBar)
        // The menu button beside the title brings the bottom bar back.
        main.findViewById<View>(R.id.showMenu).performClick()
        // Lets the bar's slide-in finish before it is measured.
        Screens.idle(300)
        // The whole bar must now lie inside the window.
        assertTrue(onScreen(bar))
        // Each entry shows its word, not only the selected one.
        val words = listOf(R.id.menu_reading_plan, R.id.menu_highlights, R.id.menu_setting, R.id.menu_titles).map { id ->
            shownTexts(bar.findViewById(id)).joinToString()
        }
        // Order follows the ids listed above.
        assertEquals(listOf("Plans", "Notes", "Settings", "Titles"), words)
        // Settings opens a bottom-sheet fragment, not an activity.
        bar.findViewById<View>(R.id.menu_setting).performClick()
        Screens.idle(200)
        // Found by tag once the fragment transaction has run.
        assertNotNull(main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet"))
        // Each click should start one activity. nextStartedActivity takes them in start order, so
        // the list matches the click order.
        val opened = listOf(R.id.menu_highlights, R.id.menu_titles, R.id.menu_reading_plan).map { id ->
            bar.findViewById<View>(id).performClick()
            // component!! fails if the started intent was implicit.
            shadowOf(main).nextStartedActivity.component!!.className
        }
        // The three activities must match the click order exactly.
        assertEquals(listOf(NoteVieweActivity::class.java.name, TitleActivity::class.java.name,
            ReadingPlanActivity::class.java.name), opened)
    }

    @Test
    fun aSnackbarSitsAboveTheBottomBar() {
        // Launches the reading screen for the snackbar check.
        val main = Screens.launchReader()
        val bar = main.findViewById<View>(R.id.bottuNavBar)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Leaves fullscreen so the bottom bar can show.
        menu.performIdentifierAction(R.id.action_fullscreen, 0)
        Screens.idle(500)
        // Brings the bottom bar up with the menu button.
        main.findViewById<View>(R.id.showMenu).performClick()
        Screens.idle(300)
        // The remove-ads action is expected to show a snackbar in the bar's parent.
        menu.performIdentifierAction(R.id.remove_ads, 0)
        Screens.idle(500)
        // The snackbar is looked for among the bar's siblings.
        val parent = bar.parent as ViewGroup
        // first() throws if no SnackbarLayout was added there.
        val snackbar = (0 until parent.childCount).map { parent.getChildAt(it) }.first { it is Snackbar.SnackbarLayout }
        // A bottom at or above the bar's top means the two do not overlap.
        assertTrue("snackbar bottom ${snackbar.bottom}, bar top ${bar.top}", snackbar.bottom <= bar.top)
    }

    @Test
    fun aHighlightMovedAlongItsLineIsDrawnWhereItNowIs() {
        // A bare TextView outside any activity.
        val text = TextView(App.instance)
        text.text = "In the beginning was the word"
        text.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Lays the text out at its measured size so text.layout exists.
        text.layout(0, 0, text.measuredWidth, text.measuredHeight)
        val lefts = ArrayList<Float>()
        // A canvas that only records the left edge of each rounded rect instead of drawing.
        val canvas = object : Canvas() {
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
                lefts += left
            }
        }
        // One drawer reused for both ranges.
        val drawer = HighlightDrawer(Color.YELLOW)
        // Characters 0 to 2, then 7 to 16, on the same line.
        for (range in listOf(0 to 2, 7 to 16)) {
            drawer.setRange(range.first, range.second)
            drawer.drawHighlight(canvas, text, 0, text.width, 0, text.height, text.text, 0, text.layout.getLineEnd(0), 0, text.paint)
        }
        // The second range starts at character 7, so its left edge must lie right of the first.
        // Equal values mean the drawer kept the first range's position.
        assertTrue("$lefts", lefts[1] > lefts[0])
    }

    @Test
    fun theOtherBibleShowsAtOnceAndTheNightSkinIsDark() {
        // Launches the reading screen on the default Bible.
        val main = Screens.launchReader()
        // Row 0 shows the default Bible's Genesis 1:1 first.
        assertTrue(rowText(main, 0).startsWith("1 In this verse of Genesis chapter 1"))
        // Opens the Bible picker as a MaterialDialog.
        main.findViewById<View>(R.id.fakeSpinners).performClick()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        Screens.idle(200)
        // Picks the list's second Bible.
        picker.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Screens.idle(1000)
        // Row 0 must show the other Bible's text after the wait, with no extra navigation.
        assertTrue(rowText(main, 0), rowText(main, 0).startsWith("1 Here in Genesis chapter 1"))

        val bottomTitle = main.findViewById<TextView>(R.id.bottom_title)
        // The title is dark while the light skin is on.
        assertTrue("dark on the light skin", ColorUtils.calculateLuminance(bottomTitle.currentTextColor) < 0.2)
        main.findViewById<View>(R.id.bottuNavBar).findViewById<View>(R.id.menu_setting).performClick()
        Screens.idle(200)
        // view!! fails if the sheet fragment has no view yet.
        val sheet = (main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet") as androidx.fragment.app.DialogFragment).view!!
        val skins = sheet.findViewById<LinearLayout>(R.id.themeScrollView)
        (0 until skins.childCount).map { skins.getChildAt(it) as TextView }.first { it.text == "Night" }.performClick()
        Screens.idle(500)
        val root = main.window.decorView
        // Renders the whole window into a bitmap so actual drawn colours can be checked.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Draws the decor view into the bitmap.
        root.draw(Canvas(shot))
        val list = main.findViewById<View>(R.id.verserecycler)
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        // Beside the text, near the right edge of the list, halfway down.
        val background = shot.getPixel(at[0] + list.width - 4, at[1] + list.height / 2)
        // The pixel's hex value is the failure message. A luminance under 0.1 counts as dark.
        assertTrue(Integer.toHexString(background), ColorUtils.calculateLuminance(background) < 0.1)
        // The bottom bar's chapter title is drawn light on the dark bar, in the skin's text colour.
        assertEquals(App.skin.textColor, bottomTitle.currentTextColor)
        // The skin's text colour must itself be light.
        assertTrue(ColorUtils.calculateLuminance(bottomTitle.currentTextColor) > 0.5)
    }

    @Test
    fun theWidgetsVerseThreeFlashesVerseThree() {
        // Initialises the app before the activity is built from the intent.
        App.instance.ensureInitialized()
        // Installs Picasso's content provider, as Android would at start.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // As the daily-verse widget builds its intent for Genesis 1:3.
        val open = Intent(App.instance, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_FROM_WIDGET, true)
            .putExtra("bundle", Bundle().apply { putIntArray(MainActivity.EXTRA_WIDGET_BUNDLE, intArrayOf(0, 0, 1, 3)) })
            .putExtra(MainActivity.EXTRA_KEY, "3")
        // setup() runs the activity through create, start and resume with the widget intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        // Lets the jump and the flash finish.
        Screens.idle(2000)
        // The flash fades the row's background from and back to clear in the accent shade (Robolectric's
        // clock runs it through at once); it leaves that colour, at no alpha, on the flashed row only.
        val list = main.findViewById<RecyclerView>(R.id.verserecycler)
        // Only the RGB bits are compared, since the flash ends at zero alpha.
        val flashed = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { (it.background as? ColorDrawable)?.color?.let { c -> (c and 0xffffff) == (App.skin.accentShade and 0xffffff) } == true }
            .map { list.getChildAdapterPosition(it) }
        // Only adapter position 2, the third verse, may carry the flash colour.
        assertEquals(listOf(2), flashed)
        // That row really is verse 3.
        assertTrue(rowText(main, 2).startsWith("3 "))
    }

    @Test
    fun theFirstRunTutorialRunsThrough() {
        // Launches the reading screen, which shows the first-run dialog.
        val main = Screens.launchReader()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Tap targets are looked for among the decor view's direct children.
        val root = main.window.decorView as android.view.ViewGroup
        // Counts how many tap targets were shown and dismissed.
        var steps = 0
        // The cap of 20 stops the loop if targets never stop appearing.
        while (steps < 20) {
            Screens.idle(500)
            // The loop ends once no TapTargetView is attached.
            val target = (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { it is TapTargetView } ?: break
            // Clicking the target dismisses it and moves the tutorial on.
            target.performClick()
            steps++
        }
        // The tutorial must show at least nine targets.
        assertTrue("steps: $steps", steps >= 9)
    }
}
