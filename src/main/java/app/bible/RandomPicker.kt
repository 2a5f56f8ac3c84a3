/*
 * Picks a random element by copying the set to a list and indexing it; an empty set gives null.
 */
package app.bible

import java.util.Random

object RandomPicker {
    fun pickRandom(set: Set<*>) : Any? {
        return pickRandomElement(set); }
    private fun <E> pickRandomElement(set: Set<E>): E? {
        return if (set.isEmpty()) {
            null
        } else {
            val randomIdx: Int = Random().nextInt(set.size)
            set.toList()[randomIdx]
        }
    }
}
