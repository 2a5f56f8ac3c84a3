package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

class Book(
  val name: String,
  val chapterCount: Int,
  var part: Part,
  private val codename: String,
  val position: Int
) : Parcelable {

  /**
   * Blank covers both empty and whitespace-only codenames; both fall back to name.
   */
  val displayName: String
    get() = if (codename.isBlank()) name else codename

  /**
   * Not parcelled, so it is null after unparceling. It is not compared in equals nor used in
   * hashCode.
   */
  var prefix: String? = null

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(out: Parcel, flags: Int) {
    // The part parcels its whole Bible; the book is found again by its index in the part.
    part.writeToParcel(out, flags)
    out.writeInt(part.books.indexOf(this))
  }

  /** Written by the part that holds this book. */
  fun writeFields(out: Parcel) {
    out.writeString(name)
    out.writeInt(chapterCount)
    out.writeString(codename)
    out.writeInt(position)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Book) return false

    if (name != other.name) return false
    if (chapterCount != other.chapterCount) return false
    if (part != other.part) return false
    if (codename != other.codename) return false
    if (position != other.position) return false

    return true
  }

  override fun hashCode(): Int {
    // Only fields that equals compares, so equal books hash alike: codename gen and name Genesis
    // hash the string "gen/Genesis".
    return "$codename/$name".hashCode()
  }

  override fun toString(): String {
    return "Book(" +
      "name=$name, " +
      "chapters=$chapterCount, " +
      "part=$part, " +
      "codename=$codename, " +
      "pos=$position" +
      ")"
  }

  companion object BookFormatter {
    @JvmField
    val CREATOR: Parcelable.Creator<Book> = BookCreator()
    fun format(bookName: CharSequence, chapter: Int): String {
      return "$bookName $chapter"
    }

    fun readFields(parcel: Parcel, part: Part): Book =
      Book(parcel.readString()!!, parcel.readInt(), part, parcel.readString()!!, parcel.readInt())
  }

  class BookCreator : Parcelable.Creator<Book> {
    override fun createFromParcel(parcel: Parcel): Book {
      val part = Part.CREATOR.createFromParcel(parcel)
      return part.books[parcel.readInt()]
    }

    override fun newArray(size: Int): Array<Book?> {
      return arrayOfNulls(size)
    }
  }
}
