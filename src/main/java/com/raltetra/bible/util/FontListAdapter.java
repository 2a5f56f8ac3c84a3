/*
 * Supplies RecyclerView rows for a list of FontEntry objects: each row shows the entry's label,
 * prefixed with "[SD]" when onSdCard is set, drawn in that entry's own typeface. Typefaces are
 * fetched from App by fileName the first time a row is bound and cached on the entry, so the
 * caller's list is changed in place. Row clicks go to a single OnFontClickListener with the row's
 * adapter position and the entry at that position.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {


    public interface OnFontClickListener {
        void onItemClick(int index, FontStyleView.FontEntry entry);

    }

    /**
     * Held weakly so the adapter does not keep the context alive; once it is cleared,
     * onCreateViewHolder inflates with the parent's context instead.
     */
    private WeakReference<Context> contextRef;
    /**
     * The caller's list instance itself, not a copy, so later changes to it show up here.
     */
    private final ArrayList<FontStyleView.FontEntry> fonts;

    OnFontClickListener clickListener;

    public FontListAdapter(ArrayList<FontStyleView.FontEntry> fontList, Context context) {
        contextRef = new WeakReference<>(context);
        fonts = fontList;

    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {


        String displayLabel = fonts.get(position).label;
        displayLabel = fonts.get(position).onSdCard ? "[SD]" + displayLabel : displayLabel;
        holder.titleView.setText(displayLabel);
        // Loads the typeface only once per entry and stores it on the entry, so later binds and
        // other holders of the same entry reuse it.
        if (fonts.get(position).typeface == null) {
            fonts.get(position).typeface = App.Companion.getInstance().getTypefaceByName(fonts.get(position).fileName);
        }

        holder.titleView.setTypeface(fonts.get(position).typeface);


    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        if (contextRef.get() != null) {
            view = LayoutInflater.from(contextRef.get())
                    .inflate(R.layout.simplle_adapter, viewGroup, false);

        } else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.simplle_adapter, viewGroup, false);
        }

        return new FontViewHolder(view);
    }


    public void setOnFontClickListener(OnFontClickListener listener) {

        clickListener = listener;

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (fonts == null) ? 0 : fonts.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public FontViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a listener set after the rows were created is still
                    // used.
                    FontListAdapter.OnFontClickListener listener = FontListAdapter.this.clickListener;
                    if (listener != null) {
                        // The position is looked up when the click happens, so it reflects the
                        // row's current place in the adapter.
                        listener.onItemClick(FontViewHolder.this.getAdapterPosition(), fonts.get(FontViewHolder.this.getAdapterPosition()));
                    }

                }
            });

            titleView = itemView.findViewById(R.id.title_tv);

        }

    }
}
