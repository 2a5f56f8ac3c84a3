package com.raltetra.bible.filechooser

import java.io.Serializable

/**
 * What FileChooserActivity shows: the folder it starts in, its title, and which files it offers
 * (names matching fileNamePattern; folders are always shown).
 */
class FileChooserConfig : Serializable {

    enum class Mode { Open }

    @JvmField
    var mode: Mode = Mode.Open

    @JvmField
    var initialPath: String? = null

    @JvmField
    var title: String? = null

    @JvmField
    var fileNamePattern: String? = null
}
