/*
 * Shows one launchable app with its icon, name, package and whether it is a system app, alongside
 * a lock switch. The caller passes only a package name, and onCreate rebuilds the iAppInfo from
 * the package manager's launcher activities for that package. The switch starts from the stored
 * lock setting. Toggling it saves the new setting and restarts iAppLockService, but only when a
 * PIN has been set.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iApplock.iAppLockService;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iObjects.iAppInfo;

/**
 * One app of the App Lock list: its icon, name, package and kind, with the same lock switch as
 * its list row.
 */
public class iAppDetailActivity extends iAppCompatAdActivity {
    /**
     * Used on both ends of the icon transition: by launch and by onCreate on the icon view.
     */
    public static final String TRANSITION_NAME = "appIcon";
    private static final String EXTRA_PACKAGE = "packageName";

    iPhotoLockApp application;
    iAppInfo appInfo;

    /**
     * The icon passed in is the shared element, so it animates into this screen's icon.
     */
    public static void launch(Activity activity, ImageView fromView, iAppInfo appInfo) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, fromView, TRANSITION_NAME);
        // iAppInfo holds a Drawable, so only the package goes in the intent and is loaded again.
        Intent intent = new Intent(activity, iAppDetailActivity.class);
        intent.putExtra(EXTRA_PACKAGE, appInfo.getPackageName());
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        application = (iPhotoLockApp) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_detail_app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_detail_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The same launcher query as the App Lock list, narrowed to this one package.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package must still have a launcher activity, since get(0) on an empty result throws.
        mainIntent.setPackage(getIntent().getStringExtra(EXTRA_PACKAGE));
        appInfo = new iAppInfo(this, getPackageManager().queryIntentActivities(mainIntent, 0).get(0));

        ImageView icon = (ImageView) findViewById(R.id.app_detail_icon);
        ViewCompat.setTransitionName(icon, TRANSITION_NAME);
        // The icon is given the transition name before its image is set, while the entering
        // transition is being built.
        icon.setImageDrawable(appInfo.getIcon());
        ((TextView) findViewById(R.id.app_detail_name)).setText(appInfo.getName());
        ((TextView) findViewById(R.id.app_detail_package)).setText(appInfo.getPackageName());
        ((TextView) findViewById(R.id.app_detail_kind)).setText(appInfo.isSystemPackage() ? "System app" : "Third party app");

        SwitchCompat lockSwitch = (SwitchCompat) findViewById(R.id.app_detail_switch);
        // The starting state comes from the stored setting for this package, not from the list
        // row.
        lockSwitch.setChecked(iSettingUtils.isAppLock(this, appInfo.getPackageName()));
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on the list row: stored and the service restarted only when a PIN exists.
                if (application.getPassword() != null) {
                    // The switch's new checked state is stored as this package's lock flag.
                    iSettingUtils.addAppLock(iAppDetailActivity.this, appInfo.getPackageName(), ((SwitchCompat) view).isChecked());
                    // The service is restarted so that it reads the changed lock list.
                    iAppLockService.forceRestart(iAppDetailActivity.this);
                } else {
                    // Without a PIN nothing is stored and the service is not restarted.
                    Toast.makeText(iAppDetailActivity.this, "please create a pin code to lock applications", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
