package com.raltetra.bible.model

import app.bible.BibleParser
import ari.AriCodec
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import yuku.alkitab.model.Book
import java.io.File

/** Where installed (downloaded) Bibles live: one directory per Bible, each with its manifest.bible. */
object BibleStorage {
    fun getBiblesDir(): File {
        val dir = File(App.instance.filesDir, "bibles")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Reads the module file of [entry] (entry.path): the ModuleHeaders lines, an empty line, then
     * "book=name|abbreviation|chapters" lines in book order, "book:chapter:verse=text" verse lines
     * and "note:book:chapter:verse=text" footnote lines.
     */
    fun openIndex(entry: BibleEntry): VerseIndex {
        val books = ArrayList<Book>()
        val texts = HashMap<Int, String>()
        val footnotes = HashMap<Int, String>()
        val lines = File(entry.path!!).readLines(Charsets.UTF_8)
        for (line in lines.drop(lines.indexOf("") + 1)) {
            val eq = line.indexOf('=')
            if (eq < 0) continue
            val key = line.substring(0, eq)
            val value = line.substring(eq + 1)
            if (key == "book") {
                val f = value.split("|")
                books.add(Book(f[0], f[2].toInt(), f[1]))
                continue
            }
            val note = key.startsWith("note:")
            val n = key.removePrefix("note:").split(":").map { it.toInt() }
            val ari = AriCodec.encode(n[0], n[1], n[2])
            if (note) footnotes[ari] = value else texts[ari] = value
        }
        return VerseIndex(entry.title ?: entry.name ?: entry.identifier, entry.abbreviation, books, texts, footnotes)
    }

    /** Keeps a store made for a module Bible as the Bible's store. */
    fun saveIndex(bible: Bible, index: VerseIndex?) {
        bible.store = index
        BibleParser.applyStore(bible, index)
    }
}
