/*
 * Reads every image MediaStore lists on external storage, newest first, on a background task and
 * shows them in a three-column grid. A tap previews an image through iImagePreviewActivity, whose
 * result returns to onActivityResult, unless a selection exists, in which case the tap toggles it.
 * The lock button and a confirmed preview both hand items to LockImageTask. For each item that
 * task creates a vault file, moves the bytes into it, caches a viewable copy under the vault URL,
 * records an iLockedImages row and deletes the original. The static helpers below do this vault
 * and screen setup work and are also called by iAddVideoActivity.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iAdapter.iAddPhotoAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iObjects.iGridSpacing;
import com.cylalio.gallerylock.iObjects.iImageItem;
import com.cylalio.gallerylock.iObjects.iLockedImages;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's images; a tap previews one, a long press starts a selection that taps extend,
 * and the lock button moves the selected images into the vault. The static helpers at the end do
 * the vault file work for iAddVideoActivity too.
 */
public class iAddPhotoActivity extends iAppCompatAdActivity implements iAddPhotoAdapter.OnItemClickListener {

    /**
     * Request code for the preview screen; onActivityResult acts only on results carrying it with
     * RESULT_OK.
     */
    private static final int ACTION_PREVIEW = 124;
    iAddPhotoAdapter mAdapter;
    /**
     * The adapter is built on this very list, and LoadImageTask appends to it and notifies, so it
     * must stay the same instance for the screen's lifetime.
     */
    List<iImageItem> allList = new ArrayList<iImageItem>();
    /**
     * One dialog serves every LockImageTask started here; each task's constructor resets its
     * maximum and progress before it is shown.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    iPhotoLockApp lockApp;

    /**
     * The shared transition name is the one onCreate gives the lock button, so the new screen's
     * button animates out of fromView.
     */
    public static void launch(Activity activity, View fromView) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, fromView, iAddContactActivity.TRANSITION_NAME);
        ActivityCompat.startActivity(activity, new Intent(activity, iAddPhotoActivity.class), optionsCompat.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);
        lockApp = (iPhotoLockApp) getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_photo_app_bar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Created once here and only shown and dismissed by the lock tasks.
        progressDialog = newProgressDialog(this);
        setUpScreen(this, toolbar, "Choose Photos");

        FloatingActionButton fabLock = (FloatingActionButton) findViewById(R.id.fab_lock);
        ViewCompat.setTransitionName(fabLock, iAddContactActivity.TRANSITION_NAME);
        fabLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected items are read before removeItems takes their positions out of the
                // grid, because afterwards those positions no longer point at them.
                ArrayList<iImageItem> itemsToLock = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // With nothing selected only a toast appears; otherwise the item count becomes the
                // dialog's maximum.
                if (itemsToLock.size() > 0)
                    new LockImageTask(itemsToLock.size()).execute(itemsToLock);
                else
                    Toast.makeText(iAddPhotoActivity.this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
            }
        });

        RecyclerView imageList = (RecyclerView) findViewById(R.id.add_photo_list);
        // The list is still empty here; it is filled when LoadImageTask finishes.
        mAdapter = new iAddPhotoAdapter(this, this, allList, lockApp);
        setUpGrid(imageList, mAdapter);
        // Loading starts only after the adapter exists, so onPostExecute always has mAdapter to
        // notify.
        new LoadImageTask().execute();
    }

    @Override
    public boolean onListItemClick(int position, ImageView view) {
        // A tap that arrives while its row is being laid out or removed has no position and is
        // ignored.
        if (position == RecyclerView.NO_POSITION) return false;
        // Once a long press has started a selection, taps add or drop images; otherwise they preview.
        if (mAdapter.getSelectedItemCount() > 0) {
            mAdapter.toggleSelection(position, false);
            // True is returned only when the tap changed the selection instead of opening a
            // preview.
            return true;
        }
        Intent intent = new Intent(this, iImagePreviewActivity.class);
        // The index goes out with the path so that the preview's result can name the item to lock
        // or delete.
        intent.putExtra("imagePath", mAdapter.getItem(position).fullImagePath);
        intent.putExtra("index", position);
        intent.putExtra("isLocked", false);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, iImagePreviewActivity.TRANSITION_NAME);
        // Started for a result under ACTION_PREVIEW, with the tapped thumbnail as the shared
        // element.
        ActivityCompat.startActivityForResult(this, intent, ACTION_PREVIEW, optionsCompat.toBundle());
        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
        // A long press toggles even when a selection already exists, so it both starts and extends
        // one.
        mAdapter.toggleSelection(position, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_PREVIEW && resultCode == RESULT_OK) {
            // The index defaults to 0 when the extra is missing, and it is trusted to match the
            // grid's current positions.
            int index = data.getIntExtra("index", 0);
            ArrayList<iImageItem> list = new ArrayList<iImageItem>();
            // The item is fetched before removeItem shifts the positions after it.
            list.add(mAdapter.getItem(index));
            mAdapter.removeItem(index);
            mAdapter.startUndoTimer();
            // The preview's lock item locks the image; its delete item deletes it from the device.
            if (data.getBooleanExtra("isDelete", false))
                removeOriginal(this, new File(list.get(0).fullImagePath));
            else
                new LockImageTask(1).execute(list);
        }
    }

    class LoadImageTask extends AsyncTask<Void, Void, List<iImageItem>> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<iImageItem> doInBackground(Void... params) {
            List<iImageItem> images = new ArrayList<iImageItem>();
            // A null projection returns every column; DATE_ADDED DESC puts the newest images
            // first.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // With no cursor the list comes back empty; onPostExecute still hides the progress bar
            // and the grid stays empty.
            if (cursor == null) return images;
            while (cursor.moveToNext()) {
                iImageItem item = new iImageItem();
                item._id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                item.imageName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                item.folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Size and date are kept as the strings the cursor returns, without parsing.
                item.size = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                item.dateCreated = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                // The grid shows the image itself, so its thumbnail path is the image path.
                item.fullImagePath = item.thumbNailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                images.add(item);
            }
            // Reached only after the loop, so the cursor is closed on the normal path.
            cursor.close();
            return images;
        }

        @Override
        protected void onPostExecute(List<iImageItem> images) {
            progressBar.setVisibility(View.GONE);
            // Appending to the adapter's own list, rather than replacing it, is what lets
            // notifyDataSetChanged show the new rows.
            allList.addAll(images);
            mAdapter.notifyDataSetChanged();
        }
    }

    class LockImageTask extends AsyncTask<ArrayList<iImageItem>, Integer, Void> {

        /**
         * The constructor runs on the caller's thread before execute, so the range is set before
         * onPreExecute shows the dialog.
         */
        public LockImageTask(int size) {
            progressDialog.setMax(size);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<iImageItem>... params) {
            int counter = 0;
            for (iImageItem item : params[0]) {
                // Progress is published before each item is worked on; with three items the dialog
                // shows 1 while the first is moving and 3 while the last is.
                publishProgress(++counter);
                File original = new File(item.fullImagePath);
                File vaultFile = getVaultFile(".Photo", ".jpg");
                // A failed move keeps the original and stores nothing.
                if (!moveToVault(iAddPhotoActivity.this, original, vaultFile)) continue;
                // This exact string is both the image cache key and the stored locked path, so any
                // lookup must build it the same way.
                String imagePath = "file:///" + vaultFile.getAbsolutePath();
                try {
                    // The cache copy is read from the original, which still exists because
                    // removeOriginal runs last; a cache failure is only logged and the lock goes
                    // on.
                    cachePicture(lockApp, imagePath, new FileInputStream(original));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                iLockedImages image = new iLockedImages();
                image.setImageName(item.imageName);
                // The original path is kept so that a restore can write the image back where it
                // came from.
                image.setRestoredPath(item.fullImagePath);
                image.setActualImagePath(imagePath);
                // The record is written with the application's shared database handler.
                image.pinInBackground(lockApp.getDatabase());
                // The original is deleted only once the vault file, cache entry and record are in
                // place.
                removeOriginal(iAddPhotoActivity.this, original);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
        }
    }

    /**
     * A horizontal, determinate bar that cannot be cancelled, so it stays up until the task
     * dismisses it.
     */
    static ProgressDialog newProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * The up arrow calls onBackPressed rather than finish, so leaving the screen behaves like the
     * back key.
     */
    static void setUpScreen(final iAppCompatAdActivity activity, Toolbar toolbar, String title) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(title);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    static void setUpGrid(RecyclerView grid, RecyclerView.Adapter adapter) {
        // Three columns, as in the locked grids.
        grid.setLayoutManager(new GridLayoutManager(grid.getContext(), 3));
        grid.addItemDecoration(new iGridSpacing(3, 10, true));
        // The grid's own size does not depend on its contents.
        grid.setHasFixedSize(true);
        grid.setAdapter(adapter);
    }

    /**
     * A new file in the hidden vault folder (with .nomedia, so the media scanner skips it); a
     * name taken within the same millisecond moves on to the next one.
     */
    static File getVaultFile(String folder, String extension) {
        // The folder sits under the external storage root; mkdirs does nothing when it already
        // exists.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/.EncriptXDroid/" + folder);
        myDir.mkdirs();
        try {
            // Run on every call; createNewFile simply returns false when .nomedia is already
            // there.
            new File(myDir, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The name comes from the current time in milliseconds: with n at 1000 the file is
        // ._encript1000.jpg, and if that exists it tries ._encript1001.jpg. The file itself is not
        // created here.
        long n = System.currentTimeMillis();
        File file;
        while ((file = new File(myDir, "._encript" + n + extension)).exists()) n++;
        return file;
    }

    /**
     * Encrypts from into to, or copies it plainly when Conceal's native library is unavailable,
     * as the restore code expects. False, with no vault file left, when that fails.
     */
    static boolean moveToVault(Activity activity, File from, File to) {
        try {
            // The key is held in the app's shared preferences, so files stay decryptable only
            // while that key survives.
            Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(activity), new SystemNativeCryptoLibrary());
            iPhotoLockApp app = (iPhotoLockApp) activity.getApplication();
            // Without the native library the vault file is a plain copy of the original.
            if (!crypto.isAvailable()) {
                app.copy(new FileInputStream(from), new FileOutputStream(to));
            } else {
                app.encriptFile(crypto, from, new FileOutputStream(to));
            }
            // Both copy paths close their streams, so the vault file is complete when true is
            // returned.
            return true;
        } catch (IOException | CryptoInitializationException | KeyChainException e) {
            e.printStackTrace();
            // A partly written vault file is removed, and the original is left untouched.
            to.delete();
            return false;
        }
    }

    /**
     * The vault file is encrypted, so the locked grid shows the picture cached under its URL.
     */
    static void cachePicture(iPhotoLockApp app, String url, InputStream picture) throws IOException {
        // Returning true from the listener lets Universal Image Loader copy the whole stream
        // without stopping.
        app.saveToCache(url, picture, new IoUtils.CopyListener() {
            @Override
            public boolean onBytesCopied(int current, int total) {
                return true;
            }
        });
        // The caller's stream is closed here once the save returns normally.
        picture.close();
    }

    /**
     * Deletes the original and tells the media scanner it is gone.
     */
    static void removeOriginal(final Activity activity, final File file) {
        // The delete result is not checked; the scan request is sent either way.
        file.delete();
        // Callers include the lock tasks' background threads, so the broadcast is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // Scanning a path whose file is gone lets MediaStore drop its entry, so the
                // gallery stops listing it.
                mediaScanIntent.setData(Uri.fromFile(file));
                activity.sendBroadcast(mediaScanIntent);
            }
        });
    }
}
