package com.cylalio.gallerylock.iActivity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of most of the app's screens. A screen that shows ads loads them itself, so nothing is
 * shared here yet.
 */
public class iAppCompatAdActivity extends AppCompatActivity {
}
