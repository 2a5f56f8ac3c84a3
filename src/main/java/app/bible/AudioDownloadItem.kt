/*
 * Holds a book audio download's name, progress, start flag and optional downloader status.
 */
package app.bible

import com.raltetra.bible.Book

import com.tonyodev.fetch2.Status

data class AudioDownloadItem(val name: String, var progress: Int, var book: Book, var downloadStarted: Boolean, var status: Status?)
