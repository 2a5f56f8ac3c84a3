/*
 * Wraps the first connection failure as its cause and collects later failures as suppressed
 * exceptions on it, while also tracking the most recent failure separately.
 */
package net.soltezo

import java.io.IOException

class RouteException(private val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    private var lastConnectException: IOException = firstConnectException


    fun addConnectException(e: IOException) {
        // Later failures are attached to the first exception, which is also this exception's
        // cause.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException(): IOException {
        return firstConnectException
    }

    fun getLastConnectException(): IOException {
        return lastConnectException
    }


    }
