/*
 * Checks a fresh install's first screen under Robolectric. Two fake launcher apps are registered
 * with the shadow package manager, and the main activity is started through the launcher intent.
 * The test waits for the app list, which fills in the background, then reads the row titles in
 * on-screen order and the dialog shown at start. AppStart uses both helpers too.
 */
package com.cylalio.gallerylock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.iActivity.iMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cylalio.gallerylock.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.tearDown();
    }

    /** Installs a launcher app, as the host's package manager would report it. */
    static void installLauncherApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // The shadow returns the registered ActivityInfo, so its labels can be set in place.
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        // The label is set on both the activity and its application, so either label lookup yields
        // the same text.
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        // Without a MAIN and LAUNCHER filter, a launcher query would not return the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Starts what the launcher starts, and brings it to resumed. */
    static iMainActivity launch() {
        // The intent comes from the manifest's launcher entry, as a phone's home screen gets it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(iMainActivity.class, launcher).setup().get();
    }

    @Test
    public void freshInstallShowsTheAppListSortedAndAsksForAPin() throws Exception {
        installLauncherApp("org.example.zebra", "Zebra Notes");
        // The labels differ in case. A plain comparison sorts 'Z' (90) before 'a' (97), so "atlas
        // maps" comes first only when case is ignored.
        installLauncherApp("org.example.atlas", "atlas maps");

        iMainActivity activity = launch();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        waitFor(30, () -> list.getAdapter().getItemCount() > 1);
        // The list is sized and laid out by hand so it creates row views whose titles can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        assertEquals("App Lock", activity.getSupportActionBar().getTitle());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.app_title);
            // Children without an app_title view are left out of the shown titles.
            if (title != null) shown.add(title.getText().toString());
        }
        assertEquals(Arrays.asList("atlas maps", "Zebra Notes"), shown);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Security Alert !!", dialog.getTitleView().getText().toString());
    }
}
