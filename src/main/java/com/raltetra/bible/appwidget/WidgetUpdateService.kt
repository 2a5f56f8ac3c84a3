/*
 * Refreshes every placed instance of Widget at once with a single random verse, then stops itself.
 * All the work runs inside onStartCommand, and the layout is applied through Widget's component
 * name instead of individual ids. The reload button restarts this same service, so each tap yields
 * another verse for all instances. The companion's getChronology is shared with Widget to pick the
 * calendar for the date line.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.RemoteViews
import org.joda.time.chrono.EthiopicChronology
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.Verse
import app.bible.core.BibleConverter
import org.joda.time.format.DateTimeFormat
import java.util.Locale
import java.util.Random
import org.joda.time.Chronology
import org.joda.time.DateTime
import app.bible.buildVerseTitle
import app.bible.getVerseReferencePattern

class WidgetUpdateService : Service() {
    private val labels = arrayOf("ሰኞ", "ማክሰኞ", "ረቡዕ", "ሀሙስ", "ዓርብ", "ቅዳሜ", "እሁድ")
    /**
     * This is a started service only, and binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Both exits return START_NOT_STICKY, so the system does not recreate the service if it is
     * killed. Unlike Widget, there is a single verse attempt, and a null result leaves the widgets
     * unchanged.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        App.instance.initialize()
        val verseItem: Verse? = App.instance.getRandomVerse(true)
        if (verseItem == null){
            return START_NOT_STICKY
        }
        val today: DateTime = DateTime()
        val updateViews = RemoteViews(packageName, R.layout.widget_daily_bible)
        // The locale is built from the same string resources Widget uses, so both paths format the
        // date identically.
        val locale = Locale(getString(R.string.locale), getString(R.string.countrycode))
        updateViews.setTextViewText(
                R.id.date_tv,
                DateTimeFormat.forStyle("F-").withLocale(locale)
                        .withChronology(getChronology(locale))
                        .print(today)
        )

        //set update click event
        updateViews.setOnClickPendingIntent(
                R.id.reload,
                PendingIntent.getService(
                        this,
                        0,
                        Intent(this, WidgetUpdateService::class.java),
                        PendingIntent.FLAG_IMMUTABLE
                )
        )

        // set the header image
        updateViews.setImageViewResource(
                R.id.verse_image,
                arrayOf(
                        R.drawable.header_eight, R.drawable.header_nine, R.drawable.header_ten,
                        R.drawable.header_seven, R.drawable.header_six, R.drawable.header_five,
                        R.drawable.header, R.drawable.header_two, R.drawable.header_three,
                        R.drawable.header_four
                )
                        .get(Random().nextInt(10))
        )

        // open the verse on tap shows
        val openIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes any activities above an existing MainActivity so that it comes to the
        // front, whereas Widget uses SINGLE_TOP.
        openIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val openBundle =
                Bundle()
        // The position is part, book, chapter, verse, as in Widget. The raw verse number also
        // travels separately as EXTRA_KEY.
        openBundle.putIntArray(
                MainActivity.EXTRA_WIDGET_BUNDLE,
                intArrayOf(verseItem.partIndex, verseItem.bookIndex, verseItem.chapter,
                        verseItem.verseNum.toIntOrNull() ?: 0)
        )
        openIntent.putExtra(MainActivity.EXTRA_FROM_WIDGET, true)
        // The bundle uses the literal key "bundle", matching Widget, and the receiver reads it by
        // that literal.
        openIntent.putExtra("bundle", openBundle)
        openIntent.putExtra(MainActivity.EXTRA_KEY, verseItem.verseNum)
        // Request code 0 is fixed because one open intent serves all instances.
        // FLAG_UPDATE_CURRENT swaps the previous extras for this verse's.
        updateViews.setOnClickPendingIntent(
                R.id.open,
                PendingIntent.getActivity(
                        this,
                        0,
                        openIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
        )

        // Reference markers matched by getVerseReferencePattern are removed before the verse text
        // is formatted.
        updateViews.setTextViewText(
                R.id.verse_tv,
                BibleConverter.formatVerseText(
                        getVerseReferencePattern().replace(verseItem.verse, "")
                )
        )
        updateViews.setTextViewText(R.id.verse_info, buildVerseTitle(verseItem))

        // Calling updateAppWidget with a ComponentName applies these views to every placed
        // instance of Widget, not just one id.
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, Widget::class.java)
        appWidgetManager.updateAppWidget(componentName, updateViews)
        // stopSelf runs right after the update because no work remains, and the next reload tap
        // starts the service again.
        stopSelf()

        return START_NOT_STICKY
    }

    companion object {
        private val actionRandomVerse =
                "com.fynsystem.amharic_bible.DailyBibleWidget.ACTION_RANDOM_VERSE"

        /**
         * Returns Joda's Ethiopic chronology for the language codes am, om and ti, so Locale("am",
         * "ET") dates print in the Ethiopic calendar. Any other language, such as "en", returns
         * null, which withChronology treats as no override.
         */
        fun getChronology(locale: Locale): Chronology? {
            val language = locale.language
            language?.let {
                when(it){
                    "am" -> return EthiopicChronology.getInstance()
                    "om" -> return EthiopicChronology.getInstance()
                    "ti" -> return EthiopicChronology.getInstance()
                }
            }
            return null
        }
    }
}
