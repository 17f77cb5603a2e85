/*
 * Reads every video MediaStore lists on external storage, newest first, in the background and
 * shows them in the same three-column grid as the photo screen. Taps and long presses follow the
 * photo screen's rules, and previews go through iVideoPreviewActivity, whose result returns to
 * onActivityResult. The lock button and a confirmed preview both start LockVideoTask, which moves
 * each video into the vault through iAddPhotoActivity's static helpers. It grabs a frame from the
 * original to cache as the locked thumbnail, records an iLockedVideoes row and then deletes the
 * original.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iAdapter.iAddVideoAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iObjects.iLockedVideoes;
import com.cylalio.gallerylock.iObjects.iVideoItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's videos; a tap previews one, a long press starts a selection that taps extend,
 * and the lock button moves the selected videos into the vault (file work shared with
 * iAddPhotoActivity).
 */
public class iAddVideoActivity extends iAppCompatAdActivity implements iAddVideoAdapter.OnItemClickListener {

    /**
     * Request code for the preview screen; onActivityResult acts only on results carrying it with
     * RESULT_OK.
     */
    private static final int ACTION_PREVIEW = 124;
    iAddVideoAdapter mAdapter;
    /**
     * The adapter holds this very list, and LoadVideoTask appends to it, so it must not be
     * replaced.
     */
    List<iVideoItem> allList = new ArrayList<iVideoItem>();
    /**
     * Shared by every LockVideoTask; each constructor resets its maximum and progress.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    iPhotoLockApp lockApp;

    /**
     * The shared transition name matches the one onCreate gives the lock button.
     */
    public static void launch(Activity activity, View fromView) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, fromView, iAddContactActivity.TRANSITION_NAME);
        ActivityCompat.startActivity(activity, new Intent(activity, iAddVideoActivity.class), optionsCompat.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video);
        lockApp = (iPhotoLockApp) getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_video_app_bar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The photo screen's dialog and toolbar setup are reused so that both screens behave
        // alike.
        progressDialog = iAddPhotoActivity.newProgressDialog(this);
        iAddPhotoActivity.setUpScreen(this, toolbar, "Choose Videos");

        FloatingActionButton fabLock = (FloatingActionButton) findViewById(R.id.fab_lock);
        ViewCompat.setTransitionName(fabLock, iAddContactActivity.TRANSITION_NAME);
        fabLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read before removeItems takes those positions out of the grid.
                ArrayList<iVideoItem> itemsToLock = mAdapter.getSelectedRawElement();
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mAdapter.startUndoTimer();
                // An empty selection only shows a toast; otherwise the count becomes the dialog's
                // maximum.
                if (itemsToLock.size() > 0)
                    new LockVideoTask(itemsToLock.size()).execute(itemsToLock);
                else
                    Toast.makeText(iAddVideoActivity.this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
            }
        });

        RecyclerView videoList = (RecyclerView) findViewById(R.id.add_video_list);
        // Built on the still-empty list that LoadVideoTask fills.
        mAdapter = new iAddVideoAdapter(this, this, allList, lockApp);
        iAddPhotoActivity.setUpGrid(videoList, mAdapter);
        // Started after the adapter exists, so onPostExecute can notify it.
        new LoadVideoTask().execute();
    }

    @Override
    public boolean onListItemClick(int position, ImageView view) {
        // A tap with no adapter position is ignored.
        if (position == RecyclerView.NO_POSITION) return false;
        // Once a long press has started a selection, taps add or drop videos; otherwise they preview.
        if (mAdapter.getSelectedItemCount() > 0) {
            mAdapter.toggleSelection(position, false);
            // True only when the tap changed the selection.
            return true;
        }
        Intent intent = new Intent(this, iVideoPreviewActivity.class);
        // The index is sent so that the preview's result can name the video to lock or delete.
        intent.putExtra("videoPath", mAdapter.getItem(position).fullVideoPath);
        intent.putExtra("index", position);
        intent.putExtra("isLocked", false);
        // Unlike the photo screen, no shared-element transition is used here.
        startActivityForResult(intent, ACTION_PREVIEW);
        return false;
    }

    @Override
    public void onListItemLongClick(int position) {
        // A long press toggles even when a selection exists, so it both starts and extends one.
        mAdapter.toggleSelection(position, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_PREVIEW && resultCode == RESULT_OK) {
            // The index defaults to 0 and must still match the grid's positions.
            int index = data.getIntExtra("index", 0);
            ArrayList<iVideoItem> list = new ArrayList<iVideoItem>();
            // The item is taken before removeItem shifts later positions.
            list.add(mAdapter.getItem(index));
            mAdapter.removeItem(index);
            mAdapter.startUndoTimer();
            // The preview's lock item locks the video; its delete item deletes it from the device.
            if (data.getBooleanExtra("isDelete", false))
                iAddPhotoActivity.removeOriginal(this, new File(list.get(0).fullVideoPath));
            else
                new LockVideoTask(1).execute(list);
        }
    }

    class LoadVideoTask extends AsyncTask<Void, Void, List<iVideoItem>> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<iVideoItem> doInBackground(Void... params) {
            List<iVideoItem> videos = new ArrayList<iVideoItem>();
            // A null projection returns every column; the newest videos come first.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Video.Media.DATE_ADDED + " DESC");
            // With no cursor the grid stays empty and the progress bar is hidden.
            if (cursor == null) return videos;
            while (cursor.moveToNext()) {
                iVideoItem item = new iVideoItem();
                item._id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                item.videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                item.folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                item.size = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                item.dateCreated = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                // iVideoRequestHandler makes the grid's frame from the video file itself.
                item.fullVideoPath = item.thumbNailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                videos.add(item);
            }
            // The cursor is closed after the loop on the normal path.
            cursor.close();
            return videos;
        }

        @Override
        protected void onPostExecute(List<iVideoItem> videos) {
            progressBar.setVisibility(View.GONE);
            // Appending keeps the adapter's reference valid for notifyDataSetChanged.
            allList.addAll(videos);
            mAdapter.notifyDataSetChanged();
        }
    }

    class LockVideoTask extends AsyncTask<ArrayList<iVideoItem>, Integer, Void> {

        /**
         * This runs before execute, so the dialog's range is set before it is shown.
         */
        public LockVideoTask(int size) {
            progressDialog.setMax(size);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<iVideoItem>... params) {
            int counter = 0;
            for (iVideoItem item : params[0]) {
                // Published before each video is worked on; the dialog reaches the maximum when
                // the last one starts.
                publishProgress(++counter);
                File original = new File(item.fullVideoPath);
                // A fresh .mp4 name in the hidden .Video folder, chosen from the current time.
                File vaultFile = iAddPhotoActivity.getVaultFile(".Video", ".mp4");
                // A failed move keeps the original and stores nothing.
                if (!iAddPhotoActivity.moveToVault(iAddVideoActivity.this, original, vaultFile)) continue;
                // This URL is only the cache key for the frame; the record below stores the plain
                // vault path as the video path.
                String thumbPath = "file:///" + vaultFile.getAbsolutePath();
                // The frame is taken before the original goes; a video with none gets no picture.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(item.fullVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The frame is stored as a JPEG at quality 90.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                        // The frame's bytes are saved under the vault URL; a failure is only
                        // logged and the lock continues.
                        iAddPhotoActivity.cachePicture(lockApp, thumbPath, new ByteArrayInputStream(bytes.toByteArray()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                iLockedVideoes video = new iLockedVideoes();
                video.setVideoName(item.videoName);
                // The original path lets a restore put the video back where it came from.
                video.setRestoredPath(item.fullVideoPath);
                // The plain absolute path, unlike the photo record, which stores a file URL.
                video.setActualVideoPath(vaultFile.getAbsolutePath());
                video.setThumbPath(thumbPath);
                // Written with the application's shared database handler.
                video.pinInBackground(lockApp.getDatabase());
                // The original is deleted last, after the frame has been taken from it.
                iAddPhotoActivity.removeOriginal(iAddVideoActivity.this, original);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Moves the bar to the count published for the current video.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed once every item has been handled, including any skipped after a failed
            // move.
            progressDialog.dismiss();
        }
    }
}
