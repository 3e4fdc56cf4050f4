/*
 * Loads one model from an InferenceModel and runs it with either the TensorFlow Lite Interpreter
 * or a PyTorch Mobile module, chosen by the config's engine type in the constructor and kept in
 * handle. run dispatches first by engine, then by task type (TF_LITE) or by the runtime type of
 * the input value (PT_MOBILE). TF_LITE classification passes the input and output buffers straight
 * to the interpreter, while detection packs the bitmap recorded in the input TensorData into its
 * ByteBuffer first. PyTorch paths run forward and copy the result into a new TensorBuffer that is
 * loaded into the output TensorData. Callers construct the runner, call run as often as needed,
 * then close it.
 */
package app.inference;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.raltano.nglite.exception.NGLiteException;
import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.model.InferenceModel;
import app.model.backend.PtModuleWrapper;
import app.inference.tensor.TensorData;
import app.image.convert.ImageConversions;

/**
 * A class responsible for running machine learning models and managing associated resources.
 */
public class ModelRunner implements AutoCloseable {
    /**
     * The engine type, task type and quantization flag are read from this spec's config on each
     * call, and its holder supplies the model object.
     */
    public InferenceModel modelSpec;
    /**
     * Holds the Interpreter for TF_LITE or the PtModuleWrapper for PT_MOBILE, and close() closes
     * whichever one it holds.
     */
    public Handle handle;
    /**
     * May be null, as DelegateFactory.empty returns, and then the interpreter is built without a
     * delegate.
     */
    public Wrapper wrapper;

    /**
     * Holds the handle to an object of the owned objects.
     *
     * @param <T> Type of object being wrapped.
     */
    public static class Handle<T extends AutoCloseable> {
        public final T value;

