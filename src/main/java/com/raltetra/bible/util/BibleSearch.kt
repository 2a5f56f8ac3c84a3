/*
 * Runs keyword, reference and Strongs searches over a Bible, reporting each hit to a VerseCallback
 * as a Verse. search builds a plain query token and an optional expanded one. For
 * password-protected Bibles it then queries a converted store through collectResults. Otherwise it
 * walks books with its own Navigator: searchBook steps through chapters, searchBible loads,
 * decrypts and cleans each chapter, and searchParagraphs tests each blank-line-separated
 * paragraph. Hits go both to the callback and into a shared Vector that search returns inside the
 * SearchResult; searchReference parses book-chapter-verse strings and searchStrongs reads lexicon
 * rows from the app settings database.
 */
@file:JvmName("BibleSearch")

package com.raltetra.bible.util

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import android.util.SparseBooleanArray
import ari.AriCodec
import com.raltetra.bible.App
import com.raltetra.bible.Book
import com.raltetra.bible.ImageCreaterActivity
import com.raltetra.bible.StrongsActivity
import com.raltetra.bible.Verse
import app.bible.BibleParser
import app.bible.Navigator
import core.Crypto
import app.bible.extractVerseNumber
import app.bible.fromHtml
import app.bible.getAppSettings
import app.bible.core.BibleConverter
import app.bible.core.MatchMode
import app.bible.core.SearchResult
import app.bible.core.SearchScope
import app.bible.core.VerseCallback
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Vector

/**
 * Each paragraph is tested against the plain token first, then against the expanded one, so a
 * paragraph is added at most once. A plain hit gets smartSearchResult false and an expanded-only
 * hit gets true; passing null for qTokenPlain makes every hit an expanded one.
 */
fun searchParagraphs(txt: String, navigator: Navigator,
                     keyword: String,
                     scope: MatchMode,
                     found: Vector<Verse>,
                     flags: Int,
                     qTokenPlain: SearchEngine.Token?,
                     searchListener: VerseCallback,
                     qTokenExpanded: SearchEngine.Token?) {
    // Verses are stored as paragraphs separated by a blank line, so each piece becomes one Verse.
    val paragraphs = txt.split("\n\n")

    for (p in paragraphs) {
        if (qTokenPlain!=null) {
            // Matching runs on the lowercased paragraph because search lowercases the query; any
            // result above -1 counts as a hit.
            if (SearchEngine.find(p.lowercase(Locale.getDefault()),qTokenPlain,0, null, scope != MatchMode.ANY  ) > -1  ) {
                val verse = Verse(
                    p.extractVerseNumber(),
                    p.replace("†","\n\n"),
                    navigator.chapter, true,
                    navigator.bookIndex, navigator.partIndex,
                    navigator.bible?.name,
                    navigator.getCurrentBook()?.displayName
                )

                verse.smartSearchResult =  false
                searchListener.onVerse(verse)
                found.add(
                    verse
                )
                continue // matched, skip the expanded check
            }
        }

        if (qTokenExpanded!=null) {
            if (SearchEngine.find(p.lowercase(Locale.getDefault()), qTokenExpanded, 0, null, false) > -1  ) {
                val verse = Verse(
                    p.extractVerseNumber(),
                    p,
                    navigator.chapter, true,
                    navigator.bookIndex, navigator.partIndex,
                    navigator.bible?.name,
                    navigator.getCurrentBook()?.displayName
                )

                verse.smartSearchResult = true
                searchListener.onVerse(verse)
                found.add(verse)
            }
        }
    }
}

/**
 * Uses the same paragraph split as searchParagraphs but filters nothing: every piece, including an
 * empty one, becomes a Verse at the navigator's current chapter.
 */
fun toVerses(txt: String, navigator: Navigator): List<Verse> {
    val list = mutableListOf<Verse>()
    val paragraphs = txt.split("\n\n")

    for (p in paragraphs) {
        val verse = Verse(
            p.extractVerseNumber(),
            p,
            navigator.chapter, true,
            navigator.bookIndex, navigator.partIndex,
            navigator.bible?.name,
            navigator.getCurrentBook()?.displayName
        )
        list+=verse
    }
    return list
}

/**
 * Searches only the single chapter the navigator currently points at.
 */
