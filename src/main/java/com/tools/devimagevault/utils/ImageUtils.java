/*
 * Turns a decoded bitmap upright using its file's EXIF orientation, which it reads through
 * AppUtils.getRotation's degree strings.
 */
package com.tools.devimagevault.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.IOException;

/** Bitmap helpers. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Returns the bitmap turned by the EXIF rotation of the file at path, or the bitmap itself. */
    public static Bitmap rotateImageIfRequired(String path, Bitmap bitmap) {
        // Stays 0 when the EXIF read fails, so an unreadable header returns the input bitmap
        // unchanged rather than throwing.
        int degrees = 0;
        try {
            degrees = Integer.parseInt(AppUtils.getRotation(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a new, filtered bitmap. For 90 or 270 degrees, width and height swap, so a
        // 400x300 input comes back 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
