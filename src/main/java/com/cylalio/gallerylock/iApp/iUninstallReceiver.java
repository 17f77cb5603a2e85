package com.cylalio.gallerylock.iApp;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver. While it is active, Android refuses to uninstall the app, which is what
 * the "prevent uninstall" setting turns on.
 */
public class iUninstallReceiver extends DeviceAdminReceiver {
}
