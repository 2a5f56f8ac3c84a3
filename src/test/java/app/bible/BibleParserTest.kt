/*
 * Feeds an inline manifest to BibleParser and checks the Bible model it builds: part and book
 * order, defaults, display names and the added third part. Further tests cover text reading,
 * reference formatting with AriCodec values, and a Book written to a Parcel and read back together
 * with its whole Bible.
 */
package app.bible

import android.os.Parcel
import ari.AriCodec
import com.raltetra.bible.Bible
import com.raltetra.bible.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibleParserTest {

    /**
     * Exodus comes before Genesis in the file, so ordering by pos can be seen; Matthew has no
     * abbreviation and the second part says it has no audio.
     */
    private val manifest = """<?xml version="1.0" encoding="utf-8"?>
<bible name="Test Bible" shortName="TB" assetPath="test" extPath="" fonts="" strongs="true" locale="en">
    <part name="Old Testament" codeName="OT" path="ot" pos="0">
        <book name="Exodus" abbreviation="Exo" chapters="40" pos="1"/>
        <book name="Genesis" abbreviation="Gen" chapters="50" pos="0"/>
    </part>
    <part name="New Testament" codeName="NT" path="nt" pos="1" hasAudio="false">
        <book name="Matthew" chapters="28" pos="0"/>
    </part>
</bible>
"""

    /**
     * The !! fails the test if the stream cannot be parsed.
     */
    private fun parse(): Bible = BibleParser.parseStream(manifest.byteInputStream())!!

    @Test
    fun parsesPartsAndBooksInPositionOrder() {
        val bible = parse()
        // The path comes from assetPath.
        assertEquals("test", bible.path)
        assertFalse(bible.metadata.enabled!!)
        assertTrue(bible.unlocked)
        // two parts from the file plus the empty apocrypha
        assertEquals(listOf("OT", "NT", "AP"), bible.parts.map { it.codename })
        assertEquals(listOf("Gen", "Exo"), bible.parts[0].books.map { it.displayName })
        assertEquals(50, bible.parts[0].books[0].chapterCount)
        // A part is selected unless it says hasAudio="false".
        assertTrue(bible.parts[0].selected)
        assertFalse(bible.parts[1].selected)
        // no abbreviation: the name is shown
        assertEquals("Matthew", bible.parts[1].books[0].displayName)
        assertSame(bible, bible.parts[1].bible)
    }

    @Test
    fun keepsEveryPartWhenOnePartFollowsAnotherWithoutWhitespace() {
        // Removes the whitespace text between the two parts.
        val bible = BibleParser.parseStream(manifest.replace("</part>\n    <part", "</part><part").byteInputStream())!!
        assertEquals(listOf("OT", "NT", "AP"), bible.parts.map { it.codename })
        assertEquals(listOf("Gen", "Exo"), bible.parts[0].books.map { it.displayName })
    }

    @Test
    fun readsChapterTextWithoutCarriageReturns() {
        // Each \r\n becomes \n, and a newline is added at the end.
        assertEquals("1 First.\n\n2 Second.\n", BibleParser.readStreamText("1 First.\r\n\r\n2 Second.".byteInputStream()))
    }

    @Test
    fun formatsReferencesOfOneChapterAndOfTwoBooks() {
        val bible = parse()
        // A range in one chapter is joined with an en dash; a single verse is shown once.
        assertEquals("Gen 1:3–7", bible.formatReference(AriCodec.encode(0, 1, 3), AriCodec.encode(0, 1, 7)))
        assertEquals("Gen 3:1", bible.formatReference(AriCodec.encode(0, 3, 1), AriCodec.encode(0, 3, 1)))
        // Across books each end is written in full, and Matthew appears by name.
        assertEquals("Exo 2:4–Matthew 5:6",
            bible.formatReference(AriCodec.encode(1, 2, 4), AriCodec.encode(39, 5, 6)))
        // Decoding gives 1, 0, 5, 6, matching the Matthew 5:6 shown above.
        assertEquals(intArrayOf(1, 0, 5, 6).toList(), AriCodec.decode(AriCodec.encode(39, 5, 6)).toList())
    }

    @Test
    fun bookSurvivesParcelWithItsBible() {
        val book = parse().parts[0].books[1]
        val parcel = Parcel.obtain()
        book.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // CREATOR rebuilds the book from the parcel.
        val copy: Book = Book.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals("Exo", copy.displayName)
        assertEquals(40, copy.chapterCount)
        // The whole Bible comes back, and the book's part is the very part object in that Bible.
        assertEquals(listOf("OT", "NT", "AP"), copy.part.bible.parts.map { it.codename })
        assertSame(copy.part, copy.part.bible.parts[0])
    }
}
