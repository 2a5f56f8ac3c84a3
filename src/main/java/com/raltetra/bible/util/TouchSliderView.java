/*
 * Turns a one-finger drag into movement reports along one axis for a SliderListener: onPress on
 * down, onMove or onMoveHorizontal on each move depending on orientation, and onRelease on up or
 * cancel. Positions are the touch coordinate plus the view's screen location, so they stay
 * comparable even if the view itself moves while being dragged.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("AppCompatCustomView")
public class TouchSliderView extends View {
    float startPosition;

    int[] screenOffset = {0, 0};
    float lastPosition;
    SliderListener listener;
    public static final String TAG = TouchSliderView.class.getSimpleName();
    protected SliderOrientation orientation = SliderOrientation.vertical;

    public TouchSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refreshed on every event because the view's place on screen can change during a drag.
        getLocationOnScreen(screenOffset);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (orientation == SliderOrientation.vertical) {
                    // Both anchors reset, so the first move reports the same value for delta and
                    // drag distance.
                    startPosition = lastPosition = event.getY() + screenOffset[1];
                } else {
                    startPosition = lastPosition = event.getX() + screenOffset[0];
                }
                if (listener != null) listener.onPress();
                setPressed(true);
                // Returning true on down is what makes Android deliver the rest of the gesture to
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (orientation == SliderOrientation.vertical) {
                    // positions are taken in screen coordinates
                    float position = event.getY() + screenOffset[1];
                    if (listener != null)
                        listener.onMove(position - lastPosition, position - startPosition);
                    lastPosition = position;
                } else {
                    float position = event.getX() + screenOffset[0];
                    if (listener != null)
                        listener.onMoveHorizontal(position - lastPosition, position - startPosition);
                    lastPosition = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onRelease();
                setPressed(false);
                return true;
        }
        return false;
    }

    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    public void setOrientation(SliderOrientation orientation) {
        this.orientation = orientation;
    }

    public SliderOrientation getOrientation() {
        return orientation;
    }

    public interface SliderListener {
        void onMove(float delta, float dragDistance);

        void onPress();

        void onRelease();

        void onMoveHorizontal(float delta, float dragDistance);
    }

    public enum SliderOrientation {vertical, horizontal}
}
