/*
 * Checks the image processing chain. It covers the crop, resize and normalization that
 * preprocessImage applies to TensorImage and ByteBuffer values, and the crop step's reuse across
 * frames of different sizes. It also covers mapping a box on the model input back to the source
 * frame, and how NormalizeOp treats dynamic, fixed and unreadable values. Frames are two-colour,
 * so each expected value can be read off the geometry.
 */
package app.image.process;

import static app.TestImages.filled;
import static app.TestImages.withRect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import app.inference.tensor.TensorData;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    @Test
    public void preprocessImageCropsTheCentreResizesAndNormalizes() throws Exception {
        // Red side bands outside the centre square, blue inside it.
        Bitmap bitmap = withRect(filled(320, 240, Color.RED), Color.BLUE, 40, 0, 280, 240);
        TensorData<TensorImage> data = new TensorData<>(new TensorImage(DataType.FLOAT32));
        data.loadBitmap(bitmap);

        // The 240 square centred in the 320-wide frame spans x 40 to 280, exactly the blue
        // rectangle, so every pixel is pure blue after resizing to 224 x 224.
        ImageProcessors.preprocessImage(data, 240, 224, 224, 0);
        assertArrayEquals(new int[]{224, 224, 3}, data.getShape());
        float[] values = data.getFloatArray();
        // Stepping by 3 visits each pixel's red value. Red 0 must come out as -1 and blue 255 as
        // 1, which shows the values were normalized and not left as 0 to 255.
        for (int i = 0; i < values.length; i += 3) {
            assertEquals(-1f, values[i], 0f);
            assertEquals(1f, values[i + 2], 0f);
        }
    }

    @Test
    public void preprocessImageScalesAnyBitmapIntoTheByteBuffer() throws Exception {
        // Red left half, blue right half.
        Bitmap bitmap = withRect(filled(200, 100, Color.RED), Color.BLUE, 100, 0, 200, 100);
        TensorData<ByteBuffer> data = new TensorData<>(ByteBuffer.allocate(300 * 300 * 3));
        data.loadBitmap(bitmap);

        ImageProcessors.preprocessImage(data, 100, 300, 300, 0, true);
        ByteBuffer buffer = data.getValue();
        // Byte 0 is the first pixel's red and offset 299 x 3 is the last pixel of row 0, so red on
        // the left and blue on the right survive the scaling as raw bytes, with 255 read back as
        // (byte) 255.
        assertEquals((byte) 255, buffer.get(0));
        assertEquals((byte) 255, buffer.get(299 * 3 + 2));
        assertEquals(0, buffer.get(299 * 3));
    }

    @Test
    public void centerCropOpClearsThePaddingThatAnEarlierFrameFilled() throws Exception {
        CenterCropOp<TensorData<TensorImage>> crop = new CenterCropOp<>(4, 4);
        TensorData<TensorImage> data = new TensorData<>(new TensorImage(DataType.UINT8));
        data.loadBitmap(filled(4, 4, Color.RED));
        crop.apply(data);
        // The 2 x 2 frame centred in the 4 x 4 output covers pixels 1 to 2 on each axis. So (0, 0)
        // is padding and must read 0, not the red that the first frame left, while (1, 1) holds
        // blue.
        data.loadBitmap(filled(2, 2, Color.BLUE));
        crop.apply(data);
        assertEquals(0, data.getBitmap().getPixel(0, 0));
        assertEquals(Color.BLUE, data.getBitmap().getPixel(1, 1));
    }

    @Test
    public void inverseTransformRectUndoesCropResizeAndRotation() {
        // The inverse undoes the operators in reverse order of adding: first the quarter turn,
        // then the 224 to 240 resize, then the crop's 40-pixel offset into the 320-wide frame.
        ImageProcessor<TensorData> processor = new ImageProcessor.ImageProcessorBuilder<TensorData>()
                .addOperator(new CenterCropOp<>(240, 240))
                .addOperator(new ResizeOp<>(224, 224, ResizeOp.ResizeMethod.BILINEAR))
                .addOperator(new RotateOp<>(1))
                .build();
        // The left half of the turned output is the top half of the crop.
        assertRect(new RectF(40, 0, 280, 120), processor.inverseTransformRect(new RectF(0, 0, 112, 224), 240, 320));

        // Without the turn, the left half of 224 scales to x 0 to 120 of the crop and shifts by 40
        // to 40 to 160, over the full 240 height.
        processor.setRotation(0);
        assertRect(new RectF(40, 0, 160, 240), processor.inverseTransformRect(new RectF(0, 0, 112, 224), 240, 320));
        assertThrows(IndexOutOfBoundsException.class, () -> processor.setRotationAt(0, 1));
        // A unit processor refuses any rotation with IllegalStateException, unlike the chain
        // above, which holds a RotateOp.
        assertThrows(IllegalStateException.class, () -> ImageProcessors.createUnitProcessor().setRotation(1));
    }

    @Test
    public void normalizeOpKeepsDynamicAndFixedBuffersAsTheyAre() throws Exception {
        TensorBuffer dynamic = TensorBuffer.createDynamic(DataType.UINT8);
        dynamic.loadArray(new int[]{0, 255}, new int[]{1, 2});
        TensorData<TensorBuffer> data = new TensorData<>(dynamic);
        // UINT8 0 and 255 come back as FLOAT32 -1 and 1, and the buffer stays dynamic, so a later
        // load may give it another shape.
        ImageProcessors.<TensorData<TensorBuffer>>createSignedOperator().apply(data);
        assertTrue(data.isDynamic());
        assertEquals(DataType.FLOAT32, data.getValue().getDataType());
        assertArrayEquals(new float[]{-1, 1}, data.getFloatArray(), 0f);

        data = new TensorData<>(TensorBuffer.createFixedSize(new int[]{1, 2}, DataType.FLOAT32));
        ImageProcessors.<TensorData<TensorBuffer>>createSignedOperator().apply(data);
        // A fixed buffer stays fixed and keeps its {1, 2} shape.
        assertFalse(data.isDynamic());
        assertArrayEquals(new int[]{1, 2}, data.getShape());

        // A type that it cannot normalize fails rather than passing through unchanged.
        assertThrows(UnsupportedOperationException.class, () -> ImageProcessors
                .<TensorData<FloatBuffer>>createSignedOperator().apply(new TensorData<>(FloatBuffer.allocate(3))));
    }

    private static void assertRect(RectF expected, RectF actual) {
        // Rectangles are compared by their short string, so they must match to the printed
        // precision, not within a tolerance.
        assertEquals(expected.toShortString(), actual.toShortString());
    }
}
