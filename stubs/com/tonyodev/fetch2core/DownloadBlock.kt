// Stand-in for Fetch2's DownloadBlock (fetch2core, not served by any registry): the byte range of
// a download that one connection fills. This stand-in downloads each file as a single block.
package com.tonyodev.fetch2core

interface DownloadBlock {
    val downloadId: Int
    val blockPosition: Int
    val startByte: Long
    val endByte: Long
    val downloadedBytes: Long
}
