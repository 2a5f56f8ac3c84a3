package com.raltetra.bible.filechooser

import java.io.File
import java.io.Serializable

/**
 * The file picked in FileChooserActivity.
 */
class FileChooserResult(val path: String) : Serializable {

    val firstFilename: String
        get() = File(path).name
}
