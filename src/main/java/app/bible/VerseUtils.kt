/*
 * Turns one chapter of a bible into a list of Verse objects and adds the user's saved highlights
 * and notes to them. The chapter text comes from an asset or a file and is decrypted first if the
 * bible is encrypted. It is then cut into paragraphs, and each paragraph becomes a Verse with an
 * ari built from the navigator's book and chapter. Bibles for which isPasswordRequired() is true
 * take another path: single verses or ranges are read from a verse store that is built once from
 * bible.info and cached on the bible. The object also builds a verse/heading index, hides the
 * text-selection menu and lightens the skin background colour.
 */
package app.bible

import android.content.Context
import android.graphics.Color
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bible.core.BibleConverter
import ari.AriCodec
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.Verse
import core.Crypto
import pericope.Pericope
import java.io.File
import java.io.IOException
import java.io.InputStream

object VerseUtils {

    // Merges verse indices with pericope headings; a heading entry is stored as -(pericopeIndex + 1).
    fun buildPericopeIndex(
        verseCount: Int,
        pericopeAris: IntArray,
        pericopeBlocks: Array<Pericope>,
        pericopeCount: Int
    ): IntArray {
        // The result holds one slot per verse plus one per heading. The loop only checks the
        // heading at headingIndex, so pericopeAris must be sorted by verse.
        val totalCount = verseCount + pericopeCount
        val index = IntArray(totalCount)
        var vi = 0
        var headingIndex = 0
        var k = 0

        while (true) {
            // A heading is written just before the verse it belongs to. For example, with
            // verseCount 3 and one heading whose ari decodes to verse 2, the heading matches at vi
            // 1. The result is [0, -1, 1, 2], where -1 stands for pericope 0.
            while (headingIndex < pericopeCount && AriCodec.decodeVerse(pericopeAris[headingIndex]) - 1 == vi) {
                index[k] = -headingIndex - 1
                headingIndex++
                k++
            }
            // This check comes after the heading loop, so a heading placed one past the last verse
            // is still written before the loop ends.
            if (vi >= verseCount) break
            index[k] = vi
            vi++
            k++
        }
        return index
    }

    fun parseVerses(
        text: String?,
        nav: Navigator,
        context: Context,
        bible: Bible?
    ): ArrayList<Verse> {
        val verses = ArrayList<Verse>()
        // With no text, the result is an empty list. The annotation pass still runs, but it has no
        // verses to fill.
        if (text == null) {
            loadVerseAnnotations(verses, App.instance)
            return verses
        }

        val paragraphs = text.splitParagraphs()
        val book = bible?.parts?.get(nav.partIndex)?.books?.get(nav.bookIndex)
        val bookName = book?.displayName
        val bibleName = bible?.name

        // Unlocked bibles strip the text matched by getBracketedTextPattern() from the displayed
        // verse and keep the unstripped content in kjvStrongs. The other branch shows the content
        // unchanged.
        if (bible?.unlocked == true) {
            for (raw in paragraphs) {
                if (raw.isBlank()) continue

                var verseContent = raw
                var footnoteText = ""

                // Text before the first dagger is the verse and text after it is the footnote.
                // Anything after a second dagger is dropped.
                if (raw.contains("†")) {
                    val parts = raw.split("†")
                    footnoteText = parts[1]
                    verseContent = parts[0]
                }

                val verseNumStr = verseContent.extractVerseNumber()
                var displayText = verseContent.replacePattern(getBracketedTextPattern(), "")
                val v = Verse(verseNumStr, displayText, nav.chapter, true, nav.bookIndex, nav.partIndex, bible.name, bookName)
                v.footnote = footnoteText
                v.kjvStrongs = verseContent
                v.iSyesBible = false

                val modBook = nav.bookIndex.toGlobalBookIndex(nav.partIndex, bible)
                // A verse number that is empty or not numeric gives verse 0 in the ari.
                v.ari = AriCodec.encode(modBook, nav.chapter, verseNumStr.toIntOrNull() ?: 0)
                verses.add(v)
            }
        } else {
            for (raw in paragraphs) {
                if (raw.isBlank()) continue

                var verseContent = raw
                var footnoteText = ""

                if (raw.contains("†")) {
                    val parts = raw.split("†")
                    footnoteText = parts[1]
                    verseContent = parts[0]
                }

                // A paragraph that contains a zero-width space gets an empty verse number, so its
                // ari has verse 0.
                val verseNumStr = if (verseContent.contains('\u200B')) "" else verseContent.extractVerseNumber()
                val v = Verse(verseNumStr, verseContent, nav.chapter, true, nav.bookIndex, nav.partIndex, bibleName, bookName)
                v.iSyesBible = false
                v.footnote = footnoteText

                val modBook = nav.bookIndex.toGlobalBookIndex(nav.partIndex, bible)
                v.ari = AriCodec.encode(modBook, nav.chapter, verseNumStr.toIntOrNull() ?: 0)
                verses.add(v)
            }
        }

        val shortCopyright = bible?.metadata?.shortCopyright
        if (shortCopyright != null && shortCopyright.isNotBlank()) {
            val v = Verse("", shortCopyright, nav.chapter, true, nav.bookIndex, nav.partIndex, bibleName, bookName)
            v.iSyesBible = false
            verses.add(v)
        }

        loadVerseAnnotations(verses, App.instance)
        return verses
    }

