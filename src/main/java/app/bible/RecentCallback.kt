/*
 * Callback fired when a recent item is chosen, with its position.
 */
package app.bible

import com.raltetra.bible.RecentData

interface RecentCallback {
    fun onRecentSelected(position: Int, data: RecentData?)
}
