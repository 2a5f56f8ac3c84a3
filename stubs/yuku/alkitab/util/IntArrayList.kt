// Stand-in for yuku.alkitab.util.IntArrayList (Alkitab's growable list of ints; no registry serves
// it): only the members this app calls, written from its callers.
package yuku.alkitab.util

/** A growable list of primitive ints. */
class IntArrayList @JvmOverloads constructor(capacity: Int = 16) {
    private var values = IntArray(if (capacity > 0) capacity else 1)
    private var count = 0

    fun size(): Int = count

    fun add(value: Int) {
        if (count == values.size) values = values.copyOf(values.size * 2)
        values[count++] = value
    }

    fun get(index: Int): Int {
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("index $index, size $count")
        return values[index]
    }

    fun set(index: Int, value: Int) {
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("index $index, size $count")
        values[index] = value
    }

    fun clear() {
        count = 0
    }

    /** A copy of the values, in order. */
    fun toArray(): IntArray = values.copyOf(count)

    override fun toString(): String = toArray().joinToString(", ", "[", "]")
}