    fun loadVerses(bible: Bible, navigator: Navigator): ArrayList<Verse> {
        var body: String? = null

        // enabled!! throws if the flag is null. When enabled is false the chapter is read from
        // bundled assets, and otherwise from a file path. If the asset cannot be opened, body
        // stays null.
        if (!bible.metadata.enabled!!) {
            var stream: InputStream? = null
            try {
                stream = App.instance.assets.open(navigator.getFilePath(bible) ?: "")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (stream != null) {
                body = BibleParser.readStreamText(stream)
            }
            stream?.close()
        } else {
            body = BibleParser.readFileText(File(navigator.getFilePath(bible)))
        }

        val decoded = if (bible.encrypted) Crypto.decrypt(body) else body
        return parseVerses(decoded, navigator, App.instance, bible)
    }

    fun createVerse(bible: Bible, navigator: Navigator, ari: Int, removeFormatting: Boolean): Verse? {
        // Returns null unless the bible needs a password. The store is built on first use and kept
        // on the bible, and getVerseRange shares it.
        if (!bible.isPasswordRequired()) return null

        if (bible.store == null) {
            bible.store = BibleConverter.toVerseIndex(bible.info!!)
        }

        // The book index and testament come from the ari, but the text is read through the
        // navigator's model book. The navigator must therefore already point at the ari's book.
        val modBook = AriCodec.decodeBook(ari).toLocalBookIndex(bible)
        val chapter = AriCodec.decodeChapter(ari)
        val verse = AriCodec.decodeVerse(ari)
        val book = navigator.getModelBook(bible)

        val verseText = bible.store?.getVerseText(book, chapter, verse) ?: ""
        val verseNumStr = verse.toString()
        var txt = verseText

        if (removeFormatting) {
            txt = BibleConverter.removeFormatting(verseText)
        }

        val part = modBook.testamentOf(bible)
        val v = Verse(verseNumStr, txt, chapter, false, modBook, part, bible.name, book?.shortName)
        v.iSyesBible = true
        return v
    }

    fun getVerseRange(bible: Bible, navigator: Navigator, ari: Int, endAri: Int, removeFormatting: Boolean): List<Verse> {
        val verses = ArrayList<Verse>()
        if (!bible.isPasswordRequired()) return verses

        if (bible.store == null) {
            bible.store = BibleConverter.toVerseIndex(bible.info!!)
        }

        val modBook = AriCodec.decodeBook(ari).toLocalBookIndex(bible)
        val chapter = AriCodec.decodeChapter(ari)
        val startV = AriCodec.decodeVerse(ari)
        // An endAri of 0 means a single verse. Start 3 and end 5 give verses 3, 4 and 5, and an
        // end below the start gives an empty list.
        val endV = if (endAri == 0) startV else AriCodec.decodeVerse(endAri)
        val book = navigator.getModelBook(bible)

        for (v in startV until (endV + 1)) {
            val verseText = bible.store?.getVerseText(book, chapter, v) ?: ""
            val verseNumStr = v.toString()
            var txt = verseText

            if (removeFormatting) {
                txt = BibleConverter.removeFormatting(verseText)
            }

            val part = modBook.testamentOf(bible)
            val verseObj = Verse(verseNumStr, txt, chapter, false, modBook, part, bible.name, book?.shortName)
            verseObj.iSyesBible = true
            verses.add(verseObj)
        }
        return verses
    }

    fun findVerseInChapter(ari: Int, bible: Bible, navigator: Navigator, removeFormatting: Boolean): Verse? {
        val versNumStr = AriCodec.decodeVerse(ari).toString()
        val verses = loadVerses(bible, navigator)
        // A verse matches when its number equals the wanted one, or contains it starting within
        // the first seven characters. So a combined number such as "1-2" also matches 2. The first
        // match in chapter order wins.
        val found = verses.firstOrNull { it.verseNum == versNumStr || it.verseNum.indexOf(versNumStr) in 0..6 }

        if (removeFormatting && found != null) {
            // This changes the Verse inside the freshly loaded list, which no other caller holds.
            found.verse = BibleConverter.removeSpecialCodes(found.verse, true, null, null)
        }
        return found
    }

    fun getVersesInRange(ari1: Int, ari2: Int, bible: Bible, navigator: Navigator, removeFormatting: Boolean): List<Verse> {
        val startVerse = AriCodec.decodeVerse(ari1)
        val endVerse = AriCodec.decodeVerse(ari2)
        val versNumStr = startVerse.toString()
        val verses = ArrayList<Verse>()
        val chapterVerses = loadVerses(bible, navigator)
        val first = chapterVerses.firstOrNull { it.verseNum == versNumStr || it.verseNum.indexOf(versNumStr) in 0..6 }

        if (first != null) {
            val index = chapterVerses.indexOf(first)

            if (removeFormatting) {
                first.verse = BibleConverter.removeSpecialCodes(first.verse, true, null, null)
            }
            verses.add(first)

            // Each later verse number is searched on its own. Numbers with no matching verse are
            // skipped, so the result can be shorter than the range.
            if (ari2 != 0 && index > -1) {
                for (i in (startVerse + 1) until (endVerse + 1)) {
                    val iStr = i.toString()
                    val v = chapterVerses.firstOrNull { it.verseNum == iStr || it.verseNum.indexOf(iStr) in 0..6 }

                    if (v != null) {
                        if (removeFormatting) {
                            v.verse = BibleConverter.removeSpecialCodes(v.verse, true, null, null)
                        }
                        verses.add(v)
                    }
                }
            }
        }
        return verses
    }

    /**
     * Runs one highlight query per verse. Only the first row is used: it sets the colour and the
     * note, and parses col3 into the verse's highlights. db.use closes the database after the
     * loop.
     */
    fun loadVerseAnnotations(verses: ArrayList<Verse>, context: Context) {
        val db = App.instance.getAppDatabase()
        db.use {
            for (v in verses) {
                val cursor = queryHighlights(v, 1)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        v.highlightColor = cursor.getInt(cursor.getColumnIndex("highlight"))
                        v.note = cursor.getString(cursor.getColumnIndex("note"))
                        BibleConverter.parseHighlights(cursor.getString(cursor.getColumnIndex("col3")), v.highlights, true)
                    }
                    cursor.close()
                }
            }
        }

