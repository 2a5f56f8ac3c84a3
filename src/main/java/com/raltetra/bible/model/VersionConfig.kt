package com.raltetra.bible.model

import com.google.gson.Gson
import com.raltetra.bible.App
import java.io.File

/**
 * The downloadable versions: the presets listed in filesDir/versions_update_data.json (a JSON
 * array of VersionPreset, fetched by App.checkVersionUpdates). Empty while that file is missing.
 */
class VersionConfig(@JvmField val presets: List<VersionPreset>) {

    fun getPreset(presetName: String?): VersionPreset? = presets.firstOrNull { it.presetName == presetName }

    companion object {
        private var current: VersionConfig? = null

        @JvmStatic
        @Synchronized
        fun get(): VersionConfig {
            if (current == null) {
                val f = File(App.instance.filesDir, "versions_update_data.json")
                val presets = if (f.exists()) Gson().fromJson(f.readText(), Array<VersionPreset>::class.java).toList() else emptyList()
                current = VersionConfig(presets)
            }
            return current!!
        }

        /** Drops the loaded presets, so the next get() reads the latest file. */
        @JvmStatic
        @Synchronized
        fun useLatest() {
            current = null
        }
    }
}
