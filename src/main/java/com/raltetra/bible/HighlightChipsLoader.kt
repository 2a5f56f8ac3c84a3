/*
 * Builds the highlight editor for one verse: a chip for its background color, a chip for each
 * highlight range, and a row of color swatches. Chips and swatches are constructed by the caller
 * of invoke, while their text and their attachment to parents are posted through uiThread on the
 * captured async context. Tapping a swatch turns the text view's current selection into a new
 * HighlightRange in that color, adds its chip and redraws the verse. A chip's close icon removes
 * the background color or its range and redraws. The Verse's highlightColor and highlights list
 * are the shared state these handlers change.
 */
package com.raltetra.bible

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bible.ColorSwatchView
import app.bible.HighlightRange
import app.bible.dpToPx
import app.bible.core.BibleConverter
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.widgets.MultiHighlightTextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Holds the verse being edited and the views its chips and swatches go into; the async context
 * passed to invoke is captured by every listener so later clicks can still post UI work.
 */
class HighlightChipsLoader(
    val verse: Verse,
    val activity: MainActivity,
    val chipGroup: ChipGroup,
    val textView: MultiHighlightTextView,
    val titleView: TextView,
    val plainVerse: String,
    val layout: LinearLayout
) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        populateChips(asyncContext)
    }

    private fun populateChips(asyncContext: AnkoAsyncContext<MainActivity>) {
        // One LayoutParams instance is reused for every swatch added to layout; its margins are
        // filled in just before the swatch loop.
        val lp = ChipGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A highlightColor of 0 means the verse has no background color, so no Background chip is
        // made.
        if (verse.highlightColor != 0) {
            val chip = Chip(activity)
            chip.setCloseIconResource(R.drawable.chip_close_circle)
            chip.isCloseIconVisible = true
            chip.setOnCloseIconClickListener {
                clearBackgroundHighlight(
                    asyncContext,
                    chipGroup,
                    chip,
                    verse,
                    textView,
                    titleView,
                    it
                )
            }
            asyncContext.uiThread {
                chip.text = "Background"
                chip.chipBackgroundColor = ColorStateList.valueOf(verse.highlightColor)
                chipGroup.addView(chip)
            }
        }
        // Each range gets its own chip, and its close listener captures that range, so closing the
        // chip removes that range from verse.highlights.
        for (range in verse.highlights) {
            val chip = Chip(activity)

            chip.setCloseIconResource(R.drawable.chip_close_circle)
            chip.isCloseIconVisible = true

            chip.setOnCloseIconClickListener(
                { view ->
                    onHighlightCloseClick(
                        asyncContext,
                        chipGroup,
                        chip,
                        verse,
                        range,
                        textView,
                        titleView,
                        view
                    )
                })

            asyncContext.uiThread {
                BibleConverter.bindHighlightChip(range, chip, chipGroup, plainVerse)
            }
        }

        // 8dp on each side leaves 16dp between neighbouring swatches.
        lp.leftMargin = dpToPx(activity.resources, 8.0f)
        lp.rightMargin = dpToPx(activity.resources, 8.0f)
        // highlightColors holds color resource ids, which are resolved to color values through
        // ContextCompat.getColor.
        for (color in activity.highlightColors) {
            val v = ColorSwatchView(activity, null)
            v.setCircle(true)
            v.setBackgroundResource(R.drawable.ripple_bg)
            v.setColor(ContextCompat.getColor(activity, color))
            // The tapped swatch is passed on as the view, and onHighlightTextClick casts it to
            // ColorSwatchView to read its color.
            v.setOnClickListener(
                { view ->
                    onHighlightTextClick(
                        textView,
                        asyncContext,
                        verse,
                        activity,
                        plainVerse,
                        chipGroup,
                        titleView,
                        view
                    )
                })
            v.isClickable = true
            asyncContext.uiThread {
                layout.addView(v, lp)
            }
        }
    }

    companion object {
        /**
         * Resetting highlightColor to 0 makes later loads skip the Background chip; removal, reset
         * and redraw all run together on the UI thread.
         */
        private fun clearBackgroundHighlight(
            asyncContext: AnkoAsyncContext<MainActivity>,
            chipGroup: ChipGroup,
            chip: Chip,
            verse: Verse,
            textView: MultiHighlightTextView,
            title: TextView,
            v: View?
        ) {
            asyncContext.uiThread {
                chipGroup.removeView(chip)
                verse.highlightColor = 0
                BibleConverter.showVerse(
                    textView,
                    verse,
                    false,
                    title,
                    null,
                    15.0f
                )
            }
        }

        /**
         * Reached from chips built in populateChips; the range leaves the verse inside the posted
         * block, right after its chip is removed.
         */
        private fun removeHighlight(
            asyncContext: AnkoAsyncContext<MainActivity>,
            chipGroup: ChipGroup,
            chip: Chip,
            verse: Verse,
            range: HighlightRange,
            textView: MultiHighlightTextView,
            title: TextView,
            v: View?
        ) {
            asyncContext.uiThread {
                chipGroup.removeView(chip)
                verse.highlights.remove(range)
                BibleConverter.showVerse(
                    textView,
                    verse,
                    false,
                    title,
                    null,
                    15.0f
                )
            }
        }

        /**
         * Reached from chips created by a swatch click; unlike removeHighlight, the range leaves
         * verse.highlights on the calling thread before the view work is posted.
         */
        private fun removeHighlightAndRefresh(
            verse: Verse,
            range: HighlightRange,
            asyncContext: AnkoAsyncContext<MainActivity>,
            chipGroup: ChipGroup,
            chip: Chip,
            textView: MultiHighlightTextView,
            title: TextView,
            v: View?
        ) {
            verse.highlights.remove(range)
            asyncContext.uiThread {
                chipGroup.removeView(chip)
                BibleConverter.showVerse(
                    textView,
                    verse,
                    false,
                    title,
                    null,
                    15.0f
                )
            }
        }

        /**
         * Turns the text selection into a new colored range. An empty selection, or a verse that
         * already has 4 or more ranges, only shows a toast and returns, so this path never adds a
         * fifth range.
         */
        private fun onHighlightTextClick(
            textView: MultiHighlightTextView,
            asyncContext: AnkoAsyncContext<MainActivity>,
            verse: Verse,
            activity: MainActivity,
            plainVerse: String,
            chipGroup: ChipGroup,
            title: TextView,
            v: View?
        ) {
            if (textView.selectionEnd == textView.selectionStart) {
                asyncContext.uiThread {
                    activity.showToast(
                        activity.getString(R.string.adv_highlight_selection_note)
                    )
                }
                return
            } else if (verse.highlights.size >= 4) {
                asyncContext.uiThread {
                    activity.showToast(
                        activity.getString(R.string.adv_highlight_max_allowed_note)
                    )
                }
                return
            }

            // A selection made backwards has selectionStart after selectionEnd; for example, start
            // 12 and end 5 give the range 5 to 12.
            val start = Math.min(textView.selectionStart, textView.selectionEnd)
            val end = Math.max(textView.selectionStart, textView.selectionEnd)

            // The clicked view must be a ColorSwatchView, or the cast throws ClassCastException.
            val viewColor: Int = (v as ColorSwatchView).mainColor
            val range = HighlightRange(start, end, viewColor)
            // The range is stored before clamping; the clamp below changes this same object, so
            // the stored range is clamped too.
            verse.highlights.add(range)

            val chip = Chip(activity)
            chip.setCloseIconResource(R.drawable.chip_close_circle)
            chip.isCloseIconVisible = true

            // Chips made here close through onHighlightRemoveClick, while chips made at load time
            // close through onHighlightCloseClick.
            chip.setOnCloseIconClickListener(
                { view ->
                    onHighlightRemoveClick(
                        verse,
                        range,
                        asyncContext,
                        chipGroup,
                        chip,
                        textView,
                        title,
                        view
                    )
                })

            // keep the highlight within the verse text
            if (range.end > plainVerse.length)
                // Example: with a 40-character plainVerse, a selection ending at 48 gets end 40.
                range.end = plainVerse.length
            // Swatch click listeners run on the main thread, so this binding touches the views
            // from the UI thread without posting.
            BibleConverter.bindHighlightChip(range, chip, chipGroup, plainVerse)
            asyncContext.uiThread {
                BibleConverter.showVerse(
                    textView,
                    verse,
                    false,
                    title,
                    null,
                    15.0f
                )
            }

        }

        fun onHighlightCloseClick(
            asyncContext: AnkoAsyncContext<MainActivity>,
            chipGroup: ChipGroup,
            chip: Chip,
            verse: Verse,
            range: HighlightRange,
            textView: MultiHighlightTextView,
            title: TextView,
            v: View?
        ) {
            removeHighlight(asyncContext, chipGroup, chip, verse, range, textView, title, v)
        }

        fun onHighlightRemoveClick(
            verse: Verse,
            range: HighlightRange,
            asyncContext: AnkoAsyncContext<MainActivity>,
            chipGroup: ChipGroup,
            chip: Chip,
            textView: MultiHighlightTextView,
            title: TextView,
            v: View?
        ) {
            removeHighlightAndRefresh(
                verse,
                range,
                asyncContext,
                chipGroup,
                chip,
                textView,
                title,
                v
            )
        }
    }

}
