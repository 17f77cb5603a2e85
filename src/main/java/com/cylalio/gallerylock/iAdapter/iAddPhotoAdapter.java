/*
 * Backs a selectable photo grid in which each cell loads a thumbnail from its file path. A
 * selected cell shows an overlay and a lock icon, and selection state is kept by the
 * iFlexibleAdapter base. Taps and long presses on the image or the cell go to an
 * OnItemClickListener, and the holder then redraws itself from the adapter's selection.
 * getSelectedRawElement maps selected positions back to the image items.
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
import com.cylalio.gallerylock.iObjects.iImageItem;

import java.util.ArrayList;
import java.util.List;

public class iAddPhotoAdapter extends iFlexibleAdapter<iAddPhotoAdapter.ViewHolder, iImageItem> {

    Context context;
    iPhotoLockApp photoLockApp;
    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;

    public iAddPhotoAdapter(Context context, OnItemClickListener clickListener,
                            List<iImageItem> allItem, iPhotoLockApp photoLockApp) {

        this.mClickListener = clickListener;
        // The caller's list is used as is, with no separate master copy, since this adapter does
        // not filter.
        this.mItems = allItem;
        this.context = context;
        this.photoLockApp = photoLockApp;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // Single mode flags the next bind; see onBindViewHolder.
        if (mode == MODE_SINGLE) mLastItemInActionMode = true;
    }

    @Override
    public void selectAll() {
        mSelectAll = true;
        super.selectAll();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    /**
     * Search is not supported here: the query is ignored and the grid is unchanged.
     */
    @Override
    public void updateDataSet(String query) {

    }

    /**
     * Positions index into mItems, so the result follows the current list order.
     */
    public ArrayList<iImageItem> getSelectedRawElement() {

        ArrayList<iImageItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();

        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }

        return returnItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.photo_grid_item
                , parent, false)
                , this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        iImageItem item = getItem(position);
        // Loads the thumbnail file rather than the full image, through a file URI built from
        // thumbNailPath.
        photoLockApp.setImageByUrl("file:///" + mItems.get(position).thumbNailPath, holder.mImageView, true);

        holder.itemView.setActivated(isSelected(position));

        // Once either flag is set, binding schedules both to be cleared after 200 ms, so they stay
        // true only briefly after a select-all or a mode change.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }

        // The icon and the overlay are set on every bind because recycled cells may carry another
        // item's state.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }

    }

    static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView mImageView;
        ImageView mLayer;
        iAddPhotoAdapter mAdapter;
        ImageButton secureIcon;

        public ViewHolder(View view, iAddPhotoAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_image_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_image_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_image_item_logo);
            // The image and the cell forward the same events. A tap redraws only when
            // onListItemClick returns true, while a long press always redraws.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                        toggleActivation(v.getContext());
                }
            });

            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    toggleActivation(v.getContext());
                    return true;
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Mirrors the bind logic but reads the selection from the adapter, so the listener must
         * update the selection before returning.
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
        public void onClick(View v) {
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                toggleActivation(v.getContext());
        }

        @Override
        public boolean onLongClick(View v) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(v.getContext());
            return true;
        }
    }

    /**
     * onListItemClick returns whether the cell should redraw its selection after the tap.
     */
    public interface OnItemClickListener {
        boolean onListItemClick(int position, ImageView mView);

        void onListItemLongClick(int position);
    }
}
