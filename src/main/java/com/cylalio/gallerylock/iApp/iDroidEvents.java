/*
 * Logs two custom events through Facebook's AppEventsLogger, each with a Bundle of string
 * parameters. One is a more-apps install event carrying the app's name and, under the key Package,
 * its URL; the other is a native ad event carrying a place string. Each call creates a new logger
 * for the given context.
 */
package com.cylalio.gallerylock.iApp;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.cylalio.gallerylock.iObjects.iLocalMoreAppsItem;

public class iDroidEvents {
    public static final String NATIVE_AD = "Admob Native Ad";
    public static final String EVENT_MORE_APP = "More App Install";

    private static Bundle getMoreAppBundle(iLocalMoreAppsItem appsItem) {
        Bundle params = new Bundle();
        params.putString("App Name", appsItem.getAppName());
        params.putString("Package", appsItem.getAppUrl());
        return params;
    }

    private static Bundle getNativeAdBundle(String place) {
        Bundle params = new Bundle();
        params.putString("Place", place);
        return params;
    }

    public static void logMoreEvent(iLocalMoreAppsItem appsItem, Context context) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(EVENT_MORE_APP, getMoreAppBundle(appsItem));
    }

    public static void logNativeAd(Context context, String place) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(NATIVE_AD, getNativeAdBundle(place));
    }
}
