/*
 * Declares a closeable store of fetch2 DownloadInfo records that also exposes its
 * FetchDatabaseManager and a change-listener hook. Unlike DownloadDao, its batch writes accept
 * null entries and insert returns nothing. observe returns a pair of a possibly null record and a
 * Boolean.
 */
package app.download

import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2.database.FetchDatabaseManager
import com.tonyodev.fetch2.PrioritySort
import java.io.Closeable

interface DownloadDatabase : Closeable {

    fun getDatabaseManager(): FetchDatabaseManager

    fun getCount(andFilter: Boolean): Long

    fun get(): List<DownloadInfo>

    fun getBySort(sort: PrioritySort): List<DownloadInfo>

    fun get(id: Int): DownloadInfo?

    fun getByGroupId(groupId: Int): List<DownloadInfo>

    fun getByFile(file: String): DownloadInfo?

    fun getByIds(ids: List<Int>): List<DownloadInfo>

    fun delete(download: DownloadInfo?)

    fun deleteList(downloadList: List<DownloadInfo?>)

    fun insert(download: DownloadInfo?)

    fun updateAll(downloadList: List<DownloadInfo?>)

    fun update(download: DownloadInfo?)

    fun observe(download: DownloadInfo): Pair<DownloadInfo?, Boolean>

    fun addListener(listener: DownloadListener)

    fun getListener(): DownloadListener

    fun clearAll()

    /**
     * The callback receives a possibly null DownloadInfo; addListener registers a listener and
     * getListener returns one.
     */
    interface DownloadListener {
        fun onChanged(
            download: DownloadInfo?
        )
    }
}
