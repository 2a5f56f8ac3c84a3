package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

class BibleMetadata(
  val name: String,
  val shortName: String?,
  val version: Int,
  val font: String,
  val assetPath: String,
  val extPath: String,
  val longCopyright: String,
  val shortCopyright: String
) : Parcelable {

  /**
   * Not parcelled, so an unparceled copy starts at false. It is also left out of equals and
   * hashCode.
   */
  var enabled: Boolean? = false

  /** The audio narrator; null when the Bible names none. */
  var artist: String? = null

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The order must match createFromParcel. shortName is the only value here that may be written as
   * null.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(name)
    out.writeString(shortName)
    out.writeInt(version)
    out.writeString(font)
    out.writeString(assetPath)
    out.writeString(extPath)
    out.writeString(longCopyright)
    out.writeString(shortCopyright)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BibleMetadata) return false

    if (name != other.name) return false
    if (shortName != other.shortName) return false
    if (version != other.version) return false
    if (font != other.font) return false
    if (assetPath != other.assetPath) return false
    if (extPath != other.extPath) return false
    if (longCopyright != other.longCopyright) return false
    if (shortCopyright != other.shortCopyright) return false
    return true
  }

  override fun hashCode(): Int {
    // Folds exactly the values equals compares, so equal metadata hash alike. A null shortName
    // contributes 0.
    var result = name.hashCode()
    result = 31 * result + (shortName?.hashCode() ?: 0)
    result = 31 * result + version
    result = 31 * result + font.hashCode()
    result = 31 * result + assetPath.hashCode()
    result = 31 * result + extPath.hashCode()

    result = 31 * result + longCopyright.hashCode()
    result = 31 * result + shortCopyright.hashCode()
    return result
  }

  override fun toString(): String {
    return "BibleMetadata(" +
      "name=$name, " +
      "shortName=$shortName, " +
      "version=$version, " +
      "font=$font, " +
      "assetPath=$assetPath, " +
      "extPath=$extPath, " +
      "longCopyright=$longCopyright, " +
      "shortCopyright=$shortCopyright" +
      ")"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<BibleMetadata> = BibleMetadataCreator()
  }

  class BibleMetadataCreator : Parcelable.Creator<BibleMetadata> {
    override fun createFromParcel(parcel: Parcel): BibleMetadata {
      // Every string except the second is asserted non-null with !!, so a parcel holding null in
      // one of those slots throws NullPointerException here.
      return BibleMetadata(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
      )
    }

    override fun newArray(size: Int): Array<BibleMetadata?> {
      return arrayOfNulls(size)
    }
  }
}
