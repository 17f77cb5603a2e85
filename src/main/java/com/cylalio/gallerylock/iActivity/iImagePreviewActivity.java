/*
 * Shows one image full screen under a toolbar and reports the user's choice back to the screen
 * that started it. The path, list index and locked flag come from saved state or from the
 * launching intent. Locked images are decrypted with Conceal into a temporary file in the cache
 * directory, and that file is shown. The lock/unlock and delete actions finish with RESULT_OK and
 * a bundle of isDelete, index and imagePath, so the caller does the real work. Back and cancel
 * finish with RESULT_CANCELED. The temporary file is removed in onDestroy.
 */
package com.cylalio.gallerylock.iActivity;

import android.content.Intent;
import android.os.Bundle;

import android.support.v4.view.ViewCompat;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class iImagePreviewActivity extends iAppCompatAdActivity {
    /**
     * Public so the launching screen can give its thumbnail the same shared-element name for the
     * transition.
     */
    public static final String TRANSITION_NAME = "imagePreview";
    ImageView imageView;
    iPhotoLockApp application;
    Toolbar mToolbar;
    /**
     * Set only on the decrypting path of showLockedImage, and deleted again in onDestroy.
     */
    File tempImage;

    String imagePath;
    boolean isLockedImagePreview;

    /**
     * Not used here except to pass it back, so the caller can find which list item the result
     * refers to.
     */
    int indexValue = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        application = (iPhotoLockApp) getApplication();
        imageView = (ImageView) findViewById(R.id.preview_image_view);
        ViewCompat.setTransitionName(imageView, TRANSITION_NAME);


        mToolbar = (Toolbar) findViewById(R.id.image_preview_app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Image Preview");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Saved state wins over the intent, so a recreated activity keeps the same image. The keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
            indexValue = savedInstanceState.getInt("index");
            isLockedImagePreview = savedInstanceState.getBoolean("isLocked", false);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            imagePath = getIntent().getStringExtra("imagePath");
            indexValue = getIntent().getIntExtra("index", 0);
            isLockedImagePreview = getIntent().getBooleanExtra("isLocked", false);
        }
        // The locked flag chooses between loading the path directly and decrypting it first.
        if (!isLockedImagePreview) {
            showUnlockedImage();
        } else {
            showLockedImage();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must stay in step with the ones read in onCreate, or a restored activity
        // loses its image.
        outState.putString("imagePath", imagePath);
        outState.putInt("index", indexValue);
        outState.putBoolean("isLocked", isLockedImagePreview);
        super.onSaveInstanceState(outState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        // For locked previews, the second menu item gets the unlock icon so the same action reads
        // as unlock.
        if (isLockedImagePreview) {
            menu.getItem(1).setIcon(getResources().getDrawable(R.mipmap.ic_menu_unlock));
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;
        // No file is changed here: the caller receives isDelete false together with the index and
        // path, and does the lock or unlock itself.
        if (id == R.id.action_lock_unlock) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("isDelete", false);
            bundle.putInt("index", indexValue);
            bundle.putString("imagePath", imagePath);
            Intent i = new Intent();
            i.putExtras(bundle);
            setResult(RESULT_OK, i);
            finish();
        } else if (id == R.id.action_delete_item) {
            deleteConfirmation();

        } else
            returnValue = super.onOptionsItemSelected(item);
        return returnValue;
    }

    /**
     * The buttons are inverted: the positive button is labelled cancel and only closes the screen
     * with RESULT_CANCELED. The negative button is labelled delete and sends isDelete true.
     */
    public void deleteConfirmation() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.cancelable(true);
        dialogBuilder.title("Confirmation !");
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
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
                bundle.putBoolean("isDelete", true);
                bundle.putInt("index", indexValue);
                bundle.putString("imagePath", imagePath);
                Intent i = new Intent();
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        // Positive text is cancel and negative text is delete, which matches the inverted
        // callbacks above.
        dialogBuilder.content("Do you really want to delete this image ?").positiveText(R.string.cancel).positiveColor(getResources().getColor(R.color.primary)).negativeColor(getResources().getColor(R.color.accent)).negativeText(R.string.delete).show();

    }


    // Decrypts the locked image into a temporary file and shows that file.
    public void showLockedImage() {

        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(this),
                new SystemNativeCryptoLibrary());
        if (!crypto.isAvailable()) {
            // Without native crypto the vault holds a plain copy, which is handed to the loader as
            // is.
            application.setImageByUrl("file:///" + imagePath, imageView, true);
        } else {

            FileOutputStream outStream;
            // The temp path is chosen before the existence check, so tempImage is set even when
            // the locked file is missing. onDestroy then finds nothing to delete.
            tempImage = new File(getUniqueFilePath());
            File lockedFile = new File(imagePath);
            if (!lockedFile.exists()) {
                Toast.makeText(this, "Image does not exist..!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    outStream = new FileOutputStream(tempImage);
                    application.decriptFile(crypto, lockedFile, outStream);
                    application.setImageByUrl("file:///" + tempImage.getAbsolutePath(), imageView, true);

                    // Returning here skips the placeholder below, which is only reached after one
                    // of the caught exceptions.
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

                // Any decrypt or file failure leaves the placeholder image in place of a broken
                // view.
                imageView.setImageResource(R.mipmap.ic_no_image);


            }
        }

    }

    public void showUnlockedImage() {
        application.setImageByUrl("file:///" + imagePath, imageView, true);

    }

    /**
     * Builds a path in a hidden cache subdirectory that holds a .nomedia marker, so media scanners
     * skip the decrypted copies. The name comes from the current millisecond, e.g. 12345 gives
     * ._encript12345.jpg.
     */
    private String getUniqueFilePath() {
        File myDir = new File(getCacheDir(), ".EncriptXDroid");
        myDir.mkdirs();

        File nomediaFile = new File(myDir.getAbsolutePath(), ".nomedia");

        if (!nomediaFile.exists()) {

        }
        try {
            // createNewFile just returns false when the marker already exists, so calling it every
            // time does no harm.
            nomediaFile.createNewFile();
        } catch (IOException e1) {

            e1.printStackTrace();
        }
        Long tsLong = System.currentTimeMillis();
        String fname = "._encript" + tsLong + ".jpg";
        File file = new File(myDir, fname);
        // A file left over from the same millisecond is removed so the decrypt writes to an empty
        // target.
        if (file.exists())
            file.delete();
        return file.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        // Only locked previews create a temporary decrypted copy, so only they need it removed on
        // destroy.
        if (tempImage != null && isLockedImagePreview)
            if (tempImage.exists())
                tempImage.delete();
        super.onDestroy();
    }


}
