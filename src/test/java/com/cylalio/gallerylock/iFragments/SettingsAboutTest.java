/*
 * Checks the main activity's drawer shell and the Settings and About screens: navigation and
 * titles, back with the drawer open, outgoing share, rate, feedback and social intents, the
 * device-admin switch, the launch-counted share prompt and hidden native-ad slots. Each test
 * starts from PinTest.startWithNewPin, so a PIN already exists; the create-PIN intent is cleared,
 * so the started-activity queue holds only what a test triggers. Screens are switched through
 * open, which uses the activity's navigation handler and returns the fragment in the container,
 * while click returns the intent a tap started.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iApp.iUninstallReceiver;
import com.cylalio.gallerylock.iPrivacy.PinTest;
import com.facebook.FacebookActivity;
import com.facebook.share.widget.LikeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer shell, Settings, About, share / rate / feedback, prevent uninstall, share prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    /**
     * Text every share message must contain.
     */
    private static final String STORE = "play.google.com/store/apps/details?id=com.cylalio.gallerylock";

    private Application app;
    private ActivityController<iMainActivity> controller;
    private iMainActivity activity;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // the first start, with the PIN created on the pad
        controller = PinTest.startWithNewPin("1234");
        activity = controller.get();
        idle();
        shadowOf(app).clearNextStartedActivities(); // the create PIN screen
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestHost.tearDown();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment open(int itemId) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.main_drawer);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_screen_container);
    }

    /**
     * Returns null when the tap started nothing, which the missing-package check relies on.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private MaterialDialog dialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null covers no dialog, a non-MaterialDialog and a dismissed one; a showing dialog must
        // also match the title exactly.
        if (!(d instanceof MaterialDialog) || !d.isShowing()) return null;
        return ((MaterialDialog) d).getTitleView().getText().toString().equals(title) ? (MaterialDialog) d : null;
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTitles() {
        // Each row holds a drawer item id, the exact fragment class expected in the container and
        // the action-bar title, compared verbatim with its spelling.
        Object[][] items = {
                {R.id.photo_lock_drawer_item, iPhotolockFragment.class, "Locked Photos"},
                {R.id.video_lock_drawer_item, iVideolockFragment.class, "Locked Videoes"},
                {R.id.contact_lock_drawer_item, iContactlockFragment.class, "Locked Contact"},
                {R.id.drawer_setting_item, iSettingsFragment.class, "Settings"},
                {R.id.drawer_about_item, iAboutFragment.class, "About"},
                {R.id.app_lock_drawer_item, iApplockFragment.class, "App Lock"}};
        for (Object[] item : items) {
            assertEquals(item[1], open((Integer) item[0]).getClass());
            assertEquals(item[2], activity.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        // the first start opens the drawer by itself; its close animation never ends here, so the
        // start of the slide shows the close, and a shut drawer lets back leave
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final List<Integer> states = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The first back only starts closing the drawer, so the activity is not finishing and a
        // SETTLING state was reported.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(states.contains(DrawerLayout.STATE_SETTLING));
        // Closing without animation shuts the drawer at once, so the second back finishes the
        // activity.
        drawer.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareFromSettingsAndAboutSendsTheStoreLinkAsNewTask() {
        open(R.id.drawer_setting_item);
        // Settings is open for the first id and About for the second; both shares must be
        // ACTION_SEND, carry the store text and have FLAG_ACTIVITY_NEW_TASK set.
        for (int id : new int[]{R.id.share_view, R.id.about_share}) {
            if (id == R.id.about_share) open(R.id.drawer_about_item);
            Intent share = click(id);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
            assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void rateOpensTheMarketPageFromSettingsAndAbout() {
        open(R.id.drawer_setting_item);
        assertEquals("market://details?id=com.cylalio.gallerylock", click(R.id.rate_view).getDataString());
        open(R.id.drawer_about_item);
        Intent rate = click(R.id.about_google_paly_item);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.cylalio.gallerylock", rate.getDataString());
    }

    @Test
    public void feedbackMailsTheFeedbackAddress() {
        open(R.id.drawer_about_item);
        Intent mail = click(R.id.about_ic_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto target is built from the feedback_email string resource.
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
    }

    @Test
    public void aboutShowsVersionAndSharesOnFacebookAndGooglePlus() throws Exception {
        open(R.id.drawer_about_item);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        TextView version = (TextView) activity.findViewById(R.id.app_version);
        assertEquals(info.versionName, version.getText().toString());
        // The version label must use the same Typeface instance the app hands out for ROBO_L.
        assertSame(((iPhotoLockApp) app).getTypeface(iPhotoLockApp.Font.ROBO_L), version.getTypeface());
        assertTrue(activity.findViewById(R.id.page_like) instanceof LikeView);

        // Without that package installed the tap starts nothing and only toasts; once the shadow
        // package manager has it, the tap starts a chooser whose wrapped send targets that
        // package.
        assertNull(click(R.id.about_google));
        assertEquals("Googple+ not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo plus = new PackageInfo();
        plus.packageName = "com.google.android.apps.plus";
        shadowOf(app.getPackageManager()).installPackage(plus);
        Intent chooser = click(R.id.about_google);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.apps.plus", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));

        Intent fb = click(R.id.about_facebook);
        assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
    }

    @Test
    public void preventUninstallAddsAndRemovesTheDeviceAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, iUninstallReceiver.class);
        open(R.id.drawer_setting_item);
        SwitchCompat prevent = (SwitchCompat) activity.findViewById(R.id.prevent_setting_view).findViewById(R.id.setting_switch);
        assertFalse(prevent.isChecked());
        // The switch starts unchecked; a tap asks the system to add the uninstall receiver as
        // device admin.
        prevent.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // the system adds it; the screen shows the live state when opened again
        shadowOf(dpm).setActiveAdmin(admin);
        open(R.id.drawer_setting_item);
        // Reopening Settings shows the live admin state, so the switch is now checked, and a tap
        // removes the admin.
        prevent = (SwitchCompat) activity.findViewById(R.id.prevent_setting_view).findViewById(R.id.setting_switch);
        assertTrue(prevent.isChecked());
        prevent.performClick();
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void sharePromptAfterSixCountedLaunches() {
        // Five pause and resume cycles; the first shows the security-question dialog, which is
        // answered and confirmed, and after five no prompt appears.
        for (int launch = 1; launch <= 5; launch++) {
            controller.pause().resume();
            idle();
            if (launch == 1) {
                // the first return asks for a security question; the prompt needs one
                MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
                ((EditText) question.getCustomView().findViewById(R.id.answer_edit)).setText("Rex");
                question.getActionButton(DialogAction.POSITIVE).performClick();
            }
        }
        open(R.id.photo_lock_drawer_item);
        assertNull(dialog("Support Request !!"));

        // The sixth resume is enough: switching away and back to Photo lock shows the prompt.
        controller.pause().resume();
        open(R.id.app_lock_drawer_item);
        open(R.id.photo_lock_drawer_item);
        MaterialDialog prompt = dialog("Support Request !!");
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        // "not now" starts the count again
        open(R.id.app_lock_drawer_item);
        open(R.id.photo_lock_drawer_item);
        assertNull(dialog("Support Request !!"));

        // Six more resumes after the reset bring the prompt back; its positive button starts
        // FacebookActivity, and the queue is cleared first so only that start is read.
        for (int launch = 1; launch <= 6; launch++) controller.pause().resume();
        open(R.id.app_lock_drawer_item);
        open(R.id.photo_lock_drawer_item);
        shadowOf(app).clearNextStartedActivities();
        dialog("Support Request !!").getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(FacebookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nativeAdPlacesStayHiddenWithoutAnAd() {
        open(R.id.drawer_setting_item);
        // With no ad loaded, the ad slot is not visible on Settings or Photo lock, and the
        // activity reports no ad ready.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.native_ad_view).getVisibility());
        open(R.id.photo_lock_drawer_item);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.native_ad_view).getVisibility());
        assertFalse(activity.isAdmobReady());
    }
}
