package com.cylalio.gallerylock.iCommons;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator for the app's lists; the default fade and move animations are enough.
 */
public class iCustomItemAnimator extends DefaultItemAnimator {
}
