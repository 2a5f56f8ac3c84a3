/*
 * Splits the container's extent among LayoutColumns by weight, pushing each column's size and
 * origin in through its setters, each of which makes the column lay out its items again. As in
 * LayoutColumn, itemWidth is the extent along y and itemHeight the one along x. findColumnAt
 * records the column that applyStyle later styles, so a hit test must come first.
 */
package com.raltetra.bible.util;

import android.graphics.RectF;
import android.text.Layout;

import java.util.ArrayList;
import java.util.List;

public class LayoutContainer {
    public int originX = 0;
    public int originY = 0;
    private LayoutContainerListener listener;
    private LayoutContainerDirection direction = LayoutContainerDirection.VERTICAL;
    private ArrayList<LayoutColumn> columns;
    private int itemWidth = 90;
    private int itemHeight = 80;
    private int selectedIndex = -1;
    private LayoutColumn selected;
    public RectF bounds;

    public LayoutContainer() {
        columns = new ArrayList<>();
    }

    private void layoutColumns() {

        // Weights 1 and 3 with itemWidth 90 in vertical mode give columns 22 and 67 after
        // truncation, at originY and originY + 22. All weights 0 give NaN, which the int cast
        // makes 0.
        float totalPercent = totalWeight(columns);

        int offset = (direction == LayoutContainerDirection.HORIZONTAL) ? originX : originY;
        for (int i = 0; i < columns.size(); i++) {
            if (direction == LayoutContainerDirection.VERTICAL) {


                // Each setter relayouts the column, so its items are laid out three times per
                // pass; originX is assigned before setOriginY so the last relayout already uses
                // it.
                columns.get(i).setItemHeight(itemHeight);
                columns.get(i).setItemWidth((int) ((columns.get(i).weight * 1f / totalPercent) * itemWidth));
                columns.get(i).originX = originX;
                columns.get(i).setOriginY(offset);

                offset += columns.get(i).getItemWidth();

            } else {

                columns.get(i).setItemHeight((int) ((columns.get(i).weight * 1f / totalPercent) * itemHeight));
                columns.get(i).setItemWidth(itemWidth);
                // Assigned before setOriginX for the same reason as originX above.
                columns.get(i).originY = originY;


                columns.get(i).setOriginX(offset);
                offset += columns.get(i).getItemHeight();

            }
        }
    }

    private float totalWeight(List<LayoutColumn> items) {
        if (items == null)
            return 0;
        float total = 0;
        for (int i = 0; i < items.size(); i++) {
            total += (items.get(i).weight);

        }
        return total;
    }


    private void notifyListener() {
        if (listener != null)
            listener.onContainerChanged(this);
    }

    private void relayout() {
        if (this.columns == null)
            return;
        this.layoutColumns();
        notifyListener();
    }

    public void addColumn(LayoutColumn column) {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(column);
        this.relayout();
    }


    public LayoutColumn getColumn(int index) {
        return columns.get(index);

    }

    public DrawingItem getFirstItem() {
        return columns != null && columns.size() > 0 && columns.get(0).size() > 0 ? columns.get(0).getItems().get(0) : null;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public RectF getBounds() {
        // x spans itemHeight and y spans itemWidth, as in layout; once built, later origin or size
        // changes leave it as it was.
        if (bounds == null)
            // Bounds are computed once on first request
            bounds = new RectF(originX, originY, originX + itemHeight, originY + itemWidth);
        return bounds;
    }

    /**
     * w and h are the parent's size; LayoutColumn.contains reads origins and sizes as percentages
     * of them, so originX 20 and itemHeight 50 in a 1000-wide parent cover x 200 to 700. The first
     * match wins and a miss clears the selection.
     */
    public LayoutColumn findColumnAt(float x, float y, int w, int h) {
        selected = null;
        selectedIndex = -1;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).contains(x, y, w, h)) {
                selected = columns.get(i);
                selectedIndex = i;
                break;
            }
        }
        return selected;

    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void refresh() {
        this.relayout();

    }

    /**
     * Reaches only the column picked by the last findColumnAt, and inside it the item picked by
     * that column's own indexAt.
     */
    public void applyStyle(FontStyleView.FontEntry font, boolean bold, boolean italic, boolean underline, boolean strikeThru, int color, Layout.Alignment alignment) {
        if (this.selected != null)
            this.selected.applyStyle(font, bold, italic, underline, strikeThru, color, alignment);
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

    public int getColumnCount() {

        return columns == null ? 0 : columns.size();
    }

    enum LayoutContainerDirection {VERTICAL, HORIZONTAL}

    public interface LayoutContainerListener {
        void onContainerChanged(LayoutContainer container);
    }
}
