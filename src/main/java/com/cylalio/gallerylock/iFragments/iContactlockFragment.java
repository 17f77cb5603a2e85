/*
 * Shows the contacts kept as locked in the app's database in a list, and lets the user call, text
 * or view the details of one. A long press starts a multi-select action mode from which selected
 * contacts are restored to the device's contacts provider. onResume reloads the list and rebuilds
 * the adapter on every return, and setEmptyView swaps between the list and an empty placeholder
 * carrying a native ad. Restoring runs in UnlockContactTask, which calls saveContact once per
 * contact while a progress dialog counts them. mActionMode is the shared switch: while it is
 * non-null, taps select rows instead of opening a row's panel.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iActivity.iAddContactActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iAdapter.iRemoveContactAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iFlexibleAdapter;
import com.cylalio.gallerylock.iObjects.iLockedContact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class iContactlockFragment extends iBaseFragment implements iRemoveContactAdapter.OnItemClickListener, ActionMode.Callback {

    /**
     * Sentinel for "no position". In onListItemClick a position equal to it skips the selection
     * branch even while the action mode is active.
     */
    private static final int INVALID_POSITION = -1;

    iPhotoLockApp application;
    RecyclerView lockContactList;
    /**
     * Backing list handed to each new adapter. onResume replaces it with the database result when
     * that is non-null, and setEmptyView(true) clears it.
     */
    List<iLockedContact> lockedData = new ArrayList<>();
    iRemoveContactAdapter mAdapter;
    FloatingActionButton addFAB;
    ImageView noContactImage;
    View emptyView;
    /**
     * Horizontal determinate dialog driven by UnlockContactTask, whose constructor sets its
     * maximum to the number of contacts being restored.
     */
    ProgressDialog progressDialog;
    View nativeAdView;
    NativeAd nativeAd;
    ProgressDialog loadProgress;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to container to the fragment
        // framework.
        return inflater.inflate(R.layout.contact_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialogs are built once per view. UnlockContactTask uses progressDialog in its
        // constructor, so a task can only be created after this method has run.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        loadProgress = new ProgressDialog(getActivity());
        loadProgress.setMessage("loading locked contacts..");
        loadProgress.setCancelable(false);
        // The hosting application must be iPhotoLockApp and the activity iMainActivity; the casts
        // here and below throw ClassCastException otherwise.
        application = (iPhotoLockApp) getActivity().getApplication();
        ((iMainActivity) getActivity()).getSupportActionBar().setTitle("Locked Contact");
        lockContactList = (RecyclerView) view.findViewById(R.id.locked_contact_recycle_view);
        lockContactList.setLayoutManager(new LinearLayoutManager(getActivity()));
        lockContactList.setHasFixedSize(true);
        nativeAdView = view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        noContactImage = (ImageView) view.findViewById(R.id.empty_contact);
        noContactImage.setImageResource(R.mipmap.ic_no_contact);
        addFAB = (FloatingActionButton) view.findViewById(R.id.add_fab);
        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the activity has an AdMob ad ready, the add screen opens only when that ad is
                // closed. The listener is cleared and a new ad is requested first, so the next tap
                // sees a fresh ad. With no ready ad, the screen opens at once.
                if (((iMainActivity) getActivity()).isAdmobReady()) {
                    ((iMainActivity) getActivity()).getAdmobInstance().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            ((iMainActivity) getActivity()).getAdmobInstance().setAdListener(null);
                            ((iMainActivity) getActivity()).loadNewAdmob();
                            iAddContactActivity.launch(addFAB, getActivity());
                        }
                    });
                    ((iMainActivity) getActivity()).getAdmobInstance().show();
                } else {
                    iAddContactActivity.launch(addFAB, getActivity());
                }
            }
        });
        // Keeps the button drawn above its siblings, such as the list and the empty view, when
        // they overlap.
        addFAB.bringToFront();
    }

    /**
     * With true, shows the placeholder, empties lockedData and starts a native ad load into
     * nativeAdView. With false, detaches any current native ad from its view and hides the
     * placeholder. It is called from onResume and after a delete, depending on whether the adapter
     * has any rows left.
     */
    public void setEmptyView(boolean isEnable) {
        if (isEnable) {
            emptyView.setVisibility(View.VISIBLE);
            lockedData.clear();
            loadNative();
        } else {
            if (nativeAd != null)
                nativeAd.unregisterView();
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading on every resume makes contacts added in the add screen appear on return. A null
        // result keeps the previous list. The adapter is rebuilt each time, so no selection
        // carries over from the old one.
        ArrayList<iLockedContact> list = application.getDatabase().getLockedContacts();
        if (list != null)
            lockedData = list;
        mAdapter = new iRemoveContactAdapter(getActivity(), this, lockedData, application);
        lockContactList.setAdapter(mAdapter);
        if (mAdapter.getItemCount() < 1)
            setEmptyView(true);
        else
            setEmptyView(false);
    }

    /**
     * Looks up the ad's child views first, because onAdLoaded writes into these fields and they
     * must be set before the load is started.
     */
    public void loadNative() {
        nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativeAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.nativeAdCallToAction);

        loadNativeAd();
    }

    public void loadNativeAd() {
        // Unregisters the previous ad's view before each load, so only the newest ad is tied to
        // the call-to-action button.
        if (nativeAd != null)
            nativeAd.unregisterView();
        nativeAd = new NativeAd(getActivity(), "YOUR_PLACEMENT_ID");

        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Errors are only logged, and the ad view keeps whatever visibility it had.
                Log.e("loadNativeAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Any exception while binding lands in the catch below. The catch hides the whole
                // ad view rather than leave it half filled.
                try {
                    if (ad != null && nativeAdView != null) {
                        nativeAdView.setVisibility(View.VISIBLE);
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                        nativeAdCallToAction.setVisibility(View.VISIBLE);
                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        NativeAd.Image adIcon = nativeAd.getAdIcon();
                        application.setImageByUrl(adIcon.getUrl(), nativeAdIcon, true);
                        // Only the call-to-action button is registered for clicks; the title, body
                        // and icon are not.
                        nativeAd.registerViewForInteraction(nativeAdCallToAction);
                    } else if (nativeAdView != null) {
                        nativeAdView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    nativeAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Last row tapped outside the action mode. It is written only through setActivatedPosition.
     */
    private int mActivatedPosition = INVALID_POSITION;

    /**
     * The expandable "more" panel of the last tapped row. It lets a tap on a different row
     * collapse the previous panel, so at most one panel is open at a time.
     */
    View lastView = null;

    private void setActivatedPosition(int position) {
        mActivatedPosition = position;
    }

    /**
     * In action mode, a tap toggles the row's selection and updates the icon of menu item 0 to
     * show whether all, none or some rows are selected, then returns true. For example, with 3
     * rows of which 2 are selected, the icon becomes the "select some" one. Outside action mode, a
     * tap toggles the row's "more" panel and returns false.
     */
    @Override
    public boolean onListItemClick(int position, ImageView icon, View more) {
        boolean isSelected = false;
        if (mActionMode != null && position != INVALID_POSITION) {
            toggleSelection(position);
            // Checked again because toggleSelection finishes the mode when the last selection is
            // removed, and onDestroyActionMode then sets this field to null.
            if (mActionMode != null) {
                Menu menu = mActionMode.getMenu();
                MenuItem item = menu.getItem(0);
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(drawable);
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(drawable);
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_some_items);
                    item.setIcon(drawable);
                }
            }
            isSelected = true;
        } else {
            // Outside the action mode, a tap on an empty list does nothing.
            if (mAdapter.getItemCount() > 0) {
                if (position != mActivatedPosition) {
                    setActivatedPosition(position);
                }
                // A tap on another row collapses the previously opened panel. A second tap on the
                // same row only toggles that row's own panel.
                if (lastView != null && lastView != more) {
                    lastView.setVisibility(View.GONE);
                }
                lastView = more;
                if (more.getVisibility() == View.GONE)
                    more.setVisibility(View.VISIBLE);
                else
                    more.setVisibility(View.GONE);
            }
        }
        return isSelected;
    }

    private ActionMode mActionMode;

    @Override
    public void onListItemLongClick(int position) {
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }
        toggleSelection(position);
    }

    /**
     * Toggle the selection state of an item. If the item was the last one in
     * the selection and is unselected, the selection is stopped. Note that the
     * selection must already be started (actionMode must not be null).
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position, false);
        int count = mAdapter.getSelectedItemCount();
        // Invalidating re-runs onPrepareActionMode, which keeps the floating button hidden while
        // rows stay selected.
        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start with the remove menu, and the adapter switches
        // to multi-selection.
        mode.getMenuInflater().inflate(R.menu.menu_remove_item_list_context, menu);
        // multi-selection mode
        mAdapter.setMode(iFlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The button stays hidden for the whole mode; onDestroyActionMode shows it again.
        // Returning false reports that the menu itself was not changed.
        addFAB.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Select-all cycles the selection. If every row is selected it clears them all; with none
        // or only some selected it selects all. For example, with 5 rows of which 2 are selected,
        // one tap selects all 5 and a second tap clears them.
        switch (item.getItemId()) {
            case R.id.action_select_all:
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(drawable);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(drawable);
                    mAdapter.selectAll();
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(drawable);
                    mAdapter.selectAll();
                }

                return true;
            case R.id.action_delete:

                // The selected contacts are taken first, because the rows are removed next and
                // finishing the mode clears the selection in onDestroyActionMode.
                ArrayList<iLockedContact> itemsToDelete = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                mActionMode.finish();
                if (mAdapter.getItemCount() < 1)
                    setEmptyView(true);
                else
                    setEmptyView(false);
                // Restoring runs in the background, one progress step per contact. An empty
                // selection only shows a toast. The rows leave the list right away, while each
                // contact is removed from the locked database in saveContact only after its batch
                // has been applied.
                if (itemsToDelete.size() > 0) {
                    new UnlockContactTask(itemsToDelete.size()).execute(itemsToDelete);
                } else {
                    Toast.makeText(getActivity(), "None of these selected..!!", Toast.LENGTH_SHORT).show();
                }
                return true;
            // Any other menu item is not handled here, so it returns false.
            default:
                mAdapter.startUndoTimer();
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        addFAB.setVisibility(View.VISIBLE);
        // single-selection mode
        mAdapter.setMode(iFlexibleAdapter.MODE_SINGLE);
        mAdapter.clearSelection();
        mActionMode = null;
    }

    /**
     * Returns true when an active action mode was finished, which consumes the back press, and
     * false when no mode was active.
     */
    public boolean destroyActionModeIfNeeded() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackpress() {
        return destroyActionModeIfNeeded() ? true : false;
    }


    /**
     * The views for the native ad: set in loadNative and filled in onAdLoaded.
     */
    ImageView nativeAdIcon;

    TextView nativeAdTitle;

    TextView nativeAdBody;

    Button nativeAdCallToAction;

    /**
     * Builds one batch of operations. The first inserts a raw contact with a null account type and
     * name; the name, phone, email and photo rows that follow all point back to it with back
     * reference index 0. For example, a contact with a name, two numbers, one email and a cached
     * photo gives 1 + 1 + 2 + 1 + 1 = 6 operations. It is called on UnlockContactTask's background
     * thread.
     */
    public void saveContact(iLockedContact item) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Adding insert operation to operations list
// to insert a new raw contact in the table ContactsContract.RawContacts
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

//To insert display name into the table ContactsContract.Data
        if (item.getDisplayName() != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.getDisplayName()).build());
        }
        //To insert contact set into the table ContactsContract.Data
        HashMap<Integer, String> map = item.getContactSet();
        // The map key is written unchanged as Phone.TYPE, so keys must be ContactsContract phone
        // type codes. For example, key 2 (Phone.TYPE_MOBILE) gives a number labelled as mobile.
        if (map != null && map.size() > 0) {
            for (Map.Entry<Integer, String> mapEntry : map.entrySet()) {
                int key = mapEntry.getKey();
                String number = mapEntry.getValue();
                // Blank values and the literal text "null", in any case, are skipped, so no empty
                // phone row is written.
                if (number != null && !number.equalsIgnoreCase("") && !number.equalsIgnoreCase("null")) {
                    ops.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, key)
                            .build());
                }
            }
        }
