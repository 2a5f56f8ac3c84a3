package com.raltetra.bible.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.raltetra.bible.App
import kotlin.math.abs

/**
 * The handle between the two Bibles of the split view: a [TouchSliderView] whose drag resizes the
 * split, showing the first Bible's name at its start, the second's at its end and a rotate mark in
 * the middle. A tap on one of the three parts reports a [HandleMode] to the [ButtonPressListener].
 */
class LabeledSplitHandleButton(context: Context, attrs: AttributeSet?) : TouchSliderView(context, attrs) {

    enum class HandleMode { rotate, start, end }

    /** Which Bible the reader swiped to: [ONE] the first, [TWO] the second. */
    enum class ButtonState { ONE, TWO }

    fun interface ButtonPressListener {
        fun onButtonPressed(mode: HandleMode?)
    }

    private var label1: String = ""
    private var label2: String = ""
    private var state = ButtonState.ONE
    private var buttonPressListener: ButtonPressListener? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    init {
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
        textPaint.textAlign = Paint.Align.CENTER
    }

    fun setLabel1(text: String?) { label1 = text ?: ""; invalidate() }

    fun setLabel2(text: String?) { label2 = text ?: ""; invalidate() }

    fun setButtonPressListener(listener: ButtonPressListener?) { buttonPressListener = listener }

    fun setState(state: ButtonState) {
        this.state = state
        invalidate()
    }

    fun getState(): ButtonState = state

    /** Takes the colours of the current skin. */
    fun updateColors() {
        textPaint.color = App.skin.textColor
        barPaint.color = App.skin.accentColorInt
        invalidate()
    }

    fun refreshLabels() {
        requestLayout()
        invalidate()
    }

    private fun isVertical() = orientation == SliderOrientation.vertical

    /** Start, middle or end third of the handle along its length. */
    private fun modeAt(x: Float, y: Float): HandleMode {
        val position = if (isVertical()) x / width.coerceAtLeast(1) else y / height.coerceAtLeast(1)
        return when {
            position < 1f / 3 -> HandleMode.start
            position > 2f / 3 -> HandleMode.end
            else -> HandleMode.rotate
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Screen positions: the handle itself follows the finger, so its own coordinates barely change.
            MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; moved = false }
            MotionEvent.ACTION_MOVE -> if (abs(event.rawX - downX) > touchSlop || abs(event.rawY - downY) > touchSlop) moved = true
            MotionEvent.ACTION_UP -> if (!moved) buttonPressListener?.onButtonPressed(modeAt(event.x, event.y))
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), barPaint)
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val normal = Typeface.DEFAULT
        if (isVertical()) {
            // Labels across a horizontal bar: first at the left, second at the right.
            val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2
            textPaint.typeface = if (state == ButtonState.ONE) bold else normal
            canvas.drawText(label1, width / 6f, baseline, textPaint)
            textPaint.typeface = normal
            canvas.drawText("\u21bb", width / 2f, baseline, textPaint)
            textPaint.typeface = if (state == ButtonState.TWO) bold else normal
            canvas.drawText(label2, width * 5f / 6f, baseline, textPaint)
        } else {
            // A vertical bar: labels written along it, first at the top, second at the bottom.
            for ((index, label) in listOf(label1, "\u21bb", label2).withIndex()) {
                textPaint.typeface = if ((index == 0 && state == ButtonState.ONE) || (index == 2 && state == ButtonState.TWO)) bold else normal
                canvas.save()
                canvas.rotate(-90f, width / 2f, height * (1 + 2 * index) / 6f)
                canvas.drawText(label, width / 2f, height * (1 + 2 * index) / 6f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
                canvas.restore()
            }
        }
    }
}
