/*
 * Stand-in for TensorFlow Lite's GPU delegate: the real one loads a native library for a GPU,
 * a device that a JVM does not have. It constructs, has no native handle and closes on nothing.
 */
package org.tensorflow.lite.gpu;

import java.io.Closeable;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate, Closeable {
    public GpuDelegate(Options options) {
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }

    @Override
    public void close() {
    }

    public static final class Options {
    }
}
