/*
 * Checks how TensorData loads a bitmap into each value type it wraps, with the layout and scaling
 * each type gets, and that unsupported types and queries throw NGLiteException. Two pixels side by
 * side make the channel order easy to trace.
 */
package app.inference.tensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pytorch.Tensor;
import org.raltano.nglite.exception.NGLiteException;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

@RunWith(RobolectricTestRunner.class)
public class TensorDataTest {
    // Two pixels side by side.
    private static Bitmap twoPixels() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(10, 20, 30));
        bitmap.setPixel(1, 0, Color.rgb(40, 50, 60));
        return bitmap;
    }

    @Test
    public void loadBitmapFillsEachTensorType() throws Exception {
        // This is height-width-channel order: the first pixel's red, green and blue, then the
        // second pixel's.
        float[] hwc = {10, 20, 30, 40, 50, 60};
        TensorData<TensorImage> image = new TensorData<>(new TensorImage(DataType.FLOAT32));
        image.loadBitmap(twoPixels());
        // TensorImage takes shape height 1, width 2, three channels, and keeps the raw 0 to 255
        // values.
        assertArrayEquals(new int[]{1, 2, 3}, image.getShape());
        assertArrayEquals(hwc, image.getFloatArray(), 0f);

        TensorData<TensorBuffer> buffer = new TensorData<>(TensorBuffer.createDynamic(DataType.FLOAT32));
        buffer.loadBitmap(twoPixels());
        assertArrayEquals(new int[]{1, 2, 3}, buffer.getShape());
        assertArrayEquals(hwc, buffer.getFloatArray(), 0f);

        FloatBuffer floats = FloatBuffer.allocate(6);
        new TensorData<>(floats).loadBitmap(twoPixels());
        // A FloatBuffer is filled channels first (both reds, then both greens, then both blues)
        // and stays unscaled.
        assertArrayEquals(new float[]{10, 40, 20, 50, 30, 60}, floats.array(), 0f);

        // The one-element tensor is replaced by one of shape {1, 3, 1, 2}, batch, channels, height
        // and width, so its starting size does not matter.
        TensorData<Tensor> tensor = new TensorData<>(Tensor.fromBlob(new float[1], new long[]{1}));
        tensor.loadBitmap(twoPixels());
        assertArrayEquals(new long[]{1, 3, 1, 2}, tensor.getValue().shape());
        // Channels first, each value normalized with torchvision's mean and std.
        assertEquals((10 / 255f - 0.485f) / 0.229f, tensor.getValue().getDataAsFloatArray()[0], 1e-5f);
        // Index 5 is the last entry of the blue plane, the second pixel's blue of 60, scaled to 0
        // to 1 before the blue mean and std apply.
        assertEquals((60 / 255f - 0.406f) / 0.225f, tensor.getValue().getDataAsFloatArray()[5], 1e-5f);

        Bitmap bitmap = twoPixels();
        // The buffer has room for 4 bytes while two pixels need 6, and loading still succeeds.
        TensorData<ByteBuffer> bytes = new TensorData<>(ByteBuffer.allocate(4));
        bytes.loadBitmap(bitmap);
        // getBitmap returns the very bitmap that was loaded, not a copy.
        assertSame(bitmap, bytes.getBitmap());
    }

    @Test
    public void unsupportedTypesThrow() {
        TensorData<String> text = new TensorData<>("text");
        // A String can be wrapped, but it cannot load a bitmap or a tensor buffer.
        assertThrows(NGLiteException.class, () -> text.loadBitmap(twoPixels()));
        assertThrows(NGLiteException.class, () -> text.loadTensorBuffer(TensorBuffer.createDynamic(DataType.FLOAT32)));
        TensorData<ByteBuffer> bytes = new TensorData<>(ByteBuffer.allocate(4));
        // A ByteBuffer has no shape, float view or dynamic flag, so each of those queries throws.
        assertThrows(NGLiteException.class, bytes::getShape);
        assertThrows(NGLiteException.class, bytes::getFloatArray);
        assertThrows(NGLiteException.class, bytes::isDynamic);
    }
}
