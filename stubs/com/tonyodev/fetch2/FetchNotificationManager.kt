// Stand-in for Fetch2's FetchNotificationManager (fetch2, not served by any registry): what a Fetch
// tells about each download so that its notification can be shown, updated or cancelled.
package com.tonyodev.fetch2

interface FetchNotificationManager {
    fun cancel(notificationId: Int)
    fun cancelAll()
    fun setCheckDelayMillis(millis: Long)

    /** Called on every change of status and progress report; eta and bytes per second are -1 when unknown. */
    fun update(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long): Boolean
}
