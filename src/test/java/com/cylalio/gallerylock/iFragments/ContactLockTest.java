/*
 * Exercises contact lock under Robolectric against the contacts provider. setUp saves four
 * contacts in provider batches, then opens the main screen and selects the contact-lock drawer
 * item. Each test drives the add screen to move contacts into the vault, then reads the result
 * from the provider (names, idOf, rows) and from the vault's RecyclerView adapter, or restores
 * contacts through the long-press selection mode. Background work is awaited with waitFor on
 * adapter or progress-dialog state, and TestHost.holdTasks lets a test rotate a screen before its
 * held tasks run. The dialog helpers read the latest dialog shown, so each must run right after
 * the click that opens it.
 */
package com.cylalio.gallerylock.iFragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iAddContactActivity;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iAdapter.iAddContactAdapter;
import com.cylalio.gallerylock.iAdapter.iRemoveContactAdapter;
import com.cylalio.gallerylock.iObjects.iLockedContact;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cylalio.gallerylock.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Lock contacts; call, text or see a locked one; restore them. */
@RunWith(RobolectricTestRunner.class)
public class ContactLockTest {

    private ContentResolver resolver;
    private ActivityController<iMainActivity> main;
    /**
     * The exact PNG bytes saved as Carol's photo, compared with the vault file after locking.
     */
    private byte[] carolPhoto;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 blank bitmap compressed to PNG gives a small but valid photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        carolPhoto = png.toByteArray();
        // the phone book as the phone's contacts app saved it
        save("Carol", carolPhoto, "carol@example.com", Phone.TYPE_MOBILE, "555 0102");
        // Alice has a number but no email or photo; Bob has an email but no number, so the add
        // screen leaves him out.
        save("Alice", null, null, Phone.TYPE_MOBILE, "555 0101");
        save("Bob", null, "bob@example.com");
        // Dave's three numbers, each of a different type, check that the types survive lock and
        // restore.
        save("Dave", null, null, Phone.TYPE_MOBILE, "555 0104", Phone.TYPE_WORK, "555 0105", Phone.TYPE_HOME, "555 0106");

