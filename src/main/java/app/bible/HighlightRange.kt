package app.bible

data class HighlightRange(var start:Int = 0, var end:Int = 0, var color:Int = 0) : Comparable<HighlightRange> {
    /**
     * Orders by start; of two with the same start, the one that ends later comes first.
     */
    override fun compareTo(other: HighlightRange): Int {
        return when {
            other.start > start && other.end < end -> -1
            other.start > start -> -1
            other.start == start -> other.end.compareTo(end)
            else -> 1
        }
    }

    override fun toString(): String {
        return "HighlightData(start=$start, end=$end, color=$color)"
    }
}
