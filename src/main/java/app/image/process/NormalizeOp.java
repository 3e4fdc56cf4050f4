/*
 * Normalizes a tensor in place as one step of an image operator chain. apply reads the held values
 * as floats and maps each one through (v - mean) / stddev. It then reloads them as FLOAT32 in the
 * same shape, into a fixed buffer or a dynamic one to match the input. The size and point methods
 * return their inputs unchanged, because the step moves no pixel.
 */
package app.image.process;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import org.raltano.nglite.exception.NGLiteException;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.inference.tensor.TensorData;

/**
 * Replaces every value v with (v - mean) / stddev as FLOAT32, keeping the shape. A dynamic buffer
 * stays dynamic, so the next call may load a bitmap of another size.
 */
public class NormalizeOp<T extends TensorData> implements ImageOperator<T> {
    public final float mean;
    public final float stddev;

    public NormalizeOp(float mean, float stddev) {
        this.mean = mean;
        this.stddev = stddev;
    }

    @NonNull
    @Override
    public T apply(@NonNull T data) {
        try {
            float[] values = data.getFloatArray();
            for (int i = 0; i < values.length; i++) {
                // With mean 127.5 and stddev 127.5, 0 becomes -1, 255 becomes 1 and 200 becomes
                // about 0.569. A stddev of 0 yields infinities or NaN rather than an exception.
                values[i] = (values[i] - mean) / stddev;
            }
            int[] shape = data.getShape();
            TensorBuffer normalized = data.isDynamic()
                    ? TensorBuffer.createDynamic(DataType.FLOAT32)
                    : TensorBuffer.createFixedSize(shape, DataType.FLOAT32);
            normalized.loadArray(values, shape);
            data.loadTensorBuffer(normalized);
        } catch (NGLiteException e) {
            // apply declares no checked exception, so a value that TensorData cannot read or load
            // as floats, such as a FloatBuffer, surfaces here as UnsupportedOperationException.
            throw new UnsupportedOperationException(e.message, e);
        }
        return data;
    }

    @Override
    public int getOutputHeight(int inputHeight, int inputWidth) {
        return inputHeight;
    }

    @Override
    public int getOutputWidth(int inputHeight, int inputWidth) {
        return inputWidth;
    }

    @Override
    public PointF inverseTransformPoint(PointF point, int inputHeight, int inputWidth) {
        return point;
    }
}
