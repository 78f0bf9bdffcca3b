// Stand-in for Android's media provider (the "media" authority behind MediaStore), which
// Robolectric does not have: one in-memory SQLite table for every collection, each row's file
// kept in external storage's public directory <relative_path>, as <display_name>. Register it with
// Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
package mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT,"
                + " _size INTEGER DEFAULT 0, date_modified INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The name and path are used as given, whereas Android's provider fills in a missing
        // relative path and renames a file that would clash with an existing one.
        File file = new File(Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (hasId(uri)) {
            // For an item URI the given selection is ignored, whereas Android's provider applies
            // it along with the id.
            return db.query(TABLE, projection, "_id = ?", idArgs(uri), null, null, null);
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        File file = fileOf(uri);
        if (file != null) {
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        }
        // Here and in delete only an item URI matches a row, and the selection is ignored. On a
        // collection URI the "-1" id matches nothing, whereas Android's provider changes every row
        // the selection picks.
        return db.update(TABLE, row, "_id = ?", idArgs(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        if (file != null) {
            file.delete();
        }
        return db.delete(TABLE, "_id = ?", idArgs(uri));
    }

    @Override
    public String getType(Uri uri) {
        return columnOf(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last);
    }

    private static String[] idArgs(Uri uri) {
        return new String[]{hasId(uri) ? uri.getLastPathSegment() : "-1"};
    }

    private File fileOf(Uri uri) {
        String path = columnOf(uri, MediaStore.MediaColumns.DATA);
        return path == null ? null : new File(path);
    }

    private String columnOf(Uri uri, String column) {
        Cursor cursor = db.query(TABLE, new String[]{column}, "_id = ?", idArgs(uri), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
