/*
 * Shows the images the app keeps locked in a three-column grid, reloaded from the app database on
 * every resume, and lets the user preview, restore or delete them. Tapping an item opens a preview
 * screen, whose result removes the item and then either erases it or restores it; a long press
 * starts an action mode whose delete action restores every selected image. Restoring runs in
 * UnlockImageTask: it decrypts each file to a free path when Crypto is available and copies the
 * bytes otherwise, then deletes the locked copy, asks the media scanner to index the new file and
 * removes the database record, showing a shared progress dialog. When the list is empty, the empty
 * view is shown and a native ad is loaded into it.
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
import com.cylalio.gallerylock.iActivity.iAddPhotoActivity;
import com.cylalio.gallerylock.iActivity.iImagePreviewActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iAdapter.iRemovePhotoAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iFlexibleAdapter;
import com.cylalio.gallerylock.iObjects.iGridSpacing;
import com.cylalio.gallerylock.iObjects.iLockedImages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photolock fragment for all gallery imagelist which is locked by app.
 */

public class iPhotolockFragment extends iBaseFragment implements iRemovePhotoAdapter.OnLockedItemClickListener, ActionMode.Callback {

    /**
     * Replaced by a fresh database list on every onResume and handed to a new adapter there, so
     * edits made elsewhere show up on return.
     */
    List<iLockedImages> imagesSdCard = new ArrayList<iLockedImages>();
    RecyclerView lockedImageList;
    RecyclerView.LayoutManager layoutManager;
    iRemovePhotoAdapter mAdapter;
    FloatingActionButton addFAB;
    ProgressDialog progressDialog;
    iPhotoLockApp application;
    /**
     * Request code that lets onActivityResult pick out results from the preview screen.
     */
    private static final int ACTION_PREVIEW = 124;
    private static final int INVALID_POSITION = -1;
    /**
     * Position last opened for preview, or INVALID_POSITION before any tap; it is only written
     * here.
     */
    private int mActivatedPosition = INVALID_POSITION;

    /**
     * Holder of the native ad widgets; loadNative finds its children and onAdLoaded fills them.
     */
    ViewGroup nativeAdView;
    View emptyView;

