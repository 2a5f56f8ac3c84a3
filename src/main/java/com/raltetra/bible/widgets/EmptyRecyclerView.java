/*
 * A RecyclerView that shows a separate empty view whenever it has no adapter or its adapter
 * reports zero items. setAdapter moves one shared observer from the old adapter to the new one.
 * The observer's change, range-change, insert and remove callbacks each recompute the state
 * through updateEmptyState. setEmptyView only stores the view and does not refresh it, so its
 * visibility follows the next adapter notification or setAdapter call. The empty view is only ever
 * switched between VISIBLE and GONE.
 */
package com.raltetra.bible.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {

    View emptyView;

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering before the swap stops a replaced adapter from still toggling this
            // view's empty state.
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }

        super.setAdapter(adapter);

        // With a null adapter nothing is registered and updateEmptyState is not called, so the
        // empty view keeps whatever visibility it already had.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
            // Update the UI as soon as possible.
            updateEmptyState();
        }

    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Updates the state of the "emptyView", i.e. if it will be displayed, or not.
     */
    void updateEmptyState() {
        // A null adapter counts as empty, otherwise empty means getItemCount() returns 0. With no empty view
        // set there is nothing to toggle.
        boolean newEmptyState = this.getAdapter() == null || this.getAdapter().getItemCount() == 0;

        if (null != this.emptyView) {
            this.emptyView.setVisibility(newEmptyState ? View.VISIBLE : View.GONE);
        }
    }

}
