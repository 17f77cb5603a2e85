// Stand-in for the phone's Contacts provider (com.android.contacts), for the start and the tests.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.UUID;

/**
 * The host's Contacts provider stand-in for Robolectric, not part of the app. Robolectric has no
 * provider for "com.android.contacts"; this one answers only what the app asks of it: contacts with
 * a number, their phone, email and photo rows, delete by lookup key, and raw contact and data
 * inserts. One raw contact makes one contact (no aggregation), so both share an id.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int DATA = 5;
    private static final int PHONES = 6;
    private static final int EMAILS = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        // openContactPhotoInputStream reads the thumbnail row; display_photo has no file here, so
        // the default openAssetFile refuses it and callers fall back to this row.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // In memory: the phone book lives as long as this provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Contacts rows carry only these four columns, where the real provider's contacts
                // have more (photo_id, starred), so a projection naming one of those fails here.
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
                // Only data1, data2 and data15 exist, where the real provider has data1 to data15;
                // a data insert with another column, such as a family name in data3, makes
                // db.insert return -1.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryKind(db, Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryKind(db, Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case CONTACT_PHOTO:
                return queryKind(db, Photo.CONTENT_ITEM_TYPE, projection, Data.CONTACT_ID + " = ?",
                        new String[]{uri.getPathSegments().get(1)}, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor queryKind(SQLiteDatabase db, String mimeType, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
        return db.query("data", projection, DatabaseUtils.concatenateWhere(Data.MIMETYPE + " = ?", selection),
                DatabaseUtils.appendSelectionArgs(new String[]{mimeType}, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // The account columns are not kept: nothing reads them back.
                ContentValues contact = new ContentValues();
                contact.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insert("contacts", null, contact));
            }
            case DATA: {
                Long contactId = values.getAsLong(Data.RAW_CONTACT_ID);
                ContentValues row = new ContentValues(values);
                row.put(Data.CONTACT_ID, contactId);
                long id = db.insert("data", null, row);
                // Keep the contact's summary columns in step, as the real provider does.
                ContentValues summary = new ContentValues();
                String mimeType = values.getAsString(Data.MIMETYPE);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // The display name is only the DISPLAY_NAME value given; the real provider
                    // builds it from the name parts when none is given.
                    summary.put(Contacts.DISPLAY_NAME, values.getAsString(StructuredName.DISPLAY_NAME));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    summary.put(Contacts.HAS_PHONE_NUMBER, 1);
                }
                if (summary.size() > 0) {
                    db.update("contacts", summary, Contacts._ID + " = ?", new String[]{String.valueOf(contactId)});
                }
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] lookup = {uri.getLastPathSegment()};
        db.delete("data", Data.CONTACT_ID + " IN (SELECT _id FROM contacts WHERE lookup = ?)", lookup);
        return db.delete("contacts", Contacts.LOOKUP_KEY + " = ?", lookup);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are refused here, where the real provider applies them.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, unlike the real provider.
        return null;
    }
}
