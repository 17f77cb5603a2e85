/*
 * Drives the photo-lock flow end to end under Robolectric with native graphics. Each test writes
 * small solid-colour PNGs under DCIM, locks them through the add screen, then checks the vault
 * folder, database rows, media-scan broadcasts and grids after a preview, restore or delete. The
 * helpers run in a fixed order: addScreen builds the add activity from the intent the Photo lock
 * fragment started, lockAll selects and locks, lockedGrid resumes the main activity so the
 * fragment reloads, and preview with returnResult carries the preview's result back by hand.
 * Database reads come after waitForTask, and the originals map holds each picture's bytes for
 * byte-for-byte checks.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iAddPhotoActivity;
import com.cylalio.gallerylock.iActivity.iImagePreviewActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iObjects.iLockedImages;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cylalio.gallerylock.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Lock photos from the gallery (Media provider stand-in), view, restore and delete them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLockTest {

    /**
     * External storage root: pictures go under DCIM here, and the lock tests expect the vault
     * under .EncriptXDroid/.Photo.
     */
    private File storage;
    private Application app;
    private ActivityController<iMainActivity> main;
    /**
     * Bytes of each picture as written, keyed by absolute path; writing the same name again
     * replaces the entry, which the taken-path test relies on.
     */
    private final Map<String, byte[]> originals = new HashMap<>();

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // setup() takes the activity through create, start and resume; the idle that follows
        // drains the work those steps posted.
        main = Robolectric.buildActivity(iMainActivity.class).setup();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        TestHost.tearDown();
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, so UI work posted by a click or a lifecycle
        // step has happened before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the AsyncTask behind the latest progress dialog. The database is read only then:
     * iDatabaseHandler closes its shared connection after each write.
     */
    static void waitForTask() throws Exception {
        // Completion is judged only by the latest dialog no longer showing, so call this right
        // after an action that shows the progress dialog.
        waitFor(30, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static View tile(RecyclerView grid, int position) throws Exception {
        // View holders exist only once the grid has laid out that position, so this waits for the
        // holder before handing back its item view.
        waitFor(30, () -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Goes through the activity's own navigation handler and then idles, so the fragment
     * transaction has committed before the container is read.
     */
    static Fragment open(iMainActivity activity, int drawerItem) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.main_drawer);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(drawerItem));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_screen_container);
    }

    /** Restores the grid's first item through the action mode; the screen rotates before the task runs. */
    static void restoreFirstAcrossARotation(ActivityController<iMainActivity> main, RecyclerView grid) throws Exception {
        // Tasks are held, so the restore queued by the action-mode item is still pending while
        // recreate() rebuilds the activity; runHeld then lets it finish.
        List<Runnable> held = TestHost.holdTasks();
        tile(grid, 0).performLongClick();
        // In this action mode the action_delete item starts the restore, as the restore tests
        // assert.
        main.get().findViewById(R.id.action_delete).performClick();
        main.recreate();
        TestHost.runHeld(held);
    }

    /** Scan intents the app sent, by file path. */
    static List<String> scanned(Application app) {
        List<String> paths = new ArrayList<>();
        // Every broadcast the app sent is scanned; only media-scan ones count, duplicates are
        // kept, and the path comes from the intent's data URI.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) paths.add(intent.getData().getPath());
        return paths;
    }

    private File picture(String name, int color) throws IOException {
        // PNG is lossless, so a 4 by 4 bitmap of one colour decodes back to exactly that colour,
        // which the preview test reads at pixel 0,0.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(storage, "DCIM/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The bytes are read back from disk, so later comparisons use exactly what the add screen
        // found.
        originals.put(file.getAbsolutePath(), Files.readAllBytes(file.toPath()));
        return file;
    }

    private List<iLockedImages> rows() {
        // Reads the rows straight from the app's database handler; per the note on waitForTask,
        // call it only after the task has ended.
        return ((iPhotoLockApp) app).getDatabase().getLockedImages();
    }

    private iPhotolockFragment photoLock() {
        return (iPhotolockFragment) open(main.get(), R.id.photo_lock_drawer_item);
    }

    /** The add button opens iAddPhotoActivity; it is built from the intent the fragment started. */
    private iAddPhotoActivity addScreen(int images) throws Exception {
        photoLock().getView().findViewById(R.id.add_fab).performClick();
        // Robolectric records the start instead of launching, so the intent is taken from the main
        // activity and built here.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(iAddPhotoActivity.class.getName(), intent.getComponent().getClassName());
        iAddPhotoActivity add = Robolectric.buildActivity(iAddPhotoActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_photo_list);
        // The count must equal the number of pictures on disk; waiting for it means the add screen
        // has listed all of them.
        waitFor(30, () -> grid.getAdapter().getItemCount() == images);
        return add;
    }

    /** Back on Photo lock: its grid reloads from the database on resume. */
    private RecyclerView lockedGrid() {
        // Pause and resume make the fragment reload; photoLock() then reselects the drawer item,
        // so the grid returned belongs to the fragment now in the container.
        main.pause().resume();
        idle();
        return (RecyclerView) photoLock().getView().findViewById(R.id.locked_image_recycle_view);
    }

    /** Locks every picture through the add screen (long press, then taps) and returns the locked grid. */
    private RecyclerView lockAll(File... pictures) throws Exception {
        iAddPhotoActivity add = addScreen(pictures.length);
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_photo_list);
        // The long press starts selection with tile 0; each tap adds one more. With three
        // pictures: long press 0, then taps on 1 and 2; with one, the loop is skipped.
        tile(grid, 0).performLongClick();
        for (int i = 1; i < pictures.length; i++) tile(grid, i).performClick();
        add.findViewById(R.id.fab_lock).performClick();
        waitForTask();
        return lockedGrid();
    }

    private String vaultPath(iLockedImages row) {
        return row.getImagePath().replace("file:///", "");
    }

    /** A tile of the locked grid opens the preview; its result goes back to the fragment. */
    private ActivityController<iImagePreviewActivity> preview(RecyclerView grid, int position) throws Exception {
        tile(grid, position).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Tiles of the locked grid must mark their preview as locked; the add screen's preview
        // sends false.
        assertTrue(intent.getBooleanExtra("isLocked", false));
        return Robolectric.buildActivity(iImagePreviewActivity.class, intent).setup();
    }

    private void returnResult(ActivityController<iImagePreviewActivity> preview) {
        Activity activity = preview.get();
        // Hands the preview's result code and data to the main activity as if the preview had
        // finished; its own start intent is passed, so the request matches.
        shadowOf(main.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        preview.pause().stop().destroy();
        idle();
    }

    @Test
    public void locksPreviewedAndSelectedPhotosIntoTheVault() throws Exception {
        picture("a.png", Color.RED);
        picture("b.png", Color.GREEN);
        picture("c.png", Color.BLUE);
        picture("d.png", Color.YELLOW);
        iAddPhotoActivity add = addScreen(4);
        RecyclerView grid = (RecyclerView) add.findViewById(R.id.add_photo_list);

        // a tap previews the image unlocked; the preview's lock item locks it
        tile(grid, 0).performClick();
        // The tap comes from the add screen, so its preview intent is read from the add activity,
        // not the main one.
        Intent previewIntent = shadowOf(add).getNextStartedActivity();
        assertFalse(previewIntent.getBooleanExtra("isLocked", true));
        iImagePreviewActivity preview = Robolectric.buildActivity(iImagePreviewActivity.class, previewIntent).setup().get();
        shadowOf(preview).clickMenuItem(R.id.action_lock_unlock);
        // The result goes to the add activity, which locks that one picture in the background; its
        // grid then drops from 4 to 3.
        shadowOf(add).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        waitForTask();
        assertEquals(3, grid.getAdapter().getItemCount());
        // The only row records the path the preview was opened with as the place to restore to.
        assertEquals(previewIntent.getStringExtra("imagePath"), rows().get(0).getRestoredPath());

        // a long press starts selecting, a tap adds one more; the third stays
        tile(grid, 0).performLongClick();
        tile(grid, 1).performClick();
        add.findViewById(R.id.fab_lock).performClick();
        waitForTask();
        assertEquals(3, rows().size());
        assertEquals(1, grid.getAdapter().getItemCount());

        File vault = new File(storage, ".EncriptXDroid/.Photo");
        assertTrue(new File(vault, ".nomedia").exists());
        for (iLockedImages row : rows()) {
            File original = new File(row.getRestoredPath());
            // Each locked original is gone from DCIM, and a media-scan broadcast was sent for its
            // old path.
            assertFalse(original.exists());
            assertTrue(scanned(app).contains(original.getAbsolutePath()));
            assertTrue(row.getImagePath().startsWith("file:///" + vault.getAbsolutePath() + "/"));
            // no native crypto on the JVM: the vault holds a plain copy, and the grid's picture is cached
            assertArrayEquals(originals.get(original.getAbsolutePath()), Files.readAllBytes(new File(vaultPath(row)).toPath()));
            // The grid's picture is cached under the row's file URI, the same key the grid loads.
            assertNotNull(DiskCacheUtils.findInCache(row.getImagePath(), ImageLoader.getInstance().getDiskCache()));
        }
        assertEquals(3, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void lockingNothingSelectedOnlyShowsAToast() throws Exception {
        File a = picture("a.png", Color.RED);
        iAddPhotoActivity add = addScreen(1);
        // No tile is selected, so the lock only shows the toast: the picture stays, no row is
        // written and the vault root is never made.
        add.findViewById(R.id.fab_lock).performClick();
        idle();
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        assertTrue(rows().isEmpty());
        assertFalse(new File(storage, ".EncriptXDroid").exists());
    }

    @Test
    public void aTileShowsTheStoredPhotoAndKeepsItOnClose() throws Exception {
        lockAll(picture("a.png", Color.RED));
        ActivityController<iImagePreviewActivity> preview = preview(lockedGrid(), 0);
        String stored = vaultPath(rows().get(0));
        // The preview of a locked tile is given the vault path without the file URI prefix.
        assertEquals(stored, preview.get().getIntent().getStringExtra("imagePath"));
        ImageView image = (ImageView) preview.get().findViewById(R.id.preview_image_view);
        waitFor(30, () -> image.getDrawable() != null);
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        preview.pause().stop().destroy();
        // Closing the preview of a locked photo must leave its vault file in place.
        assertTrue(new File(stored).exists());
    }

    @Test
    public void restoresOneFromThePreviewAndSeveralThroughTheActionMode() throws Exception {
        File a = picture("a.png", Color.RED), b = picture("b.png", Color.GREEN), c = picture("c.png", Color.BLUE);
        RecyclerView grid = lockAll(a, b, c);
        List<String> vaultFiles = new ArrayList<>();
        // Vault paths are taken before any restore, because the rows disappear with it.
        for (iLockedImages row : rows()) vaultFiles.add(vaultPath(row));

        ActivityController<iImagePreviewActivity> preview = preview(grid, 0);
        // In a locked preview the lock/unlock item restores; the result must be handed back before
        // the task can be awaited.
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        waitForTask();
        assertEquals(2, rows().size());
        assertEquals(2, grid.getAdapter().getItemCount());

        tile(grid, 0).performLongClick();
        tile(grid, 1).performClick();
        // Both remaining tiles go through the action mode; afterwards every original is back byte
        // for byte and every vault copy is gone.
        main.get().findViewById(R.id.action_delete).performClick();
        waitForTask();
        assertTrue(rows().isEmpty());
        for (File file : Arrays.asList(a, b, c))
            assertArrayEquals(originals.get(file.getAbsolutePath()), Files.readAllBytes(file.toPath()));
        for (String file : vaultFiles) assertFalse(new File(file).exists());
        assertEquals(0, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void deletesALockedPhotoFromThePreview() throws Exception {
        File a = picture("a.png", Color.RED);
        RecyclerView grid = lockAll(a);
        String stored = vaultPath(rows().get(0));
        ActivityController<iImagePreviewActivity> preview = preview(grid, 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_delete_item);
        // the dialog's negative button is the one labelled delete
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        returnResult(preview);
        // Deleting from the preview removes the vault copy and does not bring back the original,
        // so both files are absent.
        assertFalse(new File(stored).exists());
        assertFalse(a.exists());
        assertTrue(rows().isEmpty());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void aTakenOriginalPathRestoresIntoRestoredImages() throws Exception {
        File a = picture("a.png", Color.RED);
        byte[] locked = originals.get(a.getAbsolutePath());
        RecyclerView grid = lockAll(a);
        // A new blue a.png now takes the original path; the restore must not overwrite it and goes
        // to RestoredImages as restored_image followed by digits and .jpg, holding the red
        // picture's bytes, with a scan sent for it.
        picture("a.png", Color.BLUE);
        ActivityController<iImagePreviewActivity> preview = preview(grid, 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        File restored = new File(storage, "RestoredImages");
        waitForTask();
        assertTrue(rows().isEmpty());
        assertEquals(1, restored.list().length);
        File file = restored.listFiles()[0];
        assertTrue(file.getName().matches("restored_image\\d+\\.jpg"));
        assertArrayEquals(locked, Files.readAllBytes(file.toPath()));
        assertArrayEquals(originals.get(a.getAbsolutePath()), Files.readAllBytes(a.toPath()));
        assertTrue(scanned(app).contains(file.getAbsolutePath()));
    }

    @Test
    public void aMissingVaultFileKeepsItsRowAndRestoresNothing() throws Exception {
        File a = picture("a.png", Color.RED);
        RecyclerView grid = lockAll(a);
        // With the vault file removed by hand, a restore through the action mode leaves the row
        // and brings back no original; the preview path below must do the same.
        assertTrue(new File(vaultPath(rows().get(0))).delete());
        tile(grid, 0).performLongClick();
        main.get().findViewById(R.id.action_delete).performClick();
        waitForTask();
        assertFalse(a.exists());
        assertEquals(1, rows().size());
        // nor from the preview
        ActivityController<iImagePreviewActivity> preview = preview(lockedGrid(), 0);
        shadowOf(preview.get()).clickMenuItem(R.id.action_lock_unlock);
        returnResult(preview);
        waitForTask();
        assertFalse(a.exists());
        assertEquals(1, rows().size());
        assertEquals(1, lockedGrid().getAdapter().getItemCount());
    }

    @Test
    public void aRestoreGoesOnWhenTheScreenIsRotated() throws Exception {
        File a = picture("a.png", Color.RED);
        restoreFirstAcrossARotation(main, lockAll(a));
        // The held restore runs after the rotation and still puts the original back and removes
        // its row.
        assertArrayEquals(originals.get(a.getAbsolutePath()), Files.readAllBytes(a.toPath()));
        assertTrue(rows().isEmpty());
    }
}
