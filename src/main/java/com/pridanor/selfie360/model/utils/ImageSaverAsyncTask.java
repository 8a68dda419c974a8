/*
 * Turns one NV21 preview frame into a JPEG on a worker thread. The constructor reads the preview
 * size from the open camera. onPreExecute tells the delegate the save began; doInBackground
 * converts the frame to ARGB, rotates it, compresses it and adds EXIF; onPostExecute reports the
 * end. The end is reported even when writing failed, because I/O errors are only printed.
 */
package com.pridanor.selfie360.model.utils;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves one NV21 camera preview frame as a JPEG file, turned by the given degrees, with the
 * location in its EXIF when known. The delegate hears when saving starts and when it ends.
 */
public class ImageSaverAsyncTask extends AsyncTask<byte[], Void, Void> {

    private final File outputFile;
    private final int rotationDegrees;
    private final Float[] latLng;
    private final ImageSaverDelegate delegate;
    private final int width;
    private final int height;

    /** The preview size is read here, while the camera is open. */
    public ImageSaverAsyncTask(File outputFile, int rotationDegrees, Camera camera, Float[] latLng,
            ImageSaverDelegate delegate) {
        this.outputFile = outputFile;
        this.rotationDegrees = rotationDegrees;
        this.latLng = latLng;
        this.delegate = delegate;
        // The frame passed to execute must match this size: width*height luma bytes, then half as
        // many chroma bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
    }

    @Override
    protected void onPreExecute() {
        delegate.startedSaveImage();
    }

    @Override
    protected Void doInBackground(byte[]... frames) {
        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(frames[0]), width, height, Bitmap.Config.ARGB_8888);
        bitmap = Utils.rotateBitmap(bitmap, rotationDegrees);
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        if (latLng != null) {
            // This runs after the stream is closed, so the EXIF step works on the finished JPEG.
            ExifUtils.setLatLng(outputFile.getAbsolutePath(), latLng);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        delegate.finishedSaveImage();
    }

    /** Colours of an NV21 frame: full-size Y plane, then interleaved V and U at half resolution. */
    private int[] nv21ToArgb(byte[] nv21) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Each chroma row serves two image rows, and each V,U pair serves two columns. For
            // width 4 and height 2, the pixel at row 1, column 3 reads V at index 10 and U at
            // index 11.
            int uv = width * height + (row >> 1) * width;
            for (int column = 0; column < width; column++) {
                // Luma below 16 counts as 16. With U and V at 128, a Y of 235 gives 1192 * 219 =
                // 261048, which clamp shifts to 254 on every channel.
                int y = 1192 * Math.max((nv21[row * width + column] & 0xFF) - 16, 0);
                int v = (nv21[uv + (column & ~1)] & 0xFF) - 128;
                int u = (nv21[uv + (column & ~1) + 1] & 0xFF) - 128;
                argb[row * width + column] = 0xFF000000 | clamp(y + 1634 * v) << 16
                        | clamp(y - 833 * v - 400 * u) << 8 | clamp(y + 2066 * u);
            }
        }
        return argb;
    }

    /** A 10-bit fixed point value as 0 to 255. */
    private static int clamp(int value) {
        // 262143 >> 10 is 255, so the cap keeps every channel within a byte.
        return Math.min(Math.max(value, 0), 262143) >> 10;
    }

    /** Told when a save starts and when it has ended. */
    public interface ImageSaverDelegate {
        public void startedSaveImage();

        public void finishedSaveImage();
    }
}
