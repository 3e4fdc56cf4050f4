/*
 * Holds one model input or output value, whose type can vary, together with the bitmap it was last
 * loaded from. loadBitmap uses a filler from HANDLERS for TensorImage, TensorBuffer and
 * FloatBuffer values, builds a new PyTorch tensor for a Tensor value, and for a ByteBuffer only
 * records the bitmap so that ModelRunner can pack it later. loadTensorBuffer writes model results
 * back, while getShape, getFloatArray and isDynamic read TensorBuffer or TensorImage values and
 * throw NGLiteException for other types.
 */
package app.inference.tensor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.raltano.nglite.exception.NGLiteException;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.image.convert.FloatBufferConverter;
import app.image.convert.TensorBufferConverter;
import app.image.convert.TensorImageConverter;

/**
 * A class to handle various types of tensor data that can be represented on a screen (an image or
 * bitmap) or can be read/written by a ML model.
 *
 * @param <T> The type of tensor data (e.g., ByteBuffer, TensorImage, TensorBuffer)
 */
public class TensorData<T> {
    public T value;
    public Bitmap bitmap;
    /**
     * Keyed by base class: loadBitmap tests the value with instanceof and then looks up the base
     * class, so subclasses of TensorBuffer still find their filler.
     */
    public static final Map<Class, BitmapFiller> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put(TensorBuffer.class, new TensorBufferConverter());
        HANDLERS.put(TensorImage.class, new TensorImageConverter());
        HANDLERS.put(FloatBuffer.class, new FloatBufferConverter());
    }

    /**
     * value must be non-null, because every type check and error message in this class
     * dereferences it.
     */
    public TensorData(@NonNull T value) {
        this.value = value;
    }

    public T getValue() {
        return this.value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * The type checks run in a fixed order, and the bitmap field is set only after a branch
     * succeeds; an unsupported type throws without storing it.
     */
    public void loadBitmap(Bitmap bitmap) throws NGLiteException {
        if (value instanceof TensorImage) {
            HANDLERS.get(TensorImage.class).fill(bitmap, value);
            this.bitmap = bitmap;
        } else if (value instanceof TensorBuffer) {
            HANDLERS.get(TensorBuffer.class).fill(bitmap, value);
            this.bitmap = bitmap;
        } else if (value instanceof FloatBuffer) {
            HANDLERS.get(FloatBuffer.class).fill(bitmap, value);
            this.bitmap = bitmap;
        } else if (value instanceof Tensor) {
            // Sized for three float channels per pixel, so a 640 × 480 bitmap needs 921600 floats.
            FloatBuffer buffer =
                    Tensor.allocateFloatBuffer(
                            bitmap.getWidth() * 3 * bitmap.getHeight());
            TensorImageUtils.bitmapToFloatBuffer(bitmap,
                    0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    TensorImageUtils.TORCHVISION_NORM_MEAN_RGB,
                    TensorImageUtils.TORCHVISION_NORM_STD_RGB,
                    buffer, 0);
            long[] tensorShape = {1, 3, bitmap.getHeight(), bitmap.getWidth()};
            // value is replaced by a new tensor instead of being filled, so the tensor's shape
            // follows the bitmap's size.
            this.value = (T) Tensor.fromBlob(buffer, tensorShape); //PYTORCH: `nchw`
            this.bitmap = bitmap;
        } else if (value instanceof ByteBuffer) {
            // No conversion happens here: ModelRunner.runBitmapInput reads this bitmap and packs
            // its pixels into the buffer.
            this.bitmap = bitmap;
        } else {
            throw new NGLiteException("Unsupported Operation: loadBitmap for "
                                      + "type " + value.getClass().getName());
        }
    }

    public void loadTensorBuffer(TensorBuffer tensorBuffer) throws NGLiteException {

        // A TensorBuffer value is swapped for the given buffer, while a TensorImage loads the
        // buffer into itself; in both cases the stored bitmap is left as it was.
        if (value instanceof TensorBuffer) {
            this.value = (T) tensorBuffer;
        } else if (value instanceof TensorImage) {
            ((TensorImage) value).load(tensorBuffer);
        } else {
            throw new NGLiteException("Unsupported Operation: loadTensorBuffer for "
                                      + "type " + value.getClass().getName());
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int[] getShape() throws NGLiteException {
        if (value instanceof TensorBuffer) {
            return ((TensorBuffer) value).getShape();
        } else if (value instanceof TensorImage) {
            // A TensorImage answers through its underlying TensorBuffer.
            return ((TensorImage) value).getTensorBuffer().getShape();
        } else {
            throw new NGLiteException("Unsupported Operation: getShape for "
                                      + "type " + value.getClass().getName());
        }
    }

    public float[] getFloatArray() throws NGLiteException {
        if (value instanceof TensorBuffer) {
            return ((TensorBuffer) value).getFloatArray();
        } else if (value instanceof TensorImage) {
            return ((TensorImage) value).getTensorBuffer().getFloatArray();
        } else {
            throw new NGLiteException("Unsupported Operation: getFloatArray for "
                                      + "type " + value.getClass().getName());
        }
    }

    /**
     * Same type rule as getShape: only TensorBuffer or TensorImage.
     */
    public boolean isDynamic() throws NGLiteException {
        if (value instanceof TensorBuffer) {
            return ((TensorBuffer) value).isDynamic();
        } else if (value instanceof TensorImage) {
            return ((TensorImage) value).getTensorBuffer().isDynamic();
        } else {
            throw new NGLiteException("Unsupported Operation: isDynamic for "
                                      + "type " + value.getClass().getName());
        }
    }

}
