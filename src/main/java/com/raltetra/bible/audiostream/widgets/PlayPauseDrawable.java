/*
 * Draws a filled white icon as two four-corner polygons whose corners are blended between a play
 * triangle and two pause bars by progress, from 0 to 1. setPlaying only records which shape to
 * reach; createAnimator then builds an animator that moves progress through the PROGRESS property.
 * Each step invalidates the drawable, and draw rebuilds the path from the current progress. The
 * caller starts the returned animator.
 */
package com.raltetra.bible.audiostream.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * White play/pause icon for PlayPauseView: a triangle (play) that morphs into two bars (pause).
 * setPlaying chooses the shape to reach and createAnimator returns the animation that morphs to it.
 */
public class PlayPauseDrawable extends Drawable {

    /**
     * Lets ObjectAnimator read and write the private progress field; set calls invalidateSelf so
     * each animation frame is redrawn.
     */
    private static final Property<PlayPauseDrawable, Float> PROGRESS =
            new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(PlayPauseDrawable drawable) {
                    return drawable.progress;
                }

                @Override
                public void set(PlayPauseDrawable drawable, Float value) {
                    drawable.progress = value;
                    drawable.invalidateSelf();
                }
            };

    // Corners of the two halves in a unit box centred on 0, as x,y pairs: play triangle, pause bars.
    private static final float[] PLAY_LEFT = {-0.4f, -0.5f, 0.05f, -0.25f, 0.05f, 0.25f, -0.4f, 0.5f};
    /**
     * The tip (0.5, 0) appears twice, so this triangle has four corners to pair with the four
     * corners of the pause bar; together with PLAY_LEFT it forms one triangle whose tip is at the
     * right.
     */
    private static final float[] PLAY_RIGHT = {0.05f, -0.25f, 0.5f, 0f, 0.5f, 0f, 0.05f, 0.25f};
    private static final float[] PAUSE_LEFT = {-0.45f, -0.5f, -0.1f, -0.5f, -0.1f, 0.5f, -0.45f, 0.5f};
    private static final float[] PAUSE_RIGHT = {0.1f, -0.5f, 0.45f, -0.5f, 0.45f, 0.5f, 0.1f, 0.5f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** 0 draws the play triangle, 1 the pause bars. */
    private float progress;
    /**
     * Only createAnimator reads this; draw uses progress alone.
     */
    private boolean playing;

    public PlayPauseDrawable(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public Animator createAnimator() {
        // With one value the animation runs from the current progress, read through PROGRESS, to
        // the target: at progress 0.3 with playing true it runs 0.3 to 1.
        return ObjectAnimator.ofFloat(this, PROGRESS, playing ? 1f : 0f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The unit coordinates span -0.5 to 0.5, so the icon is 40% of the shorter side: bounds of
        // 100 by 60 give size 24, about 24 px across, centred.
        float size = Math.min(bounds.width(), bounds.height()) * 0.4f;
        // Clears the previous frame's contours; without it the shapes would pile up on each draw.
        path.rewind();
        addHalf(PLAY_LEFT, PAUSE_LEFT, bounds.exactCenterX(), bounds.exactCenterY(), size);
        addHalf(PLAY_RIGHT, PAUSE_RIGHT, bounds.exactCenterX(), bounds.exactCenterY(), size);
        canvas.drawPath(path, paint);
    }

    private void addHalf(float[] play, float[] pause, float cx, float cy, float size) {
        for (int i = 0; i < play.length; i += 2) {
            // Linear blend per corner: the first left corner at progress 0.5 has x = -0.4 + (-0.45
            // - -0.4) * 0.5 = -0.425, times size, plus the centre.
            float x = cx + size * (play[i] + (pause[i] - play[i]) * progress);
            float y = cy + size * (play[i + 1] + (pause[i + 1] - play[i + 1]) * progress);
            // Each half starts its own contour, and close joins its last corner back to its first.
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The icon leaves the rest of its bounds transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
