// Stand-in for Fetch2's DownloadInfo (fetch2, not served by any registry): the mutable record
// behind a Download. Fetch keeps these in memory (finished ones also in a file).
package com.tonyodev.fetch2.database

import android.net.Uri
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import java.io.File

data class DownloadInfo(
    override var id: Int = 0,
    override var namespace: String = "",
    override var url: String = "",
    override var file: String = "",
    override var group: Int = 0,
    override var tag: String? = null,
    override var status: Status = Status.NONE,
    override var error: Error = Error.NONE,
    override var networkType: NetworkType = NetworkType.ALL,
    override var downloaded: Long = 0L,
    override var total: Long = -1L
) : Download {

    override val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> -1
        }

    override val fileUri: Uri
        get() = if (file.contains("://")) Uri.parse(file) else Uri.fromFile(File(file))
}
