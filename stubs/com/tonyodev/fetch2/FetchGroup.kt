// Stand-in for Fetch2's FetchGroup (fetch2, not served by any registry): a snapshot of the
// downloads that share one group id. Only the members this app uses.
package com.tonyodev.fetch2

class FetchGroup(val id: Int, val downloads: List<Download>) {
    val queuedDownloads: List<Download> get() = downloads.filter { it.status == Status.QUEUED }
    val downloadingDownloads: List<Download> get() = downloads.filter { it.status == Status.DOWNLOADING }
    val pausedDownloads: List<Download> get() = downloads.filter { it.status == Status.PAUSED }
    val cancelledDownloads: List<Download> get() = downloads.filter { it.status == Status.CANCELLED }
    val completedDownloads: List<Download> get() = downloads.filter { it.status == Status.COMPLETED }
    val failedDownloads: List<Download> get() = downloads.filter { it.status == Status.FAILED }

    /** Mean progress of the group's downloads (0..100); a download of unknown size counts as 0. */
    val groupDownloadProgress: Int
        get() = if (downloads.isEmpty()) 0 else downloads.sumOf { it.progress.coerceAtLeast(0) } / downloads.size
}
