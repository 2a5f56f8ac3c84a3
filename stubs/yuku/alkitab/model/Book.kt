// Stand-in for the Alkitab model's Book (not served by any registry): only the members this app reads.
package yuku.alkitab.model

/** A book of a module Bible: [f] is its chapter count, [h] its abbreviation. */
class Book(@JvmField val shortName: String, @JvmField val f: Int, @JvmField val h: String?)
