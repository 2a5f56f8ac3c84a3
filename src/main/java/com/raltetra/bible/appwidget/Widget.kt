/*
 * Builds the home-screen widget's content: each update broadcast moves the work to a background
 * executor, fetches a random verse, and fills a RemoteViews layout for each widget id with a
 * localized date, a random header image, the verse text and its title. Two tap targets are set up.
 * The reload button sends an update broadcast for that one widget id, which comes back into
 * onUpdate. The open area launches MainActivity at the verse's position. The date uses
 * WidgetUpdateService.getChronology, so both update paths choose the calendar in the same way.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.MainActivity
import com.raltetra.bible.model.BackgroundExecutor
import app.bible.core.BibleConverter
import org.joda.time.format.DateTimeFormat
import java.util.Locale
import org.joda.time.DateTime
import app.bible.buildVerseTitle
import app.bible.getVerseReferencePattern

/**
 * Implementation of App Widget functionality.
 */
class Widget : AppWidgetProvider() {

    /**
     * This is the framework entry point for update broadcasts, including the ones the reload
     * button sends. Each id is rebuilt in turn on the background executor, and a null id array
     * updates nothing.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        BackgroundExecutor.runInBackground {
            if (appWidgetIds != null) {
                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    /**
     * Builds and pushes the layout for one widget id. It returns early when context is null or no
     * verse is found, which leaves the widget showing its previous content.
     */
    private fun updateWidget(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetId: Int
    ) {
        if (context == null) return

        // App.instance is initialized before the first getRandomVerse call, the same order
        // WidgetUpdateService follows.
        App.instance.initialize()
        // getRandomVerse is tried up to five times in a row, and the first non-null result is
        // used.
        var verseItem = App.instance.getRandomVerse(true)
        if (verseItem == null) {
            verseItem = App.instance.getRandomVerse(true)
            if (verseItem == null) {
                verseItem = App.instance.getRandomVerse(true)
                if (verseItem == null) {
                    verseItem = App.instance.getRandomVerse(true)
                    if (verseItem == null) {
                        verseItem = App.instance.getRandomVerse(true)
                    }
                }
            }
        }

        if (verseItem == null) {
            return
        }

        val today = DateTime()
        val updateViews = RemoteViews(context.packageName, R.layout.widget_daily_bible)
        // The language and country come from string resources, so each localized build formats the
        // date in its own language and calendar.
        val locale = Locale(context.getString(R.string.locale), context.getString(R.string.countrycode))
        // The style "F-" prints the full date style and omits the time.
        updateViews.setTextViewText(
            R.id.date_tv,
            DateTimeFormat.forStyle("F-").withLocale(locale)
                .withChronology(WidgetUpdateService.getChronology(locale))
                .print(today)
        )


        // set update on click
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // The extra carries only this widget's id, so a reload tap refreshes just this instance.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        updateIntent.setPackage(context.packageName)

        // Using appWidgetId as the request code gives each widget its own PendingIntent. Extras
        // alone don't make intents distinct, so with a shared code FLAG_UPDATE_CURRENT would
        // overwrite another widget's entry.
        val updatePendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            updateIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        updateViews.setOnClickPendingIntent(
            R.id.reload,
            updatePendingIntent
        )

        // set the header image
        updateViews.setImageViewResource(
            R.id.verse_image,
            BibleConverter.randomHeaderImage()
        )

        // open the verse on tap shows
        val openIntent = Intent(context, MainActivity::class.java)
        // With SINGLE_TOP, an existing MainActivity on top of its task receives this intent
        // instead of a new instance being created.
        openIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val openBundle =
            Bundle()
        // The order is part, book, chapter, verse. A verse number that isn't a plain integer, such
        // as "3-4", becomes 0 here, while the raw string still goes out under EXTRA_KEY.
        val ari = intArrayOf(verseItem.partIndex, verseItem.bookIndex, verseItem.chapter,
            verseItem.verseNum.toIntOrNull() ?: 0)
        openBundle.putIntArray(
            MainActivity.EXTRA_WIDGET_BUNDLE,
            ari
        )
        openIntent.putExtra(MainActivity.EXTRA_FROM_WIDGET, true)
        // The bundle goes out under the literal key "bundle" rather than a MainActivity constant,
        // so the receiver must read the same literal.
        openIntent.putExtra("bundle", openBundle)
        openIntent.putExtra(MainActivity.EXTRA_KEY, verseItem.verseNum)
        updateViews.setOnClickPendingIntent(
            R.id.open,
            PendingIntent.getActivity(
                context,
                appWidgetId,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        // show the verse text
        val verse = verseItem.verse
        // Text matched by getVerseReferencePattern is stripped before formatting, so only the
        // verse body is shown.
        updateViews.setTextViewText(
            R.id.verse_tv,
            BibleConverter.formatVerseText(
                getVerseReferencePattern().replace(verse, "")
            )
        )
        updateViews.setTextViewText(
            R.id.verse_info,
            buildVerseTitle(verseItem)
        )

        // Instruct the widget manager to update the widget
        if (appWidgetManager != null) appWidgetManager.updateAppWidget(appWidgetId, updateViews)
    }
}
