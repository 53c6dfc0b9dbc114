/*
 * Stand-in for Android's MediaStore downloads provider (authority "media"), which Robolectric does
 * not have. It keeps only what MainActivity calls: rows of the Downloads collection in memory, each
 * with a real file at its RELATIVE_PATH and DISPLAY_NAME under a temporary folder that plays the
 * shared storage.
 */
package studio.renmelio.backup369.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /** The folder that plays the shared storage, such as /storage/emulated/0 on a device. */
    public File root; private long next = 1;

    @Override public boolean onCreate() {
        try { root = Files.createTempDirectory("media").toFile(); return true; }
        catch (IOException e) { return false; }
    }
    /** The file that holds a row's bytes, or null when the row does not exist. */
    public synchronized File file(Uri uri) {
        ContentValues row = row(uri); return row == null ? null : new File(root,
            row.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" + row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    }
    private ContentValues row(Uri uri) {
        if (!uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/")) return null;
        try { return rows.get(ContentUris.parseId(uri)); } catch (NumberFormatException e) { return null; }
    }
    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Downloads.EXTERNAL_CONTENT_URI.equals(uri)) return null;
        ContentValues row = new ContentValues(values);
        String caller = getCallingPackage();
        row.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, caller != null ? caller : getContext().getPackageName());
        rows.put(next, row); return ContentUris.withAppendedId(uri, next++);
    }
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri); if (row == null) return null;
        MatrixCursor cursor = new MatrixCursor(projection); Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
        cursor.addRow(values); return cursor;
    }
    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri); if (row == null) return 0;
        row.putAll(values); return 1;
    }
    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri); if (file == null) return 0;
        file.delete(); rows.remove(ContentUris.parseId(uri)); return 1;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri); if (file == null) throw new FileNotFoundException(uri.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public String getType(Uri uri) { return null; }
}
