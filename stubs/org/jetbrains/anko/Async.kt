// Stand-in for Anko's async helpers (anko-commons, not served by any registry): only the members
// this app calls. doAsync runs its block on a background executor; uiThread runs on the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The receiver of a doAsync block; holds the object doAsync was called on without keeping it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private object BackgroundExecutor {
    val executor: ExecutorService =
        Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] on a background thread. A Throwable thrown by the task goes to [exceptionHandler],
 * or is printed when there is none; it never reaches the caller's thread.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (throwable: Throwable) {
            if (exceptionHandler != null) exceptionHandler(throwable) else throwable.printStackTrace()
        }
    }
}

/**
 * Runs [f] on the main thread with the object doAsync was called on: at once when already on the
 * main thread, otherwise posted to the main looper. Returns false (and runs nothing) when that
 * object has been garbage-collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        mainHandler.post { f(ref) }
    }
    return true
}
