/*
 * Shows the device's contacts that have a phone number as a searchable, selectable list, and moves
 * the chosen ones into the app's own store before deleting them from the system contacts. Each
 * onResume starts LoadContactTask, which queries the contacts provider off the main thread, sorts
 * by display name and then builds the adapter. Until that adapter exists, the isLoading flag turns
 * search queries away. The floating button takes the adapter's selection, removes it from the list
 * and hands it to LockContact. For each contact, LockContact copies the details and any photo into
 * an iLockedContact, pins it to the app database and deletes the phone-book entry, reporting
 * progress in a dialog. An interstitial ad is requested at creation and shown after locking or on
 * back navigation.
 */
package com.cylalio.gallerylock.iActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iAdapter.iAddContactAdapter;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iObjects.iContactItem;
import com.cylalio.gallerylock.iObjects.iLockedContact;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as both the adapter's click listener and the toolbar search listener, so list taps and
 * typed queries both come back to this activity.
 */
public class iAddContactActivity extends iAppCompatAdActivity implements iAddContactAdapter.OnItemClickListener,
        SearchView.OnQueryTextListener {

    // Marker for "no item activated".
    private static final int INVALID_POSITION = -1;
    // Key to store the position of activated item.
    private static final String STATE_ACTIVATED_POSITION = "add_contact_position";
    /**
     * Shared by launch() and fabBack, so the scene transition maps the caller's view onto the back
     * button.
     */
    public static final String TRANSITION_NAME = "fabAnimation";
    /**
     * Used both to acquire the provider client and as the target of the top-level contact query.
     */
    private static final Uri CONTACT_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    iAddContactAdapter contactAdapter;
    RecyclerView contactListView;
    FloatingActionButton fabBack;
    View emptyView;
    InterstitialAd mInterstitialAd;
    Toolbar mToolBar;
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * Gives the lock task access to the image cache and the database that locked contacts are
     * pinned to.
     */
    iPhotoLockApp lockApp;

    /**
     * Written in onListItemClick and put into the saved state only when it differs from
     * INVALID_POSITION.
     */
    private int mActivatedPosition = INVALID_POSITION;
    /**
     * Replaced wholesale by LoadContactTask on its background thread, then read by initAdapter on
     * the main thread once the task has finished.
     */
    List<iContactItem> allList = new ArrayList<iContactItem>();
    /**
     * Starts true because contactAdapter stays null until the first load completes.
     */
    boolean isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // The ad is created and its first request sent here, so it has time to load before the
        // user goes back or locks contacts.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadNewAdmob();
        mToolBar = (Toolbar) findViewById(R.id.add_contact_app_bar);
        setSupportActionBar(mToolBar);
        // The cast throws ClassCastException unless the application object is an iPhotoLockApp.
        lockApp = (iPhotoLockApp) getApplication();

        // One dialog is configured here and reused by every LockContact run, which sets its max
        // and progress each time.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        fabBack = (FloatingActionButton) findViewById(R.id.fab_back);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockFabClicked();
            }
        });

        // Must equal the name launch() passes, or the shared-element transition has no target.
        ViewCompat.setTransitionName(fabBack, TRANSITION_NAME);

        /*empty view for handling things when no data present in the db*/
        emptyView = findViewById(R.id.lock_empty_view);

        /* ActionBar Stuff*/
        getSupportActionBar().setTitle("Choose Contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow reports RESULT_CANCELED and then goes through onBackPressed, so it can also
        // show the interstitial.
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        contactListView = (RecyclerView) findViewById(R.id.unlock_contact_list);
        contactListView.setLayoutManager(new LinearLayoutManager(this));
        contactListView.setHasFixedSize(true);

    }

    public void loadNewAdmob() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the activity reloads contacts from the provider
        // and replaces the adapter with a new one.
        new LoadContactTask().execute();
    }

    /**
     * Called only from LoadContactTask.onPostExecute, after allList is filled and sorted. This
     * method only ever shows the empty view; hiding it again is left to onDataChanged.
     */
    public void initAdapter() {
        contactAdapter = new iAddContactAdapter(this, this, allList, lockApp);
        contactListView.setAdapter(contactAdapter);
        if (contactAdapter.getItemCount() < 1) {
            setEmptyView();
        }
    }

    /**
     * The caller's view gets TRANSITION_NAME in the options bundle, so the opening animation
     * morphs it into fabBack.
     */
    public static void launch(View fromView, Activity activity) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, fromView, iAddContactActivity.TRANSITION_NAME);
        Intent intent = new Intent(activity, iAddContactActivity.class);
        ActivityCompat.startActivity(activity, intent, optionsCompat.toBundle());
    }



    /**
     * Returns one item per contact whose HAS_PHONE_NUMBER is 1, running a second query per contact
     * for its number. Any exception is printed, and the items collected up to that point are
     * returned, so a failure before the first row gives an empty list.
     */
    public List<iContactItem> getAllContact() {
        iContactItem contactItem;
        ArrayList<iContactItem> completeList = new ArrayList<>();
        String[] contactProjection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        try {
            // acquireContentProviderClient returns null when no provider answers the URI; the
            // resulting NullPointerException falls into the catch below.
            ContentProviderClient mCProviderClient = getContentResolver().acquireContentProviderClient(CONTACT_CONTENT_URI);
            Cursor cur = mCProviderClient.query(
                    CONTACT_CONTENT_URI,
                    contactProjection,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
                    new String[]{"1"},
                    null);

            // moveToFirst is false for an empty result, which skips the loop and leaves the list
            // empty.
            if (cur.moveToFirst()) {
                // Column indexes are looked up once, outside the loop, since they are the same for
                // every row.
                int _idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int contactNameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int lookUpKeyIndex = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                do {
                    /*create contactItem to add data in array list*/
                    contactItem = new iContactItem();
                    contactItem._id = cur.getLong(_idIndex);
                    contactItem.displayName = cur.getString(contactNameIndex);
                    contactItem.lookUpKey = cur.getString(lookUpKeyIndex);
                    /*get mobile number from db*/
                    Cursor phoneCursor = mCProviderClient.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactItem._id.toString()}, null);

                    // Only the first phone row is used; a contact with no Phone row keeps
                    // mobileNumber unset.
                    if (phoneCursor.moveToNext()) {
                        contactItem.mobileNumber = "" + phoneCursor.getString(
                                phoneCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.DATA));
                        // Spaces are stripped, so "+1 555 0100" is stored as "+15550100".
                        contactItem.mobileNumber = contactItem.mobileNumber.replaceAll(" ", "");
                    }

                    // Closed on each pass, so at most one phone cursor is open at a time.
                    phoneCursor.close();
                    /*add details about contact in main arraylist*/
                    completeList.add(contactItem);
                } while (cur.moveToNext());
            }
            // The cursor is closed before the client that produced it is released.
            cur.close();
            mCProviderClient.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return completeList;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before the first load ends there is no adapter and so no selection to keep.
        if (contactAdapter != null) contactAdapter.onSaveInstanceState(outState);
        if (mActivatedPosition != INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_contact, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // The activity receives every keystroke through onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Rejected while loading, because contactAdapter would still be null here.
        if (isLoading) {
            return false;
        }
        // Clearing the box restores the full list; any other text is handed to the adapter to
        // filter by.
        if (newText.isEmpty()) {
            contactAdapter.flushFilter();
        } else {
            contactAdapter.updateDataSet(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing beyond logging, because filtering has already happened on each
        // change.
        Log.e("MAX", "onQueryTextSubmit");
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the activated item position.
     */
    private void setActivatedPosition(int position) {
        mActivatedPosition = position;
    }

    /**
     * A real position toggles that item's selection and consumes the click; only
     * RecyclerView.NO_POSITION reaches the activation branch, which never consumes it.
     */
    @Override
    public boolean onListItemClick(int position, ImageView view) {
        if (position != RecyclerView.NO_POSITION) {
            toggleSelection(position);
            return true;
        }
        if (contactAdapter.getItemCount() > 0) {
            if (position != mActivatedPosition) {
                setActivatedPosition(position);
            }
            return false;
        }
        return false;

    }

    @Override
    public void onListItemLongClick(int position) {

        // A long press toggles selection just as a tap does, so either gesture can build the
        // selection.
        toggleSelection(position);
    }

    /**
     * Toggle the selection state of an item.
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        // Selection state is kept in the adapter, not in this activity.
        contactAdapter.toggleSelection(position, false);
    }

    /**
     * The selected contacts are read before removeItems changes the list. removeItems and
     * startUndoTimer run even when nothing is selected, and only the lock task is skipped in that
     * case.
     */
    public void lockFabClicked() {
        /*get selected item to lock*/
        ArrayList<iContactItem> itemsToDelete = contactAdapter.getSelectedRawElement();

        /*delete selected item from main list*/
        contactAdapter.removeItems(contactAdapter.getSelectedItems());
        contactAdapter.startUndoTimer();

        /*now lock the selected files*/
        if (itemsToDelete.size() > 0) {
            // Built on the main thread because its constructor sets the dialog's max to the number
            // of contacts.
            LockContact lockContact = new LockContact(itemsToDelete.size());
            lockContact.execute(itemsToDelete);
        } else {
            Toast.makeText(this, "None of these selected..!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        fabBack.setVisibility(View.VISIBLE);
        // When an ad is ready, finishing waits for onAdClosed so the ad is shown first. This
        // listener replaces any listener set earlier; otherwise the normal back behaviour runs.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
            mInterstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    public void setEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataChanged(int updatedCount) {
        // The adapter reports its new count; zero shows the empty view and any positive count
        // hides it.
        emptyView.setVisibility((updatedCount > 0 ? View.GONE : View.VISIBLE));
    }

    /**
     * Creates the photo directory and a .nomedia marker, which tells the media scanner to skip the
     * folder. It then returns a path named from the current milliseconds; for example, n = 123456
     * gives "._encript123456.jpg".
     */
    private String getUniqueFilePath() {
        // The hidden contact's photo stays in the app's private files, out of other apps' reach.
        String getRoot = getFilesDir().toString();
        File myDir = new File(getRoot + "/.EncriptXDroid/.Photo");
        myDir.mkdirs();
        File localFile = new File(myDir.getAbsolutePath(), ".nomedia");
        if (!localFile.exists()) {
        }

        try {
            // createNewFile simply returns false when the marker already exists, so repeated calls
            // are harmless.
            localFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Long n = System.currentTimeMillis();
        String fname = "._encript" + n + ".jpg";
        File file = new File(myDir, fname);

        // Any file already at that name is deleted, so the copy starts from a fresh file.
        if (file.exists()) file.delete();
        return file.getAbsolutePath();
    }

    /**
     * openContactPhotoInputStream returns null when the contact has no photo, and LockContact uses
     * that null to pick its branch.
     */
    public InputStream openDisplayPhoto(long contactId) {
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        return inputStream;
    }

    /**
     * A lookup-key URI still finds the contact when its row id has changed. Deleting through the
     * resolver needs the contacts write permission.
     */
    public void deleteContact(String lookupKey) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        System.out.println("The uri is " + uri.toString());
        getContentResolver().delete(uri, null, null);
    }

    class LoadContactTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            allList = getAllContact();
            // Case is ignored, so "bob" sorts before "Carol".
            Collections.sort(allList, new Comparator<iContactItem>() {
                @Override
                public int compare(iContactItem s1, iContactItem s2) {
                    return s1.displayName.compareToIgnoreCase(s2.displayName);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter is built before isLoading is cleared, so the first accepted query always
            // finds an adapter.
            initAdapter();
            isLoading = false;
        }
    }

    /**
     * Runs the lock step for a list of contacts in the background, reporting each step to the
     * shared progress dialog.
     */
    class LockContact extends AsyncTask<ArrayList<iContactItem>, Integer, Void> {
        int counter = 0;
        int maxCount = 0;

        public LockContact(int totalCount) {
            this.maxCount = totalCount;
            progressDialog.setMax(totalCount);
            progressDialog.setProgress(0);
        }

        @Override
        protected Void doInBackground(ArrayList<iContactItem>... params) {
            ArrayList<iContactItem> filesToLocked = params[0];
            for (final iContactItem contactItem : filesToLocked) {
                // The counter is 1-based, so with 3 contacts the dialog shows 1, 2 and 3 and ends
                // at its max. Each value is copied into a final local for the runnable posted to
                // the main thread.
                counter++;
                final int progress = counter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LockContact.this.onProgressUpdate(progress);
                    }
                });
                iLockedContact contacts = new iLockedContact();
                // These lookups take the activity as context and run on the background thread.
                contacts.setContactNumber(contactItem.getContactNumber(iAddContactActivity.this));
                contacts.setDisplayName(contactItem.displayName);
                contacts.setEmailId(contactItem.getEmailAddress(iAddContactActivity.this));
                contacts.setContactSet(contactItem.getContactSet(iAddContactActivity.this));
                contacts.setContactId(contactItem._id);
                try {
                    // The path is made before knowing whether a photo exists, so the directory and
                    // marker are created for every contact.
                    String uniquePath = getUniqueFilePath();
                    InputStream inputStream = openDisplayPhoto(contactItem._id);
                    final IoUtils.CopyListener copyListener = new IoUtils.CopyListener() {
                        @Override
                        public boolean onBytesCopied(int current, int total) {
                            return true;
                        }
                    };
                    if (inputStream != null) {
                        contacts.setdisplayPicture("file://" + uniquePath);
                        // A photo that could not be kept leaves the contact in the phone book.
                        if (!moveFile(inputStream, uniquePath)) continue;
                        InputStream savedPhoto = new FileInputStream(uniquePath);
                        lockApp.saveToCache("file://" + uniquePath, savedPhoto, copyListener);
                        savedPhoto.close();
                    } else {
                        contacts.setdisplayPicture("content://com.android.contacts/contacts/" + contactItem._id);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Pinning comes before deletion, so the details are handed to the app database
                // before the phone-book entry is removed.
                contacts.pinInBackground(lockApp.getDatabase());
                deleteContact(contactItem.lookUpKey);
            }
            return null;
        }

        /**
         * Copies the stream to the file in 1 KB chunks and returns true only after both streams
         * close. Any exception returns false, and the finally block closes the input in every
         * case.
         */
        private boolean moveFile(InputStream inStream, String to) {
            FileOutputStream out = null;
            File outFile = new File(to);
            try {
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }

                inStream.close();
                out.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The streams have already been closed on success; closing them a second time is
                // quiet.
                IoUtils.closeSilently(inStream);
                IoUtils.closeSilently(out);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts.
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after every contact has been processed. The empty view appears if locking left
            // the list empty.
            progressDialog.dismiss();
            if (contactAdapter.getItemCount() < 1) {
                setEmptyView();
            }
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                // The listener is cleared, so closing this ad leaves the activity open, unlike the
                // back-press path that finishes it.
                mInterstitialAd.setAdListener(null);
                mInterstitialAd.show();
            }
        }
    }
}
