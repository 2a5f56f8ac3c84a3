// Stand-in for Fetch2's Download (fetch2, not served by any registry): the state of one download as
// Fetch reports it. Only the members this app uses.
package com.tonyodev.fetch2

import android.net.Uri

interface Download {
    val id: Int
    val namespace: String
    val url: String
    val file: String
    val group: Int
    val tag: String?
    val status: Status
    val error: Error
    val networkType: NetworkType
    val downloaded: Long
    /** Size in bytes, -1 while unknown. */
    val total: Long
    /** 0..100, or -1 while the total size is unknown. */
    val progress: Int
    val fileUri: Uri
}
