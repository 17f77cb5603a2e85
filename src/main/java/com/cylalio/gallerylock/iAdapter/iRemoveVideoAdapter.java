/*
 * Shows locked videos as a selectable grid of thumbnails, loading each cell's image from the
 * item's thumbnail path. A selected position shows an icon and an overlay layer, and an unselected
 * one hides both. Taps and long taps on the thumbnail or the whole cell reach the listener with
 * the adapter position, after which the holder re-syncs the overlay with the base adapter's
 * selection. selectAll and setMode(MODE_SINGLE) set flags that later binds reset 200 ms on.
 * getSelectedRawElement turns selected positions into entries of mItems.
 */
package com.cylalio.gallerylock.iAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iFlexibleAdapter;
import com.cylalio.gallerylock.iObjects.iLockedVideoes;

import java.util.ArrayList;
import java.util.List;

public class iRemoveVideoAdapter extends iFlexibleAdapter<iRemoveVideoAdapter.LockViewHolder, iLockedVideoes> {

    Context context;
    iPhotoLockApp photoLockApp;
    /**
     * Set by setMode(MODE_SINGLE) and reset, along with mSelectAll, by the delayed runnable posted
     * in onBindViewHolder.
     */
    private boolean mLastItemInActionMode = false;
    /**
     * Set in selectAll ahead of the base call, and reset by the same delayed runnable.
     */
    private boolean mSelectAll = false;

    private OnLockedItemClickListener mClickListener;
    private LayoutInflater mInflater;

    public iRemoveVideoAdapter(Context context, OnLockedItemClickListener listener, List<iLockedVideoes> allItem, iPhotoLockApp photoLockApp) {

        this.mClickListener = listener;
        // Stores the caller's list reference, so selected positions resolve against that same list
        // as it changes.
        mItems = allItem;
        this.context = context;
        this.photoLockApp = photoLockApp;
    }

    @Override
    public void setMode(int mode) {

        super.setMode(mode);
        // MODE_SINGLE sets a flag that the binds following it clear 200 ms later.
        if (mode == MODE_SINGLE) {
            mLastItemInActionMode = true;
        }
    }

    @Override
    public void selectAll() {

        mSelectAll = true;
        super.selectAll();
    }

    /**
     * Keeps the position order from getSelectedItems. For example, selection {2, 5} yields
     * mItems.get(2) and mItems.get(5), and an empty selection yields an empty list.
     */
    public ArrayList<iLockedVideoes> getSelectedRawElement() {

        ArrayList<iLockedVideoes> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }
        return returnItems;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void updateDataSet(String param) {
    }

    @Override
    public LockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (mInflater == null)
            mInflater = LayoutInflater.from(parent.getContext());
        return new LockViewHolder(mInflater.inflate(R.layout.video_grid_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(final LockViewHolder holder, final int position) {

        iLockedVideoes item = getItem(position);

        photoLockApp.setImageByUrl(mItems.get(position).getThumbPath(), holder.mImageView, false);

        holder.itemView.setActivated(isSelected(position));

        // Each bind during a raised flag posts a runnable. The earliest fires 200 ms after its
        // bind and resets both flags, and the rest find nothing left to reset.
        if (mSelectAll || mLastItemInActionMode) {

            holder.mImageView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200L);
        }

        // Recycled holders carry the old visibility, so both the selected and unselected cases
        // must be set explicitly.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {

            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    /**
     * onListItemClick returning true makes the holder refresh its overlay. A long click refreshes
     * it unconditionally.
     */
    public interface OnLockedItemClickListener {
        boolean onListItemClick(int adapterPosition);

        void onListItemLongClick(int adapterPosition);
    }

    static final class LockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView mImageView, mLayer;
        ImageButton secureIcon;
        iRemoveVideoAdapter mAdapter;

        public LockViewHolder(View view, iRemoveVideoAdapter adapter) {

            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_video_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_video_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_video_item_logo);

            // Once given listeners, the thumbnail consumes taps on its own area rather than
            // passing them to itemView, so it repeats the cell's handling.
            mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition())) {
                        toggleActivation(v.getContext());
                    }
                }
            });

            mImageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    // Called after the listener so that any selection the listener changed is
                    // already visible to isSelected.
                    toggleActivation(view.getContext());
                    return true;
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Re-reads isSelected for the current adapter position and sets the activated state, icon
         * and layer to match, rather than inverting them.
         */
        private void toggleActivation(Context mContext) {

            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if (itemView.isActivated()) {
                secureIcon.setVisibility(View.VISIBLE);
                mLayer.setVisibility(View.VISIBLE);
            } else {
                secureIcon.setVisibility(View.GONE);
                mLayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition())) {
                toggleActivation(view.getContext());
            }
        }

        @Override
        public boolean onLongClick(View view) {

            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }

    }
}
