/*
 * Maps one table each for locked photos, videos and contacts to their item objects. Each table has
 * an _Id INTEGER PRIMARY KEY that SQLite fills in on insert, and deletes match on it, so an item
 * needs an id that came from a getter. The getters read columns by index, which must follow the
 * order in onCreate, and walk the cursor from its last row to its first. The addMany methods call
 * the single add once per item.
 */
package com.cylalio.gallerylock.iApp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylalio.gallerylock.iObjects.iLockedContact;
import com.cylalio.gallerylock.iObjects.iLockedImages;
import com.cylalio.gallerylock.iObjects.iLockedVideoes;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for locked photos, videos and contacts. Each add and delete opens the database and
 * closes it before returning; the getters close only their cursor. The methods that touch the
 * database are synchronized because the app shares one handler between the main thread and its
 * tasks, and a close must not land in another's work.
 */
public class iDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at the older
     * version.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DroidVault";
    private static final String TABLE_PHOTO = "LockedPhoto";
    private static final String TABLE_VIDEO = "LockedVideo";
    private static final String TABLE_CONTACT = "iLockedContact";

    /**
     * Primary-key column of all three tables, and the value the delete methods match.
     */
    private static final String KEY_ID = "_Id";

    // photo
    private static final String KEY_PHOTO_IMAGE_PATH = "imagePath";
    /**
     * The photo and video tables each have their own restorePath column, and the equal name does
     * not clash across tables.
     */
    private static final String KEY_PHOTO_RESTORE_PATH = "restorePath";
    private static final String KEY_PHOTO_NAME = "imageName";

    // video
    private static final String KEY_VIDEO_PATH = "videoPath";
    private static final String KEY_VIDEO_RESTORE_PATH = "restorePath";
    private static final String KEY_VIDEO_NAME = "videoName";
    private static final String KEY_VIDEO_THUMB_PATH = "videoThumbPath";

    // contact

    private static final String KEY_CONTACT_ID = "contactId";
    private static final String KEY_CONTACT_DISPLAY_NAME = "displayName";
    private static final String KEY_CONTACT_NUMBER = "number";
    private static final String KEY_CONTACT_PROFILE_PIC = "profilePic";
    private static final String KEY_CONTACT_EMAIL_SET = "emailSet";
    private static final String KEY_CONTACT_CONTACT_SET = "contactSet";

    /**
     * Only records the name and version. SQLiteOpenHelper opens or creates the file on the first
     * getWritableDatabase.
     */
    public iDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init(Context context) {
        new iDatabaseHandler(context);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Column order _Id, imageName, restorePath, imagePath gives the indices 0 to 3 read in
        // getLockedImages.
        String CREATE_PHOTO_TABLE = "CREATE TABLE " + TABLE_PHOTO + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PHOTO_NAME + " TEXT," + KEY_PHOTO_RESTORE_PATH + " TEXT," + KEY_PHOTO_IMAGE_PATH + " TEXT" + ")";

        // Indices 0 to 4 are _Id, videoName, restorePath, videoPath and videoThumbPath, matching
        // getLockedVideos.
        String CREATE_VIDEO_TABLE = "CREATE TABLE " + TABLE_VIDEO + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_VIDEO_NAME + " TEXT," + KEY_VIDEO_RESTORE_PATH + " TEXT," + KEY_VIDEO_PATH + " TEXT," + KEY_VIDEO_THUMB_PATH + " TEXT" + ")";

        // Indices 0 to 6 are _Id, contactId, displayName, number, profilePic, emailSet and
        // contactSet, matching getLockedContacts.
        String CREATE_CONTACT_TABLE = "CREATE TABLE " + TABLE_CONTACT + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CONTACT_ID + " INTEGER," + KEY_CONTACT_DISPLAY_NAME + " TEXT," + KEY_CONTACT_NUMBER + " TEXT," + KEY_CONTACT_PROFILE_PIC + " TEXT," + KEY_CONTACT_EMAIL_SET + " TEXT," + KEY_CONTACT_CONTACT_SET + " TEXT" + ")";

        db.execSQL(CREATE_PHOTO_TABLE);
        db.execSQL(CREATE_VIDEO_TABLE);
        db.execSQL(CREATE_CONTACT_TABLE);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * No _Id is put, so SQLite assigns one. The passed object's id is not updated, so reload it
     * through getLockedImages before deleting it.
     */
    public synchronized void addImages(iLockedImages lockedImages) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PHOTO_NAME, lockedImages.getImageName());
        values.put(KEY_PHOTO_RESTORE_PATH, lockedImages.getRestoredPath());
        values.put(KEY_PHOTO_IMAGE_PATH, lockedImages.getImagePath());
        db.insert(TABLE_PHOTO, null, values);
        db.close();
    }

    /**
     * Not synchronized itself. Each item is a separate locked insert that opens and closes the
     * database, so other calls can run between items, and an exception partway leaves the earlier
     * rows stored.
     */
    public void addManyImages(List<iLockedImages> myCollections) {
        for (iLockedImages collection : myCollections) {
            addImages(collection);
        }
    }

    /**
     * A null where clause removes every row of the photo table.
     */
    public synchronized void deleteAllImages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PHOTO, null, null);
        db.close();
    }

    /**
     * Deletes by _Id alone. An id that matches no row removes nothing and raises no error.
     */
    public synchronized void deleteImage(iLockedImages lockedImages) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PHOTO, KEY_ID + " = ?", new String[]{String.valueOf(lockedImages.getId())});
        db.close();
    }

    public synchronized ArrayList<iLockedImages> getLockedImages() {
        ArrayList<iLockedImages> lockedImageList = new ArrayList<>();
        // There is no ORDER BY, so the rows come in whatever order SQLite returns, which the
        // backward walk below then reverses.
        String selectQuery = "SELECT  * FROM " + TABLE_PHOTO;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToLast returns false on an empty table, which gives an empty list. Otherwise rows
        // are added from the last one back to the first.
        if (cursor.moveToLast()) {
            do {
                iLockedImages lockedImages = new iLockedImages();
                lockedImages.setId(cursor.getInt(0));
                lockedImages.setImageName(cursor.getString(1));
                lockedImages.setRestoredPath(cursor.getString(2));
                lockedImages.setActualImagePath(cursor.getString(3));
                lockedImageList.add(lockedImages);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedImageList;
    }

    /**
     * Like addImages: SQLite assigns the _Id and the object's own id stays as it was.
     */
    public synchronized void addVideos(iLockedVideoes lockedVideo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIDEO_NAME, lockedVideo.getVideoName());
        values.put(KEY_VIDEO_RESTORE_PATH, lockedVideo.getRestoredPath());
        values.put(KEY_VIDEO_PATH, lockedVideo.getVideoPath());
        values.put(KEY_VIDEO_THUMB_PATH, lockedVideo.getThumbPath());
        db.insert(TABLE_VIDEO, null, values);
        db.close();
    }

    public void addManyVideos(List<iLockedVideoes> myCollections) {
        for (iLockedVideoes collection : myCollections) {
            addVideos(collection);
        }
    }

    public synchronized void deleteAllVideos() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_VIDEO, null, null);
        db.close();
    }

    public synchronized void deleteVideo(iLockedVideoes lockedVideo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_VIDEO, KEY_ID + " = ?", new String[]{String.valueOf(lockedVideo.getId())});
        db.close();
    }

    /**
     * Built like getLockedImages, with the thumbnail path read from column 4.
     */
    public synchronized ArrayList<iLockedVideoes> getLockedVideos() {
        ArrayList<iLockedVideoes> lockedVideoList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_VIDEO;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToLast()) {
            do {
                iLockedVideoes lockedVideo = new iLockedVideoes();
                lockedVideo.setId(cursor.getInt(0));
                lockedVideo.setVideoName(cursor.getString(1));
                lockedVideo.setRestoredPath(cursor.getString(2));
                lockedVideo.setActualVideoPath(cursor.getString(3));
                lockedVideo.setThumbPath(cursor.getString(4));
                lockedVideoList.add(lockedVideo);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedVideoList;
    }

    /**
     * contactId goes into its own INTEGER column. deleteContact matches the table's _Id, not this
     * value.
     */
    public synchronized void addContact(iLockedContact lockedContact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, lockedContact.getContactId());
        values.put(KEY_CONTACT_DISPLAY_NAME, lockedContact.getDisplayName());
        values.put(KEY_CONTACT_NUMBER, lockedContact.getContactNumber());
        values.put(KEY_CONTACT_PROFILE_PIC, lockedContact.getDisplayPicture());
        values.put(KEY_CONTACT_EMAIL_SET, lockedContact.getEmailString());
        values.put(KEY_CONTACT_CONTACT_SET, lockedContact.getContactString());
        db.insert(TABLE_CONTACT, null, values);
        db.close();
    }

    /**
     * Runs one synchronized addContact per item, each opening and closing the database.
     */
    public void addManyContacts(List<iLockedContact> myCollections) {
        for (iLockedContact v : myCollections) {
            addContact(v);
        }
    }

    public synchronized void deleteAllContact() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACT, null, null);
        db.close();
    }

    public synchronized void deleteContact(iLockedContact lockedContact) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACT, KEY_ID + " = ?", new String[]{String.valueOf(lockedContact.getId())});
        db.close();
    }

    /**
     * Uses the same backward walk over the contact table, and an empty table yields an empty list.
     */
    public synchronized ArrayList<iLockedContact> getLockedContacts() {
        ArrayList<iLockedContact> lockedContactList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACT;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToLast()) {
            do {
                iLockedContact lockedContact = new iLockedContact();
                lockedContact.setId(cursor.getInt(0));
                // Column 1 is contactId, read as an int to match its INTEGER column.
                lockedContact.setContactId(cursor.getInt(1));
                lockedContact.setDisplayName(cursor.getString(2));
                lockedContact.setContactNumber(cursor.getString(3));
                lockedContact.setdisplayPicture(cursor.getString(4));
                lockedContact.setEmailString(cursor.getString(5));
                lockedContact.setContactString(cursor.getString(6));
                lockedContactList.add(lockedContact);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return lockedContactList;
    }

}
