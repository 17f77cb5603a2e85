// Stand-in for the ironSource mobileCore SDK (a vendor jar no registry serves), with only the
// members iMainActivity calls. It has no ad network behind it, so no ad unit ever loads: nothing
// is ready, no stickee shows, and the listener is kept but never told of a shown ad.
package com.ironsource.mobilcore;

import android.app.Activity;

public final class MobileCore {

    public enum LOG_TYPE {
        DEBUG
    }

    public enum AD_UNITS {
        INTERSTITIAL, STICKEEZ
    }

    public enum AD_UNIT_TRIGGER {
        MAIN_MENU, APP_START
    }

    private static AdUnitEventListener sListener;

    private MobileCore() {
    }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
        sListener = listener;
    }

    // A load request that never completes: there is no ad source to answer it.
    public static void loadAdUnit(AD_UNITS adUnit, AD_UNIT_TRIGGER trigger) {
    }

    public static boolean isReady(AD_UNITS adUnit, AD_UNIT_TRIGGER trigger) {
        return false;
    }

    // Nothing is ever ready, so there is nothing to show and no callback to run.
    public static void showInterstitial(Activity activity, AD_UNIT_TRIGGER trigger, Object callback) {
    }

    public static void showStickee(Activity activity, AD_UNIT_TRIGGER trigger) {
    }

    public static boolean isStickeeShowing() {
        return false;
    }

    public static void hideStickee() {
    }
}
