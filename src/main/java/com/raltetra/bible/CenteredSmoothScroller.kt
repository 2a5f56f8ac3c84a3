package com.raltetra.bible

import androidx.recyclerview.widget.LinearSmoothScroller
import app.bible.VerseTextUtils

class CenteredSmoothScroller(app: App) : LinearSmoothScroller(app) {

    private val offsetPx: Int

    init {
        offsetPx = VerseTextUtils.dpToPx(App.get().resources, 32.0f)
    }

    override fun calculateDtToFit(
        viewStart: Int,
        viewEnd: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
    ): Int {


        // Box end and snap preference are ignored, so the view's start lands offsetPx (32dp) below
        // the box start.
        val dtStart: Int = boxStart + offsetPx - viewStart
        return dtStart

    }

    override fun x(dx: Int): Int {
        // 3% of |dx|, truncated: dx 1000 gives 30.
        return Math.abs(dx * 0.03f).toInt()
    }

    override fun B(): Int = -1

}
