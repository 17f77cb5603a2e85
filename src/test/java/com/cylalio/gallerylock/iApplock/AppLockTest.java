/*
 * Drives the app-lock feature end to end under Robolectric, the way a user would. Each test
 * creates a PIN through PinTest, flips lock switches in the main list or the detail screen, and
 * then runs iAppLockService and iLockService by hand from the intents the app started. Foreground
 * apps are faked by replacing the activity manager's process list and advancing the main looper,
 * so the lock service's polling sees them; the overlay is found among the window manager's views.
 * The started-service queue is shared state that started() and lastStarted() consume, so a test
 * drains it before the step whose starts it wants to inspect. Every service controller built is
 * kept and destroyed in tearDown.
 */
package com.cylalio.gallerylock.iApplock;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iAppDetailActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iCommons.iSettingUtils;
import com.cylalio.gallerylock.iPrivacy.PinTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App lock: the App Lock list and detail switches, the lock service watching the
 * foreground app, the PIN overlay, the settings switches and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The PIN that pinned() creates and that type() enters to unlock; every character must be a
     * digit, because type() uses it to index DIGITS.
     */
    private static final String PIN = "1379";
    private static final String MAIL = "com.example.mail";
    private static final String NOTES = "com.example.notes";
    private static final String HOME = "com.example.home";
    private static final String SYNC = "com.example.sync";

    /**
     * Keypad button ids indexed by digit value, so DIGITS[3] is the button for '3'.
     */
    private static final int[] DIGITS = {R.id.number_code_0, R.id.number_code_1, R.id.number_code_2,
            R.id.number_code_3, R.id.number_code_4, R.id.number_code_5, R.id.number_code_6,
            R.id.number_code_7, R.id.number_code_8, R.id.number_code_9};

    private Application app;
    /**
     * Each lock or overlay service a test starts is kept here and destroyed in tearDown, so no
     * service outlives its test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Two launchable apps that the App Lock list will show, labelled the way the tests look up
        // their rows.
        install(MAIL, "Mail");
        install(NOTES, "Notes");
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<?> s : services) s.destroy();
        TestHost.tearDown();
    }

    // ---- what the user does ----

    @Test
    public void lockingAnAppInTheListCoversItWithThePinOverlay() {
        iMainActivity main = pinned();
        // Drains the starts left by the PIN setup, so lastStarted below sees only the restart that
        // locking causes.
        started();
        lock(main, "Mail");
        assertTrue(iSettingUtils.isAppLock(app, MAIL));
        // Locking an app restarts iAppLockService; that intent is replayed so the service runs
        // with what the app asked for.
        Intent restart = lastStarted(iAppLockService.class);
        assertNotNull(restart);
        startLockService(restart);

        front(MAIL);
        // The poll saw the locked app in front and asked iLockService to cover it, naming the
        // package in the extra.
        Intent lock = lastStarted(iLockService.class);
        assertEquals(MAIL, lock.getStringExtra(iLockService.EXTRA_PACKAGENAME));
        show(lock);
        View overlay = overlay();
        assertNotNull(overlay);
        // Laid out at the host's default screen, the keypad's last row is wholly on it.
        for (int id : new int[]{R.id.number_code_0, R.id.number_code_back}) {
            // If the visible rect's height equals the key's height, no part of the key is clipped
            // off the screen.
            View key = overlay.findViewById(id);
            Rect seen = new Rect();
            assertTrue(key.getGlobalVisibleRect(seen));
            assertEquals(key.getHeight(), seen.height());
        }

        // A wrong PIN shakes the keypad and clears the dots; the overlay stays.
        type(overlay, "0000");
        // The shake is an animation set on the keypad container, and an empty first dot shows that
        // the entered digits were reset.
        assertNotNull(overlay.findViewById(R.id.pin_code_keyboard_view).getAnimation());
        assertEquals(R.drawable.pin_code_round_empty,
                shadowOf(overlay.findViewById(R.id.round_pin_1).getBackground()).getCreatedFromResId());
        assertNotNull(overlay());

        // The right one removes the overlay and the app stays unlocked on the next polls.
        type(overlay, PIN);
        // One second covers the hide animation and later polls; no new lock start means the
        // unlocked app is not covered again while it stays in front.
        idle(1000);
        assertNull(overlay());
        assertNull(lastStarted(iLockService.class));
    }

    @Test
    public void backOnTheOverlaySendsTheUserHome() {
        lock(pinned(), "Mail");
        startLockService(null);
        front(MAIL);
        show(lastStarted(iLockService.class));
        // Cleared so that the next started activity is the one the back key causes.
        shadowOf(app).clearNextStartedActivities();

        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        idle(1000);
        assertNull(overlay());
    }

    @Test
    public void switchingAnAppOffInTheListUnlocksIt() {
        iMainActivity main = pinned();
        lock(main, "Mail");
        started();
        // A second click on the same switch turns the lock off again; the starts in between were
        // drained, so the restart intent below comes from unlocking.
        lock(main, "Mail");
        assertFalse(iSettingUtils.isAppLock(app, MAIL));

        startLockService(lastStarted(iAppLockService.class));
        front(MAIL);
        // The restarted service no longer treats Mail as locked.
        assertNull(lastStarted(iLockService.class));
    }

    @Test
    public void theDetailScreenShowsTheAppAndLocksIt() {
        View row = row(pinned(), "Notes");
        shadowOf(app).clearNextStartedActivities();
        // Tapping the row opens the detail screen with an intent that names the app; the activity
        // is built from that same intent.
        row.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(iAppDetailActivity.class.getName(), detail.getComponent().getClassName());

        iAppDetailActivity activity = Robolectric.buildActivity(iAppDetailActivity.class, detail).setup().get();
        assertEquals("Notes", text(activity.findViewById(R.id.app_detail_name)));
        assertEquals(NOTES, text(activity.findViewById(R.id.app_detail_package)));
        assertEquals("Third party app", text(activity.findViewById(R.id.app_detail_kind)));
        started();
        // The detail switch stores the lock the same way the list switch does and restarts
        // iAppLockService.
        activity.findViewById(R.id.app_detail_switch).performClick();
        assertTrue(iSettingUtils.isAppLock(app, NOTES));
        assertNotNull(lastStarted(iAppLockService.class));
    }

    @Test
    public void appLockOffInSettingsStaysOffAfterBoot() {
        iMainActivity main = settings(pinned());
        // The App Lock switch on the settings screen opened from the drawer.
        View lockSwitch = main.findViewById(R.id.app_lock_setting_view).findViewById(R.id.setting_switch);
        while (shadowOf(app).getNextStoppedService() != null) ;
        // The stopped-service queue was emptied just above, so the next stopped service read below
        // is the one this click stops.
        lockSwitch.performClick();
        assertFalse(iSettingUtils.getIsAppLockEnable(app));
        assertEquals(iAppLockService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        started();
        // With App Lock off, a boot broadcast must not start the service; idle(0) runs the
        // receiver's queued work.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(lastStarted(iAppLockService.class));

        // Turning App Lock back on starts the service again straight away.
        lockSwitch.performClick();
        assertTrue(iSettingUtils.getIsAppLockEnable(app));
        assertNotNull(lastStarted(iAppLockService.class));
    }

    @Test
    public void bootStartsTheLockService() {
        pinned();
        // Once a PIN has been created, a boot broadcast on its own starts iAppLockService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNotNull(lastStarted(iAppLockService.class));
    }

    @Test
    public void screenOffLockKeepsAppsUnlockedUntilTheScreenGoesOff() {
        iMainActivity main = pinned();
        lock(main, "Mail");
        settings(main);
        started();
        // Screen-off lock is switched on from the settings screen; the earlier starts were
        // drained, so the restart it causes is what the service is started with.
        main.findViewById(R.id.screen_off_view).findViewById(R.id.setting_switch).performClick();
        assertTrue(iSettingUtils.getIsScreenOffLock(app));
        // Stored beside the locks, the setting is no locked app and no vibration flag.
        assertEquals(Collections.singleton(MAIL), iSettingUtils.getLockedApps(app));
        assertFalse(iSettingUtils.isVibrationEnabled(app));
        startLockService(lastStarted(iAppLockService.class));

        front(MAIL);
        // Unlocks Mail through the overlay with the right PIN.
        unlock(lastStarted(iLockService.class));
        // An unlocked app coming back stays unlocked...
        front(HOME);
        front(MAIL);
        assertNull(lastStarted(iLockService.class));
        // ...until the screen goes off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // 200 ms lets the service poll after the screen comes back on, with Mail still in front
        // from the last front() call.
        idle(200);
        assertNotNull(lastStarted(iLockService.class));
    }

    // ---- the lock rules ----

    @Test
    public void withoutScreenOffLockAnAppLocksAgainWhenLeft() {
        // Without screen-off lock, an unlocked app stays open while it is in front, and it locks
        // again once another app has been in front.
        lock(pinned(), "Mail");
        startLockService(null);
        front(MAIL);
        unlock(lastStarted(iLockService.class));
        front(MAIL);
        assertNull(lastStarted(iLockService.class));

        front(HOME);
        front(MAIL);
        assertNotNull(lastStarted(iLockService.class));
    }

    @Test
    public void withoutAPinNothingIsLockedOrCovered() {
        // Started without PinTest, so no PIN exists; the switch shows a toast and stores nothing.
        lock(Robolectric.buildActivity(iMainActivity.class).setup().get(), "Mail");
        assertEquals("please create a pin code to lock applications", ShadowToast.getTextOfLatestToast());
        assertFalse(iSettingUtils.isAppLock(app, MAIL));

        // An app still locked after "set password" in Settings cleared the PIN: the service does
        // not start, and one left running shows no overlay that could never be opened.
        iMainActivity main = pinned();
        lock(main, "Mail");
        settings(main).findViewById(R.id.set_password_view).performClick();
        started();
        // forceRestart does not start the service while no PIN is stored.
        iAppLockService.forceRestart(app);
        assertNull(lastStarted(iAppLockService.class));
        // A service started anyway still asks for no overlay for the locked app.
        startLockService(null);
        front(MAIL);
        assertNull(lastStarted(iLockService.class));
    }

    @Test
    public void aHideClosesOnlyTheOverlayOfThePackageItNames() {
        // Both apps are locked, so each one in front asks for its own overlay.
        lock(pinned(), "Mail", "Notes");
        startLockService(null);
        front(NOTES);
        started();
        front(MAIL);
        // Moving from Notes to Mail sends two starts in order: a hide that names Notes, then a
        // lock request for Mail.
        List<Intent> sent = started(iLockService.class);
        Intent hideNotes = sent.get(0);
        assertEquals(NOTES, hideNotes.getStringExtra(iLockService.EXTRA_PACKAGENAME));
        // Only Mail's lock request is shown, so Mail's overlay is the one that is up.
        ServiceController<iLockService> overlayService = show(sent.get(1));

        // Replays the Notes hide with a new start id; it names another package, so Mail's overlay
        // survives.
        overlayService.get().onStartCommand(hideNotes, 0, 3);
        idle(1000);
        assertNotNull(overlay());

        // Leaving the app whose overlay is up closes it.
        front(HOME);
        Intent hideMail = lastStarted(iLockService.class);
        assertEquals(MAIL, hideMail.getStringExtra(iLockService.EXTRA_PACKAGENAME));
        // With the home app in front a hide naming Mail is sent, and it closes Mail's overlay.
        overlayService.get().onStartCommand(hideMail, 0, 4);
        idle(1000);
        assertNull(overlay());
    }

    @Test
    public void searchFiltersTheListAndAnEmptyQueryBringsItAllBack() {
        iMainActivity main = pinned();
        // Waits for the list to load before searching.
        row(main, "Notes");
        SearchView search = (SearchView) main.findViewById(R.id.app_searchview);
        // The query is upper case, yet it matches the Mail label.
        search.setQuery("MAIL", false);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.app_list)).getAdapter().getItemCount()); // Mail and the ad row
        search.setQuery("", false);
        // Clearing the query brings Notes' row back.
        row(main, "Notes");
    }

    @Test
    public void aLockRequestAfterTheHideAnimationKeepsItsOverlay() {
        lock(pinned(), "Mail");
        startLockService(null);
        front(MAIL);
        Intent lock = lastStarted(iLockService.class);
        ServiceController<iLockService> overlayService = show(lock);
        // The right PIN starts the lock container's hide animation, which posts the overlay's
        // removal when it ends.
        type(overlay(), PIN);
        // The hide animation ends and posts the overlay's removal; a new request comes first.
        Animation hide = overlay().findViewById(R.id.lock_container).getAnimation();
        while (!hide.hasEnded()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The main looper was run one task at a time only until the animation ended, so this
        // repeated lock request arrives before the posted removal runs; the overlay must remain.
        overlayService.get().onStartCommand(lock, 0, 3);
        idle(1000);
        assertNotNull(overlay());
    }

    @Test
    public void aPullOrARotationWhileTheListLoadsLeavesOneWholeList() throws Exception {
        // From here on, background tasks are held back instead of run, so the list load can be
        // caught before it finishes.
        List<Runnable> held = TestHost.holdTasks();
        ActivityController<iMainActivity> main = PinTest.startWithNewPin(PIN);
        // The number of tasks the first launch queued, including the list load.
        int loads = held.size();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.get().findViewById(R.id.swipe_container);
        // The refresh listener is read by reflection so that a pull can be triggered without a
        // touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A pull while the load is still pending queues no second load.
        assertEquals(loads, held.size());

        // The activity is recreated before the held load runs; the row lookup afterwards checks
        // that the new activity shows the full list.
        main.recreate();
        TestHost.runHeld(held);
        row(main.get(), "Mail");
    }

    // ---- the host's part and small drivers ----

    /** An installed app with a launcher activity, as the package manager reports it. */
    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // The launcher filter makes the app appear in a query for ACTION_MAIN and
        // CATEGORY_LAUNCHER activities.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The foreground app, listed after a background process as the activity manager may, then a few polls. */
    private void front(String pkg) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The background process comes first in the list, so a poll that took the first entry
        // would see SYNC instead of the app in front.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(SYNC, 999, new String[]{SYNC});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo(pkg, 1000, new String[]{pkg});
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Arrays.asList(background, top));
        // 300 ms of main-looper time lets the lock service's polling run on the new list.
        idle(300);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher start once the user created the PIN on the pad. */
    private iMainActivity pinned() {
        return PinTest.startWithNewPin(PIN).get();
    }

    /** Flips the lock switches of these apps' rows in the App Lock list. */
    private void lock(iMainActivity main, String... labels) {
        for (String label : labels) row(main, label).findViewById(R.id.switch_compat).performClick();
    }

    /** Runs the lock service from the intent the app started, and answers iLockService's bind. */
    private void startLockService(Intent intent) {
        ServiceController<iAppLockService> c = (intent == null ? Robolectric.buildService(iAppLockService.class)
                : Robolectric.buildService(iAppLockService.class, intent)).create().startCommand(0, 1);
        services.add(c);
        Intent bind = new Intent(app, iAppLockService.class);
        // When iLockService binds to iAppLockService, Robolectric answers with the binder
        // registered here, which is taken from this service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), c.get().onBind(bind));
        // Drains the starts made while the service started, so later lastStarted calls see only
        // what follows.
        started();
    }

    private ServiceController<iLockService> show(Intent lockIntent) {
        // Creates and starts iLockService with the lock request; 100 ms of looper time lets it add
        // its overlay window.
        ServiceController<iLockService> c = Robolectric.buildService(iLockService.class, lockIntent).create().startCommand(0, 2);
        services.add(c);
        idle(100);
        return c;
    }

    private void unlock(Intent lockIntent) {
        // Shows the overlay, enters the right PIN and waits out the hide; the queue is drained
        // afterwards so the next check starts fresh.
        show(lockIntent);
        type(overlay(), PIN);
        idle(1000);
        assertNull(overlay());
        started();
    }

    /** The overlay window the lock service added, if any. */
    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Searches each added window's root view; the lock overlay is the one that contains
        // lock_container.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (v.findViewById(R.id.lock_container) != null) return v;
        }
        return null;
    }

    private void type(View overlay, String digits) {
        // Each character maps to its keypad button by its offset from '0', e.g. '7' - '0' = 7.
        for (char d : digits.toCharArray()) overlay.findViewById(DIGITS[d - '0']).performClick();
    }

    /** The starts of one service since the last call, in order; the others are dropped. */
    private List<Intent> started(Class<?> cls) {
        List<Intent> list = new ArrayList<>();
        // Reads the shadow's started-service queue until it is empty; every read removes the
        // intent, whether it matches or not.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) list.add(i);
        }
        return list;
    }

    private void started() {
        // java.lang.Object is the name of no service here, so this call only empties the queue.
        started(Object.class);
    }

    private Intent lastStarted(Class<?> cls) {
        List<Intent> list = started(cls);
        // Null when the class has not been started since the last drain.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The App Lock list row of an app, once the list has loaded on its background thread. */
    private View row(iMainActivity main, String label) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls up to 500 times, 10 ms apart (about 5 seconds), until every task submitted to the
        // shared AsyncTask pool has completed.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Then runs the main-thread work the load posted, such as filling the adapter.
        idle(100);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.app_list);
        // Only laid-out children are searched, so a row scrolled off the screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.app_title);
            if (title != null && label.equals(title.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    private iMainActivity settings(iMainActivity main) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.main_drawer);
        // Selecting the drawer's settings item opens the settings screen; idle(0) runs what the
        // selection posted.
        drawer.getMenu().performIdentifierAction(R.id.drawer_setting_item, 0);
        idle(0);
        return main;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
