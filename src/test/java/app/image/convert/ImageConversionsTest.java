/*
 * Checks the image conversion helpers. These cover YUV camera frames to ARGB pixels, the
 * rotate-and-scale matrix between a frame and its target, and round trips between bitmaps and
 * UINT8 buffers. They also cover the height-width-channel to channels-first transpose, the PyTorch
 * to TensorFlow Lite data type mapping and saving a bitmap as a PNG. Each input is built by hand
 * so that the expected values can be traced.
 */
package app.image.convert;

import static app.TestImages.filled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pytorch.DType;
import org.raltano.nglite.exception.NGLiteException;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageConversionsTest {
    /**
     * These are the exact colours that the conversion produces for the samples below, so any
     * change in its rounding shows up in the array comparisons.
     */
    private static final int RED = 0xFFFE0000;
    private static final int WHITE = 0xFFFEFEFE;
    // A 4x2 frame: the left 2x2 block is red, the right one white.
    private static final byte[] Y = {81, 81, (byte) 235, (byte) 235, 81, 81, (byte) 235, (byte) 235};
    private static final int[] EXPECTED = {RED, RED, WHITE, WHITE, RED, RED, WHITE, WHITE};

    @Test
    public void cameraFramesConvertToArgb() {
        // The buffer needs 4 x 2 = 8 luma bytes followed by one two-byte chroma pair per 2 x 2
        // block, which is 12 bytes here.
        byte[] nv21 = new byte[ImageConversions.getYuvSize(4, 2)];
        // Luma fills the first width x height bytes, and the interleaved chroma starts at offset
        // 8.
        System.arraycopy(Y, 0, nv21, 0, 8);
        // NV21 stores each chroma pair as V, then U.
        System.arraycopy(new byte[]{(byte) 240, 90, (byte) 128, (byte) 128}, 0, nv21, 8, 4);
        int[] out = new int[8];
        ImageConversions.nv21ToArgb(nv21, 4, 2, out);
        assertArrayEquals(EXPECTED, out);

        out = new int[8];
        // The planar path gets the same samples in separate U and V arrays (U 90 and V 240 for the
        // red block, 128 and 128 for the white one), so it must agree with NV21 pixel for pixel.
        ImageConversions.yuv420ToArgb(Y, new byte[]{90, (byte) 128}, new byte[]{(byte) 240, (byte) 128},
                4, 2, 4, 2, 1, out);
        assertArrayEquals(EXPECTED, out);
        // Odd sizes round the chroma grid up: 5 x 3 = 15 luma bytes plus 3 x 2 blocks of two bytes
        // each gives 27.
        assertEquals(27, ImageConversions.getYuvSize(5, 3));
    }

    @Test
    public void createTransformRotatesAndScales() {
        // Turning a 640 x 480 frame by 90 into a 480 x 640 target sends the top-left corner to
        // (480, 0) and the bottom-right corner to (0, 640), which is a clockwise turn with no
        // scaling.
        Matrix rotate = ImageConversions.createTransform(640, 480, 480, 640, 90, false);
        float[] corners = {0, 0, 640, 480};
        rotate.mapPoints(corners);
        assertArrayEquals(new float[]{480, 0, 0, 640}, corners, 1e-3f);
        // Other angles are logged and still applied.
        corners = new float[]{0, 0};
        ImageConversions.createTransform(100, 100, 100, 100, 45, false).mapPoints(corners);
        // The corner lies 50√2 from the centre (50, 50) and lands straight above it, which pins
        // down both the pivot and the direction of the 45-degree turn.
        assertArrayEquals(new float[]{50, 50 - 50 * (float) Math.sqrt(2)}, corners, 1e-3f);

        float[] corner = {640, 480};
        // With true, both axes use the larger of 320/640 and 320/480, which is 2/3, so the frame
        // covers the square and overflows in width: x 640 maps to about 426.7.
        ImageConversions.createTransform(640, 480, 320, 320, 0, true).mapPoints(corner);
        assertArrayEquals(new float[]{640 * 2 / 3f, 320}, corner, 1e-3f);
        corner = new float[]{640, 480};
        // With false, each axis scales on its own, by 1/2 and 2/3, so the far corner lands exactly
        // on (320, 320).
        ImageConversions.createTransform(640, 480, 320, 320, 0, false).mapPoints(corner);
        assertArrayEquals(new float[]{320, 320}, corner, 1e-3f);
    }

    @Test
    public void bitmapAndBufferRoundTrip() {
        Bitmap bitmap = filled(3, 2, Color.rgb(10, 20, 30));
        bitmap.setPixel(2, 1, Color.rgb(200, 100, 50));
        TensorBuffer buffer = TensorBuffer.createDynamic(DataType.UINT8);
        ImageConversions.bitmapToBuffer(bitmap, buffer);
        // The UINT8 buffer takes the shape height, width, channels, which is {2, 3, 3} for a
        // 3-wide, 2-high bitmap, with alpha dropped.
        assertArrayEquals(new int[]{2, 3, 3}, buffer.getShape());

        Bitmap copy = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ImageConversions.bufferToBitmap(buffer, copy);
        assertEquals(Color.rgb(10, 20, 30), copy.getPixel(0, 0));
        assertEquals(Color.rgb(200, 100, 50), copy.getPixel(2, 1));

        // The target must match the buffer's height and width; a 2-wide, 3-high bitmap has the
        // same pixel count but is still refused.
        assertThrows(IllegalArgumentException.class,
                () -> ImageConversions.bufferToBitmap(buffer, Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888)));
        // A FLOAT32 buffer of the right shape is refused as well.
        assertThrows(UnsupportedOperationException.class, () -> ImageConversions.bufferToBitmap(
                TensorBuffer.createFixedSize(new int[]{2, 3, 3}, DataType.FLOAT32), copy));
    }

    @Test
    public void transposeAndDataTypes() throws Exception {
        // Height 1, width 2, three channels.
        float[] chw = new float[6];
        // With width 2, height 1 and three channels, the pixels (1, 2, 3) and (4, 5, 6) become the
        // planes 1 4, 2 5 and 3 6, each channel's values gathered in pixel order.
        ImageConversions.transpose(new float[]{1, 2, 3, 4, 5, 6}, chw, 2, 1, 3);
        assertArrayEquals(new float[]{1, 4, 2, 5, 3, 6}, chw, 0f);
        // A destination one element shorter than 2 x 1 x 3 throws rather than returning.
        assertThrows(NGLiteException.class, () -> ImageConversions.transpose(new float[6], new float[5], 2, 1, 3));

        assertEquals(DataType.FLOAT32, ImageConversions.toDataType(DType.FLOAT32));
        assertEquals(DataType.INT64, ImageConversions.toDataType(DType.INT64));
        // FLOAT64 has no counterpart in the mapping and throws NGLiteException.
        assertThrows(NGLiteException.class, () -> ImageConversions.toDataType(DType.FLOAT64));
    }

    @Test
    public void saveBitmapWritesAPng() {
        ImageConversions.saveBitmap(filled(30, 20, Color.BLUE), "saved.png");
        // saveBitmap takes only a file name; the file goes to a tensorflow folder under external
        // storage.
        File file = new File(Environment.getExternalStorageDirectory(), "tensorflow/saved.png");
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(30, saved.getWidth());
        assertEquals(20, saved.getHeight());
        assertEquals(Color.BLUE, saved.getPixel(5, 5));
    }
}
