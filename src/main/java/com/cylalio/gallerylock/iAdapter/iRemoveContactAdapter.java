/*
 * Shows locked contacts in a selectable list built on the iFlexibleAdapter base, which holds the
 * items and the selected positions. Each row shows the contact's name, number and picture, plus an
 * overlay when the contact is selected. Each row also has an option strip with call, SMS and
 * detail actions. A tap passes that strip to OnItemClickListener.onListItemClick, and the row
 * redraws its selection only when the call returns true; a long press always redraws it. The
 * action buttons report the row's position and hide the strip again. getSelectedRawElement turns
 * the selected positions back into contacts.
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
import com.cylalio.gallerylock.iObjects.iLockedContact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class iRemoveContactAdapter extends
        iFlexibleAdapter<iRemoveContactAdapter.ViewHolder, iLockedContact> {

    private LayoutInflater mInflater;
    private OnItemClickListener mClickListener;
    /**
     * Raised when the adapter switches to MODE_SINGLE, and cleared only by the delayed reset that
     * a later bind posts.
     */
    private boolean mLastItemInActionMode = false;
    /**
     * Raised by selectAll before the base selects everything, and cleared by the same delayed
     * reset.
     */
    private boolean mSelectAll = false;

    Context context;
    /**
     * Static so that the static ViewHolder can set typefaces. It is set in the constructor, and
     * each holder needs it when it is built.
     */
    static iPhotoLockApp app;

    public iRemoveContactAdapter(Context context, OnItemClickListener listener, List<iLockedContact> allItem,
                                 iPhotoLockApp photoLockApp) {
        this.mClickListener = listener;
        this.mItems = allItem;
        this.context = context;
        app = photoLockApp;
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // Only MODE_SINGLE raises the flag; other modes do not clear it.
        if (mode == MODE_SINGLE)
            mLastItemInActionMode = true;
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

    @Override
    public void updateDataSet(String param) {
        //Do nothing
    }

    public ArrayList<iLockedContact> getSelectedRawElement() {
        // Maps each selected position to its contact, in the order getSelectedItems returns them.
        // For example, selected {1, 3} yields the second and fourth contacts; each position must
        // be valid for the current mItems.
        ArrayList<iLockedContact> returnItems = new ArrayList<>();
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
            // The inflater is created from the first parent and reused for every later row.
            mInflater = LayoutInflater.from(parent.getContext());
        }
        return new ViewHolder(mInflater.inflate(R.layout.lock_contact_list_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final iLockedContact item = getItem(position);
        holder.itemView.setActivated(isSelected(position));
        holder.displayName.setText(item.getDisplayName());
        holder.contactNumber.setText(item.getContactNumber());
        // The option strip is hidden on every bind, so a recycled row never shows actions that
        // were opened for another contact.
        holder.hideView.setVisibility(View.GONE);
        // The contact picture is loaded through the application object into the round image view.
        app.setContactImageUrl(item.getDisplayPicture(), holder.mImageView);

        // The overlay follows the same selection test as activation, so it is cleared for
        // unselected rows that were recycled.
        if (isSelected(position)) {
            holder.mLayer.setVisibility(View.VISIBLE);
        } else {
            holder.mLayer.setVisibility(View.GONE);
        }

        // The flags only schedule their own reset: 200 ms after a bind that sees either one set,
        // both are cleared, and each such bind posts its own reset.
        if (mSelectAll || mLastItemInActionMode) {
            holder.mImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSelectAll = mLastItemInActionMode = false;
                }
            }, 200L);
        }
    }

    public static interface OnItemClickListener {

        void onListItemLongClick(int position);

        /**
         * Receives the option strip so the implementation can show it; the result tells the row
         * whether to redraw its selection.
         */
        boolean onListItemClick(int position, ImageView imageView, View bottomView);

        void onCallClicked(int position);

        void onSmsClicked(int position);

        void onDetailClicked(int position);
    }


    static final class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        iRemoveContactAdapter mAdapter;
        CircleImageView mImageView;
        ImageView mLayer;
        TextView displayName;
        TextView contactNumber;
        View hideView;
        TextView call, sms, detail;

        /**
         * The picture and the whole row get the same tap and long-press handling. Typefaces are
         * applied here, so the static app must already be set.
         */
        public ViewHolder(View view, iRemoveContactAdapter adapter) {
            super(view);
            this.mAdapter = adapter;
            mImageView = (CircleImageView) view.findViewById(R.id.contact_icon);
            mLayer = (ImageView) view.findViewById(R.id.locked_contact_item_layer);
            displayName = (TextView) view.findViewById(R.id.display_name);
            contactNumber = (TextView) view.findViewById(R.id.contact_number);
            hideView = view.findViewById(R.id.option_view);
            call = (TextView) view.findViewById(R.id.call_text);
            detail = (TextView) view.findViewById(R.id.detail_text);
            sms = (TextView) view.findViewById(R.id.sms_text);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView, hideView))
                        toggleActivation(v.getContext());
                }
            });

            // Each action passes the holder's current adapter position and then hides the strip,
            // so the strip closes after any action.
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onCallClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
                }
            });
            sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onSmsClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
                }
            });

            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mClickListener.onDetailClicked(getAdapterPosition());
                    hideView.setVisibility(View.GONE);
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
            displayName.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_R));
            contactNumber.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_L));
            call.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_M));
            detail.setTypeface(app.getTypeface(iPhotoLockApp.Font.ROBO_M));
        }

        private void toggleActivation(Context mContext) {
            // Reads the selection from the adapter instead of flipping the view, so the row ends
            // up matching whatever the listener left in the adapter.
            itemView.setActivated(mAdapter.isSelected(getAdapterPosition()));
            if (itemView.isActivated()) {
                mLayer.setVisibility(View.VISIBLE);
            } else {
                mLayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (mAdapter.mClickListener.onListItemClick(getAdapterPosition(), mImageView, hideView))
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
