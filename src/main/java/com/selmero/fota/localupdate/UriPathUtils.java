/*
 * Turns a content or document Uri from the file picker into a display name and, where possible, a
 * filesystem path. The path comes from the Uri itself or from the _data column that the content
 * provider returns. Any lookup that cannot be resolved gives null instead of an exception.
 */
package com.selmero.fota.localupdate;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

public class UriPathUtils {

    /**
     * Returns DISPLAY_NAME from the first row of the query, or null when there is no cursor or no
     * row. try-with-resources closes the cursor and skips close when it is null.
     */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            return null;
        }
    }

    /**
     * Handles two kinds of Uri. For a non-document Uri, the content scheme reads _data, the file
     * scheme returns the Uri's path, and any other scheme gives null. For a document Uri, the
     * result depends on its authority; an authority that is not handled falls through to null. Any
     * exception is caught and also gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if (null == uri) return null;
        try {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                String scheme = uri.getScheme();
                if ("content".equals(scheme)) {
                    return getDataColumn(context, uri);
                } else if ("file".equals(scheme)) {
                    return uri.getPath();
                } else {
                    return null;
                }
            }
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                //外部存储
                String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form "volume:relative/path". For example,
                // "primary:Download/update.zip" maps to the primary external storage directory
                // plus "/Download/update.zip". "1234-ABCD:update.zip" maps to
                // "/storage/1234-ABCD/update.zip". An id without a colon throws on split[1], which
                // the catch turns into null.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equals(type)) {
                    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                }
                return "/storage/" + type + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                Log.i("getPathFromUri", "getPathFromUri: downloads");
                //下载数据
                String id = DocumentsContract.getDocumentId(uri);
                // An id with the "raw:" prefix already holds a file path, so removing the prefix
                // gives the result.
                if (id.startsWith("raw:")) {
                    return id.replaceFirst("raw:", "");
                }
                // Any other id must parse as a long. A non-numeric id throws
                // NumberFormatException, which is caught and gives null.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                return getDataColumn(context, contentUri);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // For example, "image:42" selects the Images collection and queries row 42. A type
                // other than image, video or audio gives null.
                String[] split = docId.split(":");
                String type = split[0];
                Log.i("getPathFromUri", "getPathFromUri: media " + type);
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries only the _data column of the Uri and returns it from the first row. It returns null
     * when there is no cursor, no row, or an exception. The finally block always closes the
     * cursor.
     */
    public static String getDataColumn(Context context,
                                       Uri uri) {
        String column = MediaStore.Images.Media.DATA;
        String[] projection = new String[]{column};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
