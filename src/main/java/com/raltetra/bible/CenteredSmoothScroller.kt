/*
 * Smooth scroller that brings a target view's start to 32dp below the top of the scroll box,
 * taking time in proportion to the distance.
 */
package com.raltetra.bible

import androidx.recyclerview.widget.LinearSmoothScroller
import app.bible.dpToPx

class CenteredSmoothScroller(app: App) : LinearSmoothScroller(app) {

    private val offsetPx: Int

    init {
        offsetPx = dpToPx(App.instance.resources, 32.0f)
    }

    override fun calculateDtToFit(
        viewStart: Int,
        viewEnd: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
    ): Int {


        // Example: offset 64px, boxStart 0, viewStart 500 gives -436, which moves the view's start
        // to 64px.
        val dtStart: Int = boxStart + offsetPx - viewStart
        return dtStart

    }

    override fun calculateTimeForScrolling(dx: Int): Int {
        return Math.abs(dx * 0.03f).toInt()
    }

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

}
