/*
 * Classifies a bitmap with a loaded model and returns the three most confident labels.
 * recognizeImage loads the bitmap into the instance's input container and hands it to
 * ImageProcessors.preprocessImage with the shorter bitmap side, the target size and the sensor
 * orientation. It then runs the ModelRunner into the output container, passes that output through
 * probabilityProcessor, and pairs the values with labels before getTopKProbability ranks them. The
 * nested Builder wires this up for a TensorFlow Lite model, trying a GPU delegate first, and for
 * two PyTorch Mobile setups with a fixed input size. Input, output and label list belong to the
 * instance and are reused by every call.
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
import android.os.SystemClock;
import android.os.Trace;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.util.Logger;
import org.pytorch.Tensor;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.FileUtil;
import org.tensorflow.lite.support.common.SequentialProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.TensorLabel;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * One instance owns one input container and one output container, and every recognizeImage call
 * writes into those same objects.
 */
public class ImageClassifier<U extends TensorData, V extends TensorData> extends ModelBase {

    // [Required] U is input type of data fed into model, V is output type of data fetched from model;
    public U inputBuffer;
    /**
     * After probabilityProcessor runs on this, the result's value is cast to TensorBuffer, so
     * whatever V holds must end up as a TensorBuffer.
     */
    public V outputBuffer;
    /**
     * Paired by position with the processed output values, so its order and length must match the
     * model's output. It is the caller's list itself, not a copy.
     */
    public List<String> labels;
    /**
     * recognizeImage casts this to SequentialProcessor and its result to TensorData, so only
     * processors of that runtime kind work here.
     */
    public ImageProcessor<V> probabilityProcessor;

    /**
     * Width in pixels passed to preprocessing; the TFLite builder reads it from index 2 of the
     * input tensor shape, and imageSizeY from index 1.
     */
    public int imageSizeX;
    public int imageSizeY;
    /**
     * Static, so all classifiers and the Builder log through the same Logger.
     */
    public static final Logger logger = new Logger();
    /**
     * firstRun belongs to each instance. It gates the one-time label drop for PT Mobile models.
     */
    public boolean firstRun = true;

