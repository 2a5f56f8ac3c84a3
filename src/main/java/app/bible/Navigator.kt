/*
 * Keeps a reading position (part, book, chapter) in a Bible, moves it forward, backward or to a
 * chosen spot, and holds it inside the Bible's bounds. clampPosition fixes the indices and loads
 * the part and book objects through loadPart and loadBook. loadBook caches by part and book index,
 * and on a newly loaded book it rebuilds the media list and fires the onNavigated callback.
 * Chapter moves and setPosition report to the registered listeners. Other helpers turn the
 * position into a global book number, an ari verse key, a chapter text file path or a verse source
 * from the Bible's store.
 */
package app.bible

import app.bible.core.BibleConverter
import ari.AriCodec
import com.raltetra.bible.Bible
import com.raltetra.bible.Book
import com.raltetra.bible.MainActivity
import com.raltetra.bible.Part
import com.raltetra.bible.model.BibleStorage
import dm.audiostreamer.MediaMetaData
import verses.VerseSource

/**
 * Listeners get whether the position changed, whether it was a navigation, and a source code; the
 * chapter moves pass source 0.
 */
typealias NavListener = (changed: Boolean, navigated: Boolean, source: Int) -> Unit

/**
 * With a null Bible, the clampPosition call in init returns at once, so the given indices are kept
 * unchecked.
 */
class Navigator(bible: Bible?, partIndex: Int, bookIndex: Int, chapter: Int, ) {

    // Readable by everyone; the getX() functions below read the same values.
    @get:JvmName("bible") var bible: Bible? = bible
        private set
    @get:JvmName("partIndex") var partIndex: Int = partIndex
        private set
    @get:JvmName("bookIndex") var bookIndex: Int = bookIndex
        private set
    @get:JvmName("chapter") var chapter: Int = chapter
        private set
    /** The verse a navigate() call asked for (0 = none), for the reader to scroll to. */
    var verseTarget: Int = 0

    /**
     * Set only by setBible and 0 until then, so the partIndex >= partCount test in rebuildMedia
     * holds for any non-negative index and clamps first.
     */
    private var partCount: Int = 0
    /**
     * Only when this is true does rebuildMedia ask AudioHelper to fill the media list.
     */
    private var splitMode: Boolean = false
    private var currentPart: Part? = null
    private var currentBook: Book? = null
    private var dirty: Boolean = false
    private var onReady: (() -> Unit)? = null
    private var onNavigated: (() -> Unit)? = null
    /**
     * Cleared and refilled under its own lock in rebuildMedia; getMediaList hands out this same
     * list object.
     */
    private val mediaList : MutableList<MediaMetaData> = mutableListOf()
    private val listeners: MutableList<(changed: Boolean, navigated: Boolean, source: Int) -> Unit> = mutableListOf()

    init {
        clampPosition()
    }

    /**
     * Part and book of the last book loadBook loaded, used as its cache key; -1 means none, and
     * setBible resets both.
     */
    private var loadedIndex = -1
    private var loadedPartIndex : Int = -1

