/*
 * Turns an Android Uri into a file-system path string, or returns null when it cannot. getPath
 * first rewrites document URIs from the external storage, downloads and media providers, which the
 * three authority checks recognise by exact string match. Each becomes either a direct path or a
 * content URI with an _id selection. It then reads the _data column of a content URI through the
 * ContentResolver, or returns the path part of a file URI.
 */
package com.solnovio.browserdown;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class PathUtil {
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs (API 19+) are first resolved to a plain content URI with an optional selection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The document id is split at ':' and only the part after it is kept, appended to
                // the primary external storage directory. For example, "primary:Movies/a.mp4"
                // gives that directory plus "/Movies/a.mp4". The volume name before the colon is
                // not used, and an id with no ':' throws ArrayIndexOutOfBoundsException.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                try {
                    // The document id is appended as a numeric row id to the public downloads
                    // content URI. An id that Long.valueOf cannot parse falls back to row 0.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), 0);
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media id such as "image:42" splits into type "image" and row id "42". The type
                // picks the MediaStore table and the id becomes the _id selection argument. An
                // unknown type leaves uri as the document URI but still sets the selection.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // Any exception here, including a null cursor or a missing _data column, is
                // swallowed by the catch below, and the method falls through to return null. An
                // empty result also returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
