/*
 * Declares callbacks for restoring or sharing a file, which may be null.
 */
package app.bible

import java.io.File

interface FileCallback {
    fun onRestore(file: File?)
    fun onShare(file: File?)
}
