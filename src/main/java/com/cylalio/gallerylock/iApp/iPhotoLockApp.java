package com.cylalio.gallerylock.iApp;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iCommons.iVideoRequestHandler;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;
import com.cylalio.gallerylock.iObjects.iMoreAppsItem;
import com.facebook.FacebookSdk;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Application object: sets up the SDKs and holds what the screens share (PIN, database, image
 * cache, crypto helpers, fonts).
 */
public class iPhotoLockApp extends Application {

    /**
     * Each constant names an asset font: ROBO_L loads "robo_l.ttf".
     */
    public enum Font {
        ROBO_R, ROBO_L, ROBO_M
    }

    /**
     * Preference key of the PIN in the default shared preferences.
     */
    private static final String KEY_PASSWORD = "app_pin_code";
    // Encryption and decryption must use the same entity, or Conceal's MAC check fails.
    private static final String CRYPTO_ENTITY = "EncriptXDroid";

    public Picasso picassoInstance;
    private iDatabaseHandler databaseHandler;
    /**
     * Each font is created once per constant and then kept.
     */
    private EnumMap<Font, Typeface> typefaces = new EnumMap<Font, Typeface>(Font.class);
    private DisplayImageOptions diskOptions;
    private DisplayImageOptions memoryOptions;
    private DisplayImageOptions contactOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The default for plain images: both memory and disk cache.
        diskOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // Reads an existing disk entry but never writes one, so a locked item's encrypted file is
        // never stored as its picture.
        memoryOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).build();
        // Contacts with no photo, or whose photo fails to load, show the no-contact icon.
        contactOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageForEmptyUri(R.mipmap.ic_no_contact)
                .showImageOnFail(R.mipmap.ic_no_contact).build();
        // Unlimited and in the private files dir (which the system never clears), so the
        // thumbnails of locked items, whose files are encrypted, are never evicted.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(getFilesDir(), "images")))
                .defaultDisplayImageOptions(diskOptions)
                .build();
        // Must run before any displayImage call, because ImageLoader needs to be initialised
        // first.
        ImageLoader.getInstance().init(config);

        // A separate Picasso instance that can also load video frames through
        // iVideoRequestHandler.
        picassoInstance = new Picasso.Builder(this).addRequestHandler(new iVideoRequestHandler()).build();

        // Subclasses are registered before Parse.initialize, as Parse requires.
        ParseObject.registerSubclass(iMoreAppsItem.class);
        ParseObject.registerSubclass(iLocalMoreAppsItem.class);
        // The local datastore is enabled so that syncMoreApps can pin copies.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // Runs on every start, and nothing waits for it to finish.
        syncMoreApps();
    }

    /**
     * Replaces the pinned more-apps copies with the server's list. Offline, the old copies stay.
     */
    private void syncMoreApps() {
        iMoreAppsItem.getQuery().findInBackground(new FindCallback<iMoreAppsItem>() {
            @Override
            public void done(List<iMoreAppsItem> list, ParseException e) {
                if (e != null || list == null) {
                    return;
                }
                final List<iLocalMoreAppsItem> copies = new ArrayList<iLocalMoreAppsItem>();
                for (iMoreAppsItem item : list) {
                    iLocalMoreAppsItem copy = new iLocalMoreAppsItem();
                    copy.setAppName(item.getAppName());
                    copy.setAppUrl(item.getAppUrl());
                    copy.setCount(item.getCount());
                    copy.setType(item.getType());
                    copy.setIcon(item.getIcon());
                    // Only featured items have a banner and publisher; Parse refuses null values.
                    if (item.getBanner() != null) copy.setBanner(item.getBanner());
                    if (item.getPubName() != null) copy.setPubName(item.getPubName());
                    copy.setShortDescription(item.getShortDescription());
                    copy.setItemType(item.getItemType());
                    // Keeps the server object's id on the local copy.
                    copy.setRealObj(item.getObjectId());
                    copies.add(copy);
                }
                // The copies are the only objects pinned under the default pin.
                ParseObject.unpinAllInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // New copies are pinned only after the old ones are gone, so the two
                            // never mix; if unpinning fails, nothing new is pinned.
                            ParseObject.pinAllInBackground(copies);
                        }
                    }
                });
            }
        });
    }

    /**
     * The plain PIN the lock overlay compares against, or null when none is set.
     */
    public String getPassword() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        // commit writes synchronously, so the new PIN can be read back at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PASSWORD, password).commit();
    }

    public void resetPassword() {
        // Afterwards getPassword returns null, which App Lock treats as having no PIN.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KEY_PASSWORD).commit();
    }

    /**
     * Synchronized because the lock tasks call it from worker threads, and only one handler may be
     * created.
     */
    public synchronized iDatabaseHandler getDatabase() {
        if (databaseHandler == null) {
            databaseHandler = new iDatabaseHandler(this);
        }
        return databaseHandler;
    }

    /**
     * cacheOnDisk is false for locked items: their file is encrypted, so the picture comes from
     * the cache entry saved at lock time.
     */
    public void setImageByUrl(String url, ImageView imageView, boolean cacheOnDisk) {
        ImageLoader.getInstance().displayImage(url, imageView, cacheOnDisk ? diskOptions : memoryOptions);
    }

    public void setContactImageUrl(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, contactOptions);
    }

    /**
     * Blocking; call it off the main thread. Reads the cache entry, else the URL itself.
     */
    public Bitmap getCacheImage(String url) {
        // With diskOptions, the disk entry is read first, then the URL.
        return ImageLoader.getInstance().loadImageSync(url, diskOptions);
    }

    public void saveToCache(String url, InputStream inputStream, IoUtils.CopyListener listener) throws IOException {
        // url serves only as the key; nothing is fetched from it.
        ImageLoader.getInstance().getDiskCache().save(url, inputStream, listener);
    }

    public void removeFromCache(String url) {
        // Both caches are cleared, or a stale picture could still come from memory.
        MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
    }

    /**
     * Decrypts src into out and closes both.
     */
    public void decriptFile(Crypto crypto, File src, FileOutputStream out)
            throws IOException, CryptoInitializationException, KeyChainException {
        // The stream checks the MAC as it reads, so a wrong entity or an altered file fails here.
        InputStream inputStream = crypto.getCipherInputStream(new FileInputStream(src), new Entity(CRYPTO_ENTITY));
        copy(inputStream, out);
    }

    /**
     * Encrypts src into out and closes both; decriptFile reverses it.
     */
    public void encriptFile(Crypto crypto, File src, OutputStream out)
            throws IOException, CryptoInitializationException, KeyChainException {
        OutputStream outputStream = crypto.getCipherOutputStream(out, new Entity(CRYPTO_ENTITY));
        copy(new FileInputStream(src), outputStream);
    }

    /**
     * Copies in to out and closes both; the add screens' plain copy when crypto is unavailable.
     */
    public void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads 4 KB at a time; an empty input copies nothing, but both streams are still
            // closed.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            // Closing the cipher stream writes Conceal's MAC tail.
            out.close();
        }
    }

    public Typeface getTypeface(Font font) {
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), font.name().toLowerCase() + ".ttf");
            typefaces.put(font, typeface);
        }
        return typeface;
    }
}