//To insert email into the table ContactsContract.Data
        HashMap<Integer, String> emailMap = item.getEmail();

        if (emailMap != null && emailMap.size() > 0) {
            for (Map.Entry<Integer, String> mapEntry : emailMap.entrySet()) {
                // As with numbers, each email key is written unchanged as Email.TYPE.
                int key = mapEntry.getKey();
                String emailAddress = mapEntry.getValue();
                if (emailAddress != null && !emailAddress.equalsIgnoreCase("") && !emailAddress.equalsIgnoreCase("null")) {
                    ops.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA,
                                    emailAddress)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                    key)
                            .build());
                }
            }

        }

        if (item.getDisplayPicture() != null) {
            // The photo is read from the app's image cache, keyed by the display picture value. If
            // it is not cached, the contact is saved without a photo.
            Bitmap bmp = application.getCacheImage(item.getDisplayPicture());
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 99 has no effect on the bytes.
                bmp.compress(Bitmap.CompressFormat.PNG, 99, stream);
                byte[] byte_arr = stream.toByteArray();
                ops.add(ContentProviderOperation.
                        newInsert(
                                ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byte_arr)
                        .build());
                Log.e("image is not null", "yes");
                try {
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("image is null", "yes");
            }
        }
// Asking the Contact provider to create a new contact
        try {
            application.
                    getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
            // The contact is unpinned from the local database only after applyBatch returns. A
            // failing batch is printed, and the contact stays locked.
            item.unpinInBackground(application.getDatabase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task receives the selected contacts as params[0]. It shows the dialog in onPreExecute,
     * saves the contacts one by one in doInBackground, then dismisses the dialog and calls the
     * activity's displayMobileCore.
     */
    class UnlockContactTask extends AsyncTask<ArrayList<iLockedContact>, Integer, Void> {
        int maxSize = 0;
        /**
         * Number of contacts handled so far. With 3 contacts, the values 1, 2 and 3 are posted,
         * each before the matching saveContact, so the bar reads 3 of 3 while the last contact is
         * being saved.
         */
        int counter = 0;
        // Taken while the fragment is attached: the task goes on after the screen is left.
        iMainActivity activity = (iMainActivity) getActivity();

        /**
         * Touches progressDialog, so it must be constructed on the main thread once onViewCreated
         * has run.
         */
        public UnlockContactTask(int maxSize) {
            this.maxSize = maxSize;
            progressDialog.setMax(this.maxSize);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(ArrayList<iLockedContact>... params) {
            for (final iLockedContact item : params[0]) {
                counter++;
                // doInBackground runs off the main thread, so the dialog update, with the count at
                // posting time, is posted to the UI thread. saveContact writes through the
                // application's content resolver.
                final int progress = counter;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });
                saveContact(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            activity.displayMobileCore();
        }
    }

    /**
     * Offers every value in the map as a choice, in the map's iteration order. The tapped text is
     * the number itself and goes to callOnNumber or smsOnNumber. The "Cancel" label sits on the
     * positive button. For example, a map {2: "555", 3: "777"} gives two entries, and tapping
     * "777" calls or texts 777.
     */
    public void makeOptions(final HashMap<Integer, String> map, final boolean isForCall) {
        ArrayList<String> list = new ArrayList<>();
        for (Integer i : map.keySet()) {
            // Values are taken as they are. A blank entry still shows, and choosing it only gives
            // the "Invalid number" toast.
            list.add(map.get(i));
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        if (isForCall) {
            builder.title("Choose number to make call");
            builder.content("Call&data rates may apply.Call may be sent using an automatic telephone dialing system.");
        } else {
            builder.title("Choose number to send sms");
            builder.content("Text&data rates may apply.Text may be sent using an automatic telephone dialing system.");
        }
        builder.items(list.toArray(new String[list.size()])).
                itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (isForCall) {
                            callOnNumber(text.toString());
                        } else {
                            smsOnNumber(text.toString());
                        }
                    }
                }).positiveText("Cancel").show();

    }

    public void contactDetail(iLockedContact lockedContact) {

    }

    @Override
    public void onCallClicked(int position) {
        iLockedContact lockedContact = mAdapter.getItem(position);
        HashMap<Integer, String> map = lockedContact.getContactSet();
        if (map != null) {
            makeOptions(map, true);
        } else {
            callOnNumber(lockedContact.getContactNumber());
        }
    }

    @Override
    public void onSmsClicked(int position) {
        iLockedContact lockedContact = mAdapter.getItem(position);
        HashMap<Integer, String> map = lockedContact.getContactSet();
        if (map != null) {
            makeOptions(map, false);
        } else {
            smsOnNumber(lockedContact.getContactNumber());
        }
    }

    @Override
    public void onDetailClicked(int position) {
        iLockedContact lockedContact = mAdapter.getItem(position);
        HashMap<Integer, String> contactSet = lockedContact.getContactSet();
        HashMap<Integer, String> emailSet = lockedContact.getEmail();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).
                customView(R.layout.contact_detail_dialog, false).
                positiveText("Close");

        final MaterialDialog materialDialog = builder.build();
        materialDialog.setCancelable(true);
        // The views are looked up in the built dialog's custom view before it is shown.
        CircleImageView contactIcon = (CircleImageView) materialDialog.getCustomView().findViewById(R.id.contact_icon);
        TextView contactName = (TextView) materialDialog.getCustomView().findViewById(R.id.contactName);
        LinearLayout contactNumber = (LinearLayout) materialDialog.getCustomView().findViewById(R.id.contact_set_container);
        LinearLayout contactEmail = (LinearLayout) materialDialog.getCustomView().findViewById(R.id.email_container);

        application.setContactImageUrl(lockedContact.getDisplayPicture(), contactIcon);
        contactName.setText(lockedContact.getDisplayName());
        if (contactSet != null && contactSet.size() > 0) {
            for (Integer type : contactSet.keySet()) {
                addRow(contactNumber, getContactType(type) + " - " + contactSet.get(type));
            }
        } else {
            addRow(contactNumber, "No contact number found");
        }
        if (emailSet != null && emailSet.size() > 0) {
            for (Integer type : emailSet.keySet()) {
                addRow(contactEmail, getEmailType(type) + " - " + emailSet.get(type));
            }
        } else {
            addRow(contactEmail, "No email found");
        }
        contactName.setTypeface(application.getTypeface(iPhotoLockApp.Font.ROBO_R));
        View view = materialDialog.getActionButton(DialogAction.POSITIVE);
        // This listener handles the Close button itself, so it dismisses the dialog explicitly.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Appends a wrap-content black text row with 10 px left and 5 px top padding. The text is
     * selectable, so a number or address can be copied.
     */
    public void addRow(LinearLayout linearLayout, String text) {
        TextView view = new TextView(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setTextColor(getResources().getColor(R.color.black));
        view.setPadding(10, 5, 0, 0);
        view.setTextIsSelectable(true);
        view.setText(text);
        linearLayout.addView(view);

    }

    private void callOnNumber(String number) {
        // A null number gives the toast "Invalid number null".
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getActivity(), "Invalid number " + number, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "calling on " + number, Toast.LENGTH_SHORT).show();
            // ACTION_CALL places the call without the dialer's confirmation and needs the
            // CALL_PHONE permission, or startActivity throws a SecurityException.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    private void smsOnNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getActivity(), "Invalid number " + number, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "sending sms on " + number, Toast.LENGTH_SHORT).show();
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("smsto:"));
            smsIntent.setType("vnd.android-dir/mms-sms");
            // The recipient and a placeholder body are passed as the "address" and "sms_body"
            // extras.
            smsIntent.putExtra("address", new String(number));
            smsIntent.putExtra("sms_body", "type message here");
            startActivity(smsIntent);
        }
    }

    // Types of email address (the values of ContactsContract's Email.TYPE_*)
    final int TYPE_HOME = 1;

    final int TYPE_MOBILE = 4;

    final int TYPE_OTHER = 3;

    final int TYPE_WORK = 2;

    /**
     * Maps Phone.TYPE_* codes to labels. TYPE_OTHER falls through to default, so it and every
     * unlisted code give "Others". For example, 4 (TYPE_FAX_WORK) gives "Fax Work" and 6
     * (TYPE_PAGER) gives "Others".
     */
    public String getContactType(int type) {
        String phoneType = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                phoneType = "Mobile";
            }

            break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                phoneType = "Work";
            }

            break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                phoneType = "Home";
            }

            break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: {
                phoneType = "Fax Work";
            }

            break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: {
                phoneType = "Fax Home";
            }

            break;

            // No body here, so control falls into default.
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:

            default: {
                phoneType = "Others";
            }

            break;
        }
        return phoneType;
    }


    /**
     * Maps Email.TYPE_* codes to labels. Any code outside the four listed, such as 0 for a custom
     * type, gives "Other", the same text as TYPE_OTHER.
     */
    public String getEmailType(int type) {
        String emailType = "";
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: {
                emailType = "Mobile";
            }
            break;

            case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
                emailType = "Home";
            }
            break;

            case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
                emailType = "Work";
            }
            break;

            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: {
                emailType = "Other";
            }
            break;

            default: {
                emailType = "Other";
            }
        }
        return emailType;
    }


}
