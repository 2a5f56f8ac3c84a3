/*
 * Forwards a click to HighlightChipsLoader.Companion.onHighlightRemoveClick with the verse, its
 * highlight range, async context, chip group, chip, both text views and the clicked view. It holds
 * only these final references, which are set once in the constructor.
 */
package com.raltetra.bible;

import android.view.View;
import android.widget.TextView;

import app.bible.HighlightRange;
import org.jetbrains.anko.AnkoAsyncContext;
import com.raltetra.bible.widgets.MultiHighlightTextView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class VerseClickListener implements View.OnClickListener {
    public final Verse verse;
    public final HighlightRange verseRange;
    public final AnkoAsyncContext<MainActivity> asyncContext;
    public final ChipGroup chipGroup;
    public final Chip chip;
    public final MultiHighlightTextView highlightView;
    public final TextView textView;
    public VerseClickListener(Verse verse, HighlightRange verseRange, AnkoAsyncContext<MainActivity> asyncContext, ChipGroup chipGroup, Chip chip, MultiHighlightTextView highlightView, TextView textView) {
        super();
        this.verse = verse;
        this.verseRange = verseRange;
        this.asyncContext = asyncContext;
        this.chipGroup = chipGroup;
        this.chip = chip;
        this.highlightView = highlightView;
        this.textView = textView;
    }
    @Override
    public final void onClick(View view) {
        // The verse and range come first here, which differs from the argument order used for
        // onHighlightCloseClick.
        HighlightChipsLoader.Companion.onHighlightRemoveClick(this.verse, this.verseRange, this.asyncContext, this.chipGroup, this.chip, this.highlightView, this.textView, view);
    }
}
