package com.raltetra.bible.model

/** Settings that come with a Bible version (Bible.extra): a version that can be downloaded. */
class VersionPreset {
    @JvmField var presetName: String? = null
    @JvmField var key: String? = null
    @JvmField var name: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var region: String = ""
    @JvmField var language: String? = null
    @JvmField var hidden: Boolean = false
    /** Where the version's file is downloaded from. */
    @JvmField var url: String? = null
    @JvmField var modifyTime: Int = 0
}
