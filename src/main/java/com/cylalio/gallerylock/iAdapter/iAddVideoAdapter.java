/*
 * Shows video thumbnails in a selectable grid built on the iFlexibleAdapter base, which holds the
 * item list and the selected positions. onCreateViewHolder inflates one grid cell layout.
 * onBindViewHolder loads the thumbnail through the app's Picasso instance and shows the selection
 * with an overlay and a lock icon. The ViewHolder forwards taps and long presses to
 * OnItemClickListener and then redraws the cell from the adapter's selection, so the listener must
 * change the selection in the adapter before it returns. getSelectedRawElement turns the chosen
 * positions back into video items.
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
import com.cylalio.gallerylock.iCommons.iVideoRequestHandler;
import com.cylalio.gallerylock.iObjects.iVideoItem;

import java.util.ArrayList;
import java.util.List;

public class iAddVideoAdapter extends
        iFlexibleAdapter<iAddVideoAdapter.ViewHolder, iVideoItem> {

    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    /**
     * Set when the adapter is switched to MODE_SINGLE and cleared 200 ms after a later bind, so only
     * binds in that short window see it as true.
     */
    private boolean mLastItemInActionMode = false;
    /**
     * Set by selectAll before the base selects every item, and cleared only by the same delayed
     * reset that clears mLastItemInActionMode.
     */
    private boolean mSelectAll = false;

    /**
     * Supplies the shared Picasso instance used for every thumbnail load in onBindViewHolder.
     */
    iPhotoLockApp photoLockApp;
    Context context;

    public iAddVideoAdapter(Context context, OnItemClickListener listener, List<iVideoItem> allItem,
                            iPhotoLockApp photoLockApp) {
        this.mClickListener = listener;
        this.mItems = allItem;
        this.context = context;
        this.photoLockApp = photoLockApp;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // Only MODE_SINGLE raises the flag; switching to any other mode leaves it as it was.
        if (mode == MODE_SINGLE)
            mLastItemInActionMode = true;
    }

    @Override
    public void selectAll() {
        // Raised before the base call, so binds that happen during or right after select-all find
        // it set.
        mSelectAll = true;
        super.selectAll();
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell uses the same grid layout, so a single view type covers the whole list.
        return 0;
    }

    @Override
    public void updateDataSet(String param) {
        //Do nothing
    }

    public ArrayList<iVideoItem> getSelectedRawElement() {
        // Maps each selected position to its item in mItems, in the order getSelectedItems returns
        // them. For example, selected {0, 2} out of five videos yields the first and third videos;
        // each position must still be valid for the current list.
        ArrayList<iVideoItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();
        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }
        return returnItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        if (mInflater == null) {
            // The inflater is created from the first parent and reused for every later cell.
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.video_grid_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        iVideoItem item = getItem(position);
        // Thumbnails go through Picasso with the custom video scheme, e.g.
        // "<SCHEME_VIDEO>:/path/thumb.jpg", so iVideoRequestHandler can serve them; both
        // placeholder and error show the same black image.
        photoLockApp.picassoInstance
                .load(iVideoRequestHandler.SCHEME_VIDEO + ":" +
                        mItems.get(position).thumbNailPath)
                .placeholder(R.mipmap.ic_black_image)
                .error(R.mipmap.ic_black_image)
                .into(holder.mImageView);
        // Activation gives the cell its selected look. It is set on every bind because a recycled
        // holder still carries the state of its previous position.
        holder.itemView.setActivated(isSelected(position));
        // The flags do nothing else in this bind: when either one is set, a runnable posted on the
        // image view clears both 200 ms later, and each bind that sees a flag set posts its own
        // runnable.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200L);
        }

        // The overlay and lock icon use the same selection test as activation, so a recycled cell
        // never keeps another item's overlay.
        if (isSelected(position)) {
            holder.secureIcon.setVisibility(View.VISIBLE);
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.secureIcon.setVisibility(View.GONE);
            holder.mLayer.setVisibility(View.GONE);
        }
    }

    /**
     * onListItemClick returns whether the cell should redraw its selection; onListItemLongClick
     * has no result because a long press always redraws the cell.
     */
    public static interface OnItemClickListener {

        void onListItemLongClick(int position);

        boolean onListItemClick(int position, ImageView imageView);
    }


    /**
     * The thumbnail and the whole cell get the same tap and long-press handling, so a touch on
     * either one reaches the listener with the holder's current adapter position.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        iAddVideoAdapter mAdapter;
        ImageView mImageView;
        ImageView mLayer;
        ImageButton secureIcon;

        public ViewHolder(View view, iAddVideoAdapter adapter) {
            super(view);
            this.mAdapter = adapter;
            mImageView = (ImageView) view.findViewById(R.id.locked_video_item);
            mLayer = (ImageView) view.findViewById(R.id.locked_video_item_layer);
            secureIcon = (ImageButton) view.findViewById(R.id.locked_video_item_logo);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                        toggleActivation(v.getContext());
                }
            });

            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
                    toggleActivation(view.getContext());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        private void toggleActivation(Context mContext) {
            // Reads the selection from the adapter instead of flipping the view, so the cell ends
            // up matching whatever the listener left in the adapter.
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
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView))
                toggleActivation(view.getContext());
        }

        @Override
        public boolean onLongClick(View view) {
            mAdapter.mClickListener.onListItemLongClick(getAdapterPosition());
            toggleActivation(view.getContext());
            return true;
        }
    }
}