        // A verse that has cross-reference index entries for its ari gets a fixed marker string
        // appended to its text.
        if (App.isCrossReferenceOn) {
            App.instance.getAppSettings().use { sqLiteDatabase ->
                for (v in verses) {
                    if (sqLiteDatabase.countIndexEntries(v.ari) > 0) {
                        v.verse = "${v.verse}@<x0@>@/"
                    }
                }
            }
        }
    }

    /**
     * Returning true from create and prepare keeps the selection alive. Clearing the menu in
     * prepare means no actions are offered.
     */
    fun disableTextSelectionMenu(view: TextView) {
        view.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                menu?.clear()
                return true
            }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
    }

    /**
     * Splits only on an exact "\n\n". For example, "a\n\nb\n\n" gives ["a", "b", ""], and
     * parseVerses skips the blank last entry. A third newline stays at the start of the next
     * paragraph.
     */
    fun String.splitParagraphs(): ArrayList<String> {
        val res = ArrayList<String>()
        var start = 0
        while (true) {
            val end = this.indexOf("\n\n", start)
            if (end == -1) {
                res.add(this.substring(start, this.length))
                break
            }
            res.add(this.substring(start, end))
            start = end + 2
        }
        return res
    }

    /**
     * Moves the caller's navigator to the ari's testament, book and chapter before the lookup, and
     * leaves it there.
     */
    fun getVerseByAri(ari: Int, navigator: Navigator, encrypted: Boolean, stripFormatting: Boolean): Verse? {
        val modBook = AriCodec.decodeBook(ari)
        navigator.navigate(modBook.testamentOf(navigator.bible), modBook.toLocalBookIndex(navigator.bible), AriCodec.decodeChapter(ari))
        return if (encrypted) {
            createVerse(navigator.bible!!, navigator, ari, stripFormatting)
        } else {
            findVerseInChapter(ari, navigator.bible!!, navigator, stripFormatting)
        }
    }

    fun findVerseByNumber(bible: Bible, ari: Int, navigator: Navigator, encrypted: Boolean, stripFormatting: Boolean): Verse? {
        val modBook = AriCodec.decodeBook(ari)
        val part = modBook.testamentOf(bible)
        val local = modBook.toLocalBookIndex(bible)
        val chapter = AriCodec.decodeChapter(ari)
        val versNumStr = AriCodec.decodeVerse(ari).toString()
        // Both lookups below read the navigator's book and chapter, so a navigator of its own is
        // put on the verse's place in this bible; the caller's navigator is left where it is.
        val place = Navigator(bible, part, local, chapter)

        // The encrypted path always removes formatting, whatever stripFormatting says.
        return if (encrypted) {
            createVerse(bible, place, ari, true)
        } else {
            val verses = loadVerses(bible, place)
            val found = verses.firstOrNull { it.verseNum == versNumStr || it.verseNum.indexOf(versNumStr) in 0..6 }

            if (stripFormatting && found != null) {
                found.verse = BibleConverter.removeSpecialCodes(found.verse, true, null, null)
            }
            found
        }
    }

    /**
     * Adds amount to each colour channel and caps each one at 255. For example, (250, 100, 0) with
     * 10 gives (255, 110, 10). Color.rgb returns a fully opaque colour, so any alpha in the skin
     * colour is lost.
     */
    fun brightenColor(skin: Skin, amount: Int): Int {
        val color = ContextCompat.getColor(App.instance, skin.resolveBgColor)
        var red = Color.red(color)
        var green = Color.green(color)
        var blue = Color.blue(color)
        if (red + amount > 255) red = 255 else red += amount
        if (green + amount > 255) green = 255 else green += amount
        if (blue + amount > 255) blue = 255 else blue += amount
        return Color.rgb(red, green, blue)
    }
}
