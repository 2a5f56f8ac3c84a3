/*
 * Abstract CoordinatorLayout behavior that accepts only vertical nested scrolls and turns them
 * into three hooks for subclasses: pre-scroll, scroll and fling. It keeps two running totals, one
 * for the dy offered before the target scrolls and one for the dy the target could not consume.
 * Each total is reset to zero when dy changes sign, which also records the new direction. Flings
 * set the shared direction from the sign of the velocity.
 */
package com.raltetra.bible;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Pre-scroll dy summed since the last reversal.
     */
    private int totalDy = 0;
    private int totalUnconsumedDy = 0;
    /**
     * 1 for positive dy, -1 for negative; it stays 0 until the first reversal or fling, because a
     * scroll that starts from a zero total does not set it.
     */
    private int scrollDirection = 0;
    private int unconsumedDirection = 0;

    public VerticalScrollingBehavior() {
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    abstract protected boolean onVerticalFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                               float velocityY, int scrollDirection);

    abstract public void onVerticalScroll(CoordinatorLayout coordinatorLayout, V child, int scrollDirection,
                                          int dyConsumed, int dyTotalScrolled);

    abstract public void onVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                                             int[] consumed, int scrollDirection);

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY,
                     boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // Zero velocity counts as -1. This writes the same field that onNestedPreScroll uses, so a
        // fling changes the direction its next pre-scroll reports.
        scrollDirection = velocityY > 0 ? 1 : -1;
        return onVerticalFling(coordinatorLayout, child, target, velocityX, velocityY, scrollDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Example: totalDy 0, then dy 5 leaves the direction at 0 with totalDy 5; a following dy
        // of -3 resets the total, sets the direction to -1 and leaves totalDy at -3.
        if (dy > 0 && totalDy < 0) {
            totalDy = 0;
            scrollDirection = 1;
        } else if (dy < 0 && totalDy > 0) {
            totalDy = 0;
            scrollDirection = -1;
        }
        totalDy += dy;
        onVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, scrollDirection);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed,
                  int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Same reversal logic as the pre-scroll, but applied to the unconsumed dy, kept in
        // separate fields.
        if (dyUnconsumed > 0 && totalUnconsumedDy < 0) {
            totalUnconsumedDy = 0;
            unconsumedDirection = 1;
        } else if (dyUnconsumed < 0 && totalUnconsumedDy > 0) {
            totalUnconsumedDy = 0;
            unconsumedDirection = -1;
        }
        totalUnconsumedDy += dyUnconsumed;
        // dyConsumed is passed as received, while dyTotalScrolled is the accumulated unconsumed
        // total since the last reversal.
        onVerticalScroll(coordinatorLayout, child, unconsumedDirection, dyConsumed, totalUnconsumedDy);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
        // Declining horizontal-only scrolls means none of the nested-scroll callbacks below run
        // for them.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout coordinatorLayout, V child) {
        return super.onSaveInstanceState(coordinatorLayout, child);
    }

}
