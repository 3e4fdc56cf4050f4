package app.image.convert;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.raltano.nglite.exception.NGLiteException;
import org.raltano.nglite.util.Logger;
import org.pytorch.DType;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Static helpers for moving pixel data between Bitmaps, YUV frames, float arrays and tensor
 * buffers.
 */
public class ImageConversions {

    /**
     * Upper clamp for the 18-bit fixed-point RGB intermediates (2^18 - 1).
     */
    public static final int MAX_CLAMP_VALUE = 262143;

    public static final Logger LOGGER = new Logger();

    /**
     * Transpose values from height-width-channel to channel-height-width order.
     *
     * @param src    source values
     * @param dst    result
     * @param width  input width
     * @param height input height
     * @param dim    input dim
     */
    public static void transpose(float[] src, float[] dst, int width, int height, int dim) throws NGLiteException {
        // Only the two lengths are compared; the caller must make them equal width * height * dim.
        if (src.length != dst.length) throw new NGLiteException("Lengths must be same.");
        for (int k = 0; k < dim; ++k) {
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    // HWC to CHW: for width 4, dim 3, the value at row 1, column 2, channel 0
                    // moves from src[1*4*3 + 2*3 + 0] = 18 to dst[0 + 1*4 + 2] = 6.
                    dst[height * width * k + i * width + j] = src[width * dim * i + j * dim + k];
                }
            }
        }
    }

    /**
     * Convert org.pytorch.DType to org.tensorflow.lite.DataType.
     *
     * @param dtype A DType object
     * @return A corresponding DataType object
     */
    public static DataType toDataType(DType dtype) throws NGLiteException {
        switch (dtype) {
            case INT32:
                return DataType.INT32;
            case INT64:
                return DataType.INT64;
            case UINT8:
                return DataType.UINT8;
            case FLOAT32:
                return DataType.FLOAT32;
        }
        // Any DType without a case above ends up here.
        throw new NGLiteException("Unsupported DataType for org.pytorch.DType.");
    }

    public static int getYuvSize(int width, int height) {
        int ySize = width * height;
        // Chroma is subsampled 2x2 with two bytes per sample, and odd sizes round up: 5x3 gives 15
        // + 3*2*2 = 27 bytes.
        int uvSize = ((width + 1) / 2) * ((height + 1) / 2) * 2;
        return ySize + uvSize;
    }

    public static void savePreview(Bitmap bitmap) {
        saveBitmap(bitmap, "preview.png");
    }

    /**
     * Saves a Bitmap object to disk.
     *
     * @param bitmap   The bitmap to save.
     * @param filename The file name inside the "tensorflow" directory of external storage.
     */
    public static void saveBitmap(final Bitmap bitmap, final String filename) {
        final String root =
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tensorflow";
        LOGGER.i("Saving %dx%d bitmap to %s.", bitmap.getWidth(), bitmap.getHeight(), root);
        final File myDir = new File(root);

        // mkdirs also returns false when the directory already exists, so this log line does not
        // by itself mean the save will fail.
        if (!myDir.mkdirs()) {
            LOGGER.i("Make dir failed");
        }

        final File file = new File(myDir, filename);
        // Any earlier file with the same name is removed before writing.
        if (file.exists()) {
            file.delete();
        }
        try {
            final FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 99, out);
            out.flush();
            out.close();
        } catch (final Exception e) {
            LOGGER.e(e, "Exception!");
        }
    }

    /**
     * Converts YUV420 semi-planar data to ARGB 8888 data using the supplied width and height. The
     * input and output must already be allocated and non-null. For efficiency, no error checking is
     * performed.
     *
     * @param input  The array of YUV 4:2:0 input data.
     * @param width  The width of the input data.
     * @param height The height of the input data.
     * @param output A pre-allocated array for the ARGB 8:8:8:8 output data.
     */
    public static void nv21ToArgb(final byte[] input,
                                  final int width,
                                  final int height,
                                  final int[] output) {
        final int frameSize = width * height;

        // Translate nv21 format YUV data to RGB
        int yp = 0;
        for (int j = 0; j < height; j++) {

            // Two consecutive rows share one row of interleaved V/U samples.
            int pUV = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++) {
                // YUV byte to RGB int
                final int y1 = input[yp] & 0xff;

                // Each V/U pair is read at even pixels and shared with the following odd pixel.
                if ((i & 0x1) == 0) {
                    // V is read before U because NV21 stores each chroma pair in V, U order.
                    v = input[pUV++] & 0xff;
                    u = input[pUV++] & 0xff;
                }

                output[yp] = yuvToArgb(y1, u, v);
                yp++;
            }
        }
    }

    /**
     * Returns an opaque ARGB pixel from 8-bit Y, U and V; alpha is always 0xff.
     */
    public static int yuvToArgb(int y, int u, int v) {
        // Adjust and check YUV values
        y = (y - 16) < 0 ? 0 : (y - 16);
        u -= 128;
        v -= 128;
        // Fixed-point conversion with coefficients scaled by 1024.
        final int y1192 = 1192 * y;
        int r = (y1192 + 1634 * v);
        int g = (y1192 - 400 * u - 833 * v);
        int b = (y1192 + 2066 * u);

        // Clamp to the 18-bit range before shifting down to 8 bits per channel.
        r = r > MAX_CLAMP_VALUE ? MAX_CLAMP_VALUE : (r < 0 ? 0 : r);
        g = g > MAX_CLAMP_VALUE ? MAX_CLAMP_VALUE : (g < 0 ? 0 : g);
        b = b > MAX_CLAMP_VALUE ? MAX_CLAMP_VALUE : (b < 0 ? 0 : b);
        // The clamped values keep 10 fractional bits, so each channel is bits 10..17: y=235,
        // u=v=128 gives 1192*219 = 261048, and 261048 >> 10 = 254 for all three channels.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    /**
     * Reads planes with separate row strides and a chroma pixel stride; output is packed row-major
     * with no padding, width * height entries.
     */
    public static void yuv420ToArgb(final byte[] yData,
                                    final byte[] uData,
                                    final byte[] vData,
                                    final int width,
                                    final int height,
                                    final int yRowStride,
                                    final int uvRowStride,
                                    final int uvPixelStride,
                                    final int[] out)
    {
        int index = 0;
        for (int j = 0; j < height; j++) {
            int pY = yRowStride * j;
            int pUV = uvRowStride * (j >> 1);

            for (int i = 0; i < width; i++) {
                // Pixels i and i+1 on rows j and j+1 share one chroma sample.
                int uvOffset = pUV + (i >> 1) * uvPixelStride;

                out[index++] = yuvToArgb(yData[pY + i] & 0xff,
                        uData[uvOffset] & 0xff,
                        vData[uvOffset] & 0xff);
            }
        }
    }

    /**
     * Builds a matrix mapping the source frame onto the destination, rotating around the source
     * center when rotation is non-zero.
     */
    public static Matrix createTransform(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int rotation,
            final boolean clip) {

        Matrix matrix = new Matrix();

        if (rotation != 0) {
            // Other angles are only logged and still applied.
            if (rotation % 90 != 0) {
                LOGGER.w("Rotation of %d %% 90 != 0", rotation);
            }

            // Mathematically, we're going to be doing this:
            // 1. Translate the image so that the center of the image is at the origin.
            // 2. Rotate by the specified angle.
            // 3. Translate the image back so that the top-left corner is at the origin.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            // Post-operations apply in call order, so the centering translation runs before the
            // rotation.
            matrix.postRotate(rotation);
        }

        // Account for the already applied rotation, if any, and then determine how
        // much scaling is needed for each axis.
        final boolean transpose = (Math.abs(rotation) + 90) % 180 == 0;

        final int inWidth = transpose ? srcHeight : srcWidth;
        // Source 640x480 rotated by 90 gives 480x640, so a 480x640 destination needs no scaling.
        final int inHeight = transpose ? srcWidth : srcHeight;

        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;

            if (clip) {
                // Scale by the larger factor so that dst is filled completely while
                // maintaining the aspect ratio. Some image may fall off the edge.
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                // Scale exactly to fill dst from src.
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        if (rotation != 0) {
            // Moves the rotated, still centered image back so it fills the destination; without
            // rotation no centering was done, so none is undone.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }

    /**
     * Converts a TensorBuffer with RGB values to an ARGB_8888 Bitmap
     *
     * @param tensorBuffer a TensorBuffer with RGB values
     * @param bitmap       the ARGB_8888 Bitmap to be updated
     * @throws UnsupportedOperationException if the given {@link TensorBuffer} is not of type
     *                                       {@link DataType#UINT8}
     * @throws IllegalArgumentException      if the size of the given {@link TensorBuffer} mismatches the
     *                                       Bitmap size, or if the Bitmap is not mutable
     */
    public static void bufferToBitmap(TensorBuffer tensorBuffer, Bitmap bitmap) {
        if (tensorBuffer.getDataType() != DataType.UINT8) {
            throw new UnsupportedOperationException(
                    String.format("Converting TensorBuffer of type %s to ARGB_8888 Bitmap is not supported yet.",
                            tensorBuffer.getDataType()));
        }

        int[] shape = tensorBuffer.getShape();
        // The last three shape entries are taken as height, width and channels; the loop assumes
        // three channels in R, G, B order.
        int tensorHeight = shape[shape.length - 3];
        int tensorWidth = shape[shape.length - 2];

        // Sanity check
        if (bitmap.getWidth() != tensorWidth || bitmap.getHeight() != tensorHeight) {
            throw new IllegalArgumentException(
                    String.format(
                            "Given bitmap has different width or height %s with the expected ones %s.",
                            Arrays.toString(new int[]{bitmap.getWidth(), bitmap.getHeight()}),
                            Arrays.toString(new int[]{tensorWidth, tensorHeight})));
        }

        // Type, size and mutability are all checked before any pixel is written.
        if (!bitmap.isMutable()) {
            throw new IllegalArgumentException("Given bitmap is not mutable");
        }

        int[] intValues = new int[tensorWidth * tensorHeight];
        int[] rgbValues = tensorBuffer.getIntArray();
        for (int iPixel = 0, iRgb = 0; iPixel < intValues.length; ++iPixel) {
            int r = rgbValues[iRgb++];
            int g = rgbValues[iRgb++];
            int b = rgbValues[iRgb++];
            // Color.rgb sets alpha to 255.
            intValues[iPixel] = Color.rgb(r, g, b);
        }
        bitmap.setPixels(intValues, 0, tensorWidth, 0, 0, tensorWidth, tensorHeight);
    }

    /**
     * Converts an ARGB_8888 Bitmap to a RGB value TensorBuffer
     *
     * @param bitmap       the {@link Bitmap} to be converted
     * @param tensorBuffer the {@link TensorBuffer} to be updated
     */
    public static void bitmapToBuffer(Bitmap bitmap, TensorBuffer tensorBuffer) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixel = new int[w * h];
        int[] rgb = new int[3 * pixel.length];

        // Alpha is dropped; each pixel becomes three ints in R, G, B order.
        bitmap.getPixels(pixel, 0, w, 0, 0, w, h);
        int idx = 0;
        for (int i = 0; i < pixel.length; i++) {
            rgb[idx++] = (pixel[i] >> 16) & 0xFF;
            rgb[idx++] = (pixel[i] >> 8) & 0xFF;
            rgb[idx++] = pixel[i] & 0xFF;
        }

        // Shape is {height, width, 3}.
        tensorBuffer.loadArray(rgb, new int[]{h, w, 3});
    }

    /**
     * Writes planar float RGB (all R, then all G, then all B) with absolute puts, so the buffer's
     * position is left unchanged; values stay in 0..255.
     */
    public static void bitmapToFloatBuffer(Bitmap bitmap, FloatBuffer floatBuffer) {
        // Bitmap to int array
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixel = new int[width * height];
        bitmap.getPixels(pixel, 0, width, 0, 0, width, height);

        // Transpose int array to
        // channel format.
        int end = width * height * 2;
        for (int i = 0; i < pixel.length; i++) {
            int rx = pixel[i];
            float r = (rx >> 16) & 0xff;
            float g = (rx >> 8) & 0xff;
            float b = rx & 0xff;
            floatBuffer.put(i, r);
            floatBuffer.put(i + width * height, g);
            floatBuffer.put(i + end, b);
        }
    }

    /**
     * Check buffer capacity.
     *
     * @param buffer FloatBuffer
     * @param start  start point
     * @param height image height
     * @param width  image width
     */
    public static void checkBufferCapacity(final FloatBuffer buffer,
                                           final int start,
                                           final int height,
                                           final int width) {
        // Requires room for three channels after start: 224x224 from 0 needs a capacity of 150528.
        if (start + height * 3 * width > buffer.capacity()) {
            throw new IllegalStateException("Buffer underflow");
        }
    }

    public static void checkTensorSize(int tensorHeight, int tensorWidth) {
        if (tensorWidth <= 0 || tensorHeight <= 0) {
            throw new IllegalArgumentException("tensorHeight and tensorWidth must be positive");
        }
    }

    public static void checkRotation(int rotateCWDegrees) {
        // Only exact multiples in 0..270 pass; negative or 360 values throw.
        if (rotateCWDegrees != 0
                && rotateCWDegrees != 90
                && rotateCWDegrees != 180
                && rotateCWDegrees != 270) {
            throw new IllegalArgumentException("rotateCWDegrees must be one of 0, 90, 180, 270");
        }
    }

    public static void checkNormStdLength(float[] normStdRGB) {
        if (normStdRGB.length != 3) {
            throw new IllegalArgumentException("normStdRGB length must be 3");
        }
    }

    public static void checkNormMeanLength(float[] normMeanRGB) {
        if (normMeanRGB.length != 3) {
            throw new IllegalArgumentException("normMeanRGB length must be 3");
        }
    }
}
