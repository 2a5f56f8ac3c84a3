package com.raltetra.bible.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.bible.core.BibleConverter;

import com.raltetra.bible.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An editable field that draws a rule under each text line and keeps adding rules down to the
 * bottom of the view.
 */
public class LinedEditText extends AppCompatEditText {
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLinePaint();
    }

    // Pattern for the "#" tag sequence
    // Looks for tag of the form: #something
    public static Pattern HASHTAG_PATTERN = Pattern.compile("#(\\w+)");

    // Single instance classes for line drawing
    private Rect  lineBounds = new Rect(); // stores the line bounds
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // paints the lines
    private int lineIndex;  // Used to hold the line idex
    private int lineY; // y position of the current line
    private Object lock = new Object();

    private void initLinePaint() {
        // Rules use the skin foreground color passed through withAlpha with 0.25, in a one-pixel
        // stroke.
        linePaint.setColor(BibleConverter.withAlpha(App.skin.getTextColor(),0.25f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        // TextChangedListener strips style spans as the user types.
        this.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)  {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)  {
                // Empty text has no spans to strip.
                if(0 == s.length()) return;
                removeStyleSpans(getText());
            }
        });
    }

    /**
     * Removes every StyleSpan over the whole text and leaves other span types in place. Input that
     * is not Spannable is left untouched.
     */
    public static void removeStyleSpans(CharSequence text)
    {
        if(!(text instanceof Spannable))
            return;
        Spannable spannable = (Spannable) text;
        for(StyleSpan span : spannable.getSpans(0, text.length(), StyleSpan.class))
            spannable.removeSpan(span);
    }

    /**
     * Styles every #tag (HASHTAG_PATTERN) in the text bold, in the skin's accent colour.
     */
    public static void formatLines(Spannable text)
    {
        Matcher matcher = HASHTAG_PATTERN.matcher(text);
        while(matcher.find()) {
            text.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(App.skin.getAccentColorInt()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Don't draw is canvas is undefined
        if(canvas == null) return;

        int lineHeight = this.getLineHeight();

        int w = getWidth(); // cache for during the draw
        int lineCount = this.getLineCount();
        // lineY and lineIndex are fields reused by every draw, so they are reset at the start of
        // each frame.
        lineY = getPaddingTop();
        lineIndex = 0;

        // Draw the lines
        while(lineY - getScrollY() < getHeight()){
            // Real lines take their rule from the layout bounds. Past the last line, rules
            // continue at lineHeight + 1 spacing. Example: last line bottom 200 and lineHeight 40
            // give rules at 201, 242, 283.
            if(lineIndex < lineCount) {
                getLineBounds(lineIndex, lineBounds);
                lineY = lineBounds.bottom + 1;
            } else {
                lineY += lineHeight+1;
            }
            lineIndex++;
            // Rules above the scrolled position are skipped, but the loop still advances past
            // them.
            if(lineY < getScrollY())
                continue;
            canvas.drawLine(
                    getPaddingLeft(),   // start x
                    lineY,              // start y
                    w - getPaddingRight(), // stop x
                    lineY,              // stop y
                    linePaint);         // paint settings
        }
        // The text is drawn after the rules so it sits on top of them.
        super.onDraw(canvas);
    }



}
