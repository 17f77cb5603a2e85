// Stand-in for the phone's Media provider (media), for the start and the tests.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host's Media provider stand-in for Robolectric (authority "media"), which has none. It
 * answers the MediaStore image and video queries the app makes from the real files under external
 * storage, listed as the device's media scanner would: hidden entries and folders holding a
 * .nomedia file are left out. The app makes no insert, update or delete here.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi");
    private static final String[] ALL_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> types;
        if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) types = IMAGE_TYPES;
        else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) types = VIDEO_TYPES;
        else throw new IllegalArgumentException("Unknown URI " + uri);

        // The selection and its arguments are ignored, so every matching file comes back, where
        // the real provider filters by them.
        List<File> files = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), types, files);
        // Ids follow the path order of this scan.
        final List<File> byPath = new ArrayList<>(files);
        // Only a sort order starting with date_added is applied, by file modification time; any
        // other order leaves path order, unlike the real provider, which honors any order.
        if (sortOrder != null && sortOrder.startsWith(MediaStore.MediaColumns.DATE_ADDED)) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            if (sortOrder.toUpperCase().endsWith("DESC")) Collections.reverse(files);
        }

        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ALL_COLUMNS);
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                if (MediaStore.MediaColumns._ID.equals(column)) row.add(byPath.indexOf(file) + 1L);
                else if (MediaStore.MediaColumns.DATA.equals(column)) row.add(file.getAbsolutePath());
                else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (MediaStore.MediaColumns.SIZE.equals(column)) row.add(file.length());
                else if (MediaStore.MediaColumns.DATE_ADDED.equals(column)) row.add(file.lastModified() / 1000);
                else if (MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME.equals(column)) row.add(file.getParentFile().getName());
                else throw new IllegalArgumentException("Unknown column " + column);
            }
        }
        return cursor;
    }

    private static void scan(File dir, List<String> types, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".")) continue;
            if (child.isDirectory()) scan(child, types, out);
            else if (types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) out.add(child);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app inserts no media");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes media as files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no media");
    }
}
