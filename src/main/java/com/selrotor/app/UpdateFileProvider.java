/*
 * Serves one cached update APK to other apps through a read-only content URI. apkFile and apkUri
 * give the file's location on disk and its matching content URI. Both openFile and query pass the
 * incoming URI through resolve, which accepts only that exact authority and path, and only while
 * the file exists. Inserts, deletes and updates are all refused.
 */
package com.selrotor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFileProvider extends ContentProvider {
    /**
     * Must stay in step with apkUri and the check in resolve; changing it changes every URI this
     * class hands out.
     */
    static final String AUTHORITY = "com.selrotor.app.updates";
    static final String FILE_NAME = "SelroTor-update.apk";
    static final String MIME = "application/vnd.android.package-archive";

    static File apkFile(Context context) {
        return new File(new File(context.getCacheDir(), "updates"), FILE_NAME);
    }

    static Uri apkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + FILE_NAME);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused, so callers cannot
        // modify the APK.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read-only");
        }
        return ParcelFileDescriptor.open(resolve(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Returns one row with the display name and byte size so a receiving installer can label
        // and size the file; null means the URI did not resolve.
        try {
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            });
            cursor.addRow(new Object[]{FILE_NAME, file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    /**
     * A wrong authority, any path other than "/SelroTor-update.apk", or a missing or non-regular
     * file all throw FileNotFoundException. openFile passes it on and query turns it into null.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        if (!AUTHORITY.equals(uri.getAuthority()) || !("/" + FILE_NAME).equals(uri.getPath())) {
            throw new FileNotFoundException();
        }
        File file = apkFile(getContext());
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }
}
