// Stand-in for Fetch2's DownloadNotification (fetch2, not served by any registry): what a
// notification manager shows for one download. Only the members this app's
// app.bible.core.FetchNotificationManager uses.
package com.tonyodev.fetch2

class DownloadNotification(var download: Download) {
    var notificationId: Int = download.id
    var groupId: Int = download.group
    var etaInMilliSeconds: Long = -1L
    var downloadedBytesPerSecond: Long = -1L

    val status: Status get() = download.status
    val isQueued: Boolean get() = status == Status.QUEUED
    val isDownloading: Boolean get() = status == Status.DOWNLOADING
    val isPaused: Boolean get() = status == Status.PAUSED
    val isCompleted: Boolean get() = status == Status.COMPLETED
    val isFailed: Boolean get() = status == Status.FAILED
    val isCancelled: Boolean get() = status == Status.CANCELLED
    val isRemoved: Boolean get() = status == Status.REMOVED
    val isDeleted: Boolean get() = status == Status.DELETED

    /** Queued or downloading. */
    val isActive: Boolean get() = isQueued || isDownloading
    /** The notification stays (cannot be swiped away) while the download is active. */
    val isOnGoingNotification: Boolean get() = isActive
    /** The download can still be cancelled. */
    val isCancellable: Boolean get() = isActive || isPaused
    /** The download was cancelled, removed or deleted, so its notification should go. */
    val isCancelledNotification: Boolean get() = isCancelled || isRemoved || isDeleted
    /** The size is unknown, so no percentage can be shown. */
    val isDownloadProgressIndeterminate: Boolean get() = download.progress < 0

    enum class ActionType { PAUSE, RESUME, CANCEL, DELETE, RETRY }
}
