// Stand-in for Fetch2's FetchNotificationBroadcastReceiver (fetch2, not served by any registry):
// carries out the Pause/Resume/Cancel/Delete/Retry buttons of download notifications, with the
// extras and action codes that app.bible.core.FetchNotificationManager puts in its intents.
package com.tonyodev.fetch2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Applies a notification button's broadcast to the open Fetch named in its namespace extra: pause,
 * resume, delete, cancel or retry of the given download; anything else is ignored.
 */
class FetchNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_NOTIFICATION_ACTION) return
        val fetch = Fetch.getOpenInstance(intent.getStringExtra(EXTRA_NAMESPACE)) ?: return
        if (fetch.isClosed) return
        val downloadId = intent.getIntExtra(EXTRA_DOWNLOAD_ID, -1)
        when (intent.getIntExtra(EXTRA_ACTION_TYPE, -1)) {
            ACTION_PAUSE -> fetch.pause(downloadId)
            ACTION_RESUME -> fetch.resume(downloadId)
            ACTION_DELETE -> fetch.delete(downloadId)
            ACTION_CANCEL -> fetch.cancel(downloadId)
            ACTION_RETRY -> fetch.retry(downloadId)
        }
    }

    private companion object {
        const val ACTION_NOTIFICATION_ACTION = "com.tonyodev.fetch2.action.NOTIFICATION_ACTION"
        const val EXTRA_NAMESPACE = "com.tonyodev.fetch2.extra.NAMESPACE"
        const val EXTRA_DOWNLOAD_ID = "com.tonyodev.fetch2.extra.DOWNLOAD_ID"
        const val EXTRA_ACTION_TYPE = "com.tonyodev.fetch2.extra.ACTION_TYPE"
        const val ACTION_PAUSE = 0
        const val ACTION_RESUME = 1
        const val ACTION_DELETE = 2
        const val ACTION_CANCEL = 4
        const val ACTION_RETRY = 5
    }
}
