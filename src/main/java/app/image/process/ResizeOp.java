/*
 * Resizes a TensorData's bitmap to a fixed height and width, whatever the input size, and maps
 * points back to the input by scaling with the ratio of input size to output size.
 */
package app.image.process;

import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import org.raltano.nglite.exception.NGLiteException;

import app.inference.tensor.TensorData;

public class ResizeOp<T extends TensorData> implements ImageOperator<T>{
    public enum ResizeMethod {
        BILINEAR,
        NEAREST_NEIGHBOR
    }

    public final int height;
    public final int width;
    public final boolean bilinearResize;


    public ResizeOp(int height, int width, ResizeMethod resizeMethod) {
        this.height = height;
        this.width = width;
        // Any method other than BILINEAR selects nearest-neighbour scaling, with filtering off.
        bilinearResize = (resizeMethod == ResizeMethod.BILINEAR);
    }

    @Override
    public @NonNull T apply(@NonNull T input) {
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(input.getBitmap(), width, height, bilinearResize);

        // The input's bitmap is replaced in place and the same object is returned. A load failure
        // is rethrown as an unchecked exception.
        try {
            input.loadBitmap(resizedBitmap);
        } catch (NGLiteException e) {
            throw new UnsupportedOperationException(e.message, e);
        }
        return input;
    }

    @Override
    public int getOutputHeight(int inputHeight, int inputWidth) {
        return height;
    }

    @Override
    public int getOutputWidth(int inputHeight, int inputWidth) {
        return width;
    }

    @Override
    public PointF inverseTransformPoint(PointF point, int inputImageHeight, int inputImageWidth) {
        // For example, x = 112 in a 224-wide output taken from a 448-wide input maps back to 224.
        float x = point.x * inputImageWidth / width;
        float y = point.y * inputImageHeight / height;
        return new PointF(x, y);
    }
}
