package app.inference;

import org.tensorflow.lite.gpu.GpuDelegate;

import app.error.ModelException;

/**
 * A generic wrapper class that holds a value of any type.
 *
 * @param <T> The type of the value that this wrapper will hold.
 */
public class Wrapper<T> {
    public final T value;

    public Wrapper(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public static class DelegateFactory {
        public static Wrapper empty() {
            return null;
        }

        /**
         * Creates and returns a GPU delegate for TensorFlow Lite.
         * This method initializes the delegate with default options.
         *
         * @return A Wrapper containing the GPU delegate.
         * @throws ModelException if the TensorFlow Lite Delegate class is not found.
         */
        public static Wrapper createGpuDelegate() throws ModelException {
            // Check if TensorFlow Lite Delegate is available
            try {
                // Probe for the Delegate class by name, so a TensorFlow Lite runtime without it
                // fails here as a ModelException instead of failing while the GpuDelegate is
                // built.
                Class.forName("org.tensorflow.lite.Delegate");
            } catch (ClassNotFoundException e) {
                throw new ModelException("TensorFlow Lite Delegate is not found. The current version"
                                         + "of TensorFlow Lite is not good.");
            }

            // Default options only. The caller owns the returned delegate and must close it.
            GpuDelegate.Options options = new GpuDelegate.Options();
            GpuDelegate gpuDelegate = new GpuDelegate(options);
            return new Wrapper<>(gpuDelegate);
        }
    }
}
