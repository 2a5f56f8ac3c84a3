package ari

/**
 * A verse reference packed into one Int: the global book index (0-65, apocrypha after) in bits
 * 16-23, the chapter in bits 8-15 and the verse in bits 0-7. Bits 24 and up carry flags.
 */
object AriCodec {
    private const val OLD_TESTAMENT_BOOKS = 39
    private const val BIBLE_BOOKS = 66

    @JvmStatic fun encode(book: Int, chapter: Int, verse: Int): Int =
        ((book and 0xff) shl 16) or ((chapter and 0xff) shl 8) or (verse and 0xff)

    @JvmStatic fun book(ari: Int): Int = (ari shr 16) and 0xff
    @JvmStatic fun chapter(ari: Int): Int = (ari shr 8) and 0xff
    @JvmStatic fun verse(ari: Int): Int = ari and 0xff

    /** The book and chapter part of an ari, without the verse: equal for two verses of one chapter. */
    @JvmStatic fun part(ari: Int): Int = ari and 0xffff00

    @JvmStatic fun stripFlags(ari: Int): Int = ari and 0xffffff

    @JvmStatic fun decodeBook(ari: Int): Int = book(ari)
    @JvmStatic fun decodeChapter(ari: Int): Int = chapter(ari)
    @JvmStatic fun decodeVerse(ari: Int): Int = verse(ari)
    @JvmStatic fun bookIndexOf(ari: Int): Int = book(ari)
    @JvmStatic fun chapterOf(ari: Int): Int = chapter(ari)
    @JvmStatic fun toBook(ari: Int): Int = book(ari)

    /** Splits an ari into {part, book index within the part, chapter, verse}. */
    @JvmStatic fun decode(ari: Int): IntArray {
        val book = book(ari)
        return when {
            book < OLD_TESTAMENT_BOOKS -> intArrayOf(0, book, chapter(ari), verse(ari))
            book < BIBLE_BOOKS -> intArrayOf(1, book - OLD_TESTAMENT_BOOKS, chapter(ari), verse(ari))
            else -> intArrayOf(2, book - BIBLE_BOOKS, chapter(ari), verse(ari))
        }
    }

    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
