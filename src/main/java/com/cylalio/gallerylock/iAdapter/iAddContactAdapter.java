/*
 * Backs a selectable, searchable contact list in which each row shows a contact's name, number and
 * photo. Taps and long presses go to an OnItemClickListener, while selection state lives in the
 * iFlexibleAdapter base. The full list is kept in allItems and the visible one in mItems.
 * updateDataSet narrows mItems by a query and flushFilter restores the full list; each clears the
 * selection and reports the new size through onDataChanged.
 */
package com.cylalio.gallerylock.iAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iFlexibleAdapter;
import com.cylalio.gallerylock.iObjects.iContactItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class iAddContactAdapter extends iFlexibleAdapter<iAddContactAdapter.ViewHolder, iContactItem> {

    /**
     * Static so the static ViewHolder can read it for typefaces; each new adapter overwrites it
     * for every holder.
     */
    static iPhotoLockApp photoLockApp;
    Context context;
    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    private boolean mLastItemInActionMode = false;
    private boolean mSelectAll = false;
    /**
     * Starts as the same list object as mItems. Filtering replaces mItems but keeps this list as
     * the source for later queries.
     */
    List<iContactItem> allItems = new ArrayList<>();

    public iAddContactAdapter(Context context, OnItemClickListener clickListener, List<iContactItem> allItem,
                              iPhotoLockApp photoLockApp) {

        this.mClickListener = clickListener;
        this.mItems = allItem;
        this.context = context;
        this.photoLockApp = photoLockApp;
        this.allItems = allItem;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // Single mode flags the next bind; see onBindViewHolder.
        if (mode == MODE_SINGLE) {
            mLastItemInActionMode = true;
        }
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


    public void flushFilter() {

        // Cleared first because selected positions index into mItems and would point at other
        // contacts once the full list is back.
        clearSelection();
        List<iContactItem> filterAllItem = allItems;
        mItems = filterAllItem;
        mClickListener.onDataChanged(filterAllItem.size());
        notifyDataSetChanged();
    }

    @Override
    public void updateDataSet(String query) {
        clearSelection();
        List<iContactItem> filterVisibleItem = new ArrayList<>();

        //Remove deleted items from the original data set
        try {
            // Contacts deleted since the last filter are dropped from the master list; any
            // exception from this step is ignored so that filtering still runs.
            allItems.removeAll(mDeletedItems);
            mDeletedItems = null;
        } catch (Exception e) {
        }

        final List<iContactItem> filterAllItem = allItems;

        // Matching is a case-insensitive substring search on name or number, and an empty query
        // matches every contact. For example, query "55" keeps a contact whose number is
        // "555-0100" even if the name does not match.
        String fStr = query.toLowerCase();

        for (iContactItem item : filterAllItem) {

            String fContactName = item.displayName.toLowerCase();
            String fContactNumber = item.mobileNumber.toLowerCase();

            if (fContactName.contains(fStr) || fContactNumber.contains(fStr)
                    ) {
                filterVisibleItem.add(item);
            }

        }

        mItems = filterVisibleItem;
        mClickListener.onDataChanged(filterVisibleItem.size());
        this.notifyDataSetChanged();
    }

    /**
     * Positions refer to the current, possibly filtered, mItems, so call this before the data set
     * changes.
     */
    public ArrayList<iContactItem> getSelectedRawElement() {

        ArrayList<iContactItem> returnItems = new ArrayList<>();
        List<Integer> selectedPos = getSelectedItems();

        for (int pos : selectedPos) {
            returnItems.add(mItems.get(pos));
        }

        return returnItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mInflater == null) mInflater = LayoutInflater.from(parent.getContext());


        return new ViewHolder(mInflater.inflate(R.layout.unlock_contact_list_item
                , parent, false)
                , this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        iContactItem item = getItem(position);
        holder.itemView.setActivated(isSelected(position));
        holder.displayName.setText(item.displayName);
        holder.contactNumber.setText(item.getContactNumber(context));
        photoLockApp.setContactImageUrl("content://com.android.contacts/contacts/"
                + item._id, holder.mImageView);

        // The overlay marks selected rows. It is set on every bind because recycled views may
        // carry another row's state.
        if (isSelected(position)) {
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.mLayer.setVisibility(View.GONE);
        }

        // Once either flag is set, binding schedules both to be cleared after 200 ms, so they stay
        // true only for the binds just after a select-all or a mode change.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200);
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            , View.OnLongClickListener {

        CircleImageView mImageView;
        ImageView mLayer;
        TextView displayName;
        TextView contactNumber;
        iAddContactAdapter mAdapter;

        public ViewHolder(View view, iAddContactAdapter adapter) {
            super(view);
            this.mAdapter = adapter;
            mImageView = (CircleImageView) view.findViewById(R.id.contact_icon);
            mLayer = (ImageView) view.findViewById(R.id.locked_contact_item_layer);
            displayName = (TextView) view.findViewById(R.id.display_name);
            contactNumber = (TextView) view.findViewById(R.id.contact_number);

            // The avatar and the whole row forward the same events. A tap redraws the selection
            // only when onListItemClick returns true, while a long press always redraws it.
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

            displayName.setTypeface(photoLockApp.getTypeface(iPhotoLockApp.Font.ROBO_R));
            contactNumber.setTypeface(photoLockApp.getTypeface(iPhotoLockApp.Font.ROBO_L));
        }


        /**
         * Reads the selection back from the adapter rather than flipping a flag, so the listener
         * must already have updated the selection when this runs.
         */
        private void toggleActivation(Context mContext) {

            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if (itemView.isActivated())
                mLayer.setVisibility(View.VISIBLE);
            else
                mLayer.setVisibility(View.GONE);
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
     * onListItemClick returns whether the row should redraw its selection; onDataChanged receives
     * the visible count after each filter or reset.
     */
    public interface OnItemClickListener {

        boolean onListItemClick(int position, ImageView mView);

        void onListItemLongClick(int position);

        void onDataChanged(int size);
    }
}
