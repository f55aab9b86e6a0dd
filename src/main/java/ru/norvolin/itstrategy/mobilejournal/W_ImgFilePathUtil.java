/*
 * Turns a picked URI into a file system path, or null. File URIs give their own path. Document
 * URIs are split into type and id: a primary-volume id maps onto the external storage directory,
 * and a media id maps onto a media-store row URI. Plain content URIs and those rows are resolved
 * by reading their _data column in getDataColumn.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** The file path that a picked URI stands for, or null when it has none. */
public class W_ImgFilePathUtil
{
    public static String getPath(Context context, Uri uri)
    {
        if (uri == null) return null;

        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();

        if (DocumentsContract.isDocumentUri(context, uri))
        {
            // Document ids look like "primary:Download/a.pdf" or "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // An id without a colon gives one element, and so the result is null.
            if (split.length < 2) return null;

            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                Uri contentUri;
                if ("image".equals(split[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0])) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else contentUri = MediaStore.Files.getContentUri("external");
                // The part after the colon must be numeric: "image:42" becomes row 42 of the
                // images table, and other text makes Long.parseLong throw.
                return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            }
            return null;
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) return getDataColumn(context, uri);

        return null;
    }

    /** The _data column of the first row, as ESchoolApp.getFilePathFromURI reads it. */
    private static String getDataColumn(Context context, Uri uri)
    {
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        // A null cursor or a result with no rows gives null; a result without the column makes
        // getColumnIndexOrThrow throw.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
        }
        return null;
    }
}
