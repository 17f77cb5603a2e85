/*
 * Runs the app's launch under Robolectric and reports the outcome as console text and a PNG
 * instead of asserting anything. It uses TestHost for the host setup and the Parse reset, and
 * AppStartTest.launch for the launcher intent.
 */
package com.cylalio.gallerylock;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylalio.gallerylock.iActivity.iMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: `mvn test -Dtest=AppStart` launches the manifest's launcher activity
 * as a phone would, prints what is on screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.tearDown();
    }

    @Test
    public void start() throws Exception {
        iMainActivity activity = AppStartTest.launch();
        // Start counts as finished once the progress bar is no longer visible; waitFor idles the
        // main looper meanwhile and fails after 30 seconds.
        TestHost.waitFor(30, () -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        printTexts(activity.getWindow().getDecorView());
        // ShadowDialog reports the last dialog created, which may already be closed, so only a
        // showing one is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; in native graphics mode the draw
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/app-start.png");
        // mkdirs creates target when the build has not made it yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped with all its children, so hidden text is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
