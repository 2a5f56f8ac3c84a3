package app.bible

data class HighlightRange(var start:Int = 0, var end:Int = 0, var color:Int = 0) : Comparable<HighlightRange> {
    /**
     * Orders by start. An equal start with a different end always returns 1.
     */
    override fun compareTo(other: HighlightRange): Int {
        return when {
            other.start > start && other.end < end -> -1
            other.start > start -> -1
            other.start == start && end == other.end -> 0
            else -> 1
        }
    }

    override fun toString(): String {
        return "HighlightData(start=$start, end=$end, color=$color)"
    }
}
