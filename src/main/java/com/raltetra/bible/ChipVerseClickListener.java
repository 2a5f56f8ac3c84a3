/*
 * Forwards a click on a highlight chip to HighlightChipsLoader.Companion.onHighlightCloseClick,
 * passing the async context, the chip and its group, the verse with its highlight range, both text
 * views and the clicked view. It keeps no state beyond these references, so each chip needs its
 * own instance.
 */
package com.raltetra.bible;

import android.view.View;
import android.widget.TextView;

import app.bible.HighlightRange;
import org.jetbrains.anko.AnkoAsyncContext;
import com.raltetra.bible.widgets.MultiHighlightTextView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ChipVerseClickListener implements View.OnClickListener {
    public final AnkoAsyncContext<MainActivity> asyncContext;
    public final ChipGroup chipGroup;
    public final Chip chip;
    public final Verse verse;
    public final HighlightRange verseRange;
    public final MultiHighlightTextView highlightView;
    public final TextView textView;
    /**
     * Every reference is captured once here and, being final, is never reassigned; onClick passes
     * them on unchanged.
     */
    public ChipVerseClickListener(AnkoAsyncContext<MainActivity> asyncContext, ChipGroup chipGroup, Chip chip, Verse verse, HighlightRange verseRange, MultiHighlightTextView highlightView, TextView textView) {
        super();
        this.asyncContext = asyncContext;
        this.chipGroup = chipGroup;
        this.chip = chip;
        this.verse = verse;
        this.verseRange = verseRange;
        this.highlightView = highlightView;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        // Argument order follows onHighlightCloseClick: the async context, group and chip come
        // first, then the verse data and views.
        HighlightChipsLoader.Companion.onHighlightCloseClick(this.asyncContext, this.chipGroup, this.chip, this.verse, this.verseRange, this.highlightView, this.textView, view);
    }
}
