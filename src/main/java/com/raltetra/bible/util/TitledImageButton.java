/*
 * Draws an optional caption over the bottom of an image button, centred across its width in bold
 * white with a black shadow. The paint is set up once in the constructor, and setTitle only swaps
 * the text and redraws.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button with a caption drawn across its bottom edge, used by FontStyleView for the
 * STROKE and COLOR swatches.
 */
public class TitledImageButton extends AppCompatImageButton {
    private CharSequence title;
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TitledImageButton(Context context) {
        super(context);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(DrawingView.dpToPx(9, getResources()));
        titlePaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (title != null) {
            // Align.CENTER makes x the middle of the text, and raising the baseline by the descent
            // and the bottom padding keeps descenders above the padding edge.
            canvas.drawText(title.toString(), getWidth() / 2f, getHeight() - titlePaint.descent() - getPaddingBottom(), titlePaint);
        }
    }
}
