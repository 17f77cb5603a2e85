package com.cylalio.gallerylock.iApplock;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iSettingUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the PIN overlay (iLockService) over each locked app that comes to the front. An app the
 * user unlocked stays unlocked until it is left, or, with the screen-off setting on, until the
 * screen goes off.
 */
public class iAppLockService extends iMonitorService {

    private final IBinder mBinder = new LocalBinder();
    /**
     * Packages opened with the PIN since they came to the front. With the screen-off setting on,
     * they stay here until the screen goes off.
     */
    private final Set<String> mUnlockedApps = new HashSet<>();
    private boolean mScreenOffLock;

    /**
     * iLockService binds with this to report a right PIN; both services run in one process.
     */
    public class LocalBinder extends Binder {
        public iAppLockService getInstance() {
            return iAppLockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once: a changed setting takes effect through restart().
        mScreenOffLock = iSettingUtils.getIsScreenOffLock(this);
        // The base waits for a screen-on, but the screen is already on when the service starts.
        startMonitor();
    }

    /**
     * Adding a package twice keeps it once. The package gets no overlay until it leaves this set.
     */
    public void unlockApp(String packageName) {
        mUnlockedApps.add(packageName);
    }

    /**
     * Stops the service and starts it again only while app lock is enabled and a PIN is set, so a
     * caller that checks neither can't start a lock that could never be opened.
     */
    public static void forceRestart(Context c) {
        // The service is stopped first, so a disabled lock or a cleared PIN leaves no service
        // running.
        stop(c, iAppLockService.class);
        if (iSettingUtils.getIsAppLockEnable(c)
                && !TextUtils.isEmpty(((iPhotoLockApp) c.getApplicationContext()).getPassword())) {
            start(c, iAppLockService.class);
        }
    }

    /**
     * Called after a setting changed, so a new service reads it; like forceRestart it never starts
     * a disabled lock.
     */
    public static void restart(Context c) {
        forceRestart(c);
    }

    @Override
    protected void onPackageChanged(@Nullable String from, @NonNull String to) {
        // from may be null; then only the package now in front is checked.
        if (from != null && iSettingUtils.isAppLock(this, from)) {
            if (!mUnlockedApps.contains(from)) {
                // Left without the PIN: its overlay goes. The hide names the package, so it can't
                // close the overlay of the app now in front.
                iLockService.hide(this, from);
            } else if (!mScreenOffLock) {
                // Without the screen-off setting an app locks again once it is left.
                mUnlockedApps.remove(from);
            }
        }
        // With no PIN the overlay could never be opened, so none is shown.
        if (iSettingUtils.isAppLock(this, to) && !mUnlockedApps.contains(to)
                && !to.equals(getPackageName())
                && !TextUtils.isEmpty(((iPhotoLockApp) getApplication()).getPassword())) {
            // This app's own package never gets an overlay, even when isAppLock lists it.
            startService(iLockService.getLockIntent(this, to));
        }
    }

    @Override
    protected void onScreenOff() {
        if (mScreenOffLock) {
            // Cleared before the base handles screen-off, so every locked app needs the PIN again.
            mUnlockedApps.clear();
        }
        super.onScreenOff();
    }

    @Override
    protected void onScreenOn() {
        // The app in front is checked again, since it may have been locked at screen-off.
        invalidateLastPackage();
        super.onScreenOn();
    }
}
