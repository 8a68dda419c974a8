/*
 * Encodes a list of image files into one animated GIF on a background thread. It reports start,
 * percentage progress and completion to an optional delegate. The constructor fixes the output
 * file and the frame rate on a GifEncoder. doInBackground decodes each file, adds it as a frame
 * and finishes the encoder. onProgressUpdate and onPostExecute forward progress and the result on
 * the UI thread.
 */
package com.pridanor.selfie360.model.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GifEncoderAsyncTask extends AsyncTask<File[], Integer, Boolean> {

    private File outputFile;
    private GifEncoder gifEncoder;
    private GifEncoderDelegate delegate;

    public GifEncoderAsyncTask(File outputFile, int fps, GifEncoderDelegate delegate) {

        this.outputFile = outputFile;
        this.delegate = delegate;
        gifEncoder = new GifEncoder();
        gifEncoder.setFrameRate(fps);
    }

    @Override
    protected Boolean doInBackground(File[]... inputFiles) {

        if(delegate != null) {
            // Unlike the other two callbacks, startedEncoding runs on the worker thread. It also
            // fires before outputFile is checked, so it can be followed by
            // finishedEncoding(false).
            delegate.startedEncoding();
        }

        for (File[] files : inputFiles) {

            if (outputFile == null) {
                return false;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            if (fos != null) {
                gifEncoder.start(fos);

                int progress = 0;
                for (File file : files) {
                    Bitmap image = Utils.decodeSampledBitmapFromFile(file.getAbsolutePath(), 200, 150);

                    // Files that decode to null are skipped but still count toward progress. The
                    // bitmap is recycled right after addFrame returns, so addFrame must not keep a
                    // reference to it.
                    if(image != null) {
                        gifEncoder.addFrame(image);
                        if(!image.isRecycled()) {
                            image.recycle();
                        }
                    }

                    // Pre-increments first, then truncates. With 12 files, the third gives
                    // 3/12*100 = 25. With 3 files, the first gives 33.
                    publishProgress((int)(++progress / (float) files.length * 100));
                    if (isCancelled()) break;
                }
                // Also runs after a cancel breaks the loop, so the GIF is closed off with the
                // frames added so far.
                gifEncoder.finish();
            }
        }

        return true;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // Only the first value of each batch is forwarded.
        if(delegate != null) {
            delegate.progressUpdate(progress[0]);
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Called whatever the result, false when the output file could not be opened; AsyncTask
        // skips onPostExecute after cancellation.
        if(delegate != null){
            delegate.finishedEncoding(result);
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public interface GifEncoderDelegate {
        public void startedEncoding();
        public void progressUpdate(int progress);
        public void finishedEncoding(boolean written);
    }
}
