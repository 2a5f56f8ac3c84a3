// Stand-in for Fetch2's Func and Func2 callbacks (fetch2core, not served by any registry): only the
// members this app calls.
package com.tonyodev.fetch2core

/** Receives the result of a Fetch call, on the main thread. */
fun interface Func<R> {
    fun call(result: R)
}

/** Like [Func], for results that may be absent (null). */
fun interface Func2<R> {
    fun call(result: R?)
}
