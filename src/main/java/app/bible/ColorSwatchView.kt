package app.bible

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.fynsystem.amharic_bible.R
import kotlin.math.min

/**
 * A compat view that allows a circle to be drawn using a color and a stroke color. The color can be
 * set to 0 for transparent color which will cause a "clear" drawable to be drawn inside the
 * circle. It also allows the stroke width to be changed if necessary.
 */
class ColorSwatchView : View {
    /**
     * 0 means transparent, so onDraw draws the clear icon instead of a fill. Assigning directly
     * skips the redraw that setColor triggers.
     */
    var mainColor = Color.RED
    var strokeColor = Color.parseColor("#a7000000")
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 3f
    var clear: Drawable? = null
    private var radius = 0f
    private var centerX = 0f
    private var centerY = 0f
    private val clearBounds = Rect()
    private var circle = true

    private fun initPaint() {
        paint.color = mainColor
        // Replaces the 3f default with 0.7dp in pixels; onDraw re-applies the width on every draw.
        strokeWidth = dpToPx(resources, 0.7f).toFloat()
        paint.strokeWidth = strokeWidth
        clear = ContextCompat.getDrawable(context, R.drawable.ic_action_clear)
        // SRC_ATOP tints the icon's opaque pixels black while keeping its alpha.
        clear?.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        // Do the configuration
        initPaint()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Draw the stroke border with given color
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        if (circle) {
            canvas?.drawCircle(centerX, centerY, radius, paint)
        } else {
            canvas?.drawRect(
                centerX - radius,
                centerY - radius,
                centerX - radius + radius * 2,
                centerY
                        - radius + radius * 2,
                paint
            )
        }
        // Paint the main circle if the main color is not clear "0"
        if (mainColor != 0) {
            // Fill it with the colour
            paint.style = Paint.Style.FILL
            paint.color = mainColor
            // Offset the radius to fill pixels between stroke and color area
            if (circle) {
                canvas?.drawCircle(centerX, centerY, radius - strokeWidth, paint)
            } else {
                canvas?.drawRect(
                    centerX - radius,
                    centerY - radius,
                    centerX - radius + radius * 2 + strokeWidth,
                    centerY
                            - radius + radius * 2 + strokeWidth,
                    paint
                )
            }
        } else {
            // Draw the clear icon
            clear?.let { icon ->
                icon.bounds = clearBounds
                // The bounds come from onSizeChanged and cover the whole view, not just the
                // circle.
                if (canvas != null) {
                    icon.draw(canvas)
                }
            }
        }
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the preferred size at it, anything else keeps
     * the preferred size. Example: preferred 102, AT_MOST 80 gives 80.
     */
    fun measureDimension(measureSpec: Int, preferred: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        return when (specMode) {
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.AT_MOST -> min(specSize, preferred)
            MeasureSpec.UNSPECIFIED -> preferred
            else -> preferred
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Desired size of 34dp on each side
        val desiredWidth: Int =
            measureDimension(widthMeasureSpec, dpToPx(resources, 34f))
        val paddedWidth =
            desiredWidth + dpToPx(resources, 4f) // add some padding
        val desiredHeight: Int =
            measureDimension(heightMeasureSpec, dpToPx(resources, 34f))
        val paddedHeight =
            desiredHeight + dpToPx(resources, 4f) // add some padding
        // Both sides use the smaller padded size, so the view is always square. Example: if dpToPx
        // gives 102 for 34dp and 12 for 4dp, an unconstrained view measures 114 by 114.
        val desiredSize = min(paddedWidth, paddedHeight)
        // Dividing by 2.1 rather than 2 leaves a small margin. Example: side 114, no padding,
        // stroke 2 gives (114 - 4) / 2.1, about 52.4.
        setMeasuredDimension(desiredSize, desiredSize)
        // Radius from the smaller padded side, leaving room for the stroke
        radius = (min(
            width - paddingRight * 2, height - paddingLeft * 2
        ) - strokeWidth * 2) / 2.1f
        centerX = width.toFloat() / 2
        centerY = height.toFloat() / 2
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            // Recompute the radius from the smaller padded side
            radius = min(width - paddingRight * 2, height - paddingLeft * 2) / 2.1f
            centerX = width.toFloat() / 2
            centerY = height.toFloat() / 2
        }
        // The clear icon's bounds follow every size change, whatever the check above decided.
        clearBounds.left = 0
        clearBounds.top = 0
        clearBounds.right = w
        clearBounds.bottom = h
    }

    /**
     * Does not invalidate, so the shape changes on the next draw.
     */
    fun setCircle(circle: Boolean) {
        this.circle = circle
    }

    /**
     * Changes the main color and redraws the view.
     *
     * Passing 0 makes the color transparent and draws the clear drawable inside it.
     */
    fun setColor(color: Int) {
        mainColor = color
        invalidate()
    }

    fun setStrokColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    /**
     * The value is in pixels and is used as the paint width as given.
     */
    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
        invalidate() // invalidate the view to draw the new stroke
    }
}
