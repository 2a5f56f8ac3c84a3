/*
 * Checks that the developer screen's paragraph dump reaches a chapter found only in a later book.
 * It builds a module copy of the plain Bible with 66 books and one paragraph marker at verse 1 of
 * the second book's last chapter. It then expects the toast to count exactly one.
 */
package com.raltetra.bible.dev

import android.view.View
import ari.AriCodec
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.model.VerseIndex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import yuku.alkitab.model.Book

@RunWith(RobolectricTestRunner::class)
class DeveloperToolsTest {

    @Test
    fun paragraphDumpScansEveryChapterOfEachBook() {
        val app = App.instance
        app.ensureInitialized()
        val plain = app.readerState.getBible()!!
        // A module Bible whose second book has one chapter more than the first; a paragraph starts
        // at verse 1 of that last chapter.
        val chapters = plain.parts[0].books[0].chapterCount + 1
        val module = plain.copy(name = "Module")
        // The store has a single verse text, keyed by AriCodec.encode(1, chapters, 1). That is
        // book index 1, the only book with chapters chapters, at its last chapter, verse 1.
        module.store = VerseIndex("Module", "M", List(66) { Book("B$it", if (it == 1) chapters else 1, null) },
            mapOf(AriCodec.encode(1, chapters, 1) to "@^A new paragraph"))
        app.readerState.setBible(module)

        val tools = Robolectric.buildActivity(DeveloperTools::class.java).setup().get()
        tools.findViewById<View>(R.id.dump_paragraph).performClick()
        assertEquals("Paragraphes found : 1", ShadowToast.getTextOfLatestToast())
    }
}
