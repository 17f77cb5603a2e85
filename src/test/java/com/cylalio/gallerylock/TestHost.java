package com.cylalio.gallerylock;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.parse.Parse;

import host.ContactsProvider;
import host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone would have done before the app runs: a signed package with its
 * permissions granted, the ad identifier service answering as unbindable, the host's content
 * providers; and the reset of
 * Parse's static state, which outlives one test in a JVM.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Any non-empty signature works: code that reads the package's signatures finds one, as on
        // an installed package.
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02, 0x03})};
        // bindService for this action returns false at once instead of leaving the caller waiting.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A target-22 app gets every permission of its manifest at install.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // These are the authorities ContactsContract and MediaStore use, so the app's queries
        // reach these providers.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** AsyncTasks, image loads and Parse answer from their own threads: idles the main looper until the condition holds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. Each round idles the main looper and sleeps
        // 25 ms so other threads can post.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(25)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs what other threads posted after the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks started from now on wait in the returned list until runHeld runs them. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks, and those they start, on this thread, each with its main-looper part. */
    public static void runHeld(List<Runnable> held) {
        // size() is read each round, since a task may add further tasks to held. A for-each loop
        // would throw ConcurrentModificationException.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
            // The ad SDK's request cancels itself with an interrupt, which hits its runner: on a
            // phone a pool thread, here the main thread.
            Thread.interrupted();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void tearDown() throws Exception {
        // The static queue is cleared by hand. The rest is reset by disableLocalDatastore and then
        // destroy, in that order.
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        for (String name : new String[]{"disableLocalDatastore", "destroy"}) {
            Method method = Parse.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        }
    }
}
