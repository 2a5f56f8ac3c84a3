/*
 * Checks the verse-actions bottom sheet on MainActivity. readerWithVerseOneSelected launches the
 * reader, taps the first verse row and requires the sheet to be expanded. The checks then press
 * the share buttons and read the intents they start. They open the highlight and compare dialogs
 * from the colour strip and require the sheet to hide. They read saved highlight ranges back from
 * the highlights table through BibleConverter. Last, a title added in TitleActivity must show
 * today's date.
 */
package app.bible

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bible.core.BibleConverter
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.FacebookActivity
import com.fynsystem.amharic_bible.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.Screens
import com.raltetra.bible.TitleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** Issue 22, Actions and Titles: the verse-actions sheet on the reading screen, and a new title's date. */
@RunWith(RobolectricTestRunner::class)
class VerseSheetTest {

    /** The reading screen with Genesis 1:1 selected by a tap on its row. */
    private fun readerWithVerseOneSelected(): MainActivity {
        // As Android does on install and start: grants the manifest's INTERNET permission and installs the
        // manifest's content providers (the Facebook SDK initialises in its own).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // Installs the Facebook SDK's provider before the activity starts.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        val main = Screens.launchReader()
        // A click on row 0 selects verse 1, which should expand the sheet.
        main.findViewById<RecyclerView>(R.id.verserecycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Screens.idle(300)
        // Every check that uses this helper starts from an expanded sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(main))
        return main
    }

    /**
     * Reads the state of the behaviour attached to the sheet view.
     */
    private fun sheetState(main: MainActivity) = BottomSheetBehavior.from(main.findViewById<View>(R.id.verseBottomSheet)).state

    /** The sheet's colour strip button with [label] (Strong's, Compare, Highlights). */
    private fun stripButton(main: MainActivity, label: String): View {
        val strip = main.findViewById<LinearLayout>(R.id.colorContainer)
        // first() throws if no TextView in the strip carries the label.
        return (0 until strip.childCount).map { strip.getChildAt(it) }.first { (it as? TextView)?.text == label }
    }

    @Test
    fun shareAndFacebookShareOfVerseOne() {
        val main = readerWithVerseOneSelected()
        main.findViewById<View>(R.id.fb_share).performClick()
        // The share goes out for a result, so it is read from the for-result queue.
        val fb = shadowOf(main).nextStartedActivityForResult.intent
        // No Facebook app here: the library falls back to its own web dialog in FacebookActivity.
        assertEquals(FacebookActivity::class.java.name, fb.component!!.className)
        // The share arguments sit in a nested params bundle inside the SDK's method-arguments
        // extra.
        val params = fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        // The shared link is the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.fynsystem.amharic_bible", params.getString("link"))
        // The quote must hold the verse text.
        assertTrue(params.getString("quote")!!.contains("In this verse of Genesis chapter 1 the reader"))

        // The plain share button.
        main.findViewById<View>(R.id.share).performClick()
        // The next activity started after the Facebook share.
        val chooser = shadowOf(main).nextStartedActivity
        // Unwraps a chooser; when there is no chooser, the started intent is the share itself.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser
        // The first line is the verse text in curly quotes.
        assertEquals("\u201cIn this verse of Genesis chapter 1 the reader finds a short line of sample text.\u201d",
            sent.getStringExtra(Intent.EXTRA_TEXT)!!.lines().first())
    }

    @Test
    fun saveInPartHighlightDialogAndCompareCloseTheSheetAndCompareNamesEachBible() {
        // Starts with verse 1 selected and the sheet expanded.
        val main = readerWithVerseOneSelected()
        // Opens the highlight dialog from the strip.
        stripButton(main, main.getString(R.string.highlights)).performClick()
        Screens.idle(300)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        Screens.idle(500)
        // Saving must hide the sheet.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(main))

        // Compare on Genesis 1:2: one row per installed Bible, each title naming its Bible.
        main.findViewById<RecyclerView>(R.id.verserecycler).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Screens.idle(300)
        // The sheet is expanded again for Compare.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(main))
        // Opens the compare dialog from the strip.
        stripButton(main, main.getString(R.string.compare)).performClick()
        Screens.idle(500)
        // Compare must also hide the sheet.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(main))
        // One child per Bible inside the dialog's others_container.
        val rows = (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!.findViewById<LinearLayout>(R.id.others_container)
        // Reads each child's title text.
        val titles = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.main_title).text.toString() }
        // Sorted so the order of Bibles in the dialog does not matter. Each title uses the
        // double-spaced pattern.
        assertEquals(listOf("Plain Bible", "Simple Bible", "Strongs Bible").map { "Genesis  1 : 2  [ $it]" }, titles.sorted())
    }

    /** Two ranges from the same letter, the shorter marked first: saved with the longer first, so the shorter is drawn over it. */
    @Test
    fun highlightDialogSavesRangesFromOneStartLongestFirst() {
        // Starts with verse 1 selected.
        val main = readerWithVerseOneSelected()
        // Opens the highlight dialog.
        stripButton(main, main.getString(R.string.highlights)).performClick()
        Screens.idle(300)
        // The dialog's custom view holds the verse text and the swatches.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val text = dialog.customView!!.findViewById<TextView>(R.id.verse)
        val swatches = dialog.customView!!.findViewById<LinearLayout>(R.id.colors_container)
        // First selects characters 2 to 5 with swatch 0, then 2 to 12 with swatch 1.
        for ((end, swatch) in listOf(5 to 0, 12 to 1)) {
            Selection.setSelection(text.text as Spannable, 2, end)
            swatches.getChildAt(swatch).performClick()
            Screens.idle(200)
        }
        // Saves the two ranges.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        Screens.idle(500)

        val saved = App.instance.getAppDatabase().use {
            // Reads col3 of the first row in the highlights table.
            query("highlights", arrayOf("col3"), null, null, null, null, null).use { it.moveToFirst(); it.getString(0) }
        }
        // parseHighlights fills the list from the saved string.
        val ranges = ArrayList<HighlightRange>().also { BibleConverter.parseHighlights(saved, it, true) }
        // The longer range must come first even though it was marked second.
        assertEquals(listOf(2 to 12, 2 to 5), ranges.map { it.start to it.end })
    }

    @Test
    fun newTitleShowsTodaysDate() {
        // Launches the reading screen.
        val main = Screens.launchReader()
        // Choosing the Titles item starts TitleActivity, which Screens.follow then brings up.
        main.findViewById<BottomNavigationView>(R.id.bottuNavBar).selectedItemId = R.id.menu_titles
        val titles = Screens.follow(main, TitleActivity::class.java)
        // Triggers the add-new-title menu action.
        shadowOf(titles).clickMenuItem(R.id.add_new_title)
        // The add-title dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText("Today")
        // Saves the title named "Today".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle(200)
        // The new title is expected at position 0.
        val row = titles.findViewById<RecyclerView>(R.id.titleRecycler).findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows the entered name.
        assertEquals("Today", row.findViewById<TextView>(R.id.title_name).text.toString())
        // The date shown must equal today formatted as dd MMM yyyy in the default locale.
        assertEquals(SimpleDateFormat("dd MMM yyyy").format(Date()), row.findViewById<TextView>(R.id.dateCreated).text.toString())
    }
}
