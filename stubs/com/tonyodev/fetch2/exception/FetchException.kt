// Stand-in for Fetch2's FetchException (fetch2, not served by any registry): thrown by a Fetch that
// has been closed.
package com.tonyodev.fetch2.exception

open class FetchException(message: String) : RuntimeException(message)
