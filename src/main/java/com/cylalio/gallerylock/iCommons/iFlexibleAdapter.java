/*
 * Holds a RecyclerView's items, a list of selected positions and a list of removed items waiting
 * for undo. Selection calls change only the position list and redraw the rows they touch. Removal
 * moves items from mItems into mDeletedItems and tells the view. startUndoTimer empties
 * mDeletedItems five seconds after its latest call. Subclasses fill mItems through updateDataSet.
 */
package com.cylalio.gallerylock.iCommons;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter base with item selection and removal. Removed items wait in mDeletedItems until the
 * undo timer empties it.
 */
public abstract class iFlexibleAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    /**
     * Only MODE_SINGLE changes behaviour, since toggleSelection compares against it; any other
     * value acts as multi.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;
    /**
     * Milliseconds, the unit Handler.postDelayed takes.
     */
    public static final long UNDO_TIMEOUT = 5000L;
    /**
     * Bundle key under which onSaveInstanceState stores the selected positions.
     */
    private static final String KEY_SELECTED = "iFlexibleAdapter.selected";

    protected List<T> mItems;
    protected List<T> mDeletedItems;

    private ArrayList<Integer> selectedItems = new ArrayList<Integer>();
    // Multi by default: the add-contact screen never sets a mode and picks several contacts.
    private int mode = MODE_MULTI;
    private Handler mHandler;

    public abstract void updateDataSet(String param);

    public void setMode(int mode) {
        this.mode = mode;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        // Before a subclass has filled mItems, the list shows as empty instead of failing.
        return mItems != null ? mItems.size() : 0;
    }

    public boolean isSelected(int position) {
        return selectedItems.contains(position);
    }

    public void toggleSelection(int position, boolean invalidate) {
        if (position < 0) return;
        // In single mode the old selection is emptied first, so the toggled position is always
        // added and ends up the only one selected.
        if (mode == MODE_SINGLE) clearSelection();

        // index is an int, so remove(index) removes by index and not the Integer of that value.
        int index = selectedItems.indexOf(position);
        if (index != -1) {
            selectedItems.remove(index);
        } else {
            selectedItems.add(position);
        }
        if (invalidate) notifyItemChanged(position);
    }

    public void selectAll() {
        // A fresh list, so positions that were already selected are not added twice.
        selectedItems = new ArrayList<Integer>();
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.add(i);
            notifyItemChanged(i);
        }
    }

    public void clearSelection() {
        // The old list is kept so every row it held is redrawn unselected.
        List<Integer> previous = selectedItems;
        selectedItems = new ArrayList<Integer>();
        for (int position : previous) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the adapter's own list, so a caller that changes it changes the selection.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored instead of throwing.
        if (position < 0 || position >= getItemCount()) return;
        if (mDeletedItems == null) mDeletedItems = new ArrayList<T>();
        // The item stays in mDeletedItems until the undo timer clears that list.
        mDeletedItems.add(mItems.remove(position));
        notifyItemRemoved(position);
    }

    /**
     * Removes the given positions, highest first so the lower ones stay valid. Removed positions
     * leave the selection too.
     */
    public void removeItems(List<Integer> positions) {
        List<Integer> sorted = new ArrayList<Integer>(positions);
        // Example: positions [1, 4] are removed as 4, then 1; removing 1 first would shift the
        // item at 4 down to 3.
        Collections.sort(sorted, Collections.reverseOrder());
        selectedItems.removeAll(sorted);
        for (int position : sorted) {
            removeItem(position);
        }
    }

    public void startUndoTimer() {
        // The handler is made on first use and bound to the main looper, so the clear runs on the
        // main thread.
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
        // Dropping pending callbacks cancels the earlier clear, so each call starts a fresh
        // five-second window.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDeletedItems != null) mDeletedItems.clear();
            }
        }, UNDO_TIMEOUT);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(KEY_SELECTED, selectedItems);
    }
}
