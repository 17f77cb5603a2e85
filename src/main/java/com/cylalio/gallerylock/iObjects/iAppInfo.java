package com.cylalio.gallerylock.iObjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app-lock list. Label and icon are loaded in the constructor, which
 * runs in the background, so the binds only read fields.
 */
public class iAppInfo implements Comparable<iAppInfo> {

    private String name;
    private String packageName;
    private Drawable icon;
    private boolean systemPackage;

    public iAppInfo(Context context, ResolveInfo resolveInfo) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = resolveInfo.activityInfo.applicationInfo;
        name = String.valueOf(resolveInfo.loadLabel(pm));
        packageName = resolveInfo.activityInfo.packageName;
        icon = resolveInfo.loadIcon(pm);
        // FLAG_SYSTEM is also set on updated system apps, so they count as system packages too.
        systemPackage = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSystemPackage() {
        return systemPackage;
    }

    // Alphabetical by label, ignoring case.
    @Override
    public int compareTo(iAppInfo another) {
        // Labels differing only in case compare equal. "atlas maps" sorts before "Zebra Notes",
        // which a case-sensitive compare would reverse.
        return name.compareToIgnoreCase(another.name);
    }
}
