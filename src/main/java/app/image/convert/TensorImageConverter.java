/*
 * Fills a TensorImage by handing the bitmap to the TensorImage's own load method.
 */
package app.image.convert;

import android.graphics.Bitmap;

import org.tensorflow.lite.support.image.TensorImage;

import app.inference.tensor.BitmapFiller;

public class TensorImageConverter implements BitmapFiller<TensorImage> {
    @Override
    public void fill(Bitmap bitmap, TensorImage img) {
        img.load(bitmap);
    }
}
