/*
 * Robolectric tests of the daily-verse home-screen widget. The first test creates a widget and
 * checks its verse, date and the activity its open button starts. The second reloads until the
 * shown verse changes, then checks that open points at the new verse. The third checks that reload
 * broadcasts an update for its own widget id only. Since the views are filled off the main thread,
 * each test waits in settle before reading them.
 */
package com.raltetra.bible.appwidget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import org.joda.time.DateTime
import org.joda.time.chrono.EthiopicChronology
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val manager get() = AppWidgetManager.getInstance(App.instance)

    /** Runs the main looper until [done] holds (the widget fills its views on a background thread). */
    private fun settle(done: () -> Boolean) {
        // Gives up after 20 seconds without failing itself; the assertions that follow then report
        // what was never filled.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor runs main-looper tasks due within 100 ms, and the short sleep lets the
            // background work move on between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Text of view viewId in the views the shadow manager holds for widget id.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(viewId).text.toString()

    @Test
    fun updateFillsVerseReferenceDateAndTapOpensThatVerse() {
        val id = shadowOf(manager).createWidget(Widget::class.java, R.layout.widget_daily_bible)
        settle { text(id, R.id.verse_tv).isNotEmpty() }

        assertTrue(text(id, R.id.verse_tv).isNotBlank())
        // Amharic locale: the date is in the Ethiopian calendar
        val ethiopianYear = DateTime(EthiopicChronology.getInstance()).year.toString()
        // The date text must contain the current year as Joda-Time's EthiopicChronology counts it.
        assertTrue(text(id, R.id.date_tv), text(id, R.id.date_tv).contains(ethiopianYear))

        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.open).performClick()
        val open = shadowOf(App.instance).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The opened place is four ints; the second test reads index 2 as the number shown before
        // " : " and the verse number.
        val place = open.getBundleExtra("bundle")!!.getIntArray(MainActivity.EXTRA_WIDGET_BUNDLE)!!
        assertEquals(4, place.size)
        val verseNumber = open.getStringExtra(MainActivity.EXTRA_KEY)!!
        assertTrue(text(id, R.id.verse_info), text(id, R.id.verse_info).contains(verseNumber))
    }

    @Test
    fun afterAReloadTapOpensTheVerseNowShown() {
        val id = shadowOf(manager).createWidget(Widget::class.java, R.layout.widget_daily_bible)
        settle { text(id, R.id.verse_tv).isNotEmpty() }
        val first = text(id, R.id.verse_info)
        // A reload may show the same verse again, so up to five reloads are tried, stopping as
        // soon as verse_info differs from the first text.
        for (i in 0 until 5) {
            if (text(id, R.id.verse_info) != first) break
            shadowOf(manager).getViewFor(id).findViewById<View>(R.id.reload).performClick()
            settle { text(id, R.id.verse_info) != first }
        }
        assertTrue(first, text(id, R.id.verse_info) != first)

        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.open).performClick()
        val open = shadowOf(App.instance).nextStartedActivity
        val place = open.getBundleExtra("bundle")!!.getIntArray(MainActivity.EXTRA_WIDGET_BUNDLE)!!
        val verseNumber = open.getStringExtra(MainActivity.EXTRA_KEY)!!
        // For example, if place[2] is 3 and the verse number is "16", verse_info must contain " 3
        // : 16".
        assertTrue(text(id, R.id.verse_info), text(id, R.id.verse_info).contains(" ${place[2]} : $verseNumber"))
    }

    @Test
    fun reloadUpdatesOnlyItsOwnWidget() {
        // Two widgets are created, and the wait is on the second one, whose reload is clicked.
        val ids = shadowOf(manager).createWidgets(Widget::class.java, R.layout.widget_daily_bible, 2)
        settle { text(ids[1], R.id.verse_tv).isNotEmpty() }

        shadowOf(manager).getViewFor(ids[1]).findViewById<View>(R.id.reload).performClick()
        // The reload click sends a broadcast rather than redrawing directly. The last broadcast
        // must be APPWIDGET_UPDATE carrying only ids[1], so the other widget keeps its verse.
        val reload = shadowOf(App.instance).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, reload.action)
        assertArrayEquals(intArrayOf(ids[1]), reload.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }
}