        public Handle(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    /**
     * Float inputs map each 0–255 channel to about [-1, 1]: 0 gives (0 - 128) / 128 = -1.0 and 255
     * gives 127 / 128 = 0.9921875.
     */
    public static final float NORMALIZE_MEAN = 128.0f;
    public static final float NORMALIZE_STD = 128.0f;

    public ModelRunner(InferenceModel modelSpec,
                       Wrapper wrapper) {
        this.modelSpec = modelSpec;
        this.wrapper = wrapper;

        // For TF_LITE the holder must contain a MappedByteBuffer and for PT_MOBILE a
        // PtModuleWrapper, or the cast throws ClassCastException; any other engine type leaves
        // handle null.
        switch (this.modelSpec.getConfig().getType()) {
            case TF_LITE: {
                MappedByteBuffer buffer =
                        (MappedByteBuffer) this.modelSpec.getHolder().getValue();
                // A delegate in the wrapper, such as the GPU's, runs the model.
                Interpreter.Options options = new Interpreter.Options();
                if (this.wrapper != null) {
                    options.addDelegate((Delegate) this.wrapper.getValue());
                }
                Interpreter interpreter = new Interpreter(buffer, options);
                this.handle = new Handle<>(interpreter);
                break;
            }
            case PT_MOBILE: {
                PtModuleWrapper moduleWrapper =
                        (PtModuleWrapper) this.modelSpec.getHolder().getValue();
                this.handle = new Handle<>(moduleWrapper);
                break;
            }
        }
    }

    /**
     * Dispatches the TensorFlow Lite model to run based on the model's task.
     * Currently supports dispatching for image classification and object detection.
     *
     * @param input  The input data for the model.
     * @param output The output data for the model.
     */
    private void dispatchTfLite(TensorData input, TensorData output) {
        // Any other task type returns without running the model.
        switch (this.modelSpec.getConfig().getTaskType()) {
            case IMAGE_CLASSIFICATION: {
                runSingleInput((TensorData<TensorImage>) input, (TensorData<TensorBuffer>) output);
                break;
            }

            case OBJECT_DETECTION:
                runBitmapInput(input, (TensorData<Map<Integer, Object>>) output);
                break;
        }
    }

    private void runSingleInput(TensorData<TensorImage> input, TensorData<TensorBuffer> output) {
        Interpreter interpreter = (Interpreter) this.handle.getValue();
        // rewind sets the output buffer's position back to 0 so the interpreter writes results
        // from its start, even if it was read before.
        interpreter.run(input.getValue().getBuffer(), output.getValue().getBuffer().rewind());
    }

    /**
     * Precondition: input.loadBitmap must have been called so getBitmap is non-null, and the
     * ByteBuffer must hold height × width × 3 bytes when quantized, or that many 4-byte floats
     * otherwise.
     */
    private void runBitmapInput(TensorData<ByteBuffer> input,
                                TensorData<Map<Integer, Object>> output) {
        Interpreter interpreter = (Interpreter) this.handle.getValue();

        // pre-processing
        Bitmap bitmap = input.getBitmap();
        // The input shape is [batch, height, width, channels].
        int[] shape = getInputTensor(0).shape();
        final int WIDTH_IDX = 2;
        final int HEIGHT_IDX = 1;

        // The array is sized from the model's input shape, not from the bitmap, so the bitmap must
        // hold no more pixels than that; a 300 × 300 input needs 90000 ints.
        int[] intValues = new int[(shape[HEIGHT_IDX] * shape[WIDTH_IDX])];
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());

        ByteBuffer byteBuffer = input.getValue();
        // Rewinding makes the puts below overwrite the buffer from position 0 on every call.
        byteBuffer.rewind();

        // copy the pixels into the input buffer
        for (int y = 0; y < shape[HEIGHT_IDX]; y++) {
            for (int x = 0; x < shape[WIDTH_IDX]; x++) {
                final int val = intValues[y * shape[WIDTH_IDX] + x];

                // The packed ARGB int gives red from bits 16–23, green from bits 8–15 and blue
                // from bits 0–7, and alpha is dropped, so each pixel writes three values.
                if (isQuantized()) {
                    // Quantized model
                    byteBuffer.put((byte) ((val >> 16) & 0xFF));
                    byteBuffer.put((byte) ((val >> 8) & 0xFF));
                    byteBuffer.put((byte) (val & 0xFF));
                } else {  // Float model
                    byteBuffer.putFloat((((val >> 16) & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                    byteBuffer.putFloat((((val >> 8) & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                    byteBuffer.putFloat((((val) & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                }
            }
        }

        // The output map takes output tensor indices to the arrays or buffers that the interpreter
        // fills.
        interpreter.runForMultipleInputsOutputs(new Object[]{byteBuffer}, output.getValue());
    }

    private void runTorchTensor(TensorData<Tensor> input,
                                TensorData<TensorBuffer> output) throws NGLiteException {
        // The input tensor goes to forward unchanged, for example the [1, 3, H, W] tensor that
        // TensorData.loadBitmap builds.
        PtModuleWrapper moduleWrapper = (PtModuleWrapper) this.handle.getValue();

        // pre-processing
        Tensor inputTensor = input.getValue();

        // inference
        Tensor resultTensor = moduleWrapper.getModule()
                .forward(IValue.from(inputTensor)).toTensor();

        // The result buffer takes the output's shape, with long dimensions narrowed to int, and
        // its data type; the data is read as floats, loaded into the buffer, and then placed into
        // output through loadTensorBuffer.
        long[] resultTensorShape = resultTensor.shape();
        DataType dtype = ImageConversions.toDataType(resultTensor.dtype());
        TensorBuffer result = TensorBuffer.createFixedSize(
                Arrays.stream(resultTensorShape)
                      .mapToInt(i -> (int) i)
                      .toArray(), dtype);

        float[] resultArray = resultTensor.getDataAsFloatArray();
        result.loadArray(resultArray);
        output.loadTensorBuffer(result);
    }

    private void runTorchBuffer(TensorData<TensorBuffer> input,
                                TensorData<TensorBuffer> output) throws NGLiteException {
        PtModuleWrapper moduleWrapper = (PtModuleWrapper) this.handle.getValue();

        // pre-processing
        TensorBuffer buffer = input.getValue();
        // shape is read as [height, width, channels], and transposed has room for every element,
        // for example 224 × 224 × 3 = 150528 floats.
        int[] shape = buffer.getShape();

        float[] transposed =
                new float[Arrays.stream(shape).reduce(1, (a, b) -> a * b)];

        ImageConversions.transpose(buffer.getFloatArray(), transposed, shape[1], shape[0], shape[2]);

        // Prepend a batch size of 1 to the transposed shape, so [224, 224, 3] becomes
        // [1, 3, 224, 224].
        Tensor inputTensor = Tensor.fromBlob(transposed,
                new long[]{1, shape[2], shape[0], shape[1]});

        // inference
        Tensor resultTensor = moduleWrapper.getModule()
                .forward(IValue.from(inputTensor)).toTensor();

        long[] resultTensorShape = resultTensor.shape();
        DataType dtype = ImageConversions.toDataType(resultTensor.dtype());
        TensorBuffer result = TensorBuffer.createFixedSize(
                Arrays.stream(resultTensorShape)
                      .mapToInt(i -> (int) i)
                      .toArray(), dtype);

        float[] resultArray = resultTensor.getDataAsFloatArray();
        result.loadArray(resultArray);
        output.loadTensorBuffer(result);
    }

    /**
     * For PT_MOBILE the path is chosen by the runtime type of input's value.
     */
    public void run(TensorData input, TensorData output) throws NGLiteException {
        switch (this.modelSpec.getConfig().getType()) {
            case TF_LITE:
                dispatchTfLite(input, output);
                break;
            case PT_MOBILE:
                // A TensorBuffer input goes to runTorchBuffer; any other input must hold a Tensor
                // for runTorchTensor. Other frameworks do nothing.
                if (input.getValue() instanceof TensorBuffer) {
                    runTorchBuffer(input, output);
                } else {
                    runTorchTensor(input, output);
                }
        }
    }

    /**
     * Returns null for any engine but TF_LITE, so callers such as runBitmapInput work only with
     * TF_LITE models.
     */
    public org.tensorflow.lite.Tensor getInputTensor(int idx) {
        switch(this.modelSpec.getConfig().getType()) {
            case TF_LITE: return ((Interpreter) this.handle.getValue()).getInputTensor(idx);
            default:
                return null;
        }
    }

    public org.tensorflow.lite.Tensor getOutputTensor(int idx) {
        switch(this.modelSpec.getConfig().getType()) {
            case TF_LITE: return ((Interpreter) this.handle.getValue()).getOutputTensor(idx);
            default:
                return null;
        }
    }

    public InferenceModel.Engine getFramework() {
        return this.modelSpec.getConfig().getType();
    }

    public boolean isQuantized() {
        return this.modelSpec.getConfig().isQuantized();
    }

    @Override
    public void close() throws Exception {
        // Closes the Interpreter or PtModuleWrapper held by handle.
        this.handle.getValue().close();
    }
}
