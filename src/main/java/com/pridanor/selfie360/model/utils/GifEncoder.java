/*
 * Encodes Bitmaps into an animated GIF written to a stream. The first addFrame fixes the size and
 * writes the header, the 256-entry colour table and the loop extension. Each addFrame then writes
 * a graphic control extension, an image descriptor and LZW data, and finish writes the trailer and
 * closes the stream. setFrameRate affects only frames added after it. I/O errors are printed and
 * swallowed, so the caller is never told a write failed.
 */
package com.pridanor.selfie360.model.utils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an endlessly looping animated GIF89a: start(), addFrame() per frame, finish(). Colours
 * are mapped to a fixed 6x7x6 colour cube, image data is LZW compressed. Frames take the size of
 * the first one.
 */
public class GifEncoder {

    private static final int DEFAULT_DELAY = 7; // hundredths of a second
    private static final int CLEAR_CODE = 256;
    private static final int END_CODE = 257;

    private int delay = DEFAULT_DELAY;
    private OutputStream out;
    private int width;
    private int height;
    private boolean headerWritten;

    // LZW bit packing
    private ByteArrayOutputStream data;
    /**
     * Holds bits not yet written out, lowest first. bitCount says how many are valid and is below
     * 8 between writeCode calls.
     */
    private int bitBuffer;
    private int bitCount;

    /** Frames per second; 0 keeps the default delay. */
    public void setFrameRate(int fps) {
        delay = fps > 0 ? Math.round(100f / fps) : DEFAULT_DELAY;
    }

    public void start(OutputStream os) {
        out = new BufferedOutputStream(os);
        headerWritten = false;
    }

    public void addFrame(Bitmap frame) {
        try {
            if (!headerWritten) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeHeader();
                headerWritten = true;
            }
            // A frame of another size is scaled to the first frame's size. Only that scaled copy
            // is recycled, never the caller's bitmap.
            Bitmap image = frame.getWidth() == width && frame.getHeight() == height ? frame
                    : Bitmap.createScaledBitmap(frame, width, height, true);
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            if (image != frame) {
                image.recycle();
            }
            // graphic control extension: no disposal, the delay, no transparency
            out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0 });
            // image descriptor: whole screen, global colour table
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            writeImageData(pixels);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Ends the GIF and closes the stream. */
    public void finish() {
        try {
            // If no frame was added, nothing was written, and the stream is only closed.
            if (headerWritten) {
                out.write(0x3B);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        // global colour table of 256 entries, 8 bits per primary
        out.write(0xF7);
        // The 0xF7 above means a global table is present, with 8-bit colour resolution and 2^(7+1)
        // = 256 entries. These two bytes are background index 0 and aspect ratio 0.
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            // The index is i = r*42 + g*6 + b, as in colorIndex, with each level spread over
            // 0..255. Index 251 gives levels 5, 6, 5, which is white. Indices 252 to 255 are black
            // and never chosen.
            int r = i / 42, g = i / 6 % 7, b = i % 6;
            out.write(i < 252 ? r * 255 / 5 : 0);
            out.write(i < 252 ? g * 255 / 6 : 0);
            out.write(i < 252 ? b * 255 / 5 : 0);
        }
        // NETSCAPE2.0 application extension: loop forever
        out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[] { 3, 1, 0, 0, 0 });
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** Nearest level of the colour cube for each pixel, LZW compressed in sub-blocks. */
    private void writeImageData(int[] pixels) throws IOException {
        data = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
        // Maps a prefix code and the next colour index, packed as prefix << 8 | suffix, to a code.
        // The prefix stays below 4096, so the key fits easily in an int.
        Map<Integer, Integer> table = new HashMap<Integer, Integer>();
        int codeSize = 9;
        int nextCode = END_CODE + 1;
        writeCode(CLEAR_CODE, codeSize);
        int prefix = colorIndex(pixels[0]);
        for (int i = 1; i < pixels.length; i++) {
            int suffix = colorIndex(pixels[i]);
            int key = (prefix << 8) | suffix;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(prefix, codeSize);
            // The width grows when nextCode reaches the current limit. At 9 bits, nextCode 512
            // can't be written, so codeSize becomes 10 before 512 is assigned.
            if (nextCode < 4096) {
                // the decoder widens its codes once its table reaches the current size
                if (nextCode == 1 << codeSize) {
                    codeSize++;
                }
                table.put(key, nextCode++);
            } else {
                // The table is full, so a clear code at the current width resets both encoder and
                // decoder to 9 bits and code 258.
                writeCode(CLEAR_CODE, codeSize);
                table.clear();
                codeSize = 9;
                nextCode = END_CODE + 1;
            }
            prefix = suffix;
        }
        writeCode(prefix, codeSize);
        if (nextCode == 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
        writeCode(END_CODE, codeSize);
        if (bitCount > 0) {
            data.write(bitBuffer);
        }

        out.write(8);
        byte[] bytes = data.toByteArray();
        // The data goes out in sub-blocks of at most 255 bytes, each led by its length: 600 bytes
        // become 255, 255 and 90. A length of 0 ends the image.
        for (int offset = 0; offset < bytes.length; offset += 255) {
            int length = Math.min(255, bytes.length - offset);
            out.write(length);
            out.write(bytes, offset, length);
        }
        out.write(0);
    }

    private void writeCode(int code, int codeSize) {
        // Codes are packed lowest bit first. Writing 256 at 9 bits into an empty buffer outputs
        // byte 0x00 and leaves 1 bit holding 1.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            data.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private static int colorIndex(int color) {
        int r = (((color >> 16) & 0xFF) * 5 + 127) / 255;
        int g = (((color >> 8) & 0xFF) * 6 + 127) / 255;
        int b = ((color & 0xFF) * 5 + 127) / 255;
        return r * 42 + g * 6 + b;
    }
}
