/*
 * Paints HighlightDrawer backgrounds behind SpannableStringBuilder text and then draws the text
 * over them. setText and requestLayout collect the HighlightDrawer spans into a cached array and
 * give each span this view and its start and end offsets. onDraw fills that cache lazily if it is
 * still null. Drawing walks the layout line by line, tracking each line's pixel top and bottom and
 * its character start and end, and asks every span that overlaps a line to draw its part.
 */
package com.raltetra.bible.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.raltetra.bible.HighlightDrawer;

@SuppressLint("AppCompatCustomView")
public class MultiHighlightTextView extends AppCompatTextView {
    private HighlightDrawer[] highlightSpans;

    public MultiHighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if(highlightSpans == null && getText() instanceof  SpannableStringBuilder)
            {
                SpannableStringBuilder text = (SpannableStringBuilder) getText();
                highlightSpans = text.getSpans(0, text.length() - 1, HighlightDrawer.class);
                for (HighlightDrawer highlightSpan : highlightSpans) {
                    highlightSpan.setTextView(this);
                    highlightSpan.setRange(text.getSpanStart(highlightSpan), text.getSpanEnd(highlightSpan));
                }
            }
        } catch (ClassCastException ex){
            ex.printStackTrace();
        }

        if(highlightSpans != null) {
            // delegate
            Layout layout = getLayout();
            // Without a layout there are no line offsets to walk, so only the text is drawn.
            if(layout==null){
                super.onDraw(canvas);
                return;
            }
            // Each line's bottom is the next line's top plus the top padding, and it becomes the
            // following top, so the line bands tile without gaps; horizontally a band runs from
            // the left padding to the layout width.
            int top = layout.getLineTop(0);
            top += getPaddingTop();
            int start = layout.getLineStart(0);
            int left = getPaddingLeft();
            int right = layout.getWidth();

            for (int lineIndex =0;lineIndex<layout.getLineCount();lineIndex++){
                int bottom = layout.getLineTop(lineIndex+1);
                bottom += getPaddingTop();
                int end = layout.getLineStart(lineIndex+1);
                for(HighlightDrawer span : highlightSpans) {
                    // A span overlaps the line when it starts before the line's end and ends after
                    // its start. For example, a span at 10 to 15 is drawn on a line covering 0 to
                    // 12, but not on a line starting at 15.
                    if(span.rangeStart < end && span.rangeEnd > start)
                        span.drawHighlight(canvas, this, left, right, top, bottom, getText(), start, end, lineIndex, getPaint());
                }
                top = bottom;
                start = end;
            }
        }

        // Calling super last paints the text on top of the highlights.
        super.onDraw(canvas);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        try {
            if(getText() instanceof SpannableStringBuilder) {
                SpannableStringBuilder text = (SpannableStringBuilder) getText();
                highlightSpans = text.getSpans(0, text.length() - 1, HighlightDrawer.class);
                for (HighlightDrawer highlightSpan : highlightSpans) {
                    highlightSpan.setTextView(this);
                    highlightSpan.setRange(text.getSpanStart(highlightSpan), text.getSpanEnd(highlightSpan));
                }
            }
        } catch (ClassCastException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // The fallback setText(String) re-enters this override with a String, which clears
        // highlightSpans; the code below then runs again for the original text.
        try {
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException ex){
            // fall back to plain text
            setText(text.toString());
        }

        try {
            // Ranges come from the text passed in. If that text is not a SpannableStringBuilder,
            // it has no highlights, so the earlier ones are dropped.
            if(text!= null && text instanceof SpannableStringBuilder) {
                SpannableStringBuilder spannable = (SpannableStringBuilder)text;
                highlightSpans = spannable.getSpans(0, spannable.length() - 1, HighlightDrawer.class);
                for (HighlightDrawer highlightSpan : highlightSpans) {
                    highlightSpan.setTextView(this);
                    highlightSpan.setRange(spannable.getSpanStart(highlightSpan), spannable.getSpanEnd(highlightSpan));
                }
            } else {
                highlightSpans = null;
            }
        } catch (ClassCastException ex){
            ex.printStackTrace();
        }

    }


}
