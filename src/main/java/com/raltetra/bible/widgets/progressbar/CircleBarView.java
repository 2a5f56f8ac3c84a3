/*
 * A circular progress ring made of a faint filled disc, a background arc across sweepAngle, and a
 * progress arc whose sweep is progress/max of sweepAngle. All three are drawn from startAngle
 * inside square bounds fixed in onMeasure. While running, an endless linear animator turns
 * startAngle through a full circle every 1.5 s and redraws on each frame. Stopping cancels the
 * animator and restores the start angle read from the attributes. The setters invalidate only when
 * not running, since the spin already redraws each frame.
 */
package com.raltetra.bible.widgets.progressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.bible.core.BibleConverter;
import app.bible.VerseTextUtilsKt;

import com.fynsystem.amharic_bible.R;

public class CircleBarView extends View {
    float angleOffset = 0;
    private boolean running = true;
    private Paint progressPaint, backgroundPaint, fillPaint;
    private OnAnimationListener onAnimationListener;
    private RectF bounds;
    private float progress, progressSweep, max, startAngle, defaultStartAngle, sweepAngle, strokeWidth;
    private int progressBgColor, progressColor, defaultSize;
    private TextView textView;
    private ValueAnimator spinAnimator = null;
    private ValueAnimator altAnimator = null;

    public CircleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleBarView);
        // The default start of 270 degrees is the top of the circle, since Canvas angles run
        // clockwise from 3 o'clock.
        progressColor = a.getColor(R.styleable.CircleBarView_cbv_d_progressColor,
                ContextCompat.getColor(getContext(), R.color.colorAccent));
        progressBgColor = a.getColor(R.styleable.CircleBarView_cbv_b_progressBgColor, Color.parseColor("#37ffffff"));
        startAngle = a.getFloat(R.styleable.CircleBarView_cbv_f_startAngle, 270);
        defaultStartAngle = startAngle;
        sweepAngle = a.getFloat(R.styleable.CircleBarView_cbv_g_sweepAngle, 360);
        strokeWidth = a.getDimension(R.styleable.CircleBarView_cbv_a_strokeWidth, VerseTextUtilsKt.dpToPx(context.getResources(), 1.8f));
        running = a.getBoolean(R.styleable.CircleBarView_cbv_e_running, false);
        progress = a.getFloat(R.styleable.CircleBarView_cbv_c_progress, 0);
        a.recycle();

        // max must be set before setProgress, which divides by it; with a progress attribute of 25
        // and the default 360 sweep the arc becomes 90 degrees.
        max = 100;
        setProgress(progress);

        defaultSize = VerseTextUtilsKt.dpToPx(context.getResources(), 40);
        bounds = new RectF();

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        // The progress arc is 1.3 times as thick as the background track, so it covers the track's
        // edges where they overlap.
        progressPaint.setStrokeWidth(strokeWidth * 1.3f);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(progressBgColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The disc uses the background colour passed through withAlpha with 0.3.
        fillPaint.setColor(BibleConverter.withAlpha(progressBgColor,0.3f));

        spinAnimator = ValueAnimator.ofFloat(0f, 1f);
        spinAnimator.setDuration(1500);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.addUpdateListener(animation -> updateSpin(animation));

    }

    private void updateSpin(ValueAnimator animation) {
        // The animated value 0 to 1 maps to 0 to 360 degrees, so 0.25 gives 90; this overwrites
        // the configured start angle until setRunning(false) restores it.
        startAngle = 360f * (float)animation.getAnimatedValue();
        invalidate();
    }

    private int measureDimension(int dimension, int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the default at the limit (a 40dp default
        // under a 30dp limit gives 30dp), and any other mode uses the default.
        if (mode == MeasureSpec.EXACTLY) {//Must be this size
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) { //Can't be bigger than...
            result = Math.min(dimension, size);
        }
        else result = dimension;
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start spin
        if(null != spinAnimator && running) spinAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // cancel animation
        if(null != spinAnimator) spinAnimator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f,fillPaint);
        canvas.drawArc(bounds, startAngle, sweepAngle, false, backgroundPaint);
        canvas.drawArc(bounds, startAngle, progressSweep, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = measureDimension(defaultSize, heightMeasureSpec);
        int width = measureDimension(defaultSize, widthMeasureSpec);
        // The smaller side makes the view square so the arcs are circles. Bounds are inset by the
        // stroke width on each side, so a 100 px view with a 5 px stroke gets 5 to 95. If the side
        // is under twice the stroke, the bounds keep their previous value.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
        if (size >= 2 * strokeWidth)
            bounds.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.onAnimationListener = onAnimationListener;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // With sweep 360, max 100 and progress 40 the arc spans 144 degrees; setMax does not
        // recompute this, so set max before progress.
        progressSweep = sweepAngle * progress / max;
        if (!running) invalidate();
    }

    public void setProgressBgColor(int progressBgColor) {
        this.progressBgColor = progressBgColor;
        backgroundPaint.setColor(progressBgColor);
        if (!running) invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        if (!running) invalidate();
    }

    public void setRunning(boolean running) {
        // Returning on no change avoids restarting the animator from 0, which would make the ring
        // jump.
        if(this.running == running) return;
        this.running = running;


        if (running) {
            spinAnimator.start();
        }
        else {
            spinAnimator.cancel();
            // The angle is reset and redrawn here because the cancelled animator no longer
            // invalidates.
            startAngle = defaultStartAngle;
            invalidate();
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public interface OnAnimationListener {}
}
