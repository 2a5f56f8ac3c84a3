package verses

/** The verses of one chapter of a module Bible: numbers as shown and texts, by verse id (0-based). */
class VerseSource(private val numbers: List<String>, private val texts: List<String>) {

    /** How many verses the chapter has. */
    fun getVerseIds(): Int = texts.size

    fun getVerseNumberText(id: Int): String = numbers.getOrElse(id) { (id + 1).toString() }

    fun getVerse(id: Int): String = texts[id]
}
