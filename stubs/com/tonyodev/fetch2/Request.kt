// Stand-in for Fetch2's Request (fetch2, not served by any registry): one file to download from
// [url] into the local path [file]. Only the members this app uses.
package com.tonyodev.fetch2

class Request(val url: String, val file: String) {
    /** Derived from url and file, so the same request always gets the same download id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var groupId: Int = 0
    var tag: String? = null
    var networkType: NetworkType = NetworkType.ALL
}
