// Stand-in for Fetch2's FetchListener (fetch2, not served by any registry): only the callbacks this
// app implements. Fetch calls them on the main thread. Written in Java so that Kotlin overrides may
// take the block list as List or MutableList.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public interface FetchListener {
    void onAdded(Download download);
    void onCancelled(Download download);
    void onCompleted(Download download);
    void onDeleted(Download download);
    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);
    void onError(Download download, Error error, Throwable throwable);
    void onPaused(Download download);
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);
    void onRemoved(Download download);
    void onResumed(Download download);
    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);
    void onWaitingNetwork(Download download);
}
