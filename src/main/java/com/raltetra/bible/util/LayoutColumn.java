package com.raltetra.bible.util;

import android.text.Layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions DrawingItems one after another along one axis, sizing each by its share of the summed
 * weights, and lays out again whenever an item's line count changes.
 */
public class LayoutColumn implements DrawingItem.ItemChangeListener {
    public int originX;
    public int originY;
    public float weight = 1;
    private LayoutColumnListener listener;
    private LayoutDirection direction = LayoutDirection.VERTICAL;
    private ArrayList<DrawingItem> items;
    private int itemWidth = 90;
    private int itemHeight = 80;
    private int selectedIndex = -1;

    /**
     * For example, percentOf(25, 400) returns 100.
     */
    public static float percentOf(float percent, float total) {
        return total * percent / 100;
    }

    private void layoutItems() {

        float weightSum = sumOfWeights(items);
        float totalPercent = totalWeight(items);

        int offset = (direction == LayoutDirection.HORIZONTAL) ? originX : originY;
        for (int i = 0; i < items.size(); i++) {
            final DrawingItem drawingItem = items.get(i);
            if (direction == LayoutDirection.VERTICAL) {


                // Each share is line count times weight over the sum of those products. Line counts 1 and 3
                // with weight 1 and itemWidth 90 give 22 and 67 after truncation. If every line count
                // is 0, the result is 0/0 = NaN, and the int cast turns it into 0. The column's
                // itemWidth is its vertical extent and itemHeight its horizontal one (as
                // DrawingView.drawItems reads them), while an item's width and height are
                // horizontal and vertical, so the share becomes the item's height.
                drawingItem.height = (int) ((drawingItem.getLineCount() * drawingItem.weight * 1f / totalPercent) * itemWidth);

                drawingItem.originY = offset;
                drawingItem.originX = originX;
                drawingItem.width = itemHeight;

                offset += drawingItem.height;

            } else {

                // Only weight is used here, not the line count. Weights 1 and 3 with itemHeight 80 give
                // heights 20 and 60.
                float height = (drawingItem.weight / weightSum) * itemHeight;
                drawingItem.height = (int) height;

                drawingItem.originX = offset;
                drawingItem.originY = originY;
                drawingItem.width = itemWidth;

                offset += drawingItem.height;

            }
        }
    }

    private float totalWeight(ArrayList<DrawingItem> items) {
        if (items == null)
            return 0;
        float total = 0;
        for (int i = 0; i < items.size(); i++) {
            DrawingItem drawingItem = items.get(i);

            total += (drawingItem.getLineCount() * drawingItem.weight);

        }
        return total;
    }

    private float sumOfWeights(List<DrawingItem> items) {
        if (items == null)
            return 0;
        float sum = 0;
        for (int i = 0; i < items.size(); i++)
            sum += items.get(i).weight;
        return sum;
    }

    private boolean isValidIndex(int index) {
        return items != null && index >= 0 && index < items.size();
    }

    @Override
    public void onLineCountChanged(int lineCount, DrawingItem drawingItem) {
        // Any line count change recomputes the geometry of every item.
        this.relayout();
    }

    public void addItem(DrawingItem drawingItem) {
        if (items == null)
            items = new ArrayList<>();
        items.add(drawingItem);
        drawingItem.listener = this;
        // The column lays out again after every single add.
        this.relayout();
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Finds the item whose bounds contain the given point.
     *
     * @return the index of that item, or -1 if there is none
     */
    public int indexAt(float x, float y) {
        // The selection is cleared before the search, so a miss leaves applyStyle with nothing to
        // change.
        selectedIndex = -1;
        DrawingItem item;
        for (int i = 0; items != null && i < items.size(); i++) {
            item = items.get(i);
            if (item.bounds.contains(x, y)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    public DrawingItem getItem(int index) {
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public ArrayList<DrawingItem> getItems() {
        return items;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Origin and sizes are read as percentages of the parent size. For example, originX 10 in a
     * parent 500 wide maps to 50.
     */
    public boolean contains(float x, float y, int parentWidth, int parentHeight) {
        return (x >= percentOf(originX, parentWidth) && x <= percentOf(originX + itemHeight, parentWidth)
                &&
                (y >= percentOf(originY, parentHeight) && y <= percentOf(originY + itemWidth, parentHeight)));

    }

    /**
     * Only restyles the item found by the last indexAt call. A null alignment keeps the item's
     * current alignment.
     */
    public void applyStyle(FontStyleView.FontEntry font, boolean bold, boolean italic, boolean underline, boolean strikeThru, int color, Layout.Alignment alignment) {
        if (isValidIndex(selectedIndex)) {
            DrawingItem item = items.get(selectedIndex);
            item.font = font;
            item.bold = bold;
            item.italic = italic;
            item.underline = underline;
            item.strikeThru = strikeThru;
            item.textColor = color;
            if (alignment != null)
                item.alignment = alignment;
        }
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        this.relayout();
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        this.relayout();
    }

    public void setOriginX(int originX) {
        this.originX = originX;
        this.relayout();
    }

    public void setOriginY(int originY) {
        this.originY = originY;
        this.relayout();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public void relayout() {
        // With no items there is no layout, and the listener is not notified.
        if (this.items == null)
            return;
        this.layoutItems();
        if (listener != null)
            listener.onLayoutChanged(this);
    }

    //region Nested type
    public enum LayoutDirection {VERTICAL, HORIZONTAL}

    public interface LayoutColumnListener {
        void onLayoutChanged(LayoutColumn column);
    }

    //endregion

}