    /**
     * Skips all work when the same part and book are already loaded. An index outside the part's
     * books leaves currentBook as it was, and rebuild and callback run only when some book is
     * present.
     */
    private fun loadBook(index: Int) {
        if (loadedPartIndex == partIndex && loadedIndex == index && currentBook != null) return

        // With no part loaded, clampPosition loads the part and then calls loadBook itself, so
        // this call stops here.
        val part = currentPart ?: run {
            clampPosition()
            return
        }

        if (index >= 0 && part.books.size > index) {
            currentBook = part.books.getOrNull(index)
        }
        if (currentBook != null) {
            loadedPartIndex = partIndex
            loadedIndex = index
            rebuildMedia()
            onNavigated?.invoke()
        }
    }
    private fun loadPart(index: Int) {
        val currentBible = bible ?: return
        currentPart = currentBible.parts.getOrNull(index)
    }
    /**
     * Returns the emptied list unless split mode is on and the Bible is null or has a password, in
     * which case AudioHelper fills mediaList and its result is returned.
     */
    private fun rebuildMedia(): List<MediaMetaData> {
        synchronized(mediaList) {
            mediaList.clear()
            if (splitMode) {
                val b = bible
                if (!(b != null && !b.hasPassword())) {
                    if (partIndex >= partCount) clampPosition()
                    return AudioHelper.helper.buildAudioList(mediaList, getCurrentBook(), bookIndex, bible, partIndex)
                }
            }
            return mediaList
        }
    }
    /**
     * If no part or book can be loaded, the chapter stays and no listener is told. Otherwise,
     * going past the last chapter moves to chapter 1 of the next book, and from the last book of
     * the last part it wraps to part 0, book 0.
     */
    fun nextChapter() {
        if (currentBook == null) {
            clampPosition()
            loadBook(bookIndex)

        }
        if (currentPart == null || currentBook == null) {
        } else {
            chapter++
            if (chapter > currentBook!!.chapterCount) {
                bookIndex++
                var i = 0
                // Each pass moves to book 0 of the next part, wrapping after the last part; the
                // counter stops after three passes so parts with no books cannot loop forever.
                while (bookIndex >= currentPart!!.books.size && i <= 2) {
                    bookIndex = 0
                    partIndex++
                    if (partIndex >= (bible?.parts?.size ?: 0)) partIndex = 0
                    loadPart(partIndex)
                    i++
                }
                loadBook(bookIndex)

                // onNavigated, fired inside loadBook, runs before this reset and still sees the
                // chapter number past the old book's end.
                chapter = 1
            }
            dirty = false
            notifyListeners(navigated = true, source = 0)
        }
    }
    fun setOnNavigated(function: () -> Unit) {
        onNavigated = function
    }
    fun setOnReady(function: () -> Unit) {
        onReady = function
    }
    /**
     * Going below chapter 1 moves to the last chapter of the previous book, and from the first
     * book of part 0 it wraps to the last book of the last part. Listeners are told on every call.
     * Example: part 1, book 0, chapter 1 becomes part 0, its last book, that book's chapterCount.
     */
    fun previousChapter() {
        if (currentBook == null) {
            clampPosition()
            loadBook(bookIndex)
        }

        if (--chapter < 1) {
            bookIndex--

            var i = 0
            while (bookIndex < 0 && i <= 2) {
                // With no Bible the fallback size 1 gives part 0.
                if (--partIndex < 0) partIndex = (bible?.parts?.size ?: 1) - 1
                loadPart(partIndex)

                // An empty part gives -1 here, so the loop tries the part before it.
                bookIndex = (currentPart?.books?.size ?: 1) - 1
                i++
            }

            loadBook(bookIndex)
            chapter = currentBook?.chapterCount ?: 1
        }
        notifyListeners(navigated = true, source = 0)

    }
    fun refreshMedia() {
        rebuildMedia()
    }
    /**
     * Position and the onNavigated callback are kept; only listeners and onReady are dropped.
     */
    fun reset(){
        listeners.clear()
        onReady = null
    }

    /** setPosition, then the reader is to show [verse] (0 = the chapter's start). */
    @JvmOverloads
    fun navigate(newPart: Int, newBook: Int, newChapter: Int, verse: Int = 0) {
        // Set before setPosition so listeners notified there already see the target verse.
        verseTarget = verse
        setPosition(newPart, newBook, newChapter)
    }

