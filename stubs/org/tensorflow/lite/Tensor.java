/*
 * Stand-in for TensorFlow Lite's Tensor, part of the stand-in runtime beside Interpreter: the real
 * one reads its type and shape from native memory. It holds a model line's type and shape.
 */
package org.tensorflow.lite;

public final class Tensor {
    private final DataType dataType;
    private final int[] shape;

    Tensor(DataType dataType, int[] shape) {
        this.dataType = dataType;
        this.shape = shape;
    }

    public DataType dataType() {
        return dataType;
    }

    public int[] shape() {
        return shape.clone();
    }

    int numElements() {
        int count = 1;
        for (int dimension : shape) {
            count *= dimension;
        }
        return count;
    }
}
