package com.raltetra.bible

import com.google.gson.annotations.Expose
import java.io.File

/**
 * A saved collection of verses (a .lbl file, JSON). Only the exposed fields are written by
 * App.saveTitle; the others are filled in from the file when titles are loaded.
 */
class Title {
    @Expose
    var title: String? = null

    @Expose
    var verses: ArrayList<Verse> = ArrayList()

    var dateModified: Long = 0

    var externalStrorage: Boolean = false

    @Transient
    var file: File? = null
}
