/*
 * Serves files by absolute path through content Uris. getUriForFile encodes the path into the Uri,
 * and every operation turns the Uri's path back into a File, so the Uri path is the file path
 * itself. openFile opens the file in the mode the caller asks for, and query answers the display
 * name and size. getType guesses the MIME type from the extension, delete removes the file, and
 * insert and update are refused.
 */
package sh.lilith.lilithchat.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the chat's files with other apps (camera output, media player) as content Uris
 * "content://<package>.lilithchat.fileprovider/<absolute path>", read and write.
 */
public class SDKFileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String path) {
        // Each path segment is percent-encoded while '/' is kept, so a name with spaces survives;
        // for example, /data/a b.jpg becomes /data/a%20b.jpg, which uri.getPath() decodes back.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".lilithchat.fileprovider")
                .encodedPath(Uri.encode(new File(path).getAbsolutePath(), "/")).build();
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r", "w" or "rw" into open flags and throws
        // IllegalArgumentException for a mode it does not know; opening a missing file for reading
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // The projection is ignored; the cursor always has exactly these two columns and one row,
        // and a missing file reports length 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        // Takes everything after the last dot, lowercased, so "photo.JPG" looks up "jpg"; with no
        // dot, lastIndexOf gives -1 and the whole name is used.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the file was removed and 0 otherwise; selection and its arguments are
        // ignored.
        return fileOf(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read and write only");
    }
}
