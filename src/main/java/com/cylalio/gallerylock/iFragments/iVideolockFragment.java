/*
 * Shows the locked videos stored in the app database as a three-column grid and restores chosen
 * videos to shared storage. onResume reloads the list and rebuilds the adapter each time, and the
 * adapter's item count decides whether the empty view, with its native ad, is shown. A tap opens
 * the preview screen, and a long press starts a contextual selection mode whose delete action
 * restores the selected videos. UnlockVideoTask does the restoring in the background: for each
 * item it picks a target path, decrypts or copies the locked file there, deletes the locked copy,
 * asks the media scanner to index the new file and unpins the database entry. Preview results come
 * back through onActivityResult, which either deletes or restores the single previewed video.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.android.gms.ads.AdListener;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iActivity.iAddVideoActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iActivity.iVideoPreviewActivity;
import com.cylalio.gallerylock.iAdapter.iRemoveVideoAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iFlexibleAdapter;
import com.cylalio.gallerylock.iObjects.iGridSpacing;
import com.cylalio.gallerylock.iObjects.iLockedVideoes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class iVideolockFragment extends iBaseFragment implements iRemoveVideoAdapter.OnLockedItemClickListener, ActionMode.Callback {
    /**
     * Request code for the preview launched in onListItemClick; onActivityResult acts only on
     * results carrying this code.
     */
    private static final int ACTION_PREVIEW = 124;
    RecyclerView lockedVideoList;
    RecyclerView.LayoutManager layoutManager;
    /**
     * The reference is replaced in onResume with a new list from the database, and initAdapter
     * hands that list to a new adapter.
     */
    List<iLockedVideoes> videosSdCard = new ArrayList<>();
    FloatingActionButton addFAB;
    /**
     * Non-null only while the contextual selection mode is open; clicks toggle selection instead
     * of opening a preview while it is set, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    iPhotoLockApp application;
    iRemoveVideoAdapter mAdapter;
    /**
     * A single dialog is reused by every UnlockVideoTask; each task's constructor sets its maximum
     * to the number of videos being restored.
     */
    ProgressDialog progressDialog;
    View nativeAdView;
    View emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_lock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot dismiss the progress bar while files are being moved.
        progressDialog.setCancelable(false);

        application = (iPhotoLockApp) getActivity().getApplication();
        lockedVideoList = (RecyclerView) view.findViewById(R.id.locked_video_recycle_view);
        // The grid has three columns, and the spacing decoration below is built with the same 3.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        lockedVideoList.addItemDecoration(new iGridSpacing(3, 10, true));
        lockedVideoList.setHasFixedSize(true);
        lockedVideoList.setItemAnimator(new DefaultItemAnimator());
        lockedVideoList.setLayoutManager(layoutManager);

        nativeAdView = view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        addFAB = (FloatingActionButton) view.findViewById(R.id.add_fab);

        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an interstitial is ready, it is shown first and the add screen opens only
                // after it closes; otherwise the add screen opens at once.
                if (((iMainActivity) getActivity()).isAdmobReady()) {
                    ((iMainActivity) getActivity()).getAdmobInstance().setAdListener(new AdListener() {
                        // Clearing the listener makes this callback one-shot, and loadNewAdmob
                        // prepares the next interstitial before the add screen is launched.
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            ((iMainActivity) getActivity()).getAdmobInstance().setAdListener(null);
                            ((iMainActivity) getActivity()).loadNewAdmob();
                            iAddVideoActivity.launch(getActivity(), addFAB);
                        }
                    });
                    ((iMainActivity) getActivity()).getAdmobInstance().show();
                } else {
                    iAddVideoActivity.launch(getActivity(), addFAB);
                }
            }
        });
        // Keeps the button drawn above the grid and the other views in its parent.
        addFAB.bringToFront();

        ((iMainActivity) getActivity()).getSupportActionBar().setTitle("Locked Videoes");
    }

    /**
     * A fresh adapter is built on each call around the current videosSdCard, so any earlier
     * selection state is dropped; the empty view is then shown when there are no items.
     */
    private void initAdapter() {
        mAdapter = new iRemoveVideoAdapter(getActivity(), this, videosSdCard, application);
        lockedVideoList.setAdapter(mAdapter);
        if (mAdapter.getItemCount() < 1) {
            emptyListEnable(true);
        } else {
            emptyListEnable(false);
        }
    }

    /**
     * Showing the empty view starts a native ad request; hiding it unregisters the current ad from
     * its view.
     */
    public void emptyListEnable(boolean enable) {
        if (enable) {
            emptyView.setVisibility(View.VISIBLE);
            loadNative();
        } else {
            if (nativeAd != null) {
                nativeAd.unregisterView();
            }
            emptyView.setVisibility(View.GONE);
        }
    }

    ImageView nativeAdIcon;
    TextView nativeAdTitle;
    TextView nativeAdBody;
    Button nativeAdCallToAction;
    NativeAd nativeAd;

    /**
     * Looks up the four ad views inside nativeAdView on each call, then requests a new ad to fill
     * them.
     */
    public void loadNative() {
        nativeAdIcon = nativeAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = nativeAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = nativeAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = nativeAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }

    public void loadNativeAd() {
        // The previous ad is unregistered before it is replaced, so the call-to-action button is
        // not left bound to the old ad.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        nativeAd = new com.facebook.ads.NativeAd(getActivity(), "YOUR_NATIVE_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Load errors are only logged; the ad view keeps whatever visibility it already
                // had.
                Log.e("loadNativeAdError", adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    // A missing ad or a missing container hides the ad area, when there is one,
                    // and stops.
                    if (ad == null || nativeAdView == null) {
                        // No ad to show, hide the ad view
                        if (nativeAdView != null) {
                            nativeAdView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // Ad has loaded, render the ad

                    // Set the Text.
                    nativeAdView.setVisibility(View.VISIBLE);

                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdCallToAction.setVisibility(View.VISIBLE);
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdBody.setText(nativeAd.getAdBody());

                    // Download and show the ad icon.
                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    application.setImageByUrl(adIcon.getUrl(), nativeAdIcon, true);

                    // Only the call-to-action button is registered for interaction with the ad.
                    nativeAd.registerViewForInteraction(nativeAdCallToAction);

                } catch (Exception e) {
                    // Any failure while filling the views hides the whole ad instead of showing it
                    // half filled.
                    nativeAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from the add and preview screens, and
        // swaps the list reference before the adapter is rebuilt.
        videosSdCard = application.getDatabase().getLockedVideos();
        initAdapter();
    }

    private void setActivatedPosition(int position) {
        // Remembers the last opened position; it is only compared against in onListItemClick.
        mActivatedPosition = position;
    }

    private static final int INVALID_POSITION = -1;
    private int mActivatedPosition = INVALID_POSITION;

    @Override
    public boolean onListItemClick(int position) {
        // Returns true only when the click was used to toggle a selection.
        boolean result = false;
        // In selection mode a click toggles the item instead of opening it. INVALID_POSITION
        // is ignored.
        if (mActionMode != null && position != INVALID_POSITION) {
            toggleSelection(position);
            // Checked again because toggleSelection finishes the mode when the last item is
            // deselected.
            if (mActionMode != null) {
                Menu menu = mActionMode.getMenu();
                // The first menu item works as the select-all control, and its icon shows whether
                // all, none or some items are selected; for example, with 5 items and 2 selected
                // it shows the select-some icon.
                MenuItem item = menu.getItem(0);
                Drawable d;

                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    d = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(d);
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    d = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(d);
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {

                    d = getResources().getDrawable(R.mipmap.ic_menu_select_some_items);
                    item.setIcon(d);

                }
            }
            result = true;
        } else if (mAdapter.getItemCount() > 0) {
            // Update the selection state of the item
            if (position != mActivatedPosition) {
                setActivatedPosition(position);
            }

            // The preview receives the file path, the grid position and a locked flag; the
            // position comes back as "index" in the result and picks the adapter item to remove.
            Intent intent = new Intent(getActivity(), iVideoPreviewActivity.class);
            String path = mAdapter.getItem(position).getVideoPath();
            intent.putExtra("videoPath", path);
            intent.putExtra("index", position);
            intent.putExtra("isLocked", true);
            startActivityForResult(intent, ACTION_PREVIEW);

        }
        return result;
    }

    @Override
    public void onListItemLongClick(int position) {
        if (mActionMode == null) {
            // The first long press opens the mode, and onCreateActionMode switches the adapter to
            // multi-select before the toggle below runs.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }

        toggleSelection(position);

    }

    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position, false);
        int count = mAdapter.getSelectedItemCount();

        // The mode is kept open only while something is selected: reaching zero finishes it, and
        // any other count invalidates it, which reruns onPrepareActionMode.
        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_remove_item_list_context, menu);
        // multi-select mode
        mAdapter.setMode(iFlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        addFAB.setVisibility(View.GONE);
        // Returns false because the menu is not changed here; it only hides the add button each
        // time the mode is prepared or invalidated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        Drawable d;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Action picked, so close the CAB
                ArrayList<iLockedVideoes> itemsToDelete = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // Finishing the mode runs onDestroyActionMode, which clears the selection,
                // restores single-select mode and shows the add button again.
                mActionMode.finish();
                if (itemsToDelete.size() > 0) {
                    // The rows leave the grid at once while the files are restored in the
                    // background; with 3 selected, the progress dialog runs from 0 to 3.
                    new UnlockVideoTask(itemsToDelete.size()).execute(itemsToDelete);
                } else {
                    Toast.makeText(getActivity(), "None of these selected..!!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_select_all:
                // Select-all acts as a toggle: when every item is selected, it clears the
                // selection; with none or only some selected, it selects all, so 2 of 5 becomes 5
                // of 5.
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    d = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(d);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                } else if (mAdapter.getSelectedItemCount() == 0) {
                    d = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(d);
                    mAdapter.selectAll();
                } else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    d = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(d);
                    mAdapter.selectAll();

                }
                break;
            default:
                // Unhandled menu items report false so the action mode does not treat them as
                // handled.
                result = false;
                mAdapter.startUndoTimer();
                break;
        }

        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e("destroy action", "yes");
        addFAB.setVisibility(View.VISIBLE);
        // back to single-click mode
        mAdapter.setMode(iFlexibleAdapter.MODE_SINGLE);
        mAdapter.clearSelection();
        mActionMode = null;
    }

    /**
     * Returns true only when a selection mode was open and has been closed.
     */
    public boolean destroyActionModeIfNeeded() {
        boolean result = false;
        if (mActionMode != null) {
            mActionMode.finish();
            result = true;
        }
        return result;

    }

    @Override
    public boolean onBackpress() {
        // A back press first closes the selection mode and is consumed; with no mode open, false
        // lets the host handle it.
        return destroyActionModeIfNeeded();
    }

    class UnlockVideoTask extends AsyncTask<ArrayList<iLockedVideoes>, Integer, Void> {
        /**
         * allItems holds the total passed to the constructor; counter counts items started so far.
         */
        int allItems = 0;
        int counter = 0;
        // Taken while the fragment is attached: the task goes on after the screen is left.
        iMainActivity activity = (iMainActivity) getActivity();

        public UnlockVideoTask(int size) {
            // The constructor runs on the caller's thread before execute, so the dialog's maximum
            // is set before onPreExecute shows it.
            progressDialog.setMax(size);
            allItems = size;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<iLockedVideoes>... params) {
            // Only the first list passed to execute is processed.
            ArrayList<iLockedVideoes> videos = params[0];
            for (final iLockedVideoes item : videos) {

                // The count rises before each item is handled, so with 3 items the bar shows 1, 2
                // and 3 as each one starts, and 3 while the last is still moving.
                counter++;
                // doInBackground runs off the main thread, so the dialog is updated through
                // runOnUiThread, with the count at posting time.
                final int progress = counter;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });


                String restoredPath = item.getRestoredPath();
                // An occupied target path is swapped for a new file name so an existing file is
                // not overwritten.
                restoredPath = getUniqueFilePath(restoredPath);
                // The locked thumbnail is evicted from the app cache before the item is moved.
                application.removeFromCache(item.getThumbPath());
                String path = item.getVideoPath();

                // The locked file is deleted and the entry unpinned only when the move succeeds;
                // on failure both stay, and the item shows again at the next onResume.
                if (moveFile(path, restoredPath)) {
                    deleteVideo(path);
                    File restoredFile = new File(restoredPath);
                    refreshFile(restoredFile);
                    item.unpinInBackground(application.getDatabase());
                }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the count in the dialog and also calls the activity's displayMobileCore on
            // every update.
            progressDialog.setProgress(values[0]);

            activity.displayMobileCore();

        }

        /**
         * Returns the stored restore path when nothing exists there; otherwise it returns a
         * timestamped file in the RestoredImages folder on external storage, such as
         * restored_image followed by the current milliseconds and .mp4.
         */
        private String getUniqueFilePath(String restoredPath) {
            File tmpfile = new File(restoredPath);
            if (tmpfile.exists()) {
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/RestoredImages");
                myDir.mkdirs();


                Long timestamp = System.currentTimeMillis();
                String fname = "restored_image" + timestamp + ".mp4";
                File file = new File(myDir, fname);
                // A file already using that timestamped name is deleted so the restored copy takes
                // its place.
                if (file.exists()) {
                    file.delete();
                }
                restoredPath = file.getAbsolutePath();
            }


            return restoredPath;
        }

        public void refreshFile(final File file) {
            // The scan broadcast asks the media scanner to index the restored file so it appears
            // in media listings; it is sent from the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    activity.sendBroadcast(intent);
                }
            });

        }

        /**
         * Decrypts the locked file into the new location when native crypto is available and
         * otherwise copies the bytes as they are; it returns false on I/O, crypto setup or key
         * chain errors.
         */
        private boolean moveFile(String oldLocation, String newLocation) {

            boolean copied = true;
            try {


                File oldFile = new File(oldLocation);
                File newFile = new File(newLocation);
                InputStream inStream = new FileInputStream(oldFile);
                FileOutputStream outStream = new FileOutputStream(newFile);

                Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(activity), new SystemNativeCryptoLibrary());
                if (!crypto.isAvailable()) {
                    // Plain copy in 1 KB chunks until read returns no more bytes.
                    byte[] buf = new byte[1024];

                    int length;
                    while ((length = inStream.read(buf)) > 0) {

                        outStream.write(buf, 0, length);

                    }
                    inStream.close();
                    outStream.close();
                } else {
                    // The input stream is closed here because decriptFile is given the File
                    // itself; the output stream is passed on for it to write.
                    inStream.close();
                    application.decriptFile(crypto, oldFile, outStream);
                }

            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            } catch (CryptoInitializationException e) {
                e.printStackTrace();
                copied = false;
            } catch (KeyChainException e) {
                e.printStackTrace();
                copied = false;
            }

            return copied;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the attachment check, so it closes even when the
            // fragment has left the screen.
            progressDialog.dismiss();
            // A screen left meanwhile has no list to update; its next start reads the database.
            if (!isAdded()) return;
            if (mAdapter.getItemCount() < 1) {
                emptyListEnable(true);
            } else {
                emptyListEnable(false);
            }


        }
    }

    private void deleteVideo(String mediaPath) {
        File file = new File(mediaPath);
        if (file.exists()) {
            file.delete();
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_PREVIEW && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int index = bundle.getInt("index");
                ArrayList<iLockedVideoes> itemsToDelete = new ArrayList<>();
                // The index returned by the preview equals the position sent when it was opened,
                // and that row is removed from the grid before either branch runs.
                itemsToDelete.add(mAdapter.getItem(index));
                mAdapter.removeItem(index);
                mAdapter.startUndoTimer();
                // A delete result removes the file and its entry. Any other result restores the
                // video through UnlockVideoTask, which unpins the entry only when that succeeds.
                if (bundle.getBoolean("isDelete")) {
                    deleteVideo(bundle.getString("videoPath"));
                    itemsToDelete.get(0).unpinInBackground(application.getDatabase());
                } else {
                    if (itemsToDelete.size() > 0) {
                        new UnlockVideoTask(1).execute(itemsToDelete);
                    }
                }
            }

        }
        // Runs for every result, including cancelled previews, so the empty view matches the
        // adapter's item count.
        if (mAdapter.getItemCount() < 1) {
            emptyListEnable(true);
        } else {
            emptyListEnable(false);
        }

    }


}
