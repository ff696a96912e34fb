/*
 * Resolves a URI picked in a document chooser to a filesystem path. Document URIs are split by
 * provider: external-storage ones are mapped straight to a path and media ones are looked up in
 * MediaStore. Plain content URIs go through the same _data query, and file URIs give their own
 * path. Every failure ends in null, which callers must handle.
 */
package com.gardario.android.foxshow.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked document or content URI into a file path that the native parser can open.
 */
public class FileUploader {

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * "primary:Movies/a.mp4" from external storage gives a path under the storage root; a media
     * document ("video:1234") and any other content URI are looked up in MediaStore's _data column;
     * a file URI gives its own path. Returns null when no path is found.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (isExternalStorageDocument(uri)) {
                // The limit of 2 keeps any later colons inside the path part; the part before the
                // first colon names the storage volume.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Any other volume id is taken as its own directory under /storage, so
                // "1A2B-3C4D:DCIM/x.mp4" gives "/storage/1A2B-3C4D/DCIM/x.mp4".
                return "/storage/" + split[0] + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Only the video table is queried, by the number after the colon, so every media
                // document is resolved as a video id.
                return queryData(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media._ID + "=?", new String[]{docId.substring(docId.indexOf(':') + 1)});
            }
        }
        // Document URIs of other providers also have the content scheme, so they land here and are
        // queried for _data directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryData(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path. A missing _data column makes
        // getColumnIndexOrThrow throw, and the catch turns that into null like any other failure.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
