/*
 * Image view that draws a filled circle in an animated color behind a PlayPauseDrawable and
 * switches between two states. animateToPlay and animateToPause each cancel any running
 * AnimatorSet, then play a 200 ms decelerating color fade through COLOR_PROPERTY together with the
 * drawable's own animator. onSizeChanged gives the drawable its bounds and stores the size used
 * for the circle. The constructor starts in the play state.
 */
package com.raltetra.bible.audiostream.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.fynsystem.amharic_bible.R;

public class PlayPauseView extends AppCompatImageView {
    private final int pauseColor;
    private final Paint paint = new Paint();
    private final PlayPauseDrawable drawable;
    private final int playColor;
    /**
     * Read from the first attribute of the PlayPause styleable, defaulting to true.
     */
    public boolean showCircle = true;
    private int color;
    /**
     * false after animateToPlay and true after animateToPause; it is handed to the drawable before
     * its animator is built.
     */
    private boolean playing;
    private AnimatorSet animatorSet;
    private int viewWidth;
    private int viewHeight;

    /**
     * Animatable background color of this view.
     */
    private static final Property<PlayPauseView, Integer> COLOR_PROPERTY =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {
                @Override
                public Integer get(PlayPauseView view) {
                    return view.getColor();
                }

                @Override
                public void set(PlayPauseView view, Integer value) {
                    view.setColor(value);
                }
            };

    /**
     * Accessor method used for {@link #COLOR_PROPERTY}. External classes should not call this
     * method, instead the animator's values should be used.
     */
    private int getColor() {
        return color;
    }

    /**
     * Sets the color for this view.
     */
    private void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this flag the view could skip onDraw, and the circle would not appear.
        setWillNotDraw(false);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        // Starting from black, the first animateToPlay fades from black to playColor.
        color = Color.parseColor("#000000");
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        drawable = new PlayPauseDrawable(context);
        // The callback lets the drawable's invalidations redraw this view; verifyDrawable below
        // must accept it for that to work.
        drawable.setCallback(this);

        playColor = Color.parseColor("#607D8B");
        pauseColor = Color.parseColor("#43A047");

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayPause);
        showCircle = a.getBoolean(0, showCircle);
        // The view starts in the play state, with its first color fade and drawable animation
        // already running.
        animateToPlay();
    }

    public void animateToPlay() {
        // Cancelling first stops two sets from driving the color and the drawable at the same
        // time.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();

        // With a single end value, the animator starts from the current color read through
        // COLOR_PROPERTY. ArgbEvaluator blends each channel separately, whereas stepping through
        // the packed int would pass through unrelated colors.
        final ObjectAnimator color = ObjectAnimator.ofInt(this, COLOR_PROPERTY, playColor);
        playing = false;
        color.setEvaluator(new ArgbEvaluator());

        drawable.setPlaying(playing);
        final Animator drawable = this.drawable.createAnimator();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(200);
        animatorSet.playTogether(color, drawable);
        animatorSet.start();
    }

    public void animateToPause() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();

        final ObjectAnimator color = ObjectAnimator.ofInt(this, COLOR_PROPERTY, pauseColor);
        playing = true;
        color.setEvaluator(new ArgbEvaluator());

        drawable.setPlaying(playing);
        final Animator drawable = this.drawable.createAnimator();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(200);
        animatorSet.playTogether(color, drawable);
        animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);

        // The circle fills the smaller dimension: a 120x80 view gets radius 40, centered at (60,
        // 40).
        float radius = Math.min(viewWidth, viewHeight) / 2f;
        if (showCircle)
            canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius, paint);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawable.setBounds(0, 0, w, h);

        viewWidth = w;
        viewHeight = h;

        // From API 21 the view is clipped to an oval that matches its own bounds.
        if (Build.VERSION.SDK_INT >= 21) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The view's own drawable must be reported as verified, or its invalidate and animation
        // callbacks would be ignored.
        return who == drawable || super.verifyDrawable(who);
    }
}
