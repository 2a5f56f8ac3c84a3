package app.bible

/**
 * Turns Bible names into audio folder/URL names.
 */
object StringConverter {

    /**
     * Keeps letters, digits, '/', '-', '_' and '.', and replaces every other character with '_'.
     * "en/Plain Bible" gives "en/Plain_Bible"; the '/' keeps the language as its own folder level.
     */
    fun toSafeName(name: String): String {
        return name.map { if (it.isLetterOrDigit() || it in "/-_.") it else '_' }.joinToString("")
    }

    /**
     * The audio source address a Bible names (its `ahash` manifest attribute), without a trailing
     * '/', so that "<source>/<aid>/<book>/<chapter>.mp3" can be appended.
     */
    fun toSourceUrl(source: String?): String {
        return source.orEmpty().trim().trimEnd('/')
    }
}
