package com.raltetra.bible.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The reader's text area. Its gestures go to a [DragListener]: two fingers pinching change the font
 * size, two fingers sliding sideways step through chapters, one finger moving up or down reports its
 * direction (fullscreen) and one finger flung sideways swipes between the two Bibles of the split
 * view. Vertical one-finger moves are only watched, so the lists inside still scroll.
 */
class SwipeLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class DragMode { NONE, FONT_SIZE, CHAPTER }

    interface DragListener {
        /** [dragOffset] is the finger spread now over the spread at the start: 1.5 means 50% wider. */
        fun onFontScaleDrag(dragOffset: Float)
        /** [drag] is how far (px) the two fingers moved sideways since the gesture began. */
        fun onDragOffset(drag: Float)
        fun onDragRelease()
        fun onDragModeChanged(mode: DragMode)
        fun onDragCancel()
        fun onDragInit()
        /** Negative when one finger moves up, positive when it moves down. */
        fun onDragDirection(direction: Float)
        fun onSwipeLeft()
        fun onSwipeRight()
    }

    private var listener: DragListener? = null
    private var oneFingerEnabled = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
    private var mode = DragMode.NONE
    private var startSpan = 0f
    private var startX = 0f
    private var downX = 0f
    private var downY = 0f
    private var directionSent = false
    private var velocity: VelocityTracker? = null

    fun setListener(listener: DragListener?) {
        this.listener = listener
    }

    fun setOnefingerEnabled(enabled: Boolean) {
        oneFingerEnabled = enabled
    }

    private fun span(ev: MotionEvent): Float = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))

    private fun centreX(ev: MotionEvent): Float = (ev.getX(0) + ev.getX(1)) / 2

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; directionSent = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain()
            }
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount == 1 && oneFingerEnabled && mode == DragMode.NONE && !directionSent) {
                val dy = ev.y - downY
                if (abs(dy) > touchSlop * 2 && abs(dy) > abs(ev.x - downX)) {
                    directionSent = true
                    listener?.onDragDirection(dy)
                }
            }
            MotionEvent.ACTION_UP -> if (mode == DragMode.NONE && oneFingerEnabled) {
                velocity?.let { tracker ->
                    tracker.addMovement(ev)
                    tracker.computeCurrentVelocity(1000)
                    val vx = tracker.xVelocity
                    if (abs(vx) > minFling && abs(ev.x - downX) > abs(ev.y - downY) * 2) {
                        if (vx < 0) listener?.onSwipeLeft() else listener?.onSwipeRight()
                    }
                }
            }
        }
        velocity?.addMovement(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2) {
            startSpan = span(ev)
            startX = centreX(ev)
            mode = DragMode.NONE
            listener?.onDragInit()
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.pointerCount >= 2) return decideMode(ev)
        return mode != DragMode.NONE
    }

    /** Picks the two-finger mode once the fingers moved far enough: spreading, or sliding together. */
    private fun decideMode(ev: MotionEvent): Boolean {
        if (mode != DragMode.NONE) return true
        val spreadChange = abs(span(ev) - startSpan)
        val slide = abs(centreX(ev) - startX)
        if (spreadChange < touchSlop && slide < touchSlop) return false
        mode = if (spreadChange >= slide) DragMode.FONT_SIZE else DragMode.CHAPTER
        listener?.onDragModeChanged(mode)
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2 && mode == DragMode.NONE) {
                startSpan = span(ev); startX = centreX(ev)
                listener?.onDragInit()
            }
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount >= 2 && decideMode(ev)) {
                when (mode) {
                    DragMode.FONT_SIZE -> if (startSpan > 0f) listener?.onFontScaleDrag(span(ev) / startSpan)
                    DragMode.CHAPTER -> listener?.onDragOffset(centreX(ev) - startX)
                    DragMode.NONE -> {}
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> if (mode != DragMode.NONE) {
                mode = DragMode.NONE
                listener?.onDragRelease()
            }
            MotionEvent.ACTION_CANCEL -> if (mode != DragMode.NONE) {
                mode = DragMode.NONE
                listener?.onDragCancel()
            }
        }
        return true
    }
}
