/*
 * Adds Context extensions returning HighlightDatabase and BibleDatabase, each obtained from the
 * application context.
 */
package app.bible

import android.content.Context

fun Context.getAppDatabase() : HighlightDatabase  {
  return HighlightDatabase.obtain(this.applicationContext);
}

fun Context.getAppSettings() : BibleDatabase  {
    return BibleDatabase.obtain(this.applicationContext);
}
