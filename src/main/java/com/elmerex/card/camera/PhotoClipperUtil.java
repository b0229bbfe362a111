/*
 * Checks that the crop screen produced output: it resolves the Uri through PhotoUtils.getPath and
 * returns the path only if a non-empty regular file is there.
 */
package com.elmerex.card.camera;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Path of the picture the crop screen wrote.
 */
public class PhotoClipperUtil {

    /**
     * @return the file path behind uri when the crop wrote a non-empty file there, else ""
     */
    public static String getPath(Context context, Uri uri) {
        String path = PhotoUtils.getPath(context, uri);
        if (path == null) {
            return "";
        }
        File file = new File(path);
        // A missing file, a directory and a zero-length file all give "".
        if (!file.isFile() || file.length() == 0) {
            return "";
        }
        return path;
    }
}
