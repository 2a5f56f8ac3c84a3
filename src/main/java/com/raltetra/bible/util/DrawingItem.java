/*
 * Holds the settings of one text item to be drawn: its text, font and style flags, colors, shadow,
 * fill and geometry. LayoutColumn overwrites the geometry fields (originX, originY, width, height)
 * when it lays items out, and registers itself as listener so that a changed line count triggers
 * that layout. The class is Serializable, but bounds and listener are transient, so a restored
 * item comes back with neither and reports line count changes to no one until it is added to a
 * column again.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;

import com.fynsystem.amharic_bible.R;

import java.io.Serializable;

public class DrawingItem implements Serializable {
    public FontStyleView.FontEntry font = FontStyleView.FontEntry.defaultFont;
    public int rotation = 0;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public boolean strikeThru;
    public int width = 80;
    /**
     * Float, yet LayoutColumn only writes int-truncated values into it.
     */
    public float height = 60;
    public float originX = 20;
    public float originY = 50;
    public boolean locked = false;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * Share of the column's extent; LayoutColumn divides it by the sum taken over all its items.
     */
    public float weight = 1;
    public FillStyle fillStyle = null;
    public String text = "\u133d\u1211\u134d - Text";
    public int textColor = Color.WHITE;
    public int borderColor = Color.BLACK;
    public float strokeWidth = 0;
    public int shadowColor = Color.BLACK;
    public int shadowRadius = 2;
    public int shadowDy = 1;
    public int shadowDx = 1;
    public ShadowStyle shadow = null;
    public float fontSize = 13;
    public int patternRes = R.drawable.ic_action_delete_black;
    public float strokeSize = 0.04f;
    public float strokeRatio;
    public int[] gradientColors = null;
    public boolean useGradient = false;
    /** Rebuilt on every draw, so it is not saved with the item. */
    public transient RectF bounds;
    /**
     * Set by LayoutColumn.addItem; an item holds one listener, so adding it to a second column
     * redirects its notifications there.
     */
    transient ItemChangeListener listener;
    /**
     * Starts at 0. Because LayoutColumn multiplies weight by lineCount, an item left at 0 gets zero
     * width in a vertical column.
     */
    private int lineCount;

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int value) {
        if (lineCount != value) {
            // The value is stored before the listener runs, so getLineCount inside the callback
            // already returns it.
            lineCount = value;//Trigger only on change
            // In the shown code the listener is a LayoutColumn, which lays out every one of its
            // items again in response.
            if (listener != null)
                listener.onLineCountChanged(value, this);
        }

    }

    //region Nested type
    public enum FillStyle {
        PATTERN,
        EMBOSE,
        RAINBOW
    }


    public enum ShapeType {
        RECTANGLE,
        CIRCLE
    }


    /**
     * Radius and offset are stored in dp and converted to pixels only when asked for with a
     * Context.
     */
    public static class ShadowStyle implements Serializable {
        public ShapeType shape = ShapeType.RECTANGLE;
        private int color = Color.parseColor("#75000000");
        private float radius = 2;
        private float offset = 1;

        public ShadowStyle() {
        }

        public int getColor() {
            return color;
        }

        public float getRadius() {
            return radius;
        }

        /**
         * Without a Context the stored dp value comes back unconverted.
         */
        public float getRadiusInPx(Context context) {
            return (context == null) ? radius : DrawingView.dpToPx(radius, context.getResources());

        }

        public float getOffsetInPx(Context context) {
            return (context == null) ? offset : DrawingView.dpToPx(offset, context.getResources());
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public void setOffset(float offset) {
            this.offset = offset;
        }
    }

    public interface ItemChangeListener {
        void onLineCountChanged(int value, DrawingItem drawingItem);
    }
    //endregion
}
