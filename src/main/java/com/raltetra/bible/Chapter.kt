/*
 * Parcelable reference to one chapter: its number and prefix, plus an optional path, Bible, part
 * name and Book. writeToParcel writes the fields in constructor order and puts a 0 or 1 flag
 * before bible and book, telling the reader whether a nested object follows. ChapterCreator must
 * read in exactly that order. equals and hashCode cover all six fields, and a null field hashes as
 * 0.
 */
package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

class Chapter(
  private val chapter: Int,
  private val prefix: String,
  private val path: String?,
  private val bible: Bible?,
  private val part: String?,
  private val book: Book?
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeInt(chapter)
    out.writeString(prefix)
    out.writeString(path)
    // The flag is written even for null so later reads stay aligned: 0 means nothing follows, and
    // 1 means the Bible's own parcel data follows.
    if (null == bible) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      bible.writeToParcel(out, flags)
    }
    out.writeString(part)
    if (null == book) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      // Book.writeToParcel writes its whole Part and then its index in that part, so this block is
      // separate from the bible written above.
      book.writeToParcel(out, flags)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Chapter) return false

    if (chapter != other.chapter) return false
    if (prefix != other.prefix) return false
    if (path != other.path) return false
    if (bible != other.bible) return false
    if (part != other.part) return false
    if (book != other.book) return false

    return true
  }

  override fun hashCode(): Int {
    var result = chapter
    result = 31 * result + prefix.hashCode()
    result = 31 * result + (path?.hashCode() ?: 0)
    result = 31 * result + (bible?.hashCode() ?: 0)
    result = 31 * result + (part?.hashCode() ?: 0)
    result = 31 * result + (book?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Chapter(" +
      "chapter=$chapter, " +
      "prefix=$prefix, " +
      "path=$path, " +
      "bible=$bible, " +
      "part=$part, " +
      "book=$book" +
      ")"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Chapter> = ChapterCreator()
  }

  class ChapterCreator : Parcelable.Creator<Chapter> {
    override fun createFromParcel(parcel: Parcel): Chapter {
      // The arguments are evaluated in order, which keeps each flag read directly before its
      // optional object. prefix is asserted non-null with !!.
      return Chapter(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else Bible.create(parcel),
        parcel.readString(),
        if (parcel.readInt() == 0) null else Book.CREATOR.createFromParcel(parcel)
      )
    }

    override fun newArray(size: Int): Array<Chapter?> {
      return arrayOfNulls(size)
    }
  }
}
