package com.raltetra.bible.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The reader's text area. Its gestures go to a [DragListener]: one finger dragged sideways steps
 * through chapters ([DragMode.CHAPTER]), two fingers pinching change the font size
 * ([DragMode.FONT_SIZE]), two fingers slid sideways swipe between the two Bibles of the split view
 * ([DragMode.SWIPE]) and one finger moving up or down reports its direction (fullscreen). Vertical
 * one-finger moves are only watched, so the lists inside still scroll.
 */
class SwipeLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class DragMode { NONE, CHAPTER, FONT_SIZE, SWIPE }

    interface DragListener {
        /** [dragOffset] is the finger spread now over the spread at the start: 1.5 means 50% wider. */
        fun onFontScaleDrag(dragOffset: Float)
        /** [drag] is how far (px) the finger moved sideways since it went down. */
        fun onDragOffset(drag: Float)
        fun onDragRelease()
        fun onDragModeChanged(mode: DragMode)
        fun onDragCancel()
        fun onDragInit()
        /** The first vertical move of a one-finger gesture: negative up, positive down. */
        fun onDragDirection(direction: Float)
        fun onSwipeLeft()
        fun onSwipeRight()
    }

    private var listener: DragListener? = null
    private var oneFingerEnabled = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var mode = DragMode.NONE
    private var twoFingers = false
    private var startSpan = 0f
    private var startX = 0f
    private var lastX = 0f
    private var downX = 0f
    private var downY = 0f
    private var directionSent = false

    fun setListener(listener: DragListener?) {
        this.listener = listener
    }

    fun setOnefingerEnabled(enabled: Boolean) {
        oneFingerEnabled = enabled
    }

    private fun span(ev: MotionEvent): Float = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))

    private fun centreX(ev: MotionEvent): Float = (ev.getX(0) + ev.getX(1)) / 2

    private fun changeMode(newMode: DragMode) {
        mode = newMode
        listener?.onDragModeChanged(newMode)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                directionSent = false; twoFingers = false; changeMode(DragMode.NONE)
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2 && mode == DragMode.NONE) {
                twoFingers = true
                startSpan = span(ev); startX = centreX(ev); lastX = startX
            }
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount == 1 && oneFingerEnabled && !twoFingers && mode == DragMode.NONE && !directionSent) {
                val dy = ev.y - downY
                if (abs(dy) > touchSlop * 2 && abs(dy) > abs(ev.x - downX)) {
                    directionSent = true
                    listener?.onDragDirection(dy)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            if (ev.pointerCount >= 2) return decideTwoFingerMode(ev)
            if (mode == DragMode.NONE && oneFingerEnabled && !twoFingers && !directionSent) {
                val dx = ev.x - downX
                if (abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY) * 2) {
                    changeMode(DragMode.CHAPTER)
                    listener?.onDragInit()
                }
            }
        }
        return mode != DragMode.NONE
    }

    /** Picks the two-finger mode once the fingers moved far enough: spreading, or sliding together. */
    private fun decideTwoFingerMode(ev: MotionEvent): Boolean {
        if (mode != DragMode.NONE) return true
        val spreadChange = abs(span(ev) - startSpan)
        val slide = abs(centreX(ev) - startX)
        if (spreadChange < touchSlop && slide < touchSlop) return false
        changeMode(if (spreadChange >= slide) DragMode.FONT_SIZE else DragMode.SWIPE)
        listener?.onDragInit()
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> when (mode) {
                DragMode.CHAPTER -> listener?.onDragOffset(ev.x - downX)
                DragMode.FONT_SIZE -> if (ev.pointerCount >= 2 && startSpan > 0f) listener?.onFontScaleDrag(span(ev) / startSpan)
                DragMode.SWIPE -> if (ev.pointerCount >= 2) lastX = centreX(ev)
                DragMode.NONE -> if (ev.pointerCount >= 2) decideTwoFingerMode(ev)
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> if (mode != DragMode.NONE) {
                if (mode == DragMode.SWIPE) {
                    if (lastX < startX) listener?.onSwipeLeft() else listener?.onSwipeRight()
                }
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
