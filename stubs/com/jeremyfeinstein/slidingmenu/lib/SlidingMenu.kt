// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, which no
// registry serves): the members this app calls, written from its callers. A side menu on the left
// (menu) and one on the right (secondary menu) lie behind the content; the content slides aside to
// show one of them, by the calls below or by a horizontal drag from a screen edge.
package com.jeremyfeinstein.slidingmenu.lib

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import kotlin.math.abs

class SlidingMenu(context: Context) : FrameLayout(context) {

    fun interface OnOpenListener { fun onOpen() }
    fun interface OnClosedListener { fun onClosed() }

    private val menuFrame = FrameLayout(context)
    private val secondaryFrame = FrameLayout(context)
    private var content: View? = null
    private var mode = LEFT
    private var behindOffset = 0
    private var shadowWidth = 0
    private var shadow: Drawable? = null
    private var secondaryShadow: Drawable? = null
    private var fadeEnabled = false
    private var fadeDegree = 0f
    private var onOpenListener: OnOpenListener? = null
    private var secondaryOnOpenListener: OnOpenListener? = null
    private var onClosedListener: OnClosedListener? = null
    private val ignoredViews = ArrayList<View>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /** Whether the press began where a menu drag may start: a screen edge, or anywhere while a menu is open. */
    private var dragAllowed = false
    private val edgeMargin = 48 * resources.displayMetrics.density
    private var startOffset = 0f
    /** Where the content is: 0 shut, > 0 moved right (left menu shown), < 0 moved left. */
    private var offset = 0f