    /**
     * Each changed index drops its cached part or book so clampPosition reloads it. Clamping runs
     * only on a change, but listeners are always called with changed=false and navigated telling
     * whether any index moved.
     */
    fun setPosition(newPart: Int, newBook: Int, newChapter: Int, source: Int = 0) {
        var changed = false
        if (partIndex != newPart) {
            partIndex = newPart
            currentPart = null
            changed = true
        }
        if (bookIndex != newBook) {
            bookIndex = newBook
            currentBook = null
            changed = true
        }
        if (chapter != newChapter) {
            chapter = newChapter
            changed = true
        }
        if (changed) clampPosition()
        notifyListeners(false, changed, source)


    }
    fun setSplitMode(enabled: Boolean) {
        splitMode = enabled
    }
    /**
     * The old Bible's store is closed before the swap. Cache keys and loaded objects are reset so
     * clampPosition loads from the new Bible.
     */
    fun setBible(newBible: Bible?) {
        bible?.store?.close()
        bible = newBible
        if (bible?.isPasswordRequired() == true) MainActivity.persistBible(bible!!)
        this.partCount = bible?.parts?.size ?: 0
        this.loadedIndex = -1
        this.loadedPartIndex = -1
        this.currentPart = null
        this.currentBook = null
        clampPosition()
    }
    /**
     * Like setChapter and setPartIndex, a raw setter: no clamping, loading or notification.
     */
    fun setBookIndex(index: Int) {

        bookIndex = index
    }
    /**
     * Loads the book but neither clamps the chapter to its count nor notifies listeners.
     */
    fun selectBook(index: Int, resetChapter: Boolean)
    {


        bookIndex = index
        if (resetChapter)
        {
            chapter = 1
        }
        loadBook(index)
    }


    fun setChapter(value: Int) {

        chapter = value
    }
    /**
     * Moves to chapter 1 of book 0 in the given part and clamps, without notifying listeners.
     */
    fun selectPart(index: Int) {
        partIndex = index
        bookIndex = 0
        chapter = 1
        clampPosition()
    }
    fun setPartIndex(index: Int) {

        partIndex = index
    }
    /**
     * Does nothing without a Bible. If the Bible has no parts, lastIndex gives partIndex -1.
     */
    fun clampPosition() {
        val currentBible = bible ?: return

        val parts = currentBible.parts ?: return




        if (partIndex < 0) partIndex = 0
        else if (partIndex >= parts.size) partIndex = parts.lastIndex
        loadPart(partIndex)
        val part = currentPart
        if (part == null) {
            bookIndex = 0
        } else {
            val bookCount = part.books.size
            // Example: bookIndex 70 in a part of 39 books becomes 38; a part with no books gives
            // -1.
            if (bookIndex < 0) bookIndex = 0 else if (bookIndex >= bookCount) bookIndex = bookCount - 1
            loadBook(bookIndex)
        }
        val currentBook = currentBook


        // The upper bound needs a loaded book: chapter 60 in a 50-chapter book becomes 50, and
        // with no book only the lower bound of 1 applies.
        if (chapter < 1) chapter = 1 else if (currentBook != null && chapter > currentBook.chapterCount) {
            chapter = currentBook.chapterCount;


        }


    }
    fun addListener(listener: NavListener) {
        listeners += listener
    }
    fun getCurrentPart():Part? {
        if (currentPart == null) loadPart(partIndex )
        return currentPart
    }