    ImageView nativeAdIcon;
    TextView nativeAdTitle;
    TextView nativeAdBody;
    Button nativeAdCallToAction;
    NativeAd nativeAd;
    /**
     * Inflated without attaching, because the fragment manager adds the returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_lock_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog is not cancelable, so the user cannot dismiss it while UnlockImageTask is
        // still moving files.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        ((iMainActivity)getActivity()).getSupportActionBar().setTitle("Locked Photos");
        application = (iPhotoLockApp)getActivity().getApplication();

        lockedImageList = (RecyclerView)view.findViewById(R.id.locked_image_recycle_view);
        // The 3 columns here match the first argument given to iGridSpacing on the next line.
        layoutManager = new GridLayoutManager(getActivity(),3);
        lockedImageList.addItemDecoration(new iGridSpacing(3,10,true));
        lockedImageList.setHasFixedSize(true);
        lockedImageList.setItemAnimator(new DefaultItemAnimator());
        lockedImageList.setLayoutManager(layoutManager);

        nativeAdView = (ViewGroup)view.findViewById(R.id.native_ad_view);
        emptyView = view.findViewById(R.id.lock_empty_view);
        addFAB = (FloatingActionButton)view.findViewById(R.id.add_fab);
        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an Admob ad is ready, the add screen opens only after that ad closes; the
                // listener is then cleared and a new ad is loaded, so the next tap has one ready
                // and this listener does not fire again.
                if (((iMainActivity)getActivity()).isAdmobReady()){
                    ((iMainActivity)getActivity()).getAdmobInstance().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            ((iMainActivity)getActivity()).getAdmobInstance().setAdListener(null);
                            ((iMainActivity)getActivity()).loadNewAdmob();
                            iAddPhotoActivity.launch(getActivity(),addFAB);
                        }
                    });
                    ((iMainActivity)getActivity()).getAdmobInstance().show();
                }
                else{
                    iAddPhotoActivity.launch(getActivity(), addFAB);
                }
            }
        });
        // Keeps the button drawn above the grid and the native ad view.
        addFAB.bringToFront();
    }

    /**
     * Builds a new adapter over the current list each time, then picks the empty or filled state
     * from its item count.
     */
    private void initAdapter(){
        mAdapter = new iRemovePhotoAdapter(getActivity(),this, imagesSdCard,application);
        lockedImageList.setAdapter(mAdapter);
        if(mAdapter.getItemCount()<1){
            emptyListEnable(true);
        }else{
            emptyListEnable(false);
        }

    }
    /**
     * Showing the empty view also loads a new native ad each time; hiding it first unregisters the
     * current ad from its views.
     */
    public void emptyListEnable(boolean status){
        if(status){
            emptyView.setVisibility(View.VISIBLE);
            loadNative();

        }else{
            if(nativeAd!=null)
            nativeAd.unregisterView();

            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the ad widgets before loading, since onAdLoaded writes into these fields.
     */
    public void loadNative(){
        nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.nativeAdIcon);
        nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.nativeAdTitle);
        nativeAdBody = (TextView) nativeAdView.findViewById(R.id.nativeAdBody);
        nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.nativeAdCallToAction);
        loadNativeAd();
    }
    public void loadNativeAd(){

        // Detaches the previous ad from its views before it is replaced, so the old ad no longer
        // tracks the button.
        if(nativeAd!=null)
            nativeAd.unregisterView();
        nativeAd = new com.facebook.ads.NativeAd(getActivity(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Log.e("loadNativeAdError",error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try{
                    // A missing ad or missing container hides the ad area instead of filling it.
                    if(ad == null || nativeAdView == null){
                        if(nativeAdView!=null)
                            nativeAdView.setVisibility(View.GONE);
                        return;
                    }
                    nativeAdView.setVisibility(View.VISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    nativeAdCallToAction.setVisibility(View.VISIBLE);
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdBody.setText(nativeAd.getAdBody());
                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    application.setImageByUrl(adIcon.getUrl(),nativeAdIcon,true);
                    // Only the call-to-action button is registered, so only taps on it count as ad
                    // interactions.
                    nativeAd.registerViewForInteraction(nativeAdCallToAction);
                }catch ( Exception e){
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
        // Reloading here means images added or restored on other screens appear as soon as this
        // one is shown again.
        imagesSdCard = application.getDatabase().getLockedImages();
        initAdapter();
    }

    private void setActivatedPosition(int position){
        mActivatedPosition = position;
    }
    @Override
    public boolean onListItemClick(int position) {
        // In action mode, a click only toggles selection; toggleSelection may finish the mode when
        // the count drops to zero, so mActionMode is checked again before its menu is used. With 5
        // items, 5 selected shows the select-all icon and 2 selected shows the select-some icon.
        if (mActionMode != null && position != INVALID_POSITION) {
            toggleSelection(position);

            if (mActionMode == null) {
                return true;
            }

            Menu menu = mActionMode.getMenu();
            MenuItem menuItem = menu.getItem(0);
            if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                menuItem.setIcon(drawable);
            }
            else if (mAdapter.getSelectedItemCount() == 0) {
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                menuItem.setIcon(drawable);
            }
            else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_some_items);
                menuItem.setIcon(drawable);
            }
            return true;
        } else {
            // Outside action mode, a click opens the preview and its result comes back to
            // onActivityResult under ACTION_PREVIEW; the method then returns false.
            if (mAdapter.getItemCount() > 0) {
                if (position != mActivatedPosition) {
                    setActivatedPosition(position);
                }
                Intent intent = new Intent(getActivity(), iImagePreviewActivity.class);
                String path = mAdapter.getItem(position).getImagePath().replace("file:///","");
                intent.putExtra("imagePath", path);
                intent.putExtra("index", position);
                intent.putExtra("isLocked",true);
                startActivityForResult(intent, ACTION_PREVIEW);
            }
        }
        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
        // Starting the mode runs onCreateActionMode, which switches the adapter to MODE_MULTI
        // before the first item is toggled.
        if (mActionMode == null) {
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
        }
        toggleSelection(position);
    }

    /**
     * Ends action mode when the last selection is cleared; otherwise invalidate runs
     * onPrepareActionMode again, which keeps the add button hidden.
     */
    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position,false);
        int count = mAdapter.getSelectedItemCount();

        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        int menuId = R.menu.menu_remove_item_list_context;
        mode.getMenuInflater().inflate(menuId, menu);
        // MODE_MULTI is the adapter's selection mode; onDestroyActionMode restores MODE_SINGLE.
        mAdapter.setMode(iFlexibleAdapter.MODE_MULTI);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu itself was not changed.
        addFAB.setVisibility(View.GONE);
        return false;
    }
    /**
     * Non-null only while action mode is shown: set on long press and cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The selected elements are captured before removeItems, so the restore task still
                // has them after the adapter drops them.
                ArrayList<iLockedImages> list = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // finish() triggers onDestroyActionMode, which sets the adapter back to MODE_SINGLE,
                // clears the selection and shows the FAB again.
                mActionMode.finish();
                // The task gets the list size as its progress maximum, so three images give
                // progress steps 1, 2 and 3.
                if(list.size()>0)
                    new UnlockImageTask(list.size()).execute(list);
                else{
                    Toast.makeText(getActivity(),"None of these selected..!!",Toast.LENGTH_SHORT).show();
                }
                break;
            // Acts as a toggle: when everything is selected it clears the selection, and when
            // nothing or only part is selected it selects all, with the icon changed to match.
            case R.id.action_select_all:
                if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_unselect_some);
                    item.setIcon(drawable);
                    mAdapter.clearSelection();
                    mAdapter.startUndoTimer();
                }
                else if (mAdapter.getSelectedItemCount() == 0) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(drawable);
                    mAdapter.selectAll();
                }
                else if (mAdapter.getSelectedItemCount() < mAdapter.getItemCount()) {
                    Drawable drawable = getResources().getDrawable(R.mipmap.ic_menu_select_all_items);
                    item.setIcon(drawable);
                    mAdapter.selectAll();
                }
                break;
            // Returning false leaves unknown menu items to other handlers.
            default:
                mAdapter.startUndoTimer();
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e("destroy action","yes");
        addFAB.setVisibility(View.VISIBLE);
        mAdapter.setMode(iFlexibleAdapter.MODE_SINGLE);
        mAdapter.clearSelection();
        // Clearing the reference lets onListItemClick and destroyActionModeIfNeeded see that the
        // mode is over.
        mActionMode = null;
    }

    /**
     * Returns true when a back press was used up by ending action mode; otherwise it returns false
     * and the back press goes on as usual.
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
        return destroyActionModeIfNeeded();
    }

    /**
     * A path with no file is left alone.
     */
    private void deleteImage(String path){
        File file = new File(path);
        if(file.exists())
            file.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the preview screen with RESULT_OK change the list; any other result
        // only refreshes the empty state below.
        if(requestCode == ACTION_PREVIEW && resultCode==Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            if(bundle!=null){
                // The index is the adapter position the preview was opened with, and the item at
                // that position is removed here.
                int index = bundle.getInt("index");
                ArrayList<iLockedImages> list = new ArrayList<iLockedImages>();
                list.add(mAdapter.getItem(index));
                mAdapter.removeItem(index);
                mAdapter.startUndoTimer();
                // The preview screen reports either a delete, which erases the file and its record,
                // or an unlock, which restores it through UnlockImageTask; that task removes the
                // record only once the image is restored.
                if(bundle.getBoolean("isDelete")){
                    deleteImage(bundle.getString("imagePath"));
                    // list.get(0) is the item captured before removeItem, so it stays valid after
                    // the adapter has shifted.
                    list.get(0).deleteInBackground(application.getDatabase());
                }
                else if(list.size()>0)
                    new UnlockImageTask(1).execute(list);
            }
        }
        // The empty state is refreshed after every result, because an item may just have been
        // removed.
        if(mAdapter.getItemCount()<1){
            emptyListEnable(true);
        }
        else{
            emptyListEnable(false);
        }

    }

    /**
     * Restores the given locked images one by one, off the UI thread, while the shared progress
     * dialog counts them.
     */
    class UnlockImageTask extends AsyncTask<ArrayList<iLockedImages>,Integer,Void>{

        /**
         * allItems holds the size passed in; counter holds how many items the loop has reached.
         */
        int allItems = 0;
        int counter = 0;
        // Taken while the fragment is attached: the task goes on after the screen is left.
        iMainActivity activity = (iMainActivity) getActivity();
        public UnlockImageTask(int size){
            progressDialog.setMax(size);
            allItems = size;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<iLockedImages>... params) {

            ArrayList<iLockedImages> filesToUnlock = params[0];
            for(final iLockedImages imageItem : filesToUnlock){
                counter++;

                // Moved to a new file under RestoredImages when a file already exists at the
                // stored restore path.
                String restoredPath = getUniqueFilePath(imageItem.getRestoredPath());
                // Progress is pushed by calling onProgressUpdate on the UI thread rather than
                // through publishProgress, with the count of the item that queued it.
                final int progress = counter;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdate(progress);
                    }
                });

                // Drops the cached bitmap for the locked path before that file is deleted.
                application.removeFromCache(imageItem.getImagePath());

                String sourcePath = imageItem.getImagePath().replace("file:///","");
                // Only a successful move deletes the locked copy, asks for a media scan and
                // removes the record; on failure both the file and the record remain, so the item
                // shows again on the next resume.
                if(moveFile(sourcePath,restoredPath)){
                    deleteImage(sourcePath);
                    refreshFile(new File(restoredPath));
                    imageItem.unpinInBackground(application.getDatabase());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
            activity.displayMobileCore();
        }
        /**
         * Returns the path unchanged when no file exists there; otherwise it makes RestoredImages
         * under external storage and builds "restored_image" plus the current milliseconds plus
         * ".jpg" inside it.
         */
        private String getUniqueFilePath(String restoredPath){
            File restoredFileCheck = new File(restoredPath);
            if(restoredFileCheck.exists()){
                String getRoot = Environment
                        .getExternalStorageDirectory().toString();

                File myDir = new File(getRoot + "/RestoredImages");

                myDir.mkdirs();
                Long timeMillis = System.currentTimeMillis();
                String fname = "restored_image" + timeMillis + ".jpg";
                File restoredFile = new File(myDir, fname);
                if (restoredFile.exists()) {
                    restoredFile.delete();
                }
                restoredPath = restoredFile.getAbsolutePath();
            }
            return restoredPath;
        }
        /**
         * Broadcasts a media scan of the restored file from the UI thread, so gallery apps can
         * list it.
         */
        public void refreshFile(final File file){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    activity.sendBroadcast(mediaScanIntent);
                }
            });

        }
        /**
         * Writes the readable form of sourceFile to destFile. The result is false when nothing
         * readable was written.
         */
        private boolean moveFile(String sourceFile, String destFile) {
            // Stays true unless one of the caught exceptions is thrown.
            boolean status = true;

            try {
                File sFile = new File(sourceFile);
                File dFile = new File(destFile);

                InputStream fis = new FileInputStream(sFile);

                FileOutputStream fos = new FileOutputStream(dFile);

                Crypto crypto = new Crypto(
                        new SharedPrefsBackedKeyChain(activity),
                        new SystemNativeCryptoLibrary());

                // Without native crypto the bytes are copied as they are, in 1024-byte chunks,
                // until read returns 0 or -1.
                if(!crypto.isAvailable()){

                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = fis.read(buf)) > 0) {
                        fos.write(buf, 0, i);

                    }
                    fis.close();
                    fos.close();


                }else{
                    // The input stream is closed first, because decriptFile is given the file, not
                    // this stream.
                    fis.close();
                    application.decriptFile(crypto,sFile,fos);
                }
            } catch (IOException e) {
                status = false;
                e.printStackTrace();
            } catch (CryptoInitializationException e) {
                status = false;
                e.printStackTrace();
            } catch (KeyChainException e) {
                status = false;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed even when the fragment is no longer attached.
            progressDialog.dismiss();
            // A screen left meanwhile has no list to update; its next start reads the database.
            if(!isAdded()) return;
            if(mAdapter.getItemCount()<1){
                emptyListEnable(true);
            }
            else{
                emptyListEnable(false);
            }

        }
    }
}
