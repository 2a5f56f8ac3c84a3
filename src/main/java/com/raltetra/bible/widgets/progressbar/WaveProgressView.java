/*
 * A round progress gauge drawn into an offscreen bitmap and then copied to the view. Each frame
 * draws a filled disc, the percentage text, two wave bands filled to a primary and a secondary
 * level, the text again in SCREEN mode, and a gradient ring border. An endless 2 s wave animator
 * moves the wave phase and posts redraws. A 4 s progress animator eases waveLevel and
 * secondaryLevel toward the targets given to setProgress. Waves use SRC_ATOP, so they only tint
 * pixels the disc and text have already painted, which keeps them inside the circle. onMeasure
 * must run before the first draw, because size fixes the bitmap and the path geometry.
 */
package com.raltetra.bible.widgets.progressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.bible.VerseTextUtilsKt;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;

public class WaveProgressView extends View {
    private TextView textView;
    private Paint waveDarkPaint, waveLightPaint, textPaint, borderPaint, fillPaint;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private int defaultSize, size, waveCount;
    private float waveShift, waveWidth, waveHeight, targetLevel, waveFraction, waveLevel, secondaryLevel = 0, secondaryTargetLevel = 0;
    private int waveDarkColor, waveLightColor;
    private float maxValue, secondaryValue, currentValue;

