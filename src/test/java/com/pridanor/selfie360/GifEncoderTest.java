/*
 * Encodes two 150x120 frames of seeded random colour with GifEncoder into a byte array. It then
 * decodes those bytes with the JDK's ImageIO GIF reader and checks the frame count, every pixel
 * against what was sent, and each frame's delay. The encoder is set up with setFrameRate, then
 * start, then one addFrame per frame, and finish runs before the bytes are read.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pridanor.selfie360.model.utils.GifEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** The GIF the viewer shares: frames of noise, so LZW codes widen and the table restarts. */
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    @Test
    public void encodesEveryFrameWithItsDelay() throws Exception {
        // A fixed seed makes the noise, and so any failure, repeat from run to run.
        Random random = new Random(7);
        int width = 150, height = 120;
        int[][] frames = new int[2][width * height];
        GifEncoder encoder = new GifEncoder();
        encoder.setFrameRate(5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.start(out);
        for (int[] pixels : frames) {
            for (int i = 0; i < pixels.length; i++) {
                // Alpha is forced opaque and the low 24 bits are random, so every channel takes
                // values across 0 to 255.
                pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
            }
            encoder.addFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        }
        encoder.finish();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        // Passing true makes the reader scan the whole stream, so this counts the frames actually
        // present.
        assertEquals(2, reader.getNumImages(true));
        for (int f = 0; f < 2; f++) {
            BufferedImage image = reader.read(f);
            for (int i = 0; i < width * height; i++) {
                // Index i maps to column i % width and row i / width, the row-major order
                // createBitmap read the array in.
                int sent = frames[f][i], read = image.getRGB(i % width, i / width);
                // each primary within half a step of the 6x7x6 palette
                for (int shift = 0; shift < 24; shift += 8) {
                    // Shifts 0, 8 and 16 pick blue, green and red, and alpha is left out. With six
                    // levels a channel steps by 51, so the nearest level is at most 25.5 away,
                    // which gives the limit of 26.
                    assertTrue(Math.abs((sent >> shift & 0xFF) - (read >> shift & 0xFF)) <= 26);
                }
            }
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0");
            // 5 frames per second: 20 hundredths of a second each
            assertEquals("20", ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0))
                    .getAttribute("delayTime"));
        }
    }
}
