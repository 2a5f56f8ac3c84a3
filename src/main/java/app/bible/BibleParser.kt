/*
 * Turns a Bible description into Bible, Part and Book objects, either from XML read with an
 * Android pull parser or from a VerseIndex. The parser moves forward through one shared
 * XmlPullParser: parseBible owns the main loop, hands each <part> start tag to parsePart, and
 * parsePart hands the first following tag to parseBooks. Each helper leaves the parser where the
 * caller's next step expects it. toBible instead clears a Bible's parts and refills them with
 * three fixed parts, splitting the index's books among them by their index.
 */
package app.bible

import android.util.Log
import android.util.Xml
import com.raltetra.bible.Bible
import com.raltetra.bible.BibleMetadata
import com.raltetra.bible.Book
import com.raltetra.bible.Part
import com.raltetra.bible.model.VerseIndex
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class BibleParser {

    companion object {
        /**
         * Log tag used by parseBooks and parsePart.
         */
        val tag = "BibleParser"

        /**
         * Reads consecutive <book> tags into Books owned by the given part, then returns them
         * sorted by position.
         */
        private fun parseBooks(parser: XmlPullParser, part: Part): ArrayList<Book> {
            // An empty part reaches here on its closing </part> tag, so the error is logged and
            // the parser steps one event forward.
            if (parser.name != "book") {
                Log.e(tag, "invalid part tag we were expecting <book/> tag")
                parser.next()
            }

            // read books
            var eventType = parser.eventType
            // <book ><tag/>....<book/>
            val books: ArrayList<Book> = ArrayList()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The loop ends on the first tag that is not a book, such as the part's closing
                // tag, which leaves the parser there for the caller.
                if (parser.name != "book")
                    break
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // A missing "name" attribute throws here, because a null cannot be
                        // assigned to a non-null String.
                        val name: String = parser.getAttributeValue(null, "name")
                        val abb: String = parser.getAttributeValue(null, "abbreviation") ?: ""
                        // A missing chapter count defaults to 1 and a missing pos defaults to 0; a
                        // value that is not a number throws NumberFormatException.
                        val chapters: Int = parser.getAttributeValue(null, "chapters")?.toInt() ?: 1
                        val pos = parser.getAttributeValue(null, "pos")?.toInt() ?: 0
                        val book = Book(name, chapters, part, abb, pos)
                        book.prefix = part.bible.name
                        books.add(book)
                    }
                }
                // nextTag skips whitespace, so both <book> and </book> tags pass through the loop,
                // but only start tags build a Book.
                eventType = parser.nextTag()
            }
            // Books come back in position order whatever the file order, e.g. pos 3, 1, 2 come
            // back as 1, 2, 3.
            if (books.size > 1) {
                books.sortWith(BookOrderComparator())
            }
            return books
        }

        /**
         * Expects to be on a <part> start tag. Returns with the parser on the part's closing tag,
         * so the caller's next() reaches whatever follows, even a <part> right after it.
         */
        private fun parsePart(parser: XmlPullParser, bible: Bible): Part? {
            // A mismatch is only logged; the loop below then returns null because the name check
            // fails.
            if (parser.name != "part") // <part>
                Log.e(tag, "invalid part tag we were expecting <part/> tag")
            var eventType = parser.eventType
            var part: Part? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only a <part> start tag gets past this check, so the loop runs its body at most
                // once.
                if (parser.name != "part" || eventType == XmlPullParser.END_TAG) break
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val name = parser.getAttributeValue(null, "name")
                        val code = parser.getAttributeValue(null, "codeName")
                        val path = parser.getAttributeValue(null, "path")
                        // The pos attribute is required: the !! throws if it is absent.
                        val position = parser.getAttributeValue(null, "pos")
                        part = Part(
                            name,
                            path,
                            ArrayList<Book>(),
                            code, bible, position!!.toInt()
                        )
                        val hasAudio: String? = parser.getAttributeValue(null, "hasAudio")
                        // A missing hasAudio gives true; toBoolean ignores case, so "TRUE" gives
                        // true and "no" gives false.
                        part.selected = hasAudio == null || hasAudio.toBoolean()
                        // Moves to the first <book> tag or to the closing tag of an empty part
                        // before parseBooks runs.
                        parser.nextTag()
                        val books = parseBooks(parser, part)
                        part.books = books
                        break
                    }
                }
                eventType = parser.next()
            }
            return part
        }

        /**
         * Returns "" when the file is missing or reading fails with an IOException.
         */
        fun readFileText(file: File): String {
            if (!file.exists()) {
                Log.e("BibleParse", "No File :$file")
                return ""
            }
            var fis: InputStream? = null
            try {
                fis = FileInputStream(file)
                return readStreamText(fis)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (fis != null) fis.close()
            }
            return ""
        }

        fun readStreamText(stream: InputStream?): String {
            if (stream == null) return ""
            stream.use {
                // A newline is always appended and every carriage return is stripped, so "a\r\nb"
                // becomes "a\nb\n".
                var content = it.readBytes().toString(Charsets.UTF_8) + "\n"
                if (content.indexOf("\r") > -1) {
                    content = content.replace("\r", "")
                } else {
                    it.close()
                }
                return content
            }
        }

        /**
         * Parser exceptions are not caught here and reach the caller; the file stream is closed
         * either way by use.
         */
        fun parseFile(
            file: File,
            weakRead: Boolean): Bible? {
            FileInputStream(file).use { `in` ->
                val parser: XmlPullParser = Xml.newPullParser()
                parser.setInput(`in`, "UTF-8")
                return parseBible(parser, weakRead)
            }
        }

        /**
         * Always parses with weakRead set to true, so the resulting metadata is marked not
         * enabled. Only IOException is caught, and the stream is closed in every case.
         */
        fun parseStream(stream: InputStream?): Bible? {
            if (stream == null) return null
            val startTime = System.currentTimeMillis();
            try {

                Log.e("BibleParser", (System.currentTimeMillis() - startTime).toString() + " milliseconds")
                val parser: XmlPullParser = Xml.newPullParser()
                parser.setInput(stream, "UTF-8")
                val bible = parseBible(parser, true)
                Log.e("BibleParser", (System.currentTimeMillis() - startTime).toString() + " milliseconds")

                return bible;

            } catch (e: IOException) {
                e.printStackTrace();
            }
            finally {
                stream.close();
            }
            return null;
        }

        /**
         * Makes one forward pass over the document. The Bible is created at the <bible> start tag,
         * and parts are parsed only after it exists.
         */
        fun parseBible(parser: XmlPullParser, weakRead: Boolean): Bible? {
            var eventType = parser.eventType
            var parts = ArrayList<Part>()
            var bible: Bible? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (tagName == "bible") {
                            val name = parser.getAttributeValue(null, "name")
                            val shortName: String? = parser.getAttributeValue(null, "shortName")
                            val assetPath = parser.getAttributeValue(null, "assetPath")
                            val extPath = parser.getAttributeValue(null, "extPath")
                            val encrypted: String? = parser.getAttributeValue(null, "encrypted")
                            // The "strongs" attribute is stored as a string and, through
                            // toBoolean, becomes the Bible's unlocked flag.
                            val biblePassword = parser.getAttributeValue(null, "strongs") ?: ""

                            val showStrongs = biblePassword.toBoolean()
                            val enabled: Boolean = !weakRead // true  if only weak read mode not enabled.
                            val copyright: String? = parser.getAttributeValue(null, "copyrightLong")
                            val shortCopyright: String? = parser.getAttributeValue(null, "copyrightShort")
                            val verInform: String? = parser.getAttributeValue(null, "version")
                            val fontFamilies = parser.getAttributeValue(null, "fonts")
                            val metadata =
                                BibleMetadata(
                                    name,
                                    shortName,
                                    if (verInform == null || verInform.isBlank()) 1 else verInform.toInt(),
                                    fontFamilies,
                                    assetPath,
                                    extPath,
                                    copyright ?: "",
                                    shortCopyright ?: ""
                                )
                            // Only a value that toBoolean reads as true counts: "true" gives
                            // encrypted, while a missing, blank or "yes" value does not.
                            val isEncrypted = encrypted != null && !encrypted.isBlank() && encrypted.toBoolean()
                            bible = Bible(name, assetPath, parts, metadata, isEncrypted)
                            metadata.enabled = enabled
                            bible.unlocked = showStrongs
                            bible.password = parser.getAttributeValue(null, "audio")
                            bible.shortName = parser.getAttributeValue(null, "ahash")
                            bible.displayName = parser.getAttributeValue(null, "aid")
                            bible.language = parser.getAttributeValue(null, "locale")

                        } else if (tagName == "part") {
                            // A <part> seen before any <bible> tag is skipped; the loop steps past
                            // its start tag and ignores the books inside it.
                            if (bible != null) {
                                val part: Part? = parsePart(parser, bible)
                                if (part != null)
                                    parts.add(part)
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // closing tags need no handling
                        if (tagName == "part") {
                        }
                    }
                }
                eventType = parser.next()
            }

            if (bible != null && bible.parts != null) {
                bible.computeCounts();

                // Counts are computed before this step. A Bible with fewer than three parts, e.g.
                // only Old and New Testament, then gets an empty Apocrypha part at position 2.
                if (bible.parts.size < 3) {
                    val apocrypha = ArrayList<Book>()
                    bible.parts.add(Part("Apocrypha", "yescom", apocrypha, "AP", bible, 2))
                }
            }

            return bible
        }

        /**
         * Rebuilds the given Bible from a VerseIndex, or builds a new one when none is given, and
         * returns null if any exception occurs. The metadata made here is used only when a new
         * Bible is created. The annotation keeps concurrent callers from filling the same parts at
         * once.
         */
        @Synchronized fun toBible(res: VerseIndex, bible: Bible?): Bible? {
            try {
                val metadata = BibleMetadata(
                    res.longName, res.shortName ?: res.longName, 1, "", "yescom", "", "", "")
                val newBible = bible ?: Bible(res.longName, "yescom", ArrayList<Part>(), metadata, false)
                newBible.store = res

                val oldTestament: Part = Part("Old Testament", "yescom", ArrayList<Book>(), "OT", newBible, 0)
                val newTestament = Part("New Testament", "yescom", ArrayList<Book>(), "NT", newBible, 1)
                val apocrypha = Part("Apocrypha", "yescom", ArrayList<Book>(), "AP", newBible, 2);

                // Existing parts are cleared, so the Bible keeps only the three parts built here.
                newBible.parts.clear();
                newBible.parts.add(oldTestament)
                newBible.parts.add(newTestament)
                newBible.parts.add(apocrypha);

                // With 66 or more books the index is split into fixed ranges: 0–38 go to the Old
                // Testament, 39–65 to the New Testament with position i - 39, and the rest to the
                // Apocrypha with position i - 66. For example, index 40 gets New Testament
                // position 1, and index 70 gets Apocrypha position 4.
                val full = res.books.size >= 66

                for (i in 0 until res.books.size) {
                    val book = res.books[i]

                    if (full) {
                        if (i < 39)
                            oldTestament.books.add(Book(book.shortName, book.f, oldTestament, book.h ?: "", i))
                        else if (i < 66)
                            newTestament.books.add(Book(book.shortName, book.f, newTestament, book.h ?: "", i - 39))
                        else apocrypha.books.add(Book(book.shortName, book.f, apocrypha, book.h ?: "", i - 66))
                    }
                    else if (res.firstBook.f == 50)
                        oldTestament.books.add(Book(book.shortName, book.f, oldTestament, book.h ?: "", i))
                    else
                        newTestament.books.add(Book(book.shortName, book.f, newTestament, book.h ?: "", i))
                }
                newBible.computeCounts();
                return newBible
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Changes the given Bible in place through toBible; the returned Bible is ignored, and a
         * null store leaves the Bible as it is.
         */
        fun applyStore(bible: Bible, store: VerseIndex?) {
            if (store == null) return;
            toBible(store, bible);
        }


        /**
         * Sorts books by ascending position.
         */
        class BookOrderComparator : Comparator<Book> {
            override fun compare(o1: Book, o2: Book): Int {
                return compareValues(o1.position, o2.position)
            }
        }
    }
}
