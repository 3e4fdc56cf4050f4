/*
 * Detects objects in a bitmap with a TensorFlow Lite model and returns labelled boxes.
 * recognizeImage loads the bitmap into a byte-buffer container and runs the ModelRunner. It then
 * reads four arrays from a map in the output container, keyed 0 to 3 for boxes, classes, scores
 * and a count. It turns the first NUM_DETECTIONS entries into Recognitions with boxes scaled by
 * inputSize and a label looked up one index past the class value. The nested Builder sizes the
 * input buffer from the model's input shape and byte width, tries a GPU delegate, and allocates
 * the output arrays and their map once per detector.
 */
package org.raltano.nglite.func;

import app.base.ModelBase;
import app.error.ModelException;
import app.image.process.ImageProcessor;
import app.image.process.ImageProcessors;
import app.inference.ModelRunner;
import app.inference.Wrapper;
import app.inference.tensor.TensorData;
import app.model.InferenceModel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.util.Logger;
import org.tensorflow.lite.support.common.FileUtil;

/**
 * Each instance reuses the same input buffer and output arrays for every recognizeImage call.
 */
public class ObjectDetector<U extends TensorData, V extends TensorData> extends ModelBase {
    /**
     * Static, so every detector and the Builder share one Logger.
     */
    public static final Logger LOGGER = new Logger();

    // [Required] U is input type of data fed into model, V is output type of data fetched from model;
    public U inputBuffer;
    /**
     * Its value must be a Map<Integer, Object> holding arrays of the exact shapes read in
     * recognizeImage, or the casts there fail.
     */
    public V outputBuffer;
    /**
     * The empty Vector is always replaced by the list passed to the constructor.
     */
    public List<String> labels = new Vector<String>();
    public ImageProcessor<V> probabilityProcessor;
    public boolean isModelQuantized;

    // Only return this many results.
    public static final int NUM_DETECTIONS = 10;
    // Float model
    public static final float IMAGE_MEAN = 128.0f;
    public static final float IMAGE_STD = 128.0f;
    public static final int NUM_THREADS = 4;
    /**
     * The default 300 is overwritten by the constructor. recognizeImage multiplies box coordinates
     * by it.
     */
    public int inputSize = 300;


    /**
     * Stores every argument by reference; inputSize comes from the Builder as the smaller side of
     * the model input.
     */
    public ObjectDetector(ModelRunner interpreter, U imageInput, V probabilityOutput, ImageProcessor<V> probabilityProcessor,
                            List<String> labelList, int imageSize, boolean isModelQuantized) {
        this.interpreter = interpreter;
        this.inputSize = imageSize;
        this.inputBuffer = imageInput;
        this.outputBuffer = probabilityOutput;
        this.labels = labelList;
        this.probabilityProcessor=probabilityProcessor;
        this.isModelQuantized = isModelQuantized;
    }