fun searchBible(ctx: Context, navigator: Navigator, keyword: String,
                scope: MatchMode,
                found: Vector<Verse>,
                flags: Int,
                queryToken: SearchEngine.Token,
                searchListener: VerseCallback,
                rebuild: Boolean,
                qTokenExpanded: SearchEngine.Token?

                ) {
    if (keyword.isEmpty() || (navigator.bible==null) ) return

    var rawStr: String?= null
    // Bibles whose metadata is not enabled are read from the app assets; the others are read from
    // the file path on disk.
    if (!navigator.bible?.metadata?.enabled!!) {
        var input: InputStream? = null
        try {
            input = ctx.assets.open(navigator.getFilePath().toString())
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (input != null) {
            rawStr = BibleParser.readStreamText(input)
        }
        rawStr!!
        input?.close()
    } else {
        rawStr = BibleParser.readFileText(File(navigator.getFilePath()))
    }

    if (rawStr==null || rawStr?.isBlank() == true)
        return

    // decodifico se è criptato
    if (navigator.bible?.encrypted == true) {
        // Decryption happens before code removal and matching, so the tokens are compared against
        // decrypted text.
        rawStr = Crypto.decrypt(rawStr)
    }
    var rawStrCleaned: String = rawStr
    // rebuild receives searchOldVersion from searchBook, so text from the Bible named first in
    // App.instance.bibleNames keeps its special codes.
    if (!rebuild)
        rawStrCleaned = BibleConverter.removeSpecialCodes(rawStr, true, null, null)

    // A whole-chapter check avoids splitting chapters that have no hit. If the expanded token
    // matches anywhere, paragraphs are tested with the expanded token only, so every hit in that
    // chapter is flagged smart. The plain pass runs only when the expanded token is absent or
    // finds nothing.
    if (qTokenExpanded != null)
    if (SearchEngine.find(rawStrCleaned.lowercase(Locale.getDefault()),qTokenExpanded,0, null, false) > -1) {
        searchParagraphs(rawStrCleaned, navigator, keyword, scope, found, flags, null, searchListener,qTokenExpanded  )
        return
    }
    if (SearchEngine.find(rawStrCleaned.lowercase(Locale.getDefault()),
            queryToken, 0, null,
            scope != MatchMode.ANY
            )  > -1) {

        searchParagraphs(rawStrCleaned, navigator, keyword, scope, found, flags, queryToken, searchListener,qTokenExpanded )
    }
}

/**
 * The returned SearchResult has a count of 0 on the chapter-walking path; hits also stream to
 * searchListener as they are found.
 */
fun search(
    ctx: Context,
    navManager: Navigator,
    keyword: String,
    place: SearchScope,
    scope: MatchMode,
    searchListener: VerseCallback,
    searchOldVersion: Boolean,
    smart: Boolean,
): SearchResult {
    val keyword= ImageCreaterActivity.trimSpaces(keyword)
    // Example: EXACT with "Good Shepherd" becomes "\"good shepherd\"", quoting the phrase for
    // QueryParser; the other modes pass "good shepherd".
    val query = (if (scope != MatchMode.EXACT) keyword.lowercase(Locale.getDefault()) else  "\""+keyword.lowercase(Locale.getDefault())+"\"")
    // Expansion only happens when smart is on and the mode is not EXACT. Otherwise qTokenExpanded is
    // null and only the plain pass runs.
    val allowExpansion = (scope != MatchMode.EXACT ) and smart
    val terms = QueryParser.parse(query)
    val qToken = SearchEngine.Token(terms)
    val qTokenExpanded: SearchEngine.Token? = if (allowExpansion) {
        val expandedTerms = QueryParser.expand(qToken.terms)
        SearchEngine.Token(expandedTerms)
    } else null
    qToken.exact = (scope == MatchMode.EXACT)
    qTokenExpanded?.exact = (scope == MatchMode.EXACT)

    // Password-protected Bibles are searched through a converted store instead of raw chapter
    // text; the store is built only while it is null and stays on the bible for later calls.
    if (navManager.bible?.isPasswordRequired() == true) {
        if (navManager.bible!!.store == null) {
            navManager.bible!!.store = BibleConverter.convert(navManager.bible!!.info!!)
            BibleParser.applyStore(navManager.bible!!, navManager.bible!!.store)
        }

        val books = SparseBooleanArray()
        // Marks the book indices that are in scope. Apocrypha indices start at 66 and run for as
        // many books as part 2 holds; any other scope marks only the current book.
        if (place == SearchScope.ALL) {
            for (i in 0..65) books.put(i, true)
        } else if (SearchScope.OLD_TESTAMENT == place) {
            for (i in 0..38) books.put(i, true)
        } else if (SearchScope.NEW_TESTAMENT == place) {
            for (i in 39..65) books.put(i, true)
        } else if (SearchScope.APOCRYPHA == place) {
            for (i in 66 until 66 + navManager.bible!!.parts[2].books.size) books.put(
                i,
                true
            )
        } else {
            books.put(navManager.getBookNumber(), true)
        }

        val searchQuery = SearchEngine.Query()
        searchQuery.query_string = query
        searchQuery.books = books

        return collectResults(
            navManager,
            searchQuery,
            searchListener
        )
    }

    // Create a navigator just for the search, at the current position.
    val current = if (searchOldVersion) App.instance.findBible(
        App.instance.bibleNames
                [0]
    ) else navManager.bible
    // A separate Navigator lets part and book selection move without touching navManager; with
    // searchOldVersion it opens the Bible named first in App.instance.bibleNames.
    val searchNav = Navigator(current,navManager.partIndex,navManager.bookIndex,navManager.chapter)
    val out = Vector<Verse>()
    var max: Int
    var i = 0
    if (place == SearchScope.CURRENT_BOOK) {
        searchBook( ctx, keyword, scope, searchNav, out, 0, qToken, searchListener, searchOldVersion, qTokenExpanded )
    } else {
        if (place != SearchScope.ALL) {
            // The Old Testament is part 0, the New Testament part 1 and the apocrypha part 2.
            searchNav.selectPart(if ((place == SearchScope.NEW_TESTAMENT)) 1 else if (place == SearchScope.APOCRYPHA) 2 else 0)

            i = 0
            max = searchNav.getBookList()?.size!!
            while (i < max) {
                searchNav.selectBook(i, true)
                searchBook( ctx, keyword, scope, searchNav, out, 0, qToken, searchListener, searchOldVersion, qTokenExpanded )
                i++
            }
        } else {
            // ALL walks part 0 and then part 1; part 2 is not visited on this path.
            searchNav.selectPart(0)
            i = 0
            max = searchNav.getBookList()?.size!!
            while (i < max) {
                searchNav.selectBook(i, true)
                searchBook( ctx, keyword, scope, searchNav, out, 0, qToken, searchListener, searchOldVersion, qTokenExpanded )
                i++
            }

            searchNav.selectPart(1)
            i = 0
            max = searchNav.getBookList()?.size!!
            while (i < max) {
                searchNav.selectBook(i, true)
                searchBook( ctx, keyword, scope, searchNav, out, 0, qToken, searchListener, searchOldVersion,  qTokenExpanded )
                i++
            }
        }
    }

    // multiword is true when the plain query parsed into more than one token.
    return SearchResult(out.toMutableList() as ArrayList<Verse>, 0,  qToken.tokens.size > 1 )
}

/**
 * Example: "John 3:16" contains a space, so the book separator is " " and sep is ":"; parts
 * ["John","3:16"] give book "John", chapter 3, verse 16. "Gen.1" has no space, so "." splits
 * everything: book "Gen", chapter 1, verse defaulting to 1.
 */
fun searchReference(
    navManager: Navigator,
    keyword: String,
    searchListener: VerseCallback,
) {
    val bible = navManager.bible ?: return

    // The first separator found, in this order, wins; with none, a space is used.
    val sep = when {
        "." in keyword -> "."
        "-" in keyword -> "-"
        "#" in keyword -> "#"
        "/" in keyword -> "/"
        ":" in keyword -> ":"
        else -> " "
    }
    val bookSep= if (" " in keyword) " " else  sep
    val parts = keyword.split(bookSep)
    // A bare number with nothing after it is not treated as a reference.
    if (parts.size < 2 && TextUtils.isDigitsOnly(parts[0]) ) return
    // "1 John 3:16": a leading number belongs to the book name, which then takes two parts.
    val bookParts = if (parts.size > 1 && parts[0].isNotEmpty() && TextUtils.isDigitsOnly(parts[0])) 2 else 1
    val partBook = parts.subList(0, bookParts).joinToString(" ")
    val rest = parts.subList(bookParts, parts.size)
    val partChapterVerse = if (bookSep==sep || rest.isEmpty())  rest    else rest[0].split(sep)

    // A missing or non-numeric chapter or verse falls back to 1.
    val searchChapter = if (partChapterVerse.size >= 1) partChapterVerse[0].toIntOrNull() ?: 1 else 1
    val searchVerse = if (partChapterVerse.size >= 2) partChapterVerse[1].toIntOrNull() ?: 1 else 1
    for (i in 0 until bible.parts.size  )     {
        for (j in 0 until bible.parts[i].books.size  )     {
            val b: Book = bible.parts[i].books[j]

            // Every book in every part whose name contains partBook (ignoring case) and has at
            // least searchChapter chapters yields a result, so "John" can match several books.
            if ((searchChapter > 0) && (searchChapter <= b.chapterCount)) {
                val bookMatch = b.name.indexOf(partBook, ignoreCase = true) > -1

                if (bookMatch) {
                    val verse = Verse("$searchVerse", "${b.name} $searchChapter",
                        searchChapter, false, j, i, bible.name, b.name   )
                    // searchResultType 1 marks a reference hit here, and searchStrongs sets 2 for
                    // lexicon entries.
                    verse.searchResultType = 1
                    verse.smartSearchResult=true
                    searchListener.onVerse(verse)
                }
            }
        }
    }


}

/**
 * Walks the navigator's current book from chapter 1, searching each chapter through searchBible.
 * The loop stops as soon as nextChapter leaves the book or part, so the range bound only caps the
 * count.
 */
fun searchBook(ctx: Context, keyword: String, scope: MatchMode,
               nav: Navigator, found: Vector<Verse>, flags: Int, queryToken: SearchEngine.Token,
               searchListener: VerseCallback, rebuild: Boolean, qTokenExpanded: SearchEngine.Token? ) {
    Log.d("BibleSearch", "searching book : " + nav.getCurrentBook()?.name)
    nav.setChapter(1)
    val index = nav.bookIndex
    val part = nav.partIndex
    val endChapter = nav.getCurrentBook()?.chapterCount!!
    for (i in 0..endChapter) {
        searchBible( ctx, nav, keyword, scope, found, flags, queryToken, searchListener, rebuild, qTokenExpanded)
        nav.nextChapter()
        if (index != nav.bookIndex || part != nav.partIndex) break
    }
}

/**
 * Accepts an optional uppercase H or G followed by digits; other input reports nothing. Without a
 * prefix both languages are requested: "123" queries number='G123' OR number='H123' with limit 2,
 * while "H123" queries number='H123' with limit 1.
 */
fun searchStrongs(stongsNum: String, searchListener: VerseCallback ) {
    if (   stongsNum.matches("[HG]?\\d+".toRegex())  ) {
        val isHebrew = stongsNum.indexOf('H',0,true)>=0
        val isGreek = stongsNum.indexOf('G',0,true)>=0

        val containsBoth = !(isHebrew || isGreek)

        var strongsDigits =
            "(\\d+)".toRegex().find(stongsNum)
                ?.groupValues
                ?.get(1)
        var strongsNumber =  "${if (isHebrew) "H" else "G"}$strongsDigits"


        App.instance.getAppSettings().use { db ->

            if (!strongsDigits.isNullOrBlank()) {
                // The accent color becomes #RRGGBB with its top byte masked off, for use in the
                // lexicon HTML.
                val accentHex = String.format("#%06X", 0xFFFFFF and App.skin.accentColorInt)
                var s = "number='${if (containsBoth)  "G"+strongsDigits +"' OR number='H"+ strongsDigits        else strongsNumber         }'"
                val c: Cursor? =  db.query("strongs2", null, s,
                null, null, null, null,
                if (containsBoth) 2.toString() else 1.toString())

                c?.let { cc ->
                    if (cc.moveToFirst()   ) {
                        var isPrevAsHebrew = false

                        // Inside a do-while, continue@gen jumps to the moveToNext condition, so a
                        // skipped row still advances the cursor.
                        gen@do {
                            var numberstr = cc.getString(cc.getColumnIndex("number"))
                            var  isHebrew =  -1 < numberstr.indexOf("H",ignoreCase=false)
                            // only the first of consecutive Hebrew rows is shown
                            if (isPrevAsHebrew && isHebrew)
                            {
                                continue@gen
                            }

                            isPrevAsHebrew=isHebrew

                            // The H or G prefix is recomputed per row, so a query without a prefix
                            // labels each entry by that row's own number.
                            strongsNumber =  "${if (isHebrew) "H" else "G"}$strongsDigits"
                            val lemma = cc.getString(cc.getColumnIndex("lemma"))
                            val xlit = cc.getString(cc.getColumnIndex("xlit"))
                            val description =
                                cc.getString(cc.getColumnIndex("description"))

                            val pronounce =
                                cc.getString(cc.getColumnIndex("pronounce"))

                            val lexicontext =
                            "<h4><u>" + strongsNumber + "</u></h4>" +
                                    "<font color='" + accentHex + "' ><b> ${if (isHebrew) "Hebrew" else "Greek"}:  </font></b>" + lemma + "<br>" +
                                    "<font color='" + accentHex + "' ><b>Transliteration:  </b></font>" + xlit + "<br/>" +
                                    "<font color='" + accentHex + "' ><b>Pronunciation:  </b></font>" + pronounce + " <br/>" +
                                    "<p>" + StrongsActivity.formatDescription(description,accentHex) + "<br/><br/>" + "     👉 " + "<font color='" + accentHex + "'>[ READ MORE ] <" + "/font>"

                            // The Verse carries no chapter or book position; the listener gets the
                            // rendered lexicon in searchResultText and the number in
                            // strongsNumber.
                            var strongLex = Verse("", "", 0,true, 0 , 0 ,"_", "_")

                            strongLex.smartSearchResult=true
                            strongLex.searchResultType = 2


                            strongLex.searchResultText = lexicontext.fromHtml()

                            strongLex.strongsNumber = strongsNumber
                            searchListener.onVerse(strongLex)
                        } while (cc.moveToNext())
                    }
                    // The cursor is closed here, while use closes the settings database after the
                    // block.
                    cc.close()
                }
            }
        }
    }

}

/**
 * Runs SearchEngine.searchStore and turns each returned ari into a Verse by decoding book, chapter
 * and verse with AriCodec. It expects bible.store to be set already, which search does before
 * calling it.
 */
fun collectResults(
    navManager: Navigator,
    query: SearchEngine.Query,
    searchListener: VerseCallback
): SearchResult {
    val out = ArrayList<Verse>()


    val aris = SearchEngine.searchStore(navManager, navManager.bible?.store, query, searchListener)

    var text: String
    var rawStore = navManager.bible!!.store!!
    var count = 0
    var verseNumber = 0
    for (i in 0 until aris.size()) {
    verseNumber = AriCodec.decodeVerse(aris.get(i))

        // Missing verse text becomes an empty string before special codes are stripped.
        text= rawStore.getVerseText(rawStore.books[AriCodec.decodeBook(aris.get(i))], AriCodec.decodeChapter(aris.get(i)), verseNumber) ?: ""
        text=BibleConverter.removeSpecialCodes(text)
        val verse = Verse(verseNumber.toString() , text ,
            AriCodec.decodeChapter(aris.get(i)), false  , navManager.toLocalIndex(
                AriCodec.decodeBook(aris.get(i))),
            Navigator.classify( AriCodec.decodeBook(aris.get(i))), navManager.bible!!.name ,
            rawStore.books[AriCodec.decodeBook(aris.get(i))].shortName)

        // Counts occurrences by length difference; for example, "love one another love" with query
        // "love" gives (21 - 13) / 4 = 2. String.replace is case-sensitive, so only occurrences in
        // the query's lowercase form count.
        count += ( (verse.verse.length-(verse.verse.replace(query.query_string,""))  .length) / query.query_string.length)

        out.add(verse)
    }

    // multiword comes from re-parsing the query string rather than from a token.
    val multiword = QueryParser.parse(query.query_string).size > 1
    return SearchResult(out,  count,  multiword  )
}