        main = Robolectric.buildActivity(iMainActivity.class).setup();
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_drawer);
        // Opens the contact-lock screen the way the drawer would.
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.contact_lock_drawer_item));
        idle();
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        TestHost.tearDown();
    }

    @Test
    public void lockMovesTheChosenContactsIntoTheVault() throws Exception {
        ActivityController<iAddContactActivity> add = addScreen();
        // contacts with a number only, by name
        assertEquals(Arrays.asList("Alice", "Carol", "Dave"), shown(add));
        // The names are selected out of list order, and the vault keeps both.
        lock(add, "Carol", "Alice");

        // Locking removes the contacts from the provider, leaving Bob and Dave in name order.
        assertEquals(Arrays.asList("Bob", "Dave"), names());
        assertEquals(2, locked().getAdapter().getItemCount());
        iLockedContact carol = lockedContact("Carol");
        // The stored number has its spaces stripped, while the typed set keeps the number as it
        // was saved.
        assertEquals("5550102", carol.getContactNumber());
        assertEquals(Collections.singletonMap(Phone.TYPE_MOBILE, "555 0102"), carol.getContactSet());
        assertEquals(Collections.singletonMap(Email.TYPE_HOME, "carol@example.com"), carol.getEmail());
        // the photo is kept as a file in the vault, in the app's private files
        assertTrue(carol.getDisplayPicture().startsWith("file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/"));
        // The file's bytes equal the saved PNG, so the photo was copied unchanged.
        assertArrayEquals(carolPhoto, Files.readAllBytes(Paths.get(URI.create(carol.getDisplayPicture()))));
    }

    @Test
    public void aLockedContactCanBeCalledTextedAndShown() throws Exception {
        lock(addScreen(), "Carol");
        View row = row(locked(), "Carol");
        row.performClick();
        // Tapping a locked row shows its call, SMS and details options.
        assertEquals(View.VISIBLE, row.findViewById(R.id.option_view).getVisibility());

        row.findViewById(R.id.call_text).performClick();
        // The chooser lists the contact's numbers even when there is only one.
        choose("555 0102");
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI with its spaces kept.
        assertEquals("tel:555 0102", call.getDataString());

        // Each action starts from a new tap on the row.
        row.performClick();
        row.findViewById(R.id.sms_text).performClick();
        choose("555 0102");
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // SMS opens the messaging app by MIME type and passes the number in the address extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("555 0102", sms.getStringExtra("address"));

        row.performClick();
        row.findViewById(R.id.detail_text).performClick();
        // Details appear in a MaterialDialog whose custom view lists each number and email as
        // "Type - value".
        View detail = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Carol", ((TextView) detail.findViewById(R.id.contactName)).getText().toString());
        assertEquals(Arrays.asList("Mobile - 555 0102"), texts(detail.findViewById(R.id.contact_set_container)));
        assertEquals(Arrays.asList("Home - carol@example.com"), texts(detail.findViewById(R.id.email_container)));
    }

    @Test
    public void restoreWritesTheContactBackWithItsRowsAndPhoto() throws Exception {
        lock(addScreen(), "Carol");
        // Restores Carol and checks that she is back in the provider.
        restore("Carol");

        long carol = idOf("Carol");
        assertEquals(Arrays.asList(Phone.TYPE_MOBILE + ":555 0102"), rows(Phone.CONTENT_URI, carol, Phone.TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList(Email.TYPE_HOME + ":carol@example.com"), rows(Email.CONTENT_URI, carol, Email.TYPE, Email.ADDRESS));
        // A photo stream shows the vault's file was written back as the contact photo.
        assertNotNull(Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, carol)));
        // gone from the vault
        main.pause().resume();
        assertEquals(0, locked().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.lock_empty_view).getVisibility());
    }

    @Test
    public void aRestoreGoesOnWhenTheScreenIsRotated() throws Exception {
        lock(addScreen(), "Carol");
        // Tasks are held so the restore is still pending when the screen is recreated.
        List<Runnable> held = TestHost.holdTasks();
        row(locked(), "Carol").performLongClick();
        main.get().findViewById(R.id.action_delete).performClick();
        main.recreate();
        // Running the held restore after the recreation must still put Carol back.
        TestHost.runHeld(held);
        assertTrue(names().contains("Carol"));
    }

    @Test
    public void theAddScreenRotatesBeforeItsListHasLoaded() throws Exception {
        List<Runnable> held = TestHost.holdTasks();
        // Held tasks keep the add list unloaded through the rotation; once they run, the recreated
        // screen shows all three contacts.
        main.get().findViewById(R.id.add_fab).performClick();
        ActivityController<iAddContactActivity> add = Robolectric.buildActivity(iAddContactActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().recreate();
        TestHost.runHeld(held);
        assertEquals(Arrays.asList("Alice", "Carol", "Dave"), shown(add));
    }

    @Test
    public void lockingWithNothingSelectedOnlyWarns() throws Exception {
        addScreen().get().findViewById(R.id.fab_back).performClick();
        // With nothing selected, the lock button only shows a toast, and all four contacts stay in
        // the provider.
        assertEquals("None of these selected..!!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), names());
    }

    @Test
    public void severalNumbersKeepTheirTypesThroughLockCallDetailsAndRestore() throws Exception {
        lock(addScreen(), "Dave");
        View row = row(locked(), "Dave");
        row.performClick();
        row.findViewById(R.id.call_text).performClick();
        // The chooser offers all three numbers, compared as sets because their order is not
        // checked; 555 0105 is the one picked.
        assertEquals(new HashSet<>(Arrays.asList("555 0104", "555 0105", "555 0106")), new HashSet<>(choose("555 0105")));
        assertEquals("tel:555 0105", shadowOf(main.get()).getNextStartedActivity().getDataString());

        row.performClick();
        row.findViewById(R.id.detail_text).performClick();
        View detail = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals(new HashSet<>(Arrays.asList("Mobile - 555 0104", "Work - 555 0105", "Home - 555 0106")),
                new HashSet<>(texts(detail.findViewById(R.id.contact_set_container))));
        // With no email, the details show a single "No email found" line.
        assertEquals(Arrays.asList("No email found"), texts(detail.findViewById(R.id.email_container)));

        restore("Dave");
        assertEquals(new HashSet<>(Arrays.asList(Phone.TYPE_MOBILE + ":555 0104", Phone.TYPE_WORK + ":555 0105",
                Phone.TYPE_HOME + ":555 0106")), new HashSet<>(rows(Phone.CONTENT_URI, idOf("Dave"), Phone.TYPE, Phone.NUMBER)));
    }

    @Test
    public void aContactWithoutPhotoLocksAndRestoresWithoutOne() throws Exception {
        lock(addScreen(), "Alice");
        // Without a photo, the display picture stays a contacts content URI; stripping the
        // trailing id leaves the prefix, e.g. .../contacts/12 becomes .../contacts/.
        assertEquals("content://com.android.contacts/contacts/", lockedContact("Alice").getDisplayPicture().replaceAll("\\d+$", ""));
        File vault = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".EncriptXDroid/.Photo");
        // Only the .nomedia marker is in the vault photo folder, so no file was written for Alice.
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(vault.list()));

        restore("Alice");
        long alice = idOf("Alice");
        assertEquals(Arrays.asList(Phone.TYPE_MOBILE + ":555 0101"), rows(Phone.CONTENT_URI, alice, Phone.TYPE, Phone.NUMBER));
        // Alice is restored without a photo.
        assertNull(Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, alice)));
    }

    @Test
    public void searchFiltersTheAddListByNameOrNumber() throws Exception {
        ActivityController<iAddContactActivity> add = addScreen();
        MenuItem item = ((Toolbar) add.get().findViewById(R.id.add_contact_app_bar)).getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        // Matching ignores case: CAR finds Carol.
        search.setQuery("CAR", false);
        assertEquals(Arrays.asList("Carol"), shown(add));
        // A run of digits finds a contact by number: 0104 is part of Dave's 555 0104.
        search.setQuery("0104", false);
        assertEquals(Arrays.asList("Dave"), shown(add));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Alice", "Carol", "Dave"), shown(add));
    }

    // --- the phone's side: its contacts app saves and reads contacts through the provider

    private void save(String name, byte[] photo, String email, Object... typesAndNumbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Index 0 of the batch is the raw contact, and every data row back-references its id.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // typesAndNumbers alternates type and number, so its length must be even; Dave's six
        // values make three phone rows.
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.TYPE, typesAndNumbers[i])
                    .withValue(Phone.NUMBER, typesAndNumbers[i + 1]).build());
        }
        if (email != null) {
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.TYPE, Email.TYPE_HOME).withValue(Email.ADDRESS, email).build());
        }
        if (photo != null) {
            ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        // Applied as one batch so the back references resolve to the raw contact inserted first.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Sorted by display name, giving alphabetical order.
        try (Cursor c = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private long idOf(String name) {
        try (Cursor c = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            // Fails with the name as its message when no such contact exists.
            assertTrue(name, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private List<String> rows(Uri kind, long contactId, String type, String value) {
        List<String> rows = new ArrayList<>();
        // Each row becomes "type:value"; a mobile number gives "2:555 0102", since
        // Phone.TYPE_MOBILE is 2.
        try (Cursor c = resolver.query(kind, new String[]{type, value}, Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getString(1));
        }
        return rows;
    }

    // --- the user's side

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Contact lock's add button, then the screen it starts, once its list has loaded. */
    private ActivityController<iAddContactActivity> addScreen() throws Exception {
        main.get().findViewById(R.id.add_fab).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The add button must have started iAddContactActivity, which is then built from that
        // exact intent.
        assertEquals(iAddContactActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<iAddContactActivity> add = Robolectric.buildActivity(iAddContactActivity.class, started).setup();
        RecyclerView list = (RecyclerView) add.get().findViewById(R.id.unlock_contact_list);
        // The adapter is set once the contact load finishes, so its presence marks the list as
        // ready.
        waitFor(30, () -> list.getAdapter() != null);
        return add;
    }

    private static List<String> shown(ActivityController<iAddContactActivity> add) {
        iAddContactAdapter adapter = (iAddContactAdapter) ((RecyclerView) add.get().findViewById(R.id.unlock_contact_list)).getAdapter();
        List<String> names = new ArrayList<>();
        // Names in adapter order, which is the order the screen shows them.
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).displayName);
        return names;
    }

    /** Taps those rows and the lock button, waits for the task, then goes back to Contact lock. */
    private void lock(ActivityController<iAddContactActivity> add, String... names) throws Exception {
        RecyclerView list = (RecyclerView) add.get().findViewById(R.id.unlock_contact_list);
        // Each tap selects one row.
        for (String name : names) row(list, name).performClick();
        add.get().findViewById(R.id.fab_back).performClick();
        // Waits until the lock task's progress dialog closes.
        waitForProgress();
        add.get().onBackPressed();
        // The add screen is finished and torn down, and pausing and resuming main reloads the
        // vault list.
        add.pause().stop().destroy();
        main.pause().resume();
        idle();
    }

    /** Long-press starts selection mode; its unlock action restores the selected contact. */
    private void restore(String name) throws Exception {
        row(locked(), name).performLongClick();
        main.get().findViewById(R.id.action_delete).performClick();
        waitForProgress();
        // The restored contact is back in the provider.
        assertTrue(names().contains(name));
    }

    private static void waitForProgress() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The last dialog shown must be the progress dialog of the task that was just started.
        assertTrue(progress instanceof ProgressDialog);
        waitFor(30, () -> !progress.isShowing());
    }

    private RecyclerView locked() {
        return (RecyclerView) main.get().findViewById(R.id.locked_contact_recycle_view);
    }

    private iLockedContact lockedContact(String name) {
        iRemoveContactAdapter adapter = (iRemoveContactAdapter) locked().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Matched by display name, and the first match wins.
            if (name.equals(adapter.getItem(i).getDisplayName())) return adapter.getItem(i);
        }
        throw new AssertionError("not locked: " + name);
    }

    /** The row showing that name, with the list laid out as on screen. */
    private static View row(RecyclerView list, String name) {
        // Measuring and laying out at 480×1600 makes the RecyclerView bind its children; only rows
        // that were laid out are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.display_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Picks a number in the chooser that Call and SMS open; returns every choice it offered. */
    private static List<String> choose(String number) {
        // Reads the latest dialog's list, so it must follow the click that opened the chooser.
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) choices.add(items.getAdapter().getItem(i).toString());
        int at = choices.indexOf(number);
        // Clicks the chosen item by position, passing a view built for that position; idle then
        // runs the main-thread work that is queued.
        items.performItemClick(items.getAdapter().getView(at, null, items), at, at);
        idle();
        return choices;
    }

    private static List<String> texts(View container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            // Each child of the container is expected to be a TextView holding one line.
            texts.add(((TextView) ((ViewGroup) container).getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
