package com.elmerex.card.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Camera, gallery and crop intents, and file paths of the Uris they hand back.
 */
public class PhotoUtils {

    /** Authority of the app's FileProvider (AndroidManifest.xml). */
    private static final String FILE_PROVIDER_AUTHORITY = "com.velrara.unicomclient.fileprovider";
    /** Path names of res/xml/file_paths.xml. */
    private static final String ROOT_EXTERNAL = "external_root";
    private static final String ROOT_EXTERNAL_CACHE = "external_cache";

    /** Opens the camera; the photo is written to imageUri. */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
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
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(orgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path behind a file:// Uri, a Uri of this app's FileProvider, or a MediaStore
     * content Uri; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        if (FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            return getFileProviderPath(context, uri);
        }
        return getDataColumn(context, uri);
    }

    private static String getFileProviderPath(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        File root;
        if (ROOT_EXTERNAL.equals(segments.get(0))) {
            root = Environment.getExternalStorageDirectory();
        } else if (ROOT_EXTERNAL_CACHE.equals(segments.get(0))) {
            root = context.getExternalCacheDir();
        } else {
            return null;
        }
        if (root == null) {
            return null;
        }
        File file = root;
        for (int i = 1; i < segments.size(); i++) {
            file = new File(file, segments.get(i));
        }
        return file.getPath();
    }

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
