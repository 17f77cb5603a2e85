/*
 * Drives the video vault end to end under Robolectric: a real main activity, fake video files
 * written under external storage, and checks on both the app database and the file system. The
 * helpers chain into one path. video writes a file; addScreen opens the add screen from main's
 * video page; lockAll selects every tile and presses lock; lockedGrid reloads the vault grid.
 * preview opens a locked tile and returnResult hands the preview's result back to main. Each test
 * shares the storage root and the main controller set up here, and waits out background work with
 * waitForTask or idle before asserting.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iAddVideoActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iActivity.iVideoPreviewActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iObjects.iLockedVideoes;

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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.cylalio.gallerylock.iFragments.PhotoLockTest.idle;
import static com.cylalio.gallerylock.iFragments.PhotoLockTest.open;
import static com.cylalio.gallerylock.iFragments.PhotoLockTest.restoreFirstAcrossARotation;
import static com.cylalio.gallerylock.iFragments.PhotoLockTest.scanned;
import static com.cylalio.gallerylock.iFragments.PhotoLockTest.tile;
import static com.cylalio.gallerylock.TestHost.waitFor;
import static com.cylalio.gallerylock.iFragments.PhotoLockTest.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lock videos from the gallery, view and play, restore and delete them. The video files
 * are plain bytes: no frame decodes on the JVM, which is the code's own null-frame case.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLockTest {

    /**
     * External storage root; every fake video, the vault folder and the restore folder are
     * resolved under it.
     */
    private File storage;
    private Application app;
    /**
     * Built and set up once per test; helpers use it to open drawer items and to receive activity
     * results, and tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<iMainActivity> main;

    @Before
    public void setUp() {
        // TestHost.setUp runs before any activity is built, and its tearDown comes only after main
        // is destroyed, so the host state brackets the whole activity lifecycle.
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        main = Robolectric.buildActivity(iMainActivity.class).setup();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        TestHost.tearDown();
    }

    /**
     * The content is "video " plus the name, e.g. "video a.mp4", and tests compare vault copies
     * and restored files against exactly this text. mkdirs is needed because Movies may not exist
     * before the first call.
     */
    private File video(String name) throws IOException {
        File file = new File(storage, "Movies/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("video " + name).getBytes());
        return file;
    }

    /**
     * Reads the locked-video rows straight from the application's database, so assertions see what
     * was stored rather than what a grid shows.
     */
    private List<iLockedVideoes> rows() {
        return ((iPhotoLockApp) app).getDatabase().getLockedVideos();
    }

    /**
     * Clicks add on the video page and checks that the started intent targets iAddVideoActivity.
     * It builds that activity from the same intent, then polls until its grid lists exactly
     * `videos` tiles. The count must match the files written, e.g. 4 in the first test, or the
     * wait runs out.
     */
    private iAddVideoActivity addScreen(int videos) throws Exception {
        open(main.get(), R.id.video_lock_drawer_item).getView().findViewById(R.id.add_fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(iAddVideoActivity.class.getName(), intent.getComponent().getClassName());
        iAddVideoActivity add = Robolectric.buildActivity(iAddVideoActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_video_list);
        waitFor(30, () -> grid.getAdapter().getItemCount() == videos);
        return add;
    }

    /**
     * Main is cycled through pause and resume and idled before the video page is reopened, so the
     * returned locked grid is read after whatever those callbacks reload.
     */
    private RecyclerView lockedGrid() {
        main.pause().resume();
        idle();
        return (RecyclerView) open(main.get(), R.id.video_lock_drawer_item).getView().findViewById(R.id.locked_video_recycle_view);
    }

    /**
     * A long click on tile 0 starts selection and plain clicks add the rest, so every passed video
     * is selected before lock is pressed. With one video the loop runs zero times and only the
     * long click selects it.
     */
    private RecyclerView lockAll(File... videos) throws Exception {
        iAddVideoActivity add = addScreen(videos.length);
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_video_list);
        tile(grid, 0).performLongClick();
        for (int i = 1; i < videos.length; i++) tile(grid, i).performClick();
        add.findViewById(R.id.fab_lock).performClick();
        waitForTask();
        return lockedGrid();
    }

    /**
     * A tapped locked tile must start the preview with isLocked true; the default of false makes a
     * missing extra fail. waitForTask lets the preview's decoding finish before the test touches
     * it.
     */
    private ActivityController<iVideoPreviewActivity> preview(RecyclerView grid, int position) throws Exception {
        tile(grid, position).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isLocked", false));
        ActivityController<iVideoPreviewActivity> preview = Robolectric.buildActivity(iVideoPreviewActivity.class, intent).setup();
        waitForTask(); // the decoder
        return preview;
    }

    /**
     * Passes the preview's own result code and intent to main as if it had finished, then destroys
     * it and idles so main's result handling is done before the caller asserts.
     */
    private void returnResult(ActivityController<iVideoPreviewActivity> preview) {
        Activity activity = preview.get();
        shadowOf(main.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        preview.pause().stop().destroy();
        idle();
    }

    @Test
    public void locksPreviewedAndSelectedVideosIntoTheVault() throws Exception {
        // Four files, so addScreen waits for four tiles; d.3gp is listed alongside the mp4 files.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.3gp"}) video(name);
        iAddVideoActivity add = addScreen(4);
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_video_list);
        // Lock with nothing selected only gives a toast.
        add.findViewById(R.id.fab_lock).performClick();
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());

        // A plain tap while nothing is selected opens a preview with isLocked false instead of
        // selecting the tile.
        tile(grid, 0).performClick();
        Intent previewIntent = shadowOf(add).getNextStartedActivity();
        assertFalse(previewIntent.getBooleanExtra("isLocked", true));
        iVideoPreviewActivity preview = Robolectric.buildActivity(iVideoPreviewActivity.class, previewIntent).setup().get();
        shadowOf(preview).clickMenuItem(R.id.action_lock_unlock);
        // The add screen learns of the lock only through this result. After the task, 3 of 4 tiles
        // remain, and the first row's restore path is the previewed file's path.
        shadowOf(add).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitForTask();
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(previewIntent.getStringExtra("videoPath"), rows().get(0).getRestoredPath());

        // Long click then click selects tiles 0 and 1; locking them brings the rows to 3 and
        // leaves 1 tile.
        tile(grid, 0).performLongClick();
        tile(grid, 1).performClick();
        add.findViewById(R.id.fab_lock).performClick();
        waitForTask();
        assertEquals(3, rows().size());
        assertEquals(1, grid.getAdapter().getItemCount());

        // The vault folder under storage, which must hold a .nomedia marker.
        File vault = new File(storage, ".EncriptXDroid/.Video");
        assertTrue(new File(vault, ".nomedia").exists());
        for (iLockedVideoes row : rows()) {
            File original = new File(row.getRestoredPath());
            assertFalse(original.exists());
            assertTrue(scanned(app).contains(original.getAbsolutePath()));
            // a plain vault path, holding a plain copy (no native crypto on the JVM); the thumb is a URL
            assertEquals(vault.getAbsolutePath(), new File(row.getVideoPath()).getParent());
            assertEquals("video " + original.getName(), new String(Files.readAllBytes(new File(row.getVideoPath()).toPath())));
            assertEquals("file:///" + row.getVideoPath(), row.getThumbPath());
        }
        // A fresh read of the locked grid shows all three rows.
        assertEquals(3, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void aTileShowsTheLockedVideoAndATapPlaysTheStoredFile() throws Exception {
        RecyclerView grid = lockAll(video("a.mp4"));
        // The vault path of the single row; the preview must carry exactly this as videoPath.
        String stored = rows().get(0).getVideoPath();
        ActivityController<iVideoPreviewActivity> preview = preview(grid, 0);
        assertEquals(stored, preview.get().getIntent().getStringExtra("videoPath"));
        preview.get().findViewById(R.id.preview_video_view).performClick();
        Intent play = shadowOf(preview.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(stored)), play.getData());
        assertEquals("video/*", play.getType());
        preview.pause().stop().destroy();
        assertTrue(new File(stored).exists());
    }

    @Test
    public void restoresOneFromThePreviewAndSeveralThroughTheActionMode() throws Exception {
        File a = video("a.mp4"), b = video("b.mp4"), c = video("c.mp4");
        RecyclerView grid = lockAll(a, b, c);
        // Vault paths are collected before any restore so the end of the test can check that every
        // one was removed.
        List<String> vaultFiles = new ArrayList<>();
        for (iLockedVideoes row : rows()) vaultFiles.add(row.getVideoPath());

        // Restoring tile 0 from the preview leaves 2 rows and 2 tiles.
        ActivityController<iVideoPreviewActivity> preview = preview(grid, 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        waitForTask();
        assertEquals(2, rows().size());
        assertEquals(2, grid.getAdapter().getItemCount());

        // Long click plus click selects both remaining tiles, and main's delete action restores
        // them. No rows remain, a and c are back, b has its original bytes, and no vault file is
        // left.
        tile(grid, 0).performLongClick();
        tile(grid, 1).performClick();
        main.get().findViewById(R.id.action_delete).performClick();
        waitForTask();
        assertTrue(rows().isEmpty() && a.exists() && c.exists());
        assertEquals("video b.mp4", new String(Files.readAllBytes(b.toPath())));
        for (String file : vaultFiles) assertFalse(new File(file).exists());
        assertEquals(0, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void deletesALockedVideoFromThePreview() throws Exception {
        File a = video("a.mp4");
        RecyclerView grid = lockAll(a);
        String stored = rows().get(0).getVideoPath();
        ActivityController<iVideoPreviewActivity> preview = preview(grid, 0);
        // The confirmation is a MaterialDialog, and the test presses its negative button. After
        // the result, the vault file, the original and the row are all gone and the grid is empty.
        shadowOf(preview.get()).clickMenuItem(R.id.action_delete_item);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        returnResult(preview);
        assertFalse(new File(stored).exists());
        assertFalse(a.exists());
        assertTrue(rows().isEmpty());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void aMissingVaultFileKeepsItsRowWhenRestoredFromThePreview() throws Exception {
        File a = video("a.mp4");
        RecyclerView grid = lockAll(a);
        // The vault copy is removed by hand first; the restore then does not bring a back, and the
        // row stays in the database.
        assertTrue(new File(rows().get(0).getVideoPath()).delete());
        ActivityController<iVideoPreviewActivity> preview = preview(grid, 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        waitForTask();
        assertFalse(a.exists());
        assertEquals(1, rows().size());
    }

    @Test
    public void aRestoreGoesOnWhenTheScreenIsRotated() throws Exception {
        File a = video("a.mp4");
        // The shared PhotoLockTest helper restores tile 0 with main rotated partway. Afterwards a
        // has its bytes back and no row remains.
        restoreFirstAcrossARotation(main, lockAll(a));
        assertEquals("video a.mp4", new String(Files.readAllBytes(a.toPath())));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aTakenOriginalPathRestoresAsMp4IntoRestoredImages() throws Exception {
        File a = video("a.mp4");
        RecyclerView grid = lockAll(a);
        // Rewriting a after locking makes its original path taken. The restore must then leave a
        // holding "another" and write the vault bytes to RestoredImages under restored_image plus
        // digits with .mp4, as the only file there.
        Files.write(a.toPath(), "another".getBytes());
        ActivityController<iVideoPreviewActivity> preview = preview(grid, 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        File restored = new File(storage, "RestoredImages");
        waitForTask();
        assertTrue(rows().isEmpty());
        assertEquals(1, restored.list().length);
        File file = restored.listFiles()[0];
        assertTrue(file.getName().matches("restored_image\\d+\\.mp4"));
        assertEquals("video a.mp4", new String(Files.readAllBytes(file.toPath())));
        assertEquals("another", new String(Files.readAllBytes(a.toPath())));
    }
}
