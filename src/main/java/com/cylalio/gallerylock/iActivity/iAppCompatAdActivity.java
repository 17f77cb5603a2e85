package com.cylalio.gallerylock.iActivity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens. Each screen loads its own ads, so nothing is shared here yet.
 */
public class iAppCompatAdActivity extends AppCompatActivity {
}
