package app.bible

import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.Book

import dm.audiostreamer.MediaMetaData

import dm.audiostreamer.AudioStreamingManager

import java.util.ArrayList

/**
 * The lists returned by clearBook are discarded here.
 */
fun clearAllBooks(bible: Bible) {
    for (part in bible.parts) {
        for (book in part.books) {
            clearBook(bible, book)
        }
    }
}

// Deletes the downloaded audio files of every chapter of the book
fun clearBook(bible: Bible?, book: Book): ArrayList<MediaMetaData> {
    val list = ArrayList<MediaMetaData>()
    AudioHelper.helper.buildAudioList(
        list,
        book,
        book.position,
        bible,
        book.part.position
    )
    for (data in list) {
        if (data.localFile!!.exists()) {
            data.localFile!!.delete()
        }
    }

    val fetch = AudioStreamingManager.getInstance(App.instance).fetch
    // Only while the downloader is open: it forgets the book's download group and removes the
    // preference keyed by list[0].requestKey.
    if (!fetch.isClosed) {
        fetch.removeGroup(book.hashCode())
        if (list.isNotEmpty()) {
            App.instance.pref.edit().remove(list[0].requestKey).apply()
        }
    }

    return list
}