    init {
        addView(menuFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(secondaryFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        menuFrame.visibility = View.INVISIBLE
        secondaryFrame.visibility = View.INVISIBLE
        setWillNotDraw(false)
    }

    /** Moves the activity's content (or its whole window decor) into this view. */
    fun attachToActivity(activity: Activity, slideStyle: Int) {
        // Any slideStyle other than SLIDING_WINDOW takes the content view here. The SlidingMenu
        // library throws IllegalArgumentException for a value that is neither SLIDING_WINDOW nor
        // SLIDING_CONTENT.
        val root: ViewGroup = if (slideStyle == SLIDING_WINDOW) activity.window.decorView as ViewGroup
            else activity.findViewById(android.R.id.content)
        val child = root.getChildAt(0) ?: return
        root.removeView(child)
        setContent(child)
        root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setContent(view: View) {
        content?.let { removeView(it) }
        content = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Any value is stored without a check. The library's setMode throws IllegalStateException for
     * a mode other than LEFT, RIGHT or LEFT_RIGHT.
     */
    fun setMode(mode: Int) { this.mode = mode }

    fun setMenu(res: Int) = setMenu(LayoutInflater.from(context).inflate(res, menuFrame, false))

    fun setMenu(view: View) {
        menuFrame.removeAllViews()
        menuFrame.addView(view)
    }

    fun setSecondaryMenu(res: Int) = setSecondaryMenu(LayoutInflater.from(context).inflate(res, secondaryFrame, false))

    fun setSecondaryMenu(view: View) {
        secondaryFrame.removeAllViews()
        secondaryFrame.addView(view)
    }

    /** How much of the content stays in sight while a menu is open, from a dimension resource. */
    fun setBehindOffsetRes(res: Int) { behindOffset = resources.getDimensionPixelSize(res); requestLayout() }
    fun setShadowDrawable(res: Int) { shadow = ContextCompat.getDrawable(context, res) }
    fun setSecondaryShadowDrawable(res: Int) { secondaryShadow = ContextCompat.getDrawable(context, res) }
    fun setShadowWidthRes(res: Int) { shadowWidth = resources.getDimensionPixelSize(res) }
    fun setFadeEnabled(enabled: Boolean) { fadeEnabled = enabled }
    /**
     * Any degree is accepted here, unlike the library, which throws IllegalStateException for a
     * fade degree below 0 or above 1.
     */
    fun setFadeDegree(degree: Float) { fadeDegree = degree }
    fun setOnOpenListener(listener: OnOpenListener?) { onOpenListener = listener }
    fun setSecondaryOnOpenListner(listener: OnOpenListener?) { secondaryOnOpenListener = listener }
    fun setOnClosedListener(listener: OnClosedListener?) { onClosedListener = listener }

    /** A drag that starts on [view] scrolls that view and never moves the menu. */
    fun addIgnoredView(view: View?) { if (view != null) ignoredViews.add(view) }

    fun isMenuShowing(): Boolean = offset != 0f

    fun isSecondaryMenuShowing(): Boolean = offset < 0f

    fun showMenu() { if (mode != RIGHT) slideTo(menuWidth().toFloat()) }

    fun showSecondaryMenu() {
        when (mode) {
            LEFT_RIGHT -> slideTo(-menuWidth().toFloat())
            RIGHT -> slideTo(-menuWidth().toFloat())
        }
    }

    fun showContent() = slideTo(0f)

    /** Shuts an open menu, or opens the main one (the right one in RIGHT mode). */
    fun toggle() {
        if (isMenuShowing()) showContent() else if (mode == RIGHT) showSecondaryMenu() else showMenu()
    }

    private fun menuWidth(): Int = (width - behindOffset).coerceAtLeast(0)

    private fun slideTo(target: Float) {
        val wasOpen = offset
        val view = content
        if (view == null || width == 0) {
            setOffset(target)
            announce(wasOpen, target)
            return
        }
        view.animate().translationX(target).setDuration(250)
            .setUpdateListener { setOffset(view.translationX) }
            .withEndAction { setOffset(target); announce(wasOpen, target) }
            .start()
    }

    private fun announce(before: Float, after: Float) {
        if (after == 0f && before != 0f) onClosedListener?.onClosed()
        if (after > 0f && before <= 0f) onOpenListener?.onOpen()
        if (after < 0f && before >= 0f) secondaryOnOpenListener?.onOpen()
    }

    private fun setOffset(value: Float) {
        offset = value
        content?.translationX = value
        menuFrame.visibility = if (value > 0f) View.VISIBLE else View.INVISIBLE
        secondaryFrame.visibility = if (value < 0f) View.VISIBLE else View.INVISIBLE
        val w = menuWidth()
        if (fadeEnabled && w > 0) {
            val fade = fadeDegree * (1f - abs(value) / w)
            (if (value > 0f) menuFrame else secondaryFrame).alpha = 1f - fade
        }
        invalidate()
    }

    /** Each menu frame is measured at the width [onLayout] gives it, not the full width. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val frameWidth = MeasureSpec.makeMeasureSpec((measuredWidth - behindOffset).coerceAtLeast(0), MeasureSpec.EXACTLY)
        val frameHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        menuFrame.measure(frameWidth, frameHeight)
        secondaryFrame.measure(frameWidth, frameHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val w = menuWidth()
        menuFrame.layout(0, 0, w, bottom - top)
        secondaryFrame.layout(right - left - w, 0, right - left, bottom - top)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val view = content ?: return
        val x = view.translationX.toInt()
        if (x > 0) shadow?.let { it.setBounds(x - shadowWidth, 0, x, height); it.draw(canvas) }
        if (x < 0) secondaryShadow?.let { it.setBounds(width + x, 0, width + x + shadowWidth, height); it.draw(canvas) }
    }

    private fun isOnIgnoredView(ev: MotionEvent): Boolean {
        val rect = Rect()
        return ignoredViews.any { it.isShown && it.getGlobalVisibleRect(rect) && rect.contains(ev.rawX.toInt(), ev.rawY.toInt()) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; startOffset = offset
                dragging = false
                dragAllowed = !isOnIgnoredView(ev) && (offset != 0f || downX < edgeMargin || downX > width - edgeMargin)
                if (!dragAllowed) return false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (!dragging && dragAllowed && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) dragging = true
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val w = menuWidth().toFloat()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> return dragAllowed
            MotionEvent.ACTION_MOVE -> {
                val min = if (mode == LEFT) 0f else -w
                val max = if (mode == RIGHT) 0f else w
                setOffset((startOffset + ev.x - downX).coerceIn(min, max))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // The menu opens when dragged past half its width, and shuts otherwise.
                when {
                    offset > w / 2 -> slideTo(w)
                    offset < -w / 2 -> slideTo(-w)
                    else -> slideTo(0f)
                }
            }
        }
        return true
    }

    companion object {
        const val SLIDING_WINDOW = 0
        const val SLIDING_CONTENT = 1
        const val LEFT = 0
        const val RIGHT = 1
        const val LEFT_RIGHT = 2
        const val TOUCHMODE_MARGIN = 0
        const val TOUCHMODE_FULLSCREEN = 1
        const val TOUCHMODE_NONE = 2
    }
}
