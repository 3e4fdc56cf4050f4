/*
 * Fills a TensorBuffer from a bitmap by loading its pixels as interleaved RGB integers, with shape
 * height, width, 3.
 */
package app.image.convert;

import android.graphics.Bitmap;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.inference.tensor.BitmapFiller;

public class TensorBufferConverter implements BitmapFiller<TensorBuffer> {
    @Override
    public void fill(Bitmap bitmap, TensorBuffer buffer) {
        ImageConversions.bitmapToBuffer(bitmap, buffer);
    }
}
