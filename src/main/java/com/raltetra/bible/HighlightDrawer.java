/*
 * Paints a highlight box behind one line at a time for the character range [rangeStart, rangeEnd]
 * of a TextView. A caller first sets the range with setRange, then calls drawHighlight for each
 * line the range touches. drawHighlight takes the line's horizontal edges from the TextView's
 * Layout and caches them per line number in a SparseArray of LineData, reusing them while
 * LineData.matches reports unchanged inputs. setRange clears that cache, and the paint's color is
 * swapped in and restored around each draw.
 */
package com.raltetra.bible;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import app.bible.VerseTextUtilsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HighlightDrawer {
    private float cornerRadius;
    public int rangeStart;
    public int rangeEnd;
    private int startLine;
    private int endLine;
    private ArrayList<Rect> highlightRects = new ArrayList<>();
    private SparseArray<LineData> lineDataCache = new SparseArray<>();
    private WeakReference<TextView> textViewRef;
    private boolean enabled = false;
    private int highlightColor;
    private int padding;
    private final int totalPadding;

    /**
     * The corner radius of 8dp and padding of 1dp set here are overwritten from the text size at
     * the start of every drawHighlight call, before any box is drawn.
     */
    public HighlightDrawer(int color) {
        this.highlightColor = color;
        cornerRadius = VerseTextUtilsKt.dpToPx(App.Companion.getInstance().getResources(), 8f);
        padding = (int) VerseTextUtilsKt.dpToPx(App.Companion.getInstance().getResources(), 1f);
        totalPadding = padding * 2;
    }

    /**
     * The float-coordinate drawRoundRect overload exists only from API 21, so older devices get
     * square corners.
     */
    private void drawBox(Canvas canvas, int left, int right, int top, int bottom, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(left, top, right, bottom, paint);
        }

    }

    public void setTextView(TextView textView) {
        textViewRef = new WeakReference<>(textView);
    }

    public void setRange(int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
        // Cached bounds were computed for the old range.
        lineDataCache.clear();
    }

    public void drawHighlight(Canvas canvas, TextView mTextView,
                              int x, int right, int top, int bottom, CharSequence text, int start, int end, int lineNum, Paint paint) {

        final int prevColor = paint.getColor();
        paint.setColor(highlightColor);
        // Corner and padding scale with the text size: a 30px text size gives a radius of 20 and a
        // padding of (int) 8.0 = 8.
        cornerRadius = paint.getTextSize() / 1.5f;
        padding = (int) (cornerRadius / 2.5f);
        final Layout layout = mTextView.getLayout();
        LineData lineData;
        // Entries are keyed by line number and survive between draws until setRange clears them.
        if (lineDataCache.get(lineNum) != null) {
            lineData = lineDataCache.get(lineNum);
        } else {
            lineData = new LineData();
            lineDataCache.put(lineNum, lineData);
        }
        int startOffset;
        int endOffSet;
        // With no layout yet, nothing is drawn, but the paint color is still restored below.
        if (layout != null) {
            // The lines holding the range's ends are recomputed on every call because reflow can
            // move them; they also form part of the cache key.
            startLine = layout.getLineForOffset(rangeStart);
            endLine = layout.getLineForOffset(rangeEnd);

            // Edges are recomputed only when the line's span, bounds or the range's start and end
            // lines differ from the cached values.
            if (!lineData.matches(start, end, lineNum, x, right, top, bottom, startLine, endLine)) {
                // On the range's first line the box starts at rangeStart; on later lines it starts
                // at the line's first character.
                if (lineNum == startLine) {
                    startOffset = (int) layout.getPrimaryHorizontal(rangeStart) + x;
                } else {
                    startOffset = (int) layout.getPrimaryHorizontal(start) + x;
                }
                lineData.startOffset = startOffset;
                // On the range's last line the box ends at rangeEnd; on earlier lines it ends at
                // the last character, end - 1.
                if (lineNum == endLine) {
                    endOffSet = (int) layout.getSecondaryHorizontal(rangeEnd) + x;
                } else {
                    endOffSet = (int) (layout.getSecondaryHorizontal(end - 1) + x);
                }
                // A line holding two characters or fewer, for example start 10 and end 12, gets a
                // box across the whole line from x to right.
                if (end - start <= 2) {
                    // very short span: cover the whole line width
                    endOffSet = right;
                    startOffset = x;
                    lineData.startOffset = startOffset;
                }
                // A zero-width result is widened to the right edge so a box is still visible.
                if (endOffSet == startOffset) {
                    endOffSet = right;
                }
                lineData.endOffset = endOffSet;
                lineData.lastStart = start;
                lineData.lastEnd = end;
                lineData.left = x;
                lineData.right = right;
                lineData.lineNum = lineNum;
                lineData.top = top;
                lineData.bottom = bottom;
                lineData.lastLinesStart = this.startLine;
                lineData.lastLinesEnd = this.endLine;

                Log.d("CustomSpan", lineData.toString());
            }
            int spanStartOffset = lineData.startOffset;
            int spanEndOffset = lineData.endOffset;

            // The box is widened by the padding on each side and inset 2px from the line's top and
            // bottom.
            drawBox(canvas, spanStartOffset - padding, spanEndOffset + padding, top + 2, bottom - 2, paint);
        }
        // The paint is shared with the text drawing, so its color must go back to what it was.
        paint.setColor(prevColor);
    }
}
