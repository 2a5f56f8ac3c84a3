// Stand-in for Fetch2's FetchConfiguration and its Builder (fetch2, not served by any registry):
// only the settings this app's configuration sets (see App.createFetchConfiguration).
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.HttpUrlConnectionDownloader

class FetchConfiguration private constructor(
    val appContext: Context,
    val namespace: String,
    val httpDownloader: Downloader,
    val globalNetworkType: NetworkType,
    val concurrentLimit: Int,
    val loggingEnabled: Boolean,
    val retryOnNetworkGain: Boolean,
    val autoStart: Boolean,
    val maxAutoRetryAttempts: Int,
    val fileExistChecksEnabled: Boolean,
    val notificationManager: FetchNotificationManager?
) {

    class Builder(context: Context) {
        private val appContext = context.applicationContext
        private var namespace = DEFAULT_NAMESPACE
        private var httpDownloader: Downloader = HttpUrlConnectionDownloader()
        private var globalNetworkType = NetworkType.GLOBAL_OFF
        private var concurrentLimit = 1
        private var loggingEnabled = false
        private var retryOnNetworkGain = true
        private var autoStart = true
        private var maxAutoRetryAttempts = 0
        private var fileExistChecksEnabled = true
        private var notificationManager: FetchNotificationManager? = null

        fun setHttpDownloader(httpDownloader: Downloader): Builder = apply { this.httpDownloader = httpDownloader }

        /** A global network type other than GLOBAL_OFF overrides every request's own type. */
        fun setGlobalNetworkType(networkType: NetworkType): Builder = apply { globalNetworkType = networkType }

        /** How many downloads may run at the same time. */
        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int): Builder =
            apply { concurrentLimit = downloadConcurrentLimit }

        /** Logs each change of a download's status (tag "Fetch"). */
        fun enableLogging(enabled: Boolean): Builder = apply { loggingEnabled = enabled }

        /** Requeues downloads that failed for want of a network when a network becomes available. */
        fun enableRetryOnNetworkGain(enabled: Boolean): Builder = apply { retryOnNetworkGain = enabled }

        /**
         * Whether an opened Fetch restarts downloads left queued from before. Downloads are kept in
         * memory only, so an instance opens with none and there is nothing to restart.
         */
        fun enableAutoStart(enabled: Boolean): Builder = apply { autoStart = enabled }

        /** How often a download that failed on a connection or read error is tried again. */
        fun setAutoRetryMaxAttempts(autoRetryMaxAttempts: Int): Builder =
            apply { maxAutoRetryAttempts = autoRetryMaxAttempts }

        /** When on, a completed download whose file has gone is dropped when it is next looked up. */
        fun enableFileExistChecks(enabled: Boolean): Builder = apply { fileExistChecksEnabled = enabled }

        /** Told of every download's status and progress, for its notification. */
        fun setNotificationManager(fetchNotificationManager: FetchNotificationManager?): Builder =
            apply { notificationManager = fetchNotificationManager }

        fun build(): FetchConfiguration = FetchConfiguration(
            appContext, namespace, httpDownloader, globalNetworkType, concurrentLimit, loggingEnabled,
            retryOnNetworkGain, autoStart, maxAutoRetryAttempts, fileExistChecksEnabled, notificationManager
        )
    }

    companion object {
        const val DEFAULT_NAMESPACE = "fetch_default"
    }
}
