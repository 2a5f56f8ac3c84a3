/*
 * Declares data access for fetch2 DownloadInfo records: lookups by id, group, status, file or id
 * list, plus single and batch delete, update and insert.
 */
package app.download

import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2.Status

interface DownloadDao {

    fun get(): List<DownloadInfo>

    fun get(id: Int): DownloadInfo?

    fun getByGroupId(groupId: Int): List<DownloadInfo>

    /**
     * Takes the same Status as getByStatus; the ordering is left to the implementation.
     */
    fun getByStatusOrdered(status : Status): List<DownloadInfo>

    fun getByStatus(status : Status): List<DownloadInfo>

    fun getByFile(file: String): DownloadInfo?

    fun getByIds(ids: List<Int>): List<DownloadInfo>

    fun delete(download: DownloadInfo?)

    fun deleteList(downloadList: List<DownloadInfo>)

    fun update(download: DownloadInfo?)

    /**
     * Unlike the other writes, insert returns a Long.
     */
    fun insert(download: DownloadInfo?): Long

    fun updateAll(downloadList: List<DownloadInfo>)

}
