/*
 * A LinearLayout that stores an ActionListener, through which a caller hears about applied text
 * styles and selected DrawingItems, plus an integer widget id. Both are plain values handed back
 * by their getters.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class ActionLayout extends LinearLayout {
    public String greeting = "Hello";
    protected ActionListener actionListener;
    /**
     * Stays -1 until setWidgetId is called.
     */
    private int widgetId = -1;

    public ActionLayout(Context context) {
        super(context);
    }

    /**
     * Converts dp to px. For example, 8 at density 2.0 gives 16, and
     * any fraction is truncated.
     */
    public static int dpToPx(float dp, Resources r) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns whatever was last passed to setOnActionListner, or null if nothing was.
     */
    public ActionListener getOnActionListner() {
        return actionListener;
    }

    public void setOnActionListner(ActionListener listener) {
        this.actionListener = listener;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public ActionLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context);
    }

    public Object[] getAnswer() {
        return null;
    }

    //region Nested type
    public interface ActionListener {


        /**
         * Its parameters match LayoutColumn.applyStyle and LayoutContainer.applyStyle, so a
         * handler can pass them straight on.
         */
        void onStyleApplied(FontStyleView.FontEntry font, boolean bold, boolean italic, boolean underline, boolean strikeThru, int color, Layout.Alignment alignment);

        void onItemSelected(DrawingItem drawingItem);
    }
    //endregion
}
