// Stand-in for Fetch2's Downloader and HttpUrlConnectionDownloader (fetch2core, not served by any
// registry): the connection Fetch reads a file from. Only what Fetch and the app's configuration
// (FetchConfiguration.Builder.setHttpDownloader) need.
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

interface Downloader {
    /** Opens [request]; null when no connection could be made. */
    fun execute(request: ServerRequest): Response?

    /** [headers] carries "Range: bytes=N-" when Fetch resumes a partly written file. */
    class ServerRequest(val id: Int, val url: String, val headers: Map<String, String>, val file: String)

    /** [byteStream] is the body when [isSuccessful]; [contentLength] is -1 when the server gives none. */
    class Response(
        val code: Int,
        val isSuccessful: Boolean,
        val contentLength: Long,
        val byteStream: InputStream?,
        private val closeable: Closeable?
    ) : Closeable {
        override fun close() {
            byteStream?.close()
            closeable?.close()
        }
    }
}

/** The default downloader: one HttpURLConnection per request, following redirects. */
open class HttpUrlConnectionDownloader(
    private val connectTimeoutMillis: Int = 20_000,
    private val readTimeoutMillis: Int = 20_000
) : Downloader {

    override fun execute(request: Downloader.ServerRequest): Downloader.Response? {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.instanceFollowRedirects = true
        for ((name, value) in request.headers) connection.setRequestProperty(name, value)
        val code = connection.responseCode
        val successful = code in 200..299
        return Downloader.Response(
            code,
            successful,
            if (successful) connection.contentLengthLong else -1L,
            if (successful) connection.inputStream else null,
            Closeable { connection.disconnect() }
        )
    }
}
