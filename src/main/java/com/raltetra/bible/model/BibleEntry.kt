package com.raltetra.bible.model

import java.io.File

/** A Bible version known to the app besides the bundled ones (a module), named by its identifier. */
class BibleEntry(val identifier: String) {
    @JvmField var id: Int = 0
    @JvmField var name: String? = null
    @JvmField var title: String? = null
    @JvmField var abbreviation: String? = null
    @JvmField var description: String? = null
    @JvmField var subtitle: String? = null
    @JvmField var region: String? = null
    @JvmField var key: String? = null
    @JvmField var presetName: String? = null
    @JvmField var order: Int = 0
    @JvmField var modifyTime: Int = 0

    /** The module file. */
    @JvmField var path: String? = null

    /** 0 while the module is in use; any other value disables it. */
    @JvmField var status: Int = 0

    fun isInstalled(): Boolean = path != null && File(path!!).exists()

    fun isEnabled(): Boolean = status == 0
}
