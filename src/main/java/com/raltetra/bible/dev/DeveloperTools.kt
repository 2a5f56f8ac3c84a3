/*
 * A developer screen whose one working button scans the loaded Bible for verses that open with a
 * paragraph marker and saves their encoded positions. dumpParagraphs only proceeds for a Bible
 * that requires a password. It then walks each chapter of books 0 to 65 from the store reached
 * through a Navigator copy and collects positions in paragraphAris. The result is written to
 * para_ari.txt under filesDir, counted in a toast, and logged.
 */
package com.raltetra.bible.dev

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ari.AriCodec
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import app.bible.Navigator
import app.bible.saveTextToFile
import yuku.alkitab.util.IntArrayList
import java.io.File
import java.util.Arrays

class DeveloperTools : AppCompatActivity() {
    /**
     * Holds the AriCodec-encoded positions for one run, and it is cleared at the start of every
     * dumpParagraphs call.
     */
    private val paragraphAris = IntArrayList()
    private fun dumpParagraphs() {
        paragraphAris.clear()
        val bible = App.instance.readerState.getBible()
        // Only a password-protected Bible passes this check, while a null or unprotected one shows
        // a toast and stops the scan.
        if (bible == null || !bible.isPasswordRequired()) {
            Toast.makeText(
                this,
                "NOT ZBL Bible...", Toast.LENGTH_SHORT
            ).show()
            return
        }

        val navigator = Navigator.copyOf(App.instance.readerState)
        navigator.setPosition(0, 0, 1)
        val data = navigator.getBible()!!
        val store = data.store

        // Books 0..65 cover 66 books. Each book is scanned up to its own chapter count, and chapters
        // that don't load are skipped.
        for (book in 0..65) {
            for (chapter in 1..store!!.books[book].f) {
                val verses = store!!.openVerseSource(
                    store.books[book],
                    chapter
                ) ?: continue
                // getVerseIds() is taken as the verse count, so an empty chapter gives -1 and is
                // skipped by the next check.
                val lastVerseIndex = verses.getVerseIds() - 1
                if (lastVerseIndex < 0) continue
                for (verseIndex in 0..lastVerseIndex) {
                    val verseText = verses.getVerse(verseIndex) ?: continue
                    // a paragraph marker near the start of the verse
                    if (verseText.indexOf("@^") > -1 && verseText.indexOf("@^") < 5) {
                        // Verse indexes are zero-based while the encoded verse is one-based, so
                        // index 0 is stored as verse 1.
                        paragraphAris.add(
                            AriCodec.encode(
                                book,
                                chapter,
                                verseIndex + 1
                            )
                        )
                    }
                    if (verseIndex == lastVerseIndex) break
                }
            }
        }
        // The file is in app-private storage and is overwritten on each run with the list's string
        // form.
        val devFile = File(filesDir, "para_ari.txt")
        val str = paragraphAris.toString()
        saveTextToFile(this, str, devFile)
        Toast.makeText(this, "Paragraphes found : ${paragraphAris.size()}", Toast.LENGTH_SHORT)
            .show()
        Log.d("DevTools", "paraAris: \n" + Arrays.toString(paragraphAris.toArray()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_tools)

        val dumpParagraph = findViewById<View>(R.id.dump_paragraph)
        val dumpXref = findViewById<View>(R.id.dump_xref)
        findViewById<View>(R.id.apply_paragraph)

        dumpParagraph.setOnClickListener {
            dumpParagraphs()
        }

        dumpXref.setOnClickListener {

        }
    }
}
