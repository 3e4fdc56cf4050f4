/*
 * Fills a FloatBuffer from a bitmap as channel-planar RGB floats in the 0–255 range: the red plane
 * first, then green, then blue.
 */
package app.image.convert;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import app.inference.tensor.BitmapFiller;

public class FloatBufferConverter implements BitmapFiller<FloatBuffer> {
    @Override
    public void fill(Bitmap bitmap, FloatBuffer buffer) {
        ImageConversions.bitmapToFloatBuffer(bitmap, buffer);
    }
}
