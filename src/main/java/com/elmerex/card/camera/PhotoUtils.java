/*
 * Starts the camera, gallery and crop activities for a result, and turns the Uris they return into
 * file paths. Callers start takePicture or openPic, can pass the resulting Uri to cropImageUri
 * with a destination Uri, and read the output through getPath. getPath handles file Uris directly
 * and content Uris by querying the MediaStore data column.
 */
package com.elmerex.card.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Camera, gallery and crop intents, and file paths of the Uris they hand back.
 */
public class PhotoUtils {

    /** Opens the camera; the photo is written to imageUri. */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Grants the receiving camera app read and write access to imageUri, which it needs when
        // imageUri is a content Uri belonging to this app.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the gallery to pick one picture; the result's data is its Uri. */
    public static void openPic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the system crop screen on orgUri; the cropped picture is written to desUri.
     */
    public static void cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
                                    int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Same grant as in takePicture: the crop app must read orgUri and write desUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(orgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        // With return-data false, the result Intent carries no bitmap, so the cropped picture
        // exists only as the file at desUri and is read back by path.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path behind a file:// Uri or a MediaStore content Uri; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Other schemes, such as http, have no local path.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        return getDataColumn(context, uri);
    }

    /**
     * Returns the DATA column of the first row. It returns null when the query gives no cursor, no
     * rows or no such column, and the finally block closes the cursor whichever way the method
     * leaves.
     */
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
