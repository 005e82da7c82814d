package com.renratec;

import android.graphics.Bitmap;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the outside animated GIF writer: hands the encoding to com.squareup:gifencoder,
 * one image per frame with its delay, looping forever.
 */
public class AnimatedGIFWriter {
    private final boolean dither;
    private GifEncoder encoder;
    private int width;
    private int height;

    public AnimatedGIFWriter(boolean dither) {
        this.dither = dither;
    }

    // A width or height of 0 or less is taken from the first frame.
    public void prepareForWrite(OutputStream os, int width, int height) {
        this.width = width;
        this.height = height;
        encoder = null;
    }

    public void writeFrame(OutputStream os, Bitmap frame, int delayMs) throws IOException {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (encoder == null) {
            if (width <= 0) width = w;
            if (height <= 0) height = h;
            encoder = new GifEncoder(os, width, height, 0);
        }
        int[] rgb = new int[w * h];
        frame.getPixels(rgb, 0, w, 0, 0, w, h);
        encoder.addImage(rgb, w, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS)
                .setDitherer(dither ? FloydSteinbergDitherer.INSTANCE : NearestColorDitherer.INSTANCE));
    }

    public void finishWrite(OutputStream os) throws IOException {
        if (encoder != null) encoder.finishEncoding();
        os.flush();
    }
}
