/*
 * Prepares a TensorData's image for inference, choosing a path by the kind of value it holds.
 * TensorImage and TensorBuffer values go through an ImageProcessor pipeline built from crop,
 * resize, rotate and NormalizeOp operators. A PyTorch Tensor value is replaced with a new
 * 1x3x224x224 tensor normalized with the torchvision constants. A ByteBuffer value is overwritten
 * in place with 300x300 RGB pixels, either as raw bytes or as floats. The factory methods supply
 * the NormalizeOp instances the pipeline uses.
 */
package app.image.process;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import app.inference.tensor.TensorData;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ImageProcessors {

    /**
     * A mean and std of 127.5 map 8-bit channel values onto -1 to 1: for example, 0 becomes -1 and
     * 255 becomes 1, as in the ByteBuffer branch.
     */
    public static final float NORMALIZE_MEAN = 127.5f;
    public static final float NORMALIZE_STD = 127.5f;
    /**
     * Passed to NormalizeOp by createUnitOperator; as a mean/std pair they subtract nothing and
     * divide by one.
     */
    public static final float ZERO_MEAN = 0.f;
    public static final float UNIT_STD = 1.f;

    /**
     * Used by the PyTorch Tensor branch, which ignores the inputHeight and inputWidth arguments.
     */
    public static final int INPUT_HEIGHT = 224;
    public static final int INPUT_WIDTH = 224;

    /**
     * Builds a processor with a single operator, the NormalizeOp from createUnitOperator.
     */
    public static <T extends TensorData> ImageProcessor<T> createUnitProcessor() {
        return new ImageProcessor.ImageProcessorBuilder<T>()
                .addOperator(createUnitOperator())
                .build();
    }

    public static <T extends TensorData> ImageOperator createSignedOperator() {
        return new NormalizeOp<T>(NORMALIZE_MEAN, NORMALIZE_STD);
    }

    public static <T extends TensorData> ImageOperator createUnitOperator() {
        return new NormalizeOp<T>(ZERO_MEAN, UNIT_STD);
    }

    /**
     * Keeps is255 false, so a ByteBuffer value is filled with normalized floats rather than raw
     * bytes.
     */
    public static <T extends TensorData> T preprocessImage(T img,
                                                           int originalHeight,
                                                           int inputHeight,
                                                           int inputWidth,
                                                           int rotateDegrees) {
        return preprocessImage(img, originalHeight, inputHeight, inputWidth, rotateDegrees, false);
    }

    public static <T extends TensorData> T preprocessImage(T img,
                                                           int originalHeight,
                                                           int inputHeight,
                                                           int inputWidth,
                                                           int rotateDegrees,
                                                           boolean is255) {
        // Converts degrees into quarter turns for RotateOp. Integer division truncates, so 270
        // gives 3 and 100 gives 1.
        final int k = rotateDegrees / 90;
        if (img.getValue() instanceof TensorImage || img.getValue() instanceof TensorBuffer) {
            // Operators run in the order they are added: a CenterCropOp given originalHeight for
            // both size arguments, a nearest-neighbour resize, the rotation, and then the signed
            // NormalizeOp.
            ImageProcessor<T> processor = new ImageProcessor.ImageProcessorBuilder<T>()
                    .addOperator(new CenterCropOp<T>(originalHeight, originalHeight))
                    .addOperator(
                            new ResizeOp<T>(inputHeight, inputWidth, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR))
                    .addOperator(new RotateOp<>(k))
                    .addOperator(createSignedOperator())
                    .build();
            img = processor.process(img);
        } else if (img.getValue() instanceof Tensor) {
            float[] mean = TensorImageUtils.TORCHVISION_NORM_MEAN_RGB;
            float[] std = TensorImageUtils.TORCHVISION_NORM_STD_RGB;
            // The bitmap is read from (0,0) over a 224x224 region into a new buffer of 3*224*224
            // floats, which is then wrapped as a tensor that replaces the value.
            final FloatBuffer buf = Tensor.allocateFloatBuffer(3 * INPUT_HEIGHT * INPUT_WIDTH);
            TensorImageUtils.bitmapToFloatBuffer(img.getBitmap(), 0, 0, INPUT_WIDTH, INPUT_HEIGHT, mean, std, buf, 0);
            img.setValue(Tensor.fromBlob(buf, new long[]{1, 3, INPUT_HEIGHT, INPUT_WIDTH}));
        } else if (img.getValue() instanceof ByteBuffer) {
            // This branch works at a fixed 300x300, whatever inputHeight and inputWidth are.
            final int desiredHeight = 300;
            final int desiredWidth = 300;
            ByteBuffer buf = (ByteBuffer) img.getValue();
            // Scaled to the 300x300 that the loop reads, whatever the bitmap's size.
            Bitmap bitmap = Bitmap.createScaledBitmap(img.getBitmap(), desiredWidth, desiredHeight, false);
            int[] intValues = new int[desiredHeight * desiredWidth];
            bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Rewinding makes writes start at position 0 on each call. The buffer must hold
            // 300*300*3 bytes when is255 is true, or four times that when writing floats.
            buf.rewind();
            for (int y = 0; y < desiredHeight; y++) {
                for (int x = 0; x < desiredWidth; x++) {
                    final int val = intValues[y * desiredWidth + x];
                    // With is255, each channel is written as one raw byte. Otherwise it becomes a
                    // float: for example, 64 becomes (64 - 127.5) / 127.5 ≈ -0.498.
                    if (is255) {
                        buf.put((byte) ((val >> 16) & 0xFF));
                        buf.put((byte) ((val >> 8) & 0xFF));
                        buf.put((byte) (val & 0xFF));
                    } else {
                        buf.putFloat((((val >> 16) & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                        buf.putFloat((((val >> 8) & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                        buf.putFloat(((val & 0xFF) - NORMALIZE_MEAN) / NORMALIZE_STD);
                    }
                }
            }
        }
        // Any other value type passes through unchanged.
        return img;
    }
}