    /**
     * Listeners run in the order they were added, on the caller's thread.
     */
    fun notifyListeners(changed: Boolean = true, navigated: Boolean, source: Int) {
        for (listener in listeners) listener(changed, navigated, source)
    }
    /**
     * Copies only the indices; they are clamped against this navigator's own Bible.
     */
    fun copyFrom(navigator: Navigator, notify: Boolean = false) {
        partIndex = navigator.partIndex
        bookIndex = navigator.bookIndex
        chapter = navigator.chapter
        clampPosition()
        if (notify) notifyListeners(true, true, 0)
    }
    /**
     * The book number and chapter default to the current position.
     */
    fun clampValue(value: Int = this.getBookNumber(), chapterValue: Int = this.chapter, maxValue: Int): Int {
        return AriCodec.clamp(value, chapterValue, maxValue)
    }
    fun getMediaList(): List<MediaMetaData> {
        return mediaList
    }
    fun   getBible(): Bible? {

        return bible
    }
    /**
     * A negative partIdx means the current part, loaded on demand.
     */
    fun getBook(bookIdx: Int, partIdx: Int): Book? {

        return if (partIdx < 0) {
            if (currentPart == null) loadPart(partIndex);currentPart?.books?.getOrNull(bookIdx)
        } else bible?.parts?.getOrNull(partIdx)?.books?.getOrNull(bookIdx)
    }
    fun   getBookIndex(): Int {

        return bookIndex
    }
    /**
     * For a password-required Bible with no store, an index is built from info and saved before
     * the name lookup. Returns "" with no Bible or out-of-range indices.
     */
    fun getBookName(partIdx: Int, bookIdx: Int): String {

        val currentBible = bible ?: return ""
        if (currentBible.isPasswordRequired()){
            if (currentBible.store == null) {
                  BibleStorage.saveIndex(currentBible, BibleConverter.convert(currentBible.info!!))
            }

        }

        return currentBible.parts.getOrNull(partIdx)?.books?.getOrNull(bookIdx)?.displayName ?: ""
    }
    fun getBookList(): List<Book>? {

        return currentPart?.books
    }
    fun   getChapter(): Int {

        return chapter
    }
    /**
     * Loads the book at bookIndex when none is loaded; the result can still be null.
     */
    fun getCurrentBook() = currentBook ?: loadBook(bookIndex).let {currentBook}
    /**
     * A null b gives this navigator's loaded book. Otherwise it gives the book at the current
     * indices in b, or null when they fall outside b.
     */
    fun getBookAt(b: Bible?):Book? {
        if (currentBook == null) {
            clampPosition()
        }

        return if (b  == null) currentBook else if (b.parts.size > partIndex && bookIndex >= 0 && partIndex >= 0 && b.parts[partIndex].books.size > bookIndex) b.parts[partIndex].books[bookIndex] else null
    }
    /**
     * Null when the Bible has no store.
     */
    fun getBibleData(b: Bible): VerseSource?

                            = b.store?.openVerseSource(getModelBook(b), chapter)


    fun getOnReady(): (() -> Unit)? {

        return onReady
    }
    fun getPartIndex(): Int {

        return partIndex
    }
    /**
     * Null unless the Bible requires a password; the store is built from info on first use, saved,
     * and indexed by getBookNumber.
     */
    fun getModelBook(b: Bible): yuku.alkitab.model.Book? {
        if (!b.isPasswordRequired()) return null
        if (b.store == null) {
            b.store = BibleConverter.convert(b.info!!)
            BibleStorage.saveIndex(b, b.store)
        }
        val bookNumber = getBookNumber(b)
        return b.store?.books?.getOrNull(bookNumber)
    }
    /**
     * Example: with a password-required Bible whose store's first book has f 20, global index 40
     * gives 1. The fallback 50 keeps the number unchanged.
     */
    fun getBookNumber(bible: Bible? = this.bible): Int {
        var number = bookIndex.toGlobalBookIndex(partIndex, bible)
        if (bible?.isPasswordRequired() == true) {
            val f = bible.store?.firstBook?.f ?: 50
            if (f < 30) number -= 39

        }
        return number
    }
    /**
     * Null with no Bible or when partIndex or bookIndex falls outside it.
     */
    fun getFilePath(bible: Bible? = this.bible): String? {
         if (bible == null) return null
        if (partIndex < 0 || partIndex >= bible.parts.size) return null
        if (bookIndex < 0 || bookIndex >= bible.parts[partIndex].books.size) return null
        // With metadata enabled, the base is the Bible's file path, or LIFE_BIBLE_DIR when that is
        // null; otherwise it is the relative "bibles/".
        val lifeBibleDir =  if (bible.metadata.enabled == true) (bible.file?.path ?: MainActivity.LIFE_BIBLE_DIR.path) + "/" else "bibles/"
        val bookDir = lifeBibleDir + bible.path + "/" + bible.parts[partIndex].path+ "/"
        // Part 0 uses the Old Testament names, part 1 the New Testament names, and any other part
        // the apocrypha names; a book past the end of its list uses its own name. The book name
        // is used for the folder and, with the chapter appended, for the file, e.g. "Genesis" +
        // 1 + ".txt".
        val names: List<String> =when (partIndex) {
            0 -> oldTestamentBooks
            1-> newTestamentBooks
            else -> apocryphaBooks
        }
        val name = names.getOrElse(bookIndex) { bible.parts[partIndex].books[bookIndex].name }
        val chapDir = bookDir + name.toFileName() + "/"
        return  chapDir+ (name + chapter + ".txt").toFileName()
    }

