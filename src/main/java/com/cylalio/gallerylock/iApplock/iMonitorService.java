/*
 * Polls the foreground package every 100 ms on a Handler while the screen is on and reports each
 * change to the subclass's onPackageChanged. In this class the loop starts only on a screen-on
 * broadcast and stops on screen-off or in onDestroy, which also unregisters the receiver.
 * MonitorRunnable compares each result with mLastPackageName; invalidateLastPackage clears that so
 * the next poll reports again. Static helpers start, stop and look up a subclass by its class.
 */
package com.cylalio.gallerylock.iApplock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public abstract class iMonitorService extends Service {

    private static final String TAG = iMonitorService.class.getSimpleName();
    /**
     * Poll interval in milliseconds; each run reschedules itself with it.
     */
    private static final int DELAY_MILLIS = 100;

    private Handler mHandler;
    private MonitorRunnable mMonitorRunnable;
    private ActivityManager mActivityManager;

    /**
     * Null before the first poll and after invalidateLastPackage, so that poll always reports,
     * with from as null.
     */
    private String mLastPackageName = null;
    private ScreenReceiver mScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the creating thread's looper, so polls and onPackageChanged run there.
        mHandler = new Handler();
        mMonitorRunnable = new MonitorRunnable();
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mScreenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopMonitor();
        unregisterReceiver(mScreenReceiver);
        log("onDestroy");
    }

    private String getTopPackageName() {
        // From API 21, returns the package of the first listed foreground process that hosts
        // exactly one package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.pkgList.length==1) {
                    return processInfo.pkgList[0];
                }
            }
        } else {
            // Before API 21: the package of the top activity of the most recent task.
            return mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }

        // Fallback when no process matched; it differs from any package name, so it is reported as
        // a change.
        return "";
    }

    protected void log(String what) {
    }

    /**
     * to is never null, since getTopPackageName gives "" at worst.
     */
    protected abstract void onPackageChanged(@Nullable String from, @NonNull String to);

    protected void onScreenOn() {
        startMonitor();
    }

    protected void onScreenOff() {
        stopMonitor();
    }

    protected final void startMonitor() {
        // Runs the first poll immediately; each poll then reposts itself.
        mHandler.post(mMonitorRunnable);
    }

    protected final void stopMonitor() {
        // Drops the pending poll, ending the loop until startMonitor.
        mHandler.removeCallbacks(mMonitorRunnable);
    }

    protected void invalidateLastPackage() {
        mLastPackageName = null;
    }

    public static void start(Context c, Class< ? extends iMonitorService> cls) {
        c.startService(new Intent(c, cls));
    }

    public static void stop(Context c, Class< ? extends iMonitorService> cls) {
        c.stopService(new Intent(c, cls));
    }

    /**
     * Matches the class name against every running service.
     */
    public static boolean isRunning(Context c, Class< ? extends iMonitorService> cls) {
        ActivityManager manager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    private final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                iMonitorService.this.onScreenOn();
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                iMonitorService.this.onScreenOff();
            }
        }

    }

    private class MonitorRunnable implements Runnable {

        @Override
        public void run() {
            String currentPkgName = iMonitorService.this.getTopPackageName();

            // Also true when mLastPackageName is null, since equals(null) is false.
            if (!currentPkgName.equals(mLastPackageName)) {
                iMonitorService.this.log("pkg " + mLastPackageName + " > " + currentPkgName);
                iMonitorService.this.onPackageChanged(mLastPackageName, currentPkgName);
            }

            mLastPackageName = currentPkgName;
            // Reposted after every run, so polling continues until stopMonitor.
            mHandler.postDelayed(this, DELAY_MILLIS);
        }

    }

}
