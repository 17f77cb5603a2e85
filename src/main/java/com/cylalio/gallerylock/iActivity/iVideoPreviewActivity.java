/*
 * Shows a preview thumbnail for one video and reports the user's lock/unlock or delete choice back
 * to the caller as an activity result. The path, list index and locked flag come from the
 * launching intent or, after recreation, from saved state. Unlocked videos are loaded straight
 * into the image view, while locked ones are first decrypted by the VideoDecoder task into a
 * temporary cache file. Tapping the thumbnail opens the plain or decrypted file in an external
 * player, and the temporary copy is deleted in onDestroy. Results carry isDelete, index and
 * videoPath extras.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iVideoRequestHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class iVideoPreviewActivity extends iAppCompatAdActivity {

    iPhotoLockApp application;
    /**
     * Position of the video in the caller's list, echoed back unchanged in every RESULT_OK intent;
     * defaults to 0 when no extra or saved value is present.
     */
    int indexValue = 0;
    String videoPath;
    Toolbar mToolbar;
    ImageView imageView;
    boolean isLockedVideoPreview;
    /**
     * Decrypted copy of a locked video in the cache directory. It is assigned in showLockedVideo
     * whenever the Crypto library is available, even if decryption later fails, and it is deleted
     * in onDestroy.
     */
    File tempVideo;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_preview);
        // Non-cancelable, so the user cannot dismiss it while the background task is still writing
        // tempVideo.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Decoding video..! It will take just some moments");
        application = (iPhotoLockApp) getApplication();
        imageView = (ImageView) findViewById(R.id.preview_video_view);
        mToolbar = (Toolbar) findViewById(R.id.image_preview_app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Video Preview");

        // Up navigation returns RESULT_CANCELED with no extras.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        // Saved state takes priority over the intent, so a recreated activity keeps the same video
        // and flag; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("videoPath");
            indexValue = savedInstanceState.getInt("index");
            isLockedVideoPreview = savedInstanceState.getBoolean("isLocked", false);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            videoPath = getIntent().getStringExtra("videoPath");
            indexValue = getIntent().getIntExtra("index", 0);
            isLockedVideoPreview = getIntent().getBooleanExtra("isLocked", false);
        }


        // Only locked videos need decryption, which runs off the UI thread.
        if (!isLockedVideoPreview) {
            showUnlockedVideo();
        } else {
            new VideoDecoder().execute();
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri videoUri;
                // A locked video with a temp copy is opened through the app's FileProvider, whose
                // authority is the package name plus ".fileprovider", and the player is granted
                // read access. Otherwise the original path is passed as a file URI, which includes
                // a locked video when crypto was unavailable and tempVideo stayed null.
                if (isLockedVideoPreview && tempVideo != null)
                    videoUri = FileProvider.getUriForFile(iVideoPreviewActivity.this, getPackageName() + ".fileprovider", tempVideo);
                else videoUri = Uri.fromFile(new File(videoPath));


                intent.setDataAndType(videoUri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, 1993);
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("videoPath", videoPath);
        outState.putInt("index", indexValue);
        outState.putBoolean("isLocked", isLockedVideoPreview);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);

        // Treats the second item of menu_image_preview as the lock/unlock action and swaps its
        // icon to the unlock image for locked videos.
        if (isLockedVideoPreview) {
            MenuItem item = menu.getItem(1);
            Drawable d = getResources().getDrawable(R.mipmap.ic_menu_unlock);
            item.setIcon(d);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        int id = item.getItemId();

        // Lock/unlock is reported as RESULT_OK with isDelete false, plus the index and path; this
        // activity changes no file itself.
        if (id == R.id.action_lock_unlock) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("isDelete", false);
            bundle.putInt("index", indexValue);
            bundle.putString("videoPath", videoPath);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.action_delete_item) {
            deleteConfirmation();
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    public void deleteConfirmation() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.cancelable(true);
        builder.title("Confirmation !");
        // The positive button is labelled cancel and the negative one delete. So onPositive closes
        // the preview with RESULT_CANCELED, and onNegative reports the deletion.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                // Same extras as the lock/unlock result, distinguished only by isDelete being
                // true.
                bundle.putBoolean("isDelete", true);
                bundle.putInt("index", indexValue);
                bundle.putString("videoPath", videoPath);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        builder.content("Do you really want to delete this video ?").positiveText(R.string.cancel)
                .negativeText(R.string.delete)
                .positiveColor(getResources().getColor(R.color.primary))
                .negativeColor(getResources().getColor(R.color.accent)).show();

    }

    /**
     * Runs showLockedVideo in the background while the progress dialog covers the screen.
     * onPreExecute and onPostExecute run on the UI thread, so the dialog is shown before
     * decryption and dismissed after it.
     */
    class VideoDecoder extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            showLockedVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }
    }


    /**
     * Called on VideoDecoder's background thread, so every view update is posted through
     * runOnUiThread.
     */
    public void showLockedVideo() {


        // Creates a new Crypto object with default implementations of a key chain
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(this), new SystemNativeCryptoLibrary());

        // Without the native crypto library, the locked file is handed to the image loader as is,
        // and no temp file is made.
        if (!crypto.isAvailable()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    application
                            .picassoInstance
                            .load(iVideoRequestHandler.SCHEME_VIDEO + ":" + videoPath)
                            .into(imageView);
                }
            });
        } else {
            // path where we're gonna store temporarily decoded video, in the app's private cache
            // here a new file will be created. It should be deleted when user finished activity

            tempVideo = new File(getUniqueFilePath());
            // here is the encoded video
            File lockedFile = new File(videoPath);

            // A missing source file only shows a toast; the image view is left unchanged.
            if (!lockedFile.exists()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(iVideoPreviewActivity.this, "Video does not exist..!", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                try {

                    // stream for temp file
                    FileOutputStream outStream = new FileOutputStream(tempVideo);


                    // Passes the crypto object, the locked file and the temp-file stream to the
                    // app's decriptFile; the thumbnail is then loaded from tempVideo.
                    application
                            .decriptFile(crypto, lockedFile, outStream);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            application
                                    .picassoInstance
                                    .load(iVideoRequestHandler.SCHEME_VIDEO + ":" + tempVideo.getAbsolutePath())
                                    .into(imageView);
                        }
                    });
                    // Returning here skips the placeholder below, which is reached only when one
                    // of the caught exceptions was thrown.
                    return;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (CryptoInitializationException e) {
                    e.printStackTrace();
                } catch (KeyChainException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure to open the stream, set up the crypto or read the file leaves
                        // a placeholder image instead of a thumbnail.
                        imageView.setImageResource(R.mipmap.ic_no_video);
                    }
                });
            }
        }
    }

    public void showUnlockedVideo() {

        application
                .picassoInstance
                .load(iVideoRequestHandler.SCHEME_VIDEO + ":" + videoPath)
                .into(imageView);


    }


    /**
     * Builds a fresh path for the decrypted copy in a hidden folder of the app cache, creating the
     * folder and a .nomedia marker so media scanners skip it. The name comes from the current time
     * in milliseconds; for example, 123 gives "._encript123.mp4". Any existing file with that name
     * is deleted, so decryption starts from an empty file.
     */
    private String getUniqueFilePath() {
        String getRoot = getCacheDir().toString();
        File myDir = new File(getRoot + "/.EncriptXDroid");
        myDir.mkdirs();
        File localFile = new File(myDir.getAbsolutePath(), ".nomedia");
        if (!localFile.exists()) {
        }

        try {
            // createNewFile returns false without error when the marker already exists, so this
            // runs on every call.
            localFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Long n = System.currentTimeMillis();
        String fname = "._encript" + n + ".mp4";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        return file.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        // Only locked previews own a temp file; an unlocked preview deletes nothing here.
        if (tempVideo != null && isLockedVideoPreview && tempVideo.exists()) tempVideo.delete();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
