// Stand-in for Fetch2's Fetch (fetch2, not served by any registry): a download manager that keeps
// its downloads in memory (the finished ones also in a file of the app's), downloads each file over
// the configured Downloader on background threads, resumes partly written files with a Range
// request, and reports to listeners and callbacks on the main thread. Only the members this app
// calls, plus enqueue and getDefaultInstance (for the app's audio download controller, not yet
// written) and retry/delete (notification buttons).
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2.exception.FetchException
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Fetch private constructor(val fetchConfiguration: FetchConfiguration) {

    val namespace: String get() = fetchConfiguration.namespace

    private val context: Context = fetchConfiguration.appContext
    private val lock = Any()
    private val downloads = LinkedHashMap<Int, DownloadInfo>()
    private val running = HashSet<Int>()
    private val retrying = HashSet<Int>()
    private val retryCounts = HashMap<Int, Int>()
    private val waitingNetwork = HashSet<Int>()
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val executor = Executors.newCachedThreadPool()
    private val retryScheduler = Executors.newSingleThreadScheduledExecutor()
    private val uiHandler = Handler(Looper.getMainLooper())
    private var globalNetworkType = fetchConfiguration.globalNetworkType
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkGained()
    }

    @Volatile
    var isClosed: Boolean = false
        private set

    /** The finished downloads, one line each, so that they are still known after the process restarts. */
    private val completedFile = File(context.filesDir, "fetch-$namespace-completed.tsv")

    /**
     * Only finished downloads are read back here, so queued, paused or failed ones are gone after
     * a restart, unlike Fetch2, which keeps every download in its database.
     */
    init {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        if (completedFile.exists()) for (line in completedFile.readLines()) {
            val (id, url, file, group, total) = line.split('\t').takeIf { it.size == 5 } ?: continue
            downloads[id.toInt()] = DownloadInfo(id.toInt(), namespace, url, file, group.toInt(),
                status = Status.COMPLETED, downloaded = total.toLong(), total = total.toLong())
        }
    }

    private fun saveCompleted() = synchronized(lock) {
        completedFile.writeText(downloads.values.filter { it.status == Status.COMPLETED }
            .joinToString("") { "${it.id}\t${it.url}\t${it.file}\t${it.group}\t${it.total}\n" })
    }

    fun addListener(listener: FetchListener): Fetch = apply {
        throwExceptionIfClosed()
        listeners.add(listener)
    }

    fun removeListener(listener: FetchListener): Fetch = apply {
        throwExceptionIfClosed()
        listeners.remove(listener)
    }

    /** Adds [request] and queues it. A request already queued, running or completed (file present) is left as it is. */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch = apply {
        // The error callback func2 is never called in this stub, unlike Fetch2, which calls it
        // when the request cannot be enqueued.
        throwExceptionIfClosed()
        addRequest(request)
        if (func != null) uiHandler.post { func.call(request) }
        startQueued()
    }

    /** Adds and queues each request; [func] gets each request with Error.NONE. */
    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null): Fetch = apply {
        throwExceptionIfClosed()
        requests.forEach { addRequest(it) }
        if (func != null) uiHandler.post { func.call(requests.map { it to Error.NONE }) }
        startQueued()
    }

    fun getDownload(id: Int, func2: Func2<Download>): Fetch = apply {
        throwExceptionIfClosed()
        synchronized(lock) {
            dropCompletedWithoutFile()
            val download = downloads[id]?.copy()
            uiHandler.post { func2.call(download) }
        }
    }

    fun getFetchGroup(group: Int, func: Func<FetchGroup>): Fetch = apply {
        throwExceptionIfClosed()
        synchronized(lock) {
            dropCompletedWithoutFile()
            val fetchGroup = groupOf(group)
            uiHandler.post { func.call(fetchGroup) }
        }
    }

    fun setGlobalNetworkType(networkType: NetworkType): Fetch = apply {
        throwExceptionIfClosed()
        synchronized(lock) { globalNetworkType = networkType }
        startQueued()
    }

    fun pause(id: Int): Fetch = apply { pause(idsOf(id)) }
    fun resume(id: Int): Fetch = apply { resume(idsOf(id)) }
    fun cancel(id: Int): Fetch = apply { cancel(idsOf(id)) }
    fun retry(id: Int): Fetch = apply { retry(idsOf(id)) }
    fun delete(id: Int): Fetch = apply { delete(idsOf(id)) }

    fun pauseGroup(id: Int): Fetch = apply { pause(groupIdsOf(id)) }
    fun resumeGroup(id: Int): Fetch = apply { resume(groupIdsOf(id)) }
    fun cancelGroup(id: Int): Fetch = apply { cancel(groupIdsOf(id)) }

    /** Forgets every download of the group, keeping their files. */
    fun removeGroup(id: Int): Fetch = apply {
        throwExceptionIfClosed()
        for (downloadId in groupIdsOf(id)) {
            val info = synchronized(lock) { downloads.remove(downloadId) } ?: continue
            setStatus(info, Status.REMOVED, Event.REMOVED)
        }
    }

    /** Stops every running download (they can be enqueued again on another instance) and releases this instance. */
    fun close() {
        if (isClosed) return
        isClosed = true
        listeners.clear()
        connectivityManager.unregisterNetworkCallback(networkCallback)
        retryScheduler.shutdownNow()
        executor.shutdown()
        Impl.forget(this)
    }

    private fun throwExceptionIfClosed() {
        if (isClosed) throw FetchException("This fetch instance has been closed. Create a new instance.")
    }

    private fun idsOf(id: Int): List<Int> {
        throwExceptionIfClosed()
        return synchronized(lock) { if (downloads.containsKey(id)) listOf(id) else emptyList() }
    }

    private fun groupIdsOf(group: Int): List<Int> {
        throwExceptionIfClosed()
        return synchronized(lock) { downloads.values.filter { it.group == group }.map { it.id } }
    }

    private fun groupOf(group: Int): FetchGroup =
        FetchGroup(group, downloads.values.filter { it.group == group }.map { it.copy() })

    private fun addRequest(request: Request) {
        synchronized(lock) {
            val existing = downloads[request.id]
            if (existing != null) {
                val keep = existing.status == Status.QUEUED || existing.status == Status.DOWNLOADING ||
                        (existing.status == Status.COMPLETED && File(existing.file).exists())
                if (keep) return
                if (existing.status == Status.COMPLETED) existing.downloaded = 0L
                existing.group = request.groupId
                existing.tag = request.tag
                existing.networkType = request.networkType
                existing.error = Error.NONE
                retryCounts.remove(existing.id)
                setStatus(existing, Status.QUEUED, Event.RESUMED)
                return
            }
            val info = DownloadInfo(
                id = request.id, namespace = namespace, url = request.url, file = request.file,
                group = request.groupId, tag = request.tag, networkType = request.networkType
            )
            downloads[info.id] = info
            setStatus(info, Status.ADDED, Event.ADDED)
            setStatus(info, Status.QUEUED, null)
        }
    }

    private fun pause(ids: List<Int>) = change(ids, Status.PAUSED, setOf(Status.QUEUED, Status.DOWNLOADING), Event.PAUSED)

    private fun resume(ids: List<Int>) {
        change(ids, Status.QUEUED, setOf(Status.PAUSED), Event.RESUMED)
        startQueued()
    }

    private fun cancel(ids: List<Int>) =
        change(ids, Status.CANCELLED, setOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED, Status.FAILED), Event.CANCELLED)

    private fun retry(ids: List<Int>) {
        change(ids, Status.QUEUED, setOf(Status.FAILED, Status.CANCELLED), Event.RESUMED)
        startQueued()
    }

    private fun delete(ids: List<Int>) {
        for (id in ids) {
            val info = synchronized(lock) { downloads.remove(id) } ?: continue
            File(info.file).delete()
            setStatus(info, Status.DELETED, Event.DELETED)
        }
    }

    private fun change(ids: List<Int>, status: Status, from: Set<Status>, event: Event) {
        synchronized(lock) {
            for (id in ids) {
                val info = downloads[id] ?: continue
                if (info.status !in from) continue
                retryCounts.remove(id)
                setStatus(info, status, event)
            }
        }
    }

    private enum class Event { ADDED, RESUMED, PAUSED, CANCELLED, COMPLETED, REMOVED, DELETED }

    /** Sets the status and, for an [event], tells the listeners and group listeners on the main thread. */
    private fun setStatus(info: DownloadInfo, status: Status, event: Event?) {
        synchronized(lock) { info.status = status }
        if (fetchConfiguration.loggingEnabled) Log.d(TAG, "Download ${info.id} (${info.url}): $status")
        if (event == null) return
        saveCompleted()
        val d = info.copy()
        uiHandler.post { fetchConfiguration.notificationManager?.update(d, -1L, -1L) }
        post({ l, g ->
            val groupListener = l as? FetchGroupListener
            when (event) {
                Event.ADDED -> { l.onAdded(d); groupListener?.onAdded(d.group, d, g) }
                Event.RESUMED -> { l.onResumed(d); groupListener?.onResumed(d.group, d, g) }
                Event.PAUSED -> { l.onPaused(d); groupListener?.onPaused(d.group, d, g) }
                Event.CANCELLED -> { l.onCancelled(d); groupListener?.onCancelled(d.group, d, g) }
                Event.COMPLETED -> { l.onCompleted(d); groupListener?.onCompleted(d.group, d, g) }
                Event.REMOVED -> { l.onRemoved(d); groupListener?.onRemoved(d.group, d, g) }
                Event.DELETED -> { l.onDeleted(d); groupListener?.onDeleted(d.group, d, g) }
            }
        }, info.group)
    }

    private fun post(action: (FetchListener, FetchGroup) -> Unit, group: Int) {
        synchronized(lock) {
            val fetchGroup = groupOf(group)
            uiHandler.post { for (listener in listeners) action(listener, fetchGroup) }
        }
    }

    /** Completed downloads whose file is gone are forgotten, when file-exist checks are on. */
    private fun dropCompletedWithoutFile() {
        if (!fetchConfiguration.fileExistChecksEnabled) return
        downloads.values.removeAll { it.status == Status.COMPLETED && !File(it.file).exists() }
    }

    private fun networkAllows(requestType: NetworkType): Boolean {
        val type = if (globalNetworkType != NetworkType.GLOBAL_OFF) globalNetworkType else requestType
        @Suppress("DEPRECATION")
        val info = connectivityManager.activeNetworkInfo ?: return false
        @Suppress("DEPRECATION")
        return info.isConnected && (type != NetworkType.WIFI_ONLY || info.type == ConnectivityManager.TYPE_WIFI)
    }

    private fun onNetworkGained() {
        if (isClosed) return
        if (fetchConfiguration.retryOnNetworkGain) {
            val failed = synchronized(lock) {
                downloads.values.filter { it.status == Status.FAILED && it.error == Error.NO_NETWORK_CONNECTION }.map { it.id }
            }
            retry(failed)
        }
        startQueued()
    }

    /** Starts queued downloads, in the order they were added, while fewer than the limit run. */
    private fun startQueued() {
        if (isClosed) return
        synchronized(lock) {
            for (info in downloads.values) {
                if (running.size >= fetchConfiguration.concurrentLimit) break
                if (info.status != Status.QUEUED || info.id in running || info.id in retrying) continue
                if (!networkAllows(info.networkType)) {
                    if (waitingNetwork.add(info.id)) {
                        val snapshot = info.copy()
                        post({ l, g ->
                            l.onWaitingNetwork(snapshot)
                            if (l is FetchGroupListener) l.onWaitingNetwork(snapshot.group, snapshot, g)
                        }, info.group)
                    }
                    continue
                }
                waitingNetwork.remove(info.id)
                running.add(info.id)
                setStatus(info, Status.DOWNLOADING, null)
                executor.execute { download(info) }
            }
        }
    }

    private fun stillDownloading(info: DownloadInfo) = !isClosed && synchronized(lock) { info.status == Status.DOWNLOADING }

    private fun download(info: DownloadInfo) {
        var response: Downloader.Response? = null
        try {
            val file = File(info.file)
            file.parentFile?.mkdirs()
            val offset = if (info.downloaded > 0 && file.exists()) file.length() else 0L
            val headers = if (offset > 0) mapOf("Range" to "bytes=$offset-") else emptyMap()
            response = fetchConfiguration.httpDownloader.execute(Downloader.ServerRequest(info.id, info.url, headers, info.file))
            val body = response?.byteStream
            if (response == null || !response.isSuccessful || body == null) {
                fail(info, Error.REQUEST_NOT_SUCCESSFUL, null)
                return
            }
            val append = offset > 0 && response.code == 206
            synchronized(lock) {
                info.downloaded = if (append) offset else 0L
                info.total = if (response.contentLength >= 0) info.downloaded + response.contentLength else -1L
            }
            val started = info.copy()
            post({ l, g ->
                l.onStarted(started, listOf(block(started)), 1)
                if (l is FetchGroupListener) l.onStarted(started.group, started, listOf(block(started)), 1, g)
            }, info.group)
            val startTime = System.currentTimeMillis()
            val startBytes = info.downloaded
            var lastReport = startTime
            FileOutputStream(file, append).use { out ->
                val buffer = ByteArray(8192)
                while (true) {
                    if (!stillDownloading(info)) return
                    val read = body.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    synchronized(lock) { info.downloaded += read }
                    val now = System.currentTimeMillis()
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now
                        reportProgress(info, (info.downloaded - startBytes) * 1000 / (now - startTime).coerceAtLeast(1))
                    }
                }
            }
            synchronized(lock) {
                if (info.status != Status.DOWNLOADING) return
                if (info.total < 0) info.total = info.downloaded
                retryCounts.remove(info.id)
            }
            setStatus(info, Status.COMPLETED, Event.COMPLETED)
        } catch (e: IOException) {
            val retry = synchronized(lock) {
                val count = retryCounts[info.id] ?: 0
                (info.status == Status.DOWNLOADING && count < fetchConfiguration.maxAutoRetryAttempts).also {
                    if (it) retryCounts[info.id] = count + 1
                }
            }
            if (retry && !isClosed) {
                synchronized(lock) {
                    retrying.add(info.id)
                    info.status = Status.QUEUED
                }
                retryScheduler.schedule({
                    synchronized(lock) { retrying.remove(info.id) }
                    startQueued()
                }, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS)
            } else {
                fail(info, Error.NO_NETWORK_CONNECTION, e)
            }
        } finally {
            try {
                response?.close()
            } catch (ignored: IOException) {
            }
            synchronized(lock) { running.remove(info.id) }
            startQueued()
        }
    }

    private fun reportProgress(info: DownloadInfo, bytesPerSecond: Long) {
        val snapshot = info.copy()
        val eta = if (snapshot.total > 0 && bytesPerSecond > 0) (snapshot.total - snapshot.downloaded) * 1000 / bytesPerSecond else -1L
        uiHandler.post { fetchConfiguration.notificationManager?.update(snapshot, eta, bytesPerSecond) }
        post({ l, g ->
            l.onProgress(snapshot, eta, bytesPerSecond)
            l.onDownloadBlockUpdated(snapshot, block(snapshot), 1)
            if (l is FetchGroupListener) {
                l.onProgress(snapshot.group, snapshot, eta, bytesPerSecond, g)
                l.onDownloadBlockUpdated(snapshot.group, snapshot, block(snapshot), 1, g)
            }
        }, info.group)
    }

    private fun fail(info: DownloadInfo, error: Error, throwable: Throwable?) {
        synchronized(lock) {
            if (info.status != Status.DOWNLOADING) return
            info.error = error
            info.status = Status.FAILED
        }
        if (fetchConfiguration.loggingEnabled) Log.d(TAG, "Download ${info.id} (${info.url}) failed: $error", throwable)
        val snapshot = info.copy()
        uiHandler.post { fetchConfiguration.notificationManager?.update(snapshot, -1L, -1L) }
        post({ l, g ->
            l.onError(snapshot, error, throwable)
            if (l is FetchGroupListener) l.onError(snapshot.group, snapshot, error, throwable, g)
        }, info.group)
    }

    /**
     * This stub always reports one block covering the whole file, unlike Fetch2, which can split a
     * download into several blocks when it downloads in parallel.
     */
    private fun block(download: Download): DownloadBlock = object : DownloadBlock {
        override val downloadId = download.id
        override val blockPosition = 0
        override val startByte = 0L
        override val endByte = download.total
        override val downloadedBytes = download.downloaded
    }

    companion object Impl {
        private const val TAG = "Fetch"
        private const val PROGRESS_INTERVAL_MILLIS = 2000L
        private const val RETRY_DELAY_MILLIS = 5000L

        private var defaultConfiguration: FetchConfiguration? = null
        private var defaultInstance: Fetch? = null
        private val openInstances = HashMap<String, Fetch>()

        /** The configuration getDefaultInstance builds from; an open default instance is kept. */
        @Synchronized
        fun setDefaultInstanceConfiguration(fetchConfiguration: FetchConfiguration) {
            defaultConfiguration = fetchConfiguration
        }

        /** The shared instance, created (again, after a close) from the default configuration. */
        @Synchronized
        fun getDefaultInstance(): Fetch {
            val configuration = defaultConfiguration
                ?: throw FetchException("Global Fetch Configuration not set")
            val current = defaultInstance
            if (current != null && !current.isClosed) return current
            return Fetch(configuration).also {
                defaultInstance = it
                openInstances[it.namespace] = it
            }
        }

        /** The open instance of [namespace], for actions sent from notifications. */
        @Synchronized
        internal fun getOpenInstance(namespace: String?): Fetch? = openInstances[namespace]

        @Synchronized
        internal fun forget(fetch: Fetch) {
            if (openInstances[fetch.namespace] === fetch) openInstances.remove(fetch.namespace)
        }
    }
}
