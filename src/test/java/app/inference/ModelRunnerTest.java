/*
 * Checks ModelRunner on both engines. For TensorFlow Lite it reports the model's tensors, fills a
 * fixed output buffer, and fills an index-keyed map of arrays for detection; a missing asset fails
 * at loading. For PyTorch Mobile the asset is copied into app storage, run on a Tensor or a
 * channels-last TensorBuffer, and the copy is reused by a later model. The PyTorch results follow
 * from Module averaging the input in K equal slices, where K is read from the copied file.
 */
package app.inference;

import static app.TestImages.filled;
import static app.TestImages.withRect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pytorch.Tensor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.inference.tensor.TensorData;
import app.model.InferenceModel;

@RunWith(RobolectricTestRunner.class)
public class ModelRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tfLiteRunnerReportsItsTensorsAndRuns() throws Exception {
        InferenceModel model = InferenceModel.ModelFactory.newTfLiteModel(
                context, "classifier.tflite", InferenceModel.TaskType.IMAGE_CLASSIFICATION, false);
        ModelRunner runner = new ModelRunner(model, Wrapper.DelegateFactory.createGpuDelegate());
        // The classifier takes one 224 x 224 RGB image in FLOAT32 and yields one row of three
        // scores.
        assertArrayEquals(new int[]{1, 224, 224, 3}, runner.getInputTensor(0).shape());
        assertEquals(DataType.FLOAT32, runner.getInputTensor(0).dataType());
        assertArrayEquals(new int[]{1, 3}, runner.getOutputTensor(0).shape());

        TensorData<TensorImage> input = new TensorData<>(new TensorImage(DataType.FLOAT32));
        input.loadBitmap(filled(224, 224, Color.rgb(10, 20, 30)));
        TensorData<TensorBuffer> output =
                new TensorData<>(TensorBuffer.createFixedSize(new int[]{1, 3}, DataType.FLOAT32));
        runner.run(input, output);
        // The outputs equal the filled colour's channels, 10, 20 and 30, which shows that the
        // pixels reach the model unscaled and in RGB order.
        assertArrayEquals(new float[]{10, 20, 30}, output.getValue().getFloatArray(), 1e-4f);
        runner.close();
    }

    @Test
    public void detectionReadsAWideInputRowByRow() throws Exception {
        // Input 2 high and 4 wide; the right half of the bitmap is blue.
        ModelRunner runner = new ModelRunner(InferenceModel.ModelFactory.newTfLiteModel(
                context, "detector_wide.tflite", InferenceModel.TaskType.OBJECT_DETECTION, true), null);
        // A direct buffer of 2 x 4 x 3 bytes, one byte per channel, matches the model's input of 2
        // rows of 4 pixels.
        TensorData<ByteBuffer> input = new TensorData<>(ByteBuffer.allocateDirect(2 * 4 * 3));
        input.loadBitmap(withRect(filled(4, 2, Color.BLACK), Color.BLUE, 2, 0, 4, 2));
        // Detection outputs go in a map keyed by output index, and each array must already have
        // the shape the model writes: ten boxes of four values, two rows of ten values, and one
        // count.
        HashMap<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, new float[1][10][4]);
        outputs.put(1, new float[1][10]);
        outputs.put(2, new float[1][10]);
        outputs.put(3, new float[1]);

        runner.run(input, new TensorData<>(outputs));
        // The first box is {0, 0.5, 1, 1}, the blue right half in normalized coordinates; reading
        // the wide input row by row is what places it there.
        assertArrayEquals(new float[]{0, 0.5f, 1, 1}, ((float[][][]) outputs.get(0))[0][0], 0);
        // The value at index 2 is 0.5, the same fraction of the frame that the box covers.
        assertEquals(0.5f, ((float[][]) outputs.get(2))[0][0], 0);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingTfLiteModelThrows() throws Exception {
        // Loading fails with FileNotFoundException when the asset is missing, so no model or
        // runner is made.
        InferenceModel.ModelFactory.newTfLiteModel(
                context, "missing.tflite", InferenceModel.TaskType.IMAGE_CLASSIFICATION, false);
    }

    @Test
    public void ptRunnerRunsTheCopiedModelOnTensorsAndTensorBuffers() throws Exception {
        InferenceModel model = InferenceModel.ModelFactory.newPtModel(
                context, "classifier.ptl", InferenceModel.TaskType.IMAGE_CLASSIFICATION, false);
        // newPtModel copies the asset into the files directory under the same name, and the copy
        // holds 3, which Module reads as its number of outputs.
        File copy = new File(context.getFilesDir(), "classifier.ptl");
        assertEquals("3", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).trim());
        ModelRunner runner = new ModelRunner(model, null);
        assertEquals(InferenceModel.Engine.PT_MOBILE, runner.getFramework());
        // A PyTorch Mobile model reports no input tensor, so getInputTensor yields null instead of
        // a shape.
        assertNull(runner.getInputTensor(0));

        // The {0}-shaped buffer still ends up with three values, so run reloads the output with
        // the result's shape rather than writing into its existing size.
        TensorData<TensorBuffer> output =
                new TensorData<>(TensorBuffer.createFixedSize(new int[]{0}, DataType.FLOAT32));
        runner.run(new TensorData<>(Tensor.fromBlob(new float[]{1, 2, 3, 4, 5, 6}, new long[]{1, 6})), output);
        // Six values in three slices of two give (1+2)/2, (3+4)/2 and (5+6)/2.
        assertArrayEquals(new float[]{1.5f, 3.5f, 5.5f}, output.getValue().getFloatArray(), 0);

        // A TensorBuffer in height-width-channel order is transposed to channels first.
        TensorBuffer hwc = TensorBuffer.createFixedSize(new int[]{1, 2, 3}, DataType.FLOAT32);
        hwc.loadArray(new float[]{1, 2, 3, 4, 5, 6});
        // Height 1, width 2 and three channels transpose 1..6 into 1 4, 2 5 and 3 6, whose slice
        // means are 2.5, 3.5 and 4.5.
        runner.run(new TensorData<>(hwc), output);
        assertArrayEquals(new float[]{2.5f, 3.5f, 4.5f}, output.getValue().getFloatArray(), 0);

        // The copy is made once: a later model reads the file already there.
        Files.write(copy.toPath(), "2".getBytes(StandardCharsets.UTF_8));
        // The copy is rewritten to 2 before a new model is made, and the run then averages two
        // slices of three, giving 2 and 5. This shows that the existing file is used and the asset
        // is not copied again.
        runner = new ModelRunner(InferenceModel.ModelFactory.newPtModel(
                context, "classifier.ptl", InferenceModel.TaskType.IMAGE_CLASSIFICATION, false), null);
        runner.run(new TensorData<>(Tensor.fromBlob(new float[]{1, 2, 3, 4, 5, 6}, new long[]{1, 6})), output);
        assertArrayEquals(new float[]{2, 5}, output.getValue().getFloatArray(), 0);
    }
}