    /**
     * Examples: 10 stays 10, 45 gives 6, 70 gives 4; no upper limit is checked.
     */
    fun toLocalIndex( globalIndex: Int): Int {

        // The first 39 indices are the Old Testament books. Index 40 maps to 1; the other books
        // start at 66.
        return if (globalIndex < 39) globalIndex else if (globalIndex < 66) globalIndex - 39 else globalIndex - 66
    }

    /** The ari of [verse] in the current book and chapter. */
    fun getVerseKey(verse: Int): Int = AriCodec.encode(getBookNumber(), chapter, verse)

    /** "Book chapter" for a global [book] index (as in an ari) of this navigator's Bible. */
    fun getChapterTitle(book: Int, chapter: Int): String? {
        // Null when the index does not resolve to a book.
        val found = getBook(book.toLocalBookIndex(bible), book.testamentOf(bible)) ?: return null
        return Book.format(found.displayName, chapter)
    }

    /**
     * The three name lists supply the folder and file names in getFilePath.
     */
    companion object {

        private val newTestamentBooks: List<String> = listOf(
            "Matthew", "Mark", "Luke", "John", "Acts", "Romans",
            "1 Corinthians", "2 Corinthians", "Galatians", "Ephesians",
            "Philippians", "Colossians", "1 Thessalonians", "2 Thessalonians",
            "1 Timothy", "2 Timothy", "Titus", "Philemon", "Hebrews",
            "James", "1 Peter", "2 Peter", "1 John", "2 John", "3 John",
            "Jude", "Revelation"
        )

        private val apocryphaBooks: List<String> =listOf(
            "1 Esdras",
            "2 Esdras",
            "Tobit",
            "Judith",
            "Book of Esther",
            "1 Maccabees",
            "2 Maccabees",
            "3 Maccabees",
            "Sirach",
            "Prayer of Manasses",
            "Letter of Jeremiah",
            "Susanna",
            "Baruch",
            "Wisdom of Solomon",
            "The Songs of the 3 Holy children",
            "Rest of Daniel",
            "Book of Jubilees",
            "Enoch"
        )

        /**
         * 39 names, the same count as the bound in classify and toLocalIndex; the New Testament
         * list has 27, making 66.
         */
        private val oldTestamentBooks: List<String> = listOf(
            "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy",
            "Joshua", "Judges", "Ruth", "1 Samuel", "2 Samuel",
            "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles",
            "Ezra", "Nehemiah", "Esther", "Job", "Psalms",
            "Proverbs", "Ecclesiastes", "Songs of Solomon", "Isaiah",
            "Jeremiah", "Lamentations", "Ezekiel", "Daniel",
            "Hosea", "Joel", "Amos", "Obadiah", "Jonah",
            "Micah", "Nahum", "Habakkuk", "Zephaniah",
            "Haggai", "Zechariah", "Malachi"
        )

        /**
         * Only the Bible and position are copied; listeners, callbacks and split mode start empty,
         * and the constructor clamps the position.
         */
        fun copyOf(mainNavigator: Navigator) =  Navigator(mainNavigator.getBible(), mainNavigator.getPartIndex(), mainNavigator.getBookIndex(), mainNavigator.getChapter())

        // 0 = Old Testament, 1 = New Testament, 2 = other books
        @JvmStatic
        fun classify(i: Int): Int = when {
            // Examples: 38 gives 0, 39 gives 1, 65 gives 1, 66 gives 2.
            i < 39 -> 0
            i < 66 -> 1
            else -> 2
        }

    }
}
