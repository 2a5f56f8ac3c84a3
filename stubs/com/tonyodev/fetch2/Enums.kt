// Stand-in for Fetch2's Status, NetworkType and Error enums (fetch2, not served by any registry):
// only the values this app and the Fetch stand-in use.
package com.tonyodev.fetch2

enum class Status {
    NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}

/**
 * The network a download may use. GLOBAL_OFF, set as a Fetch's global type, means "no global rule":
 * each request's own type applies.
 */
enum class NetworkType {
    GLOBAL_OFF, ALL, WIFI_ONLY
}

/** Why a download failed; NONE while it has not. */
enum class Error {
    NONE, UNKNOWN, NO_NETWORK_CONNECTION, REQUEST_NOT_SUCCESSFUL
}