    /**
     * Gets the top-k results.
     */
    public static List<Recognition> getTopKProbability(Map<String, Float> labelProb, int k) {
        // Find the best classifications.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        k,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(Recognition lhs, Recognition rhs) {
                                // Intentionally reversed to put high confidence at the head of the queue.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });

        // All entries are queued; k only sets the initial capacity and must be at least 1.
        for (Map.Entry<String, Float> entry : labelProb.entrySet()) {
            pq.add(new Recognition("" + entry.getKey(), entry.getKey(), entry.getValue(), null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // Returns min(size, k) results in descending confidence, e.g. 5 entries with k=3 give the
        // top 3.
        int recognitionsSize = Math.min(pq.size(), k);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;
    }

    /**
     * Always returns exactly NUM_DETECTIONS results, whatever value the count array or the scores
     * hold.
     */
    @Keep
    public List<Recognition> recognizeImage(final Bitmap bitmap) throws NGLiteException {
        // Log this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");


        // Loads the bitmap into the input buffer.
        inputBuffer.loadBitmap(bitmap);
        // The bitmap is loaded as is, with no separate preprocessing step.
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("run");
        // The output map built by the Builder is read back below after this call.
        interpreter.run(inputBuffer, outputBuffer);
        Trace.endSection();

        // Scales the detections back to the input size.
        final Map<Integer, Object> outputMap  = (Map<Integer, Object>) outputBuffer.getValue();
        final float[][][] locationArray  = (float[][][]) outputMap.get(0);
        final float[][] classArray = (float[][]) outputMap.get(1);
        final float[][] scoreArray = (float[][]) outputMap.get(2);
        // The count is read but not used to limit the loop below.
        final float[] numDetectionsArray  = (float[]) outputMap.get(3);

        final ArrayList<Recognition> recognitions = new ArrayList<>(NUM_DETECTIONS);
        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            // Row order is taken as top, left, bottom, right. With row [0.1, 0.2, 0.5, 0.6] and
            // inputSize 300 this gives left 60, top 30, right 180, bottom 150.
            final RectF detection =
                    new RectF(
                            locationArray [0][i][1] * inputSize,
                            locationArray [0][i][0] * inputSize,
                            locationArray [0][i][3] * inputSize,
                            locationArray [0][i][2] * inputSize);
            // Label index is offset by one from the class index.
            int labelOffset = 1;
            // The float class value is truncated to int and then offset, so 16.0 selects
            // labels.get(17). A class value whose offset index reaches labels.size() throws
            // IndexOutOfBoundsException.
            recognitions.add(
                    new Recognition(
                            "" + i,
                            labels.get((int) classArray[0][i] + labelOffset),
                            scoreArray[0][i],
                            detection));
        }
        // Closes the outer recognizeImage section.
        Trace.endSection();
        return recognitions;
    }

    @Keep
    public static class Builder{

        /**
         * Same as generateTFLiteObjectDetector with isModelQuantized true.
         */
        public static ObjectDetector generateTFLiteQuantizedObjectDetector(@NonNull Context context,
                                                                    @NonNull String modelFilename,
                                                                    @NonNull String labelFilename) throws NGLiteException, IOException {
            return generateTFLiteObjectDetector(context, modelFilename, labelFilename, true);
        }

        /**
         * Same as generateTFLiteObjectDetector with isModelQuantized false.
         */
        public static ObjectDetector generateTFLiteFloatObjectDetector(@NonNull Context context,
                                                                           @NonNull String modelFilename,
                                                                           @NonNull String labelFilename) throws NGLiteException, IOException {
            return generateTFLiteObjectDetector(context, modelFilename, labelFilename, false);
        }

        /**
         * Builds the model and runner, then allocates the input and output containers so that
         * recognizeImage can read them.
         */
        public static ObjectDetector generateTFLiteObjectDetector(@NonNull Context context,
                                                              @NonNull String modelFilename,
                                                              @NonNull String labelFilename,
                                                              boolean isModelQuantized) throws NGLiteException, IOException {

            InferenceModel tfliteModel = InferenceModel.ModelFactory.newTfLiteModel(context,modelFilename, InferenceModel.TaskType.OBJECT_DETECTION, isModelQuantized);

            Wrapper delegate = null;
            try{
                // If creating the GPU delegate throws ModelException, delegate stays null and the
                // runner is built without it.
                delegate=Wrapper.DelegateFactory.createGpuDelegate();
            } catch (ModelException e) {
                e.printStackTrace();
                LOGGER.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
            }
            ModelRunner runner = new ModelRunner(tfliteModel, delegate);

            int[] imageInputShape = runner.getInputTensor(0).shape();
            int imageH = imageInputShape[1];
            int imageW = imageInputShape[2];
            // The smaller of height (index 1) and width (index 2) is used as the scale, e.g. a
            // shape of [1, 320, 240, 3] gives 240.
            int imageSize = Math.min(imageW, imageH);
            // Bytes per channel: 1 for a quantized model, 4 for a float model.
            int numBytesPerChannel;
            if (isModelQuantized) {
                numBytesPerChannel = 1; // Quantized
            } else {
                numBytesPerChannel = 4; // Floating point
            }
            // Assumes 3 channels; a 300x300 input needs 270000 bytes quantized or 1080000 bytes as
            // float.
            ByteBuffer bytebuffer = ByteBuffer.allocateDirect(imageH * 1 * imageW * 3 * numBytesPerChannel);
            // Native byte order for the direct buffer holding the pixel data.
            bytebuffer.order(ByteOrder.nativeOrder());
            TensorData<ByteBuffer> imageInput = new TensorData<>(bytebuffer);

            // Array shapes fix the output layout: 1 x NUM_DETECTIONS x 4 boxes, then classes and
            // scores per detection, then a single count.
            float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
            float[][] outputClasses = new float[1][NUM_DETECTIONS];
            float[][] outputScores = new float[1][NUM_DETECTIONS];
            float[] numDetections = new float[1];
            HashMap<Integer, Object> outputMap = new HashMap<>();

            // Keys 0 to 3 must stay in step with the lookups in recognizeImage.
            outputMap.put(0, outputLocations);
            outputMap.put(1, outputClasses);
            outputMap.put(2, outputScores);
            outputMap.put(3, numDetections);

            TensorData<HashMap<Integer,Object>>  probabilityOutput = new TensorData<>(outputMap);
            ImageProcessor normalizedProbabilityProcessor = ImageProcessors.createUnitProcessor();
            // Loaded in file order; index 0 is never returned by recognizeImage because of the +1
            // offset.
            List<String> classList = FileUtil.loadLabels(context, labelFilename);

            return new ObjectDetector<>(runner, imageInput, probabilityOutput, normalizedProbabilityProcessor, classList, imageSize, isModelQuantized);
        }


    }

}
