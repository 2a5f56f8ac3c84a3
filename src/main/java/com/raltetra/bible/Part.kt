/*
 * Represents a named section of a Bible together with its books, and lets it pass through a Parcel
 * by way of the Bible that owns it. Equality and hashing cover every constructor field, including
 * books and bible, but not selected. writeToParcel writes the whole owning Bible followed by this
 * part's index in it. PartCreator rebuilds that Bible and returns the part at the index, so the
 * result belongs to a newly built Bible. writeFields and readFields handle nested serialisation
 * and must keep the same field order.
 */
package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

class Part(
        val name: String,
        val path: String,
        var books: ArrayList<Book>,
        val codename: String,
        val bible: Bible,
        val position: Int
) : Parcelable {
    var selected = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Part) return false

        if (name != other.name) return false
        if (path != other.path) return false
        if (books != other.books) return false
        if (codename != other.codename) return false
        if (bible != other.bible) return false
        return position == other.position
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + books.hashCode()
        result = 31 * result + codename.hashCode()
        result = 31 * result + bible.hashCode()
        result = 31 * result + position
        return result
    }

    override fun toString(): String {
        return "Part(name=$name, path=$path, books=$books, codename=$codename, bible=$bible, pos=$position)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A part parcels the Bible that holds it, then its index there. selected is not written, so it
     * is false after unparcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        bible.writeToParcel(dest, flags)
        // indexOf compares with equals. If no equal part is in bible.parts, this writes -1, and
        // reading bible.parts[-1] then throws.
        dest.writeInt(bible.parts.indexOf(this))
    }

    /** Written by the Bible that holds this part: the part's own fields and its books' fields. */
    fun writeFields(dest: Parcel) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeString(codename)
        dest.writeInt(position)
        dest.writeInt(books.size)
        books.forEach { it.writeFields(dest) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Part> = PartCreator()

        /**
         * This reads fields in writeFields order: name, path, codename, position, book count, then
         * that many books. Each book is given the new part as its owner. codename is read third
         * but passed fourth to the constructor.
         */
        fun readFields(source: Parcel, bible: Bible): Part {
            val part = Part(source.readString()!!, source.readString()!!, ArrayList(), source.readString()!!,
                bible, source.readInt())
            repeat(source.readInt()) { part.books.add(Book.readFields(source, part)) }
            return part
        }
    }

    class PartCreator : Parcelable.Creator<Part> {
        override fun createFromParcel(source: Parcel): Part {
            val bible = Bible.create(source)
            return bible.parts[source.readInt()]
        }

        override fun newArray(size: Int): Array<Part?> {
            return arrayOfNulls(size)
        }
    }

}