    /**
     * Returns the value it was given. Setting true re-arms the label drop: with 1001 labels, the
     * first PyTorch Mobile call leaves 1000, and after setFirstRun(true) the next call leaves 999.
     */
    public boolean setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
        return firstRun;
    }

    /**
     * Stores every argument by reference, so later changes to the label list or containers,
     * including the label removal in recognizeImage, are shared with the caller.
     */
    public ImageClassifier(ModelRunner interpreter, U imageInput, V probabilityOutput, ImageProcessor<V> probabilityProcessor,
                            List<String> labelList, int imageSizeX, int imageSizeY) {
        this.interpreter = interpreter;
        this.imageSizeX = imageSizeX;
        this.imageSizeY = imageSizeY;
        this.inputBuffer = imageInput;
        this.outputBuffer = probabilityOutput;
        this.labels = labelList;
        this.probabilityProcessor=probabilityProcessor;
    }



    public int getImageSizeX() {
        return imageSizeX;
    }

    public int getImageSizeY() {
        return imageSizeY;
    }

    /**
     * Runs load, preprocess, inference, post-processing and ranking in that order on the shared
     * containers and returns at most three Recognitions, highest confidence first.
     */
    public List<Recognition> recognizeImage(final Bitmap bitmap, int sensorOrientation) throws NGLiteException {
        // Logs this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        Trace.beginSection("loadImage");
        long startTime = SystemClock.uptimeMillis();
        inputBuffer.loadBitmap(bitmap);
        // The shorter bitmap side is used as the crop size, e.g. a 640x480 bitmap gives 480.
        int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        ImageProcessors.preprocessImage(inputBuffer,cropSize, imageSizeX, imageSizeY, sensorOrientation);
        long endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        // Durations are in milliseconds from SystemClock.uptimeMillis and are logged at verbose
        // level.
        logger.v("Timecost to load the image: " + (endTime - startTime));

        // Runs the inference call.
        Trace.beginSection("runInference");
        startTime = SystemClock.uptimeMillis();
        // The model reads inputBuffer and writes its results into outputBuffer, which is read
        // again below.
        interpreter.run(inputBuffer, outputBuffer);
        endTime = SystemClock.uptimeMillis();
        Trace.endSection();
        logger.v("Timecost to run model inference: " + (endTime - startTime));


        // Gets the map of labels and probabilities.
        if(interpreter.getFramework() == InferenceModel.Engine.PT_MOBILE){
            // For PT Mobile models the first label is dropped once.
            if(firstRun){
                // Only this instance's first PT Mobile call after setFirstRun(true) drops a label.
                // The label list must be non-empty and modifiable here.
                labels.remove(0);
                // Clearing the flag here limits the removal to one per arming; a second call on
                // the same instance leaves the list unchanged.
                firstRun = false;
            }
        }

        // TensorLabel matches each label to the value at the same position in the processed
        // buffer, so the label count has to fit the output size.
        TensorLabel labeledProbability =
                new TensorLabel(labels,
                                (TensorBuffer) ((TensorData) ((SequentialProcessor) probabilityProcessor).process(outputBuffer)).getValue());

        // Gets top-k results.
        Map<String, Float> map = labeledProbability.getMapWithFloatValue();
        // Closes the outer recognizeImage section; the loadImage and runInference sections were
        // closed earlier.
        Trace.endSection();
        // The top-k count is fixed at 3.
        return getTopKProbability(map, 3);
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

        // Every entry is queued, not just k of them. The capacity k is only an initial size, so k
        // must be at least 1, because PriorityQueue rejects a smaller capacity.
        for (Map.Entry<String, Float> entry : labelProb.entrySet()) {
            // The label text serves as both id and title, and no location is attached.
            pq.add(new Recognition("" + entry.getKey(), entry.getKey(), entry.getValue(), null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // Takes min(size, k) polls, so {a:0.1, b:0.7, c:0.2, d:0.5} with k=3 yields b, d, c. A map
        // with 2 entries yields 2 results, and ties come out in no fixed order.
        int recognitionsSize = Math.min(pq.size(), k);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;
    }

    /**
     * Static factories that build the model, runner, containers and label list for each supported
     * engine.
     */
    @Keep
    public static class Builder{

        /**
         * Builds a TensorFlow Lite classifier whose input size and data type are taken from the
         * model's first input tensor.
         */
        public static ImageClassifier generateTFLiteImageClassifier(@NonNull Context context,
                                                                    @NonNull String modelFilename,
                                                                    @NonNull String labelFilename,
                                                                    boolean useNNAPI) throws NGLiteException, IOException {

            InferenceModel tfliteModel = InferenceModel.ModelFactory.newTfLiteModel(context,modelFilename, InferenceModel.TaskType.IMAGE_CLASSIFICATION, useNNAPI);

            Wrapper delegate = null;
            try{
                // If creating the GPU delegate throws ModelException, delegate stays null and the
                // runner is built without it.
                delegate=Wrapper.DelegateFactory.createGpuDelegate();
            } catch (ModelException e) {
                e.printStackTrace();
                logger.w("NGLite Warning: GPU is not supported by the current version of TensorFlow Lite.");
            }
            ModelRunner runner = new ModelRunner(tfliteModel, delegate);

            int[] imageInputShape = runner.getInputTensor(0).shape();
            int imageSizeX = imageInputShape[2];
            // An input shape of [1, 240, 320, 3] gives imageSizeX 320 and imageSizeY 240.
            int imageSizeY = imageInputShape[1];
            DataType imageDataType = runner.getInputTensor(0).dataType();
            // The TensorImage uses the model's own input data type.
            TensorImage imageInput = new TensorImage(imageDataType);
            TensorData<TensorImage> dataInput = new TensorData<>(imageInput);

            // Output is sized from the first output tensor's shape but always stored as FLOAT32.
            TensorBuffer probabilityBuffer = TensorBuffer.createFixedSize(runner.getOutputTensor(0).shape(), DataType.FLOAT32);
            TensorData<TensorBuffer> dataOutput = new TensorData<>(probabilityBuffer);
            ImageProcessor normalizedProbabilityProcessor = ImageProcessors.createUnitProcessor();

            // FileUtil.loadLabels reads the label asset one label per line, in file order.
            List<String> classList = FileUtil.loadLabels(context, labelFilename);
            return new ImageClassifier<>(runner, dataInput, dataOutput, normalizedProbabilityProcessor, classList,imageSizeX, imageSizeY);
        }


        /**
         * Builds a PyTorch Mobile classifier that feeds a Tensor backed by a direct float buffer
         * and runs with no delegate.
         */
        public static ImageClassifier generatePTMobileImageClassifierByTensor(@NonNull Context context,
                                                                        @NonNull String modelFilename,
                                                                        @NonNull String labelFilename,
                                                                        boolean quantized) throws NGLiteException, IOException {
            InferenceModel ptModel = InferenceModel.ModelFactory.newPtModel(context,modelFilename, InferenceModel.TaskType.IMAGE_CLASSIFICATION, quantized);
            ModelRunner runner = new ModelRunner(ptModel, null);

            // Channel-first input tensor of shape 1x3x224x224.
            FloatBuffer buffer = Tensor.allocateFloatBuffer(1*3*ImageProcessors.INPUT_HEIGHT*ImageProcessors.INPUT_WIDTH);
            // The tensor wraps the allocated buffer, and its height and width constants are the
            // same ones passed below as the preprocessing size.
            Tensor imageTensor = Tensor.fromBlob(buffer, new long[] {1, 3, ImageProcessors.INPUT_HEIGHT, ImageProcessors.INPUT_WIDTH});
            TensorData<Tensor> imageInput = new TensorData<>(imageTensor);

            // Placeholder output buffer.
            TensorBuffer probabilityBuffer = TensorBuffer.createFixedSize( new int[]{0},DataType.FLOAT32);
            // The output starts as a zero-length FLOAT32 buffer.
            TensorData<TensorBuffer> probabilityOutput = new TensorData<>(probabilityBuffer);
            ImageProcessor normalizedProbabilityProcessor = ImageProcessors.createUnitProcessor();
            // As a PyTorch Mobile runner, this classifier drops the first of these labels on its
            // first recognizeImage call.
            List<String> classList = FileUtil.loadLabels(context, labelFilename);

            // These sizes must match the tensor shape built above.
            return new ImageClassifier<>(runner, imageInput, probabilityOutput, normalizedProbabilityProcessor, classList,ImageProcessors.INPUT_WIDTH, ImageProcessors.INPUT_HEIGHT);
        }

        /**
         * Like the by-Tensor variant, the new instance drops the leading label on its first call.
         */
        public static ImageClassifier generatePTMobileImageClassifierByTensorBuffer(@NonNull Context context,
                                                                                   @NonNull String modelFilename,
                                                                                   @NonNull String labelFilename,
                                                                                   boolean quantized) throws NGLiteException, IOException {

            InferenceModel ptModel = InferenceModel.ModelFactory.newPtModel(context,modelFilename, InferenceModel.TaskType.IMAGE_CLASSIFICATION, quantized);
            // Uses the empty delegate from the factory rather than null.
            Wrapper delegate = Wrapper.DelegateFactory.empty();
            ModelRunner runner = new ModelRunner(ptModel, delegate);

            // A dynamic TensorBuffer has no fixed shape; its shape is set by whatever data is
            // loaded into it.
            TensorBuffer imageBuffer = TensorBuffer.createDynamic(DataType.FLOAT32);
            TensorData<TensorBuffer> imageInput = new TensorData<>(imageBuffer);

            TensorBuffer probabilityBuffer = TensorBuffer.createFixedSize(new int[]{0}, DataType.FLOAT32);
            TensorData<TensorBuffer> probabilityOutput = new TensorData<>(probabilityBuffer);
            ImageProcessor normalizedProbabilityProcessor = ImageProcessors.createUnitProcessor();
            List<String> classList = FileUtil.loadLabels(context, labelFilename);

            // 224 by 224 is passed as the preprocessing target size for this variant.
            return new ImageClassifier<>(runner, imageInput, probabilityOutput, normalizedProbabilityProcessor, classList,224, 224);
        }
    }

}
