/*
 * Static helpers with no shared state: decoding a bitmap at a reduced size and rotating it,
 * deleting and copying files, finding a picked image's path, rounding, converting frame rates, and
 * tinting or enabling views.
 */
package com.pridanor.selfie360.model.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pridanor.selfie360.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for bitmaps, files, views and unit conversions.
 */
public class Utils {

    /**
     * Decodes the image file halving its size while both sides stay at least the requested ones,
     * or null when it can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // A first decode with inJustDecodeBounds reads only the size into outWidth and outHeight,
        // without pixels. The loop then doubles the sample while both halved sides still meet the
        // request. For a 4000x3000 file and 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8
        // would give 500 wide, so 4 is kept and the second decode returns 1000x750.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The value rounded half up to the given number of decimal places. */
    public static Double round(double value, int places) {
        // For 3.14159 at 2 places, 314.159 rounds to 314, and dividing by 100 gives 3.14.
        // Math.round sends ties toward positive infinity.
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    /** Tints the button's image with color_filter_buttons_touch while it is pressed. */
    public static void setColorFilterOnTouch(ImageView button) {
        // The color is looked up once, when the listener is set, not on every touch.
        final int color = button.getResources().getColor(R.color.color_filter_buttons_touch);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_CANCEL clears the tint as well, so it doesn't stay when the gesture is
                // taken over, for example by a scrolling parent.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(color);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).clearColorFilter();
                }
                // Not consumed, so the click still happens.
                return false;
            }
        });
    }

    /**
     * 40 ms gives 25 fps. An input of 0 gives positive infinity, because the division is done in
     * float.
     */
    public static float millisecondsPerFrameToFramesPerSecond(int millisecondsPerFrame) {
        return 1000f / millisecondsPerFrame;
    }

    /**
     * Integer division truncates, so 30 fps gives 33 ms, not 33.3. An input of 0 throws
     * ArithmeticException.
     */
    public static int framesPerSecondToMillisecondsPerFrame(int framesPerSecond) {
        return 1000 / framesPerSecond;
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        // listFiles returns null for a plain file or a missing one, so only folders recurse.
        // Children go first because File.delete removes a folder only when it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copy(File source, File destination) throws IOException {
        // Each stream has its own try/finally, so both are closed even when opening the output, a
        // read or a write throws. The destination is created or overwritten.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the source, which ends the loop. Each write passes
                // on only the bytes just read.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** File path of a picked image: a file: URI's path, else the media store's DATA column, else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // A null cursor, or one with no rows, leaves path null. getColumnIndexOrThrow throws
        // IllegalArgumentException when the DATA column is absent. The cursor is closed before
        // returning.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /** The bitmap turned clockwise by the given degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap returns a new bitmap sized to the rotated bounds, so 90 or 270 degrees
        // swaps the sides: 400x300 becomes 300x400. Passing true turns on filtering for the
        // transformed pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Double radiansToDegrees(float radians) {
        return Math.toDegrees(radians);
    }

    /** Enables or disables the view, dimming it to 30% when disabled. */
    public static void enableButton(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.3f);
    }
}
