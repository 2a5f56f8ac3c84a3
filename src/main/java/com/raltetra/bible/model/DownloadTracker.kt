package com.raltetra.bible.model

/**
 * The state of each version download, by key ("version:preset_name:X"), and the one listener told
 * of every change. States: 0 none, 1 queued, 2 downloading, 3 done, 4 failed.
 */
class DownloadTracker {
    private val states = HashMap<String, Int>()
    private var listener: ((Any?, String?) -> Unit)? = null

    /**
     * Replaces the listener; null removes it.
     */
    fun addListener(listener: ((Any?, String?) -> Unit)?) {
        this.listener = listener
    }

    fun getState(key: String): Int = synchronized(states) { states[key] ?: STATE_NONE }

    /**
     * Stores the state and tells the listener on the UI thread.
     */
    fun setState(key: String, state: Int) {
        synchronized(states) { states[key] = state }
        UiThreads.runOnUi { listener?.invoke(this, key) }
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_QUEUED = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_DONE = 3
        const val STATE_FAILED = 4

        @JvmStatic
        val instance = DownloadTracker()
    }
}