    private ValueAnimator waveAnimator, progressAnimator;
    private WaveOffsetProvider waveOffsetProvider;
    private Path wavePath;
    String percentText = "";
    Rect textBounds = new Rect();
    private Xfermode xfermode;
    private boolean drawSecondWave = true;

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveProgressView);
        // The defaults are a 50dp wave width and a 5dp wave height.
        waveWidth = a.getDimension(R.styleable.WaveProgressView_wpv_e_waveWidth, VerseTextUtilsKt.dpToPx(context.getResources(), 50));
        waveHeight = a.getDimension(R.styleable.WaveProgressView_wpv_d_waveHeight, VerseTextUtilsKt.dpToPx(context.getResources(), 5));
        waveDarkColor = a.getColor(R.styleable.WaveProgressView_wpv_c_waveDarkColor, getResources().getColor(R.color.md_light_blue_trans_darker));
        waveLightColor = a.getColor(R.styleable.WaveProgressView_wpv_a_waveLightColor, this.getResources().getColor(R.color.md_light_blue_trans));
        a.recycle();

        defaultSize = VerseTextUtilsKt.dpToPx(context.getResources(), 100);
        // waveCount is the number of wave periods, each two waveWidth long, needed to span the
        // width, rounded up; a 100dp default with the 50dp wave gives ceil(1.0) = 1.
        waveCount = (int) Math.ceil(Double.parseDouble(String.valueOf(defaultSize / waveWidth / 2)));
        waveShift = 0;

        wavePath = new Path();

        waveDarkPaint = new Paint();
        waveDarkPaint.setColor(waveDarkColor);
        waveDarkPaint.setAntiAlias(true);
        waveDarkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        waveLightPaint = new Paint();
        waveLightPaint.setColor(waveLightColor);
        waveLightPaint.setAntiAlias(true);
        waveLightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(VerseTextUtilsKt.dpToPx(getResources(), 20));
        textPaint.setFakeBoldText(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        textPaint.setXfermode(xfermode);
        textPaint.setColor(getResources().getColor(R.color.md_blue_700));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        // In the layout editor App.skin is not read, so the fill and border keep default paint
        // settings.
        if(!isInEditMode()) {
            fillPaint.setColor(getResources().getColor(App.skin.isLightTheme() ? R.color.md_grey_200 : R.color.md_grey_900));

            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(VerseTextUtilsKt.dpToPx(getResources(), 3));

            int color1 = ContextCompat.getColor(getContext(), App.skin.isLightTheme() ? R.color.md_grey_300 : R.color.md_grey_600);
            int color2 = ContextCompat.getColor(getContext(), App.skin.isLightTheme() ? R.color.md_grey_400 : R.color.md_grey_900);

            // The gradient is centred at the view's top-left with radius defaultSize, shading the
            // ring from color2 there toward color1, and CLAMP holds color1 beyond that radius.
            RadialGradient shader = new RadialGradient(0, 0, defaultSize, color2, color1, Shader.TileMode.CLAMP);
            borderPaint.setShadowLayer(2, 0.5f, 1.0f, Color.BLACK);
            borderPaint.setShader(shader);
        }

        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setDuration(4000);
        progressAnimator.addUpdateListener(animation -> updateLevels(animation));
        // Both levels and targets are 0 at this point, so this first run changes nothing visible
        // until setProgress restarts it.
        progressAnimator.start();

        waveAnimator = ValueAnimator.ofFloat(0, 1);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setRepeatMode(ValueAnimator.RESTART);
        waveAnimator.addUpdateListener(animation -> updateWave(animation));
        waveAnimator.setDuration(2000);
        if (!waveAnimator.isStarted()) {
            waveAnimator.start();
        }

        targetLevel = 0;
        currentValue = 0;
        maxValue = 100;
        setBackgroundResource(0);
    }

    private void updateLevels(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // Each update moves the level by the animated fraction of the gap that remains. From 0
        // toward 0.5, a value of 0.1 gives 0.05 and then a value of 0.2 gives 0.14. At the final
        // value 1 the level lands exactly on the target.
        waveLevel += (targetLevel - waveLevel) * value;
        secondaryLevel += (secondaryTargetLevel - secondaryLevel) * value;
    }

    private void updateWave(ValueAnimator animation) {
        waveFraction = (float) animation.getAnimatedValue();
        // The shift runs from 0 to waveCount whole periods (waveCount times 2 waveWidth); with
        // count 1 and width 50 px that is 0 to 100 px, so the restart lines up with the start.
        waveShift = waveFraction * waveCount * waveWidth * 2f;
        postInvalidate();
    }

    private int measureDimension(int dimension, int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(dimension, size);
        } else result = dimension;
        return result;
    }

    private void ensureBuffer() {
        if (buffer ==null)
            buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        bufferCanvas = new Canvas(buffer);
    }

    private Path getSecondWavePath() {
        float waveHeight = this.waveHeight;
        // When a provider is set, its offset for the current level replaces the default height,
        // except that a zero offset while the target is below full keeps the default height.
        if (waveOffsetProvider!=null)
            if (waveOffsetProvider.getWaveOffset(secondaryLevel, waveHeight) == 0 && targetLevel < 1) {
                waveHeight = this.waveHeight;
            } else {
                waveHeight = waveOffsetProvider.getWaveOffset(secondaryLevel, this.waveHeight);
            }

        wavePath.reset();

        // The fill line is measured up from the border: with size 200, level 0.25 and a 6 px
        // stroke, y = 200 × 0.75 − 6 = 144. The path drops to the bottom, crosses to the right,
        // rises to a point waveShift past the right edge, and draws its crests leftward from
        // there.
        wavePath.moveTo(0, size * (1 - secondaryLevel) - borderPaint.getStrokeWidth());
        wavePath.lineTo(0, size - borderPaint.getStrokeWidth());
        wavePath.lineTo(size, size - borderPaint.getStrokeWidth());
        wavePath.lineTo(size + waveShift, size * (1 - secondaryLevel) - borderPaint.getStrokeWidth());

        for (int i = 0; i < 2 * waveCount; i++) {
            // Each pair of quadratic curves draws one period two waveWidth wide, a trough and then
            // a crest. 2 × waveCount periods span at least twice the width, so the band still
            // reaches the left edge at full shift.
            wavePath.rQuadTo(-waveWidth / 2f, waveHeight, -waveWidth, 0);
            wavePath.rQuadTo(-waveWidth / 2f, -waveHeight, -waveWidth, 0);
        }

        wavePath.close();

        return wavePath;
    }

    private Path getWavePath() {
        float waveHeight = this.waveHeight;
        if (waveOffsetProvider != null)
            if (waveOffsetProvider.getWaveOffset(waveLevel, waveHeight) == 0 && targetLevel < 1) {
                waveHeight = this.waveHeight;
            } else {
                waveHeight = waveOffsetProvider.getWaveOffset(waveLevel, this.waveHeight);
            }

        wavePath.reset();

        // The primary wave mirrors the second one: it starts waveShift left of the view and runs
        // rightward, so the two waves drift in opposite directions.
        wavePath.moveTo(size, size * (1 - waveLevel) - borderPaint.getStrokeWidth());
        wavePath.lineTo(size, size - borderPaint.getStrokeWidth());
        wavePath.lineTo(0, size - borderPaint.getStrokeWidth());
        wavePath.lineTo(-waveShift, size * (1 - waveLevel) - borderPaint.getStrokeWidth());

        for (int i = 0; i < 2 * waveCount; i++) {
            wavePath.rQuadTo(waveWidth / 2, waveHeight, waveWidth, 0);
            wavePath.rQuadTo(waveWidth / 2, -waveHeight, waveWidth, 0);
        }

        wavePath.close();

        return wavePath;
    }

    public void setProgress(float progress, float secondaryProgress, int duration) {

        this.currentValue = progress;
        this.secondaryValue = secondaryProgress;
        // Levels are fractions of maxValue, so progress 40 fills 0.4 of the height. Restarting the
        // animator begins a new 4 s ease from wherever the levels are now.
        targetLevel = progress / maxValue;
        secondaryTargetLevel = secondaryProgress / maxValue;
        progressAnimator.cancel();
        progressAnimator.start();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(buffer == null || bufferCanvas == null)
            ensureBuffer();

        // The label shows the new value at once, as in "40.0%", while the waves are still catching
        // up.
        String percentText = String.format("%.1f%%", (currentValue/maxValue) * 100);
        this.percentText = percentText;
        textPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);

        // The bitmap is cleared each frame because the SRC_ATOP waves depend on exactly what has
        // been painted beneath them.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawCircle(size / 2, size / 2, (size / 2) - borderPaint.getStrokeWidth(), fillPaint);

        // The first text pass uses normal mode, so the waves tint the letters too; the SCREEN pass
        // after the waves blends the text back over them.
        textPaint.setXfermode(null);
        bufferCanvas.drawText(percentText, (size - textPaint.measureText(percentText)) / 2f,
                (size - textBounds.height() + textPaint.descent() - textPaint.ascent()) / 2, textPaint);

        // The band with the lower level is drawn last, so it lies on top of the taller band and
        // stays visible.
        if (waveLevel < secondaryLevel) {
            bufferCanvas.drawPath(getSecondWavePath(), waveDarkPaint);
            bufferCanvas.drawPath(getWavePath(), waveLightPaint);
        } else {
            bufferCanvas.drawPath(getWavePath(), waveLightPaint);
            bufferCanvas.drawPath(getSecondWavePath(), waveDarkPaint);
        }

        textPaint.setXfermode(xfermode);
        bufferCanvas.drawText(percentText, (size - textPaint.measureText(percentText)) / 2f,
                (size - textBounds.height() + textPaint.descent() - textPaint.ascent()) / 2, textPaint);

        // The ring's radius is inset by half its stroke so the stroke touches the view edge, while
        // the disc inset by a full stroke lies inside it.
        bufferCanvas.drawCircle(size / 2, size / 2, (size / 2) - borderPaint.getStrokeWidth() / 2, borderPaint);
        canvas.drawBitmap(buffer,0,0,null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This restarts the wave after a detach cancelled it; the check avoids restarting the run
        // begun in the constructor.
        if (!waveAnimator.isStarted()) {
            waveAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The wave repeats forever, so it is stopped while the view is off screen.
        waveAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureDimension(defaultSize, widthMeasureSpec);
        int height = measureDimension(defaultSize, heightMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        size = min;
        // The wave count is recomputed from the measured side; for example, 300 px with a 50 px
        // wave gives 3.
        waveCount = (int) Math.ceil(Double.parseDouble(String.valueOf(min / waveWidth / 2)));
    }

    public void setDrawSecondWave(boolean draw) {
        this.drawSecondWave = draw;
    }

    public void setOnAnimationListener(WaveOffsetProvider waveOffsetProvider) {
        this.waveOffsetProvider = waveOffsetProvider;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    /* inner class : WaveOffsetProvider */

    public interface WaveOffsetProvider {
        /**
         * Receives the current level as a fraction of full and the default wave height, and
         * returns the height to draw.
         */
        float getWaveOffset(float wavePosition, float height);
    }
}
