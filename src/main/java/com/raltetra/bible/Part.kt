package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelled field by field. equals and hashCode cover every constructor field but not selected.
 */
class Part(
        val name: String,
        val path: String,
        var books: ArrayList<Book>,
        val codename: String,
        val bible: Bible,
        val position: Int
) : Parcelable {
    var selected = false

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Part) return false

        val part = o

        if (name != part.name) return false
        if (path != part.path) return false
        if (books != part.books) return false
        if (codename != part.codename) return false
        if (bible != part.bible) return false
        return position == part.position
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
     * The write order must match createFromParcel exactly: name, path, book count, then each book,
     * codename, bible, position. selected is not written, so it is false after unparcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeInt(books.size)
        books.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(codename)
        bible.writeToParcel(dest, flags)
        dest.writeInt(position)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Part> = PartCreator()
    }

    class PartCreator : Parcelable.Creator<Part> {
        override fun createFromParcel(source: Parcel): Part {
            // The !! is safe here because the constructor fields are non-null, so writeToParcel
            // never writes a null string.
            val name = source.readString()!!
            val path = source.readString()!!
            val size = source.readInt()
            // The capacity comes from the book count written before the books.
            val books = ArrayList<Book>(size)
            for (i in 0 until size) {
                books.add(Book.CREATOR.createFromParcel(source))
            }
            val codename = source.readString()!!
            val bible = Bible.CREATOR.createFromParcel(source)
            val pos = source.readInt()
            return Part(name, path, books, codename, bible, pos)
        }

        override fun newArray(size: Int): Array<Part?> {
            return arrayOfNulls(size)
        }
    }

}
