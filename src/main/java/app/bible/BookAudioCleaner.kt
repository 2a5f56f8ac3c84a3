package app.bible

import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.Book

import dm.audiostreamer.MediaMetaData

import chapter.ChapterAdapter

import java.util.ArrayList

/**
 * The lists returned by clearBook are discarded here.
 */
fun clearAllBooks(bible: Bible) {
    for (part in bible.getParts()) {
        for (book in part.getBooks()) {
            clearBook(bible, book)
        }
    }
}

// Deletes the downloaded audio files of every chapter of the book
fun clearBook(bible: Bible?, book: Book): ArrayList<MediaMetaData> {
    val list = ArrayList<MediaMetaData>()
    AudioHelper.buildAudioList(
        list,
        book,
        book.getPosition(),
        bible,
        book.getPart().getPosition()
    )
    for (data in list) {
        if (data.a().exists()) {
            data.a().delete()
        }
    }

    val holder = App.instance
    val store = ChapterAdapter.forContext(holder).store
    // Only while the store isn't loaded: it marks the book by hash code and removes the preference
    // keyed by list[0].e.
    if (!store.isLoaded) {
        store.markLoaded(book.hashCode())
        if (list.isNotEmpty()) {
            App.instance.prefs.edit().remove(list[0].e).apply()
        }
    }

    return list
}
