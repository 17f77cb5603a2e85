/*
 * On any broadcast it receives, restarts the app lock service only when the saved setting has app
 * lock enabled, without checking the intent's action.
 */
package com.cylalio.gallerylock.iApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalio.gallerylock.iApplock.iAppLockService;
import com.cylalio.gallerylock.iCommons.iSettingUtils;

public class iBootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (iSettingUtils.getIsAppLockEnable(context))
            iAppLockService.forceRestart(context);
    }
}
