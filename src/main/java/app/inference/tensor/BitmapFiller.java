/*
 * Fills a tensor of type T from the given bitmap's pixels.
 */
package app.inference.tensor;

import android.graphics.Bitmap;

public interface BitmapFiller<T> {
    void fill(Bitmap bitmap, T tensor);
}
