/*
 * Per-line cache entry for HighlightDrawer: it holds the last computed box edges together with the
 * inputs they came from, and matches reports whether a new set of inputs equals those stored.
 */
package com.raltetra.bible;

class LineData {
    public float measuredWidth = -1;
    public int lastStart = -1;
    public int lastEnd = -1;
    public int lineNum = -1;
    public int startOffset = -1;
    public int endOffset = -1;
    public int left = -1;
    public int right = -1;
    public int top = 0;
    public int bottom = 0;
    public int lastLinesStart = -1;
    public int lastLinesEnd = -1;

    /**
     * A new entry never matches, because startOffset and endOffset start at -1; this forces the
     * first computation. measuredWidth only has to be nonzero, and its default of -1 passes.
     */
    public boolean matches(int lastStart, int lastEnd, int lineNum, int left, int right, int top, int bottom, int lastLinesStart, int lastLinesEnd) {
        boolean match = measuredWidth != 0 && this.lastEnd == lastEnd &&
                this.lastStart == lastStart &&
                this.lineNum == lineNum && startOffset != -1 && endOffset != -1 && this.left == left &&
                this.right == right && this.top == top && this.bottom == bottom &&
                this.lastLinesStart == lastLinesStart && this.lastLinesEnd == lastLinesEnd;
        return match;
    }

    @Override
    public String toString() {
        // HighlightDrawer writes this text to the debug log each time an entry is recomputed.
        return "LineData{" +
                "measuredWidth=" + measuredWidth +
                ", lastStart=" + lastStart +
                ", lastEnd=" + lastEnd +
                ", lineNum=" + lineNum +
                ", startOffset=" + startOffset +
                ", endOffset=" + endOffset +
                ", left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                ", lastLinesStart=" + lastLinesStart +
                ", lastLinesEnd=" + lastLinesEnd +
                '}';
    }
}
