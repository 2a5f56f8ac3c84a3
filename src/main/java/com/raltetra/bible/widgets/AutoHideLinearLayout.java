/*
 * A LinearLayout that fades itself out and then goes GONE five seconds after it is attached, made
 * visible or touched. Each of these events calls scheduleHide. scheduleHide cancels any pending
 * hide and posts a new one only while the view is VISIBLE, so the timer restarts instead of
 * stacking. The fade takes 500 ms. When it ends, the view is set GONE and its alpha is put back to
 * 1, so the next show is fully opaque.
 */
package com.raltetra.bible.widgets;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AutoHideLinearLayout extends LinearLayout {

    public AutoHideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            AutoHideLinearLayout.this
                    .animate()
                    .alpha(0f)
                    .setDuration(500L)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // This call passes through the overridden setVisibility, whose
                            // scheduleHide only removes the callback, because the view is no
                            // longer VISIBLE.
                            AutoHideLinearLayout.this.setVisibility(GONE);
                            AutoHideLinearLayout.this.setAlpha(1f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    };

    private void scheduleHide() {
        // Removing first keeps at most one hide pending, so repeated touches push the deadline out
        // rather than queueing several fades.
        removeCallbacks(hideRunnable);
        if (getVisibility() == View.VISIBLE) {
            postDelayed(hideRunnable, 5000L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleHide();
    }

    // Any touch restarts the hide timer.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        scheduleHide();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        scheduleHide();
    }


}
