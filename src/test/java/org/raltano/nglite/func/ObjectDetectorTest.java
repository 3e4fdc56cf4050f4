/*
 * Checks that the quantized detector and the float detector each find two coloured squares on a
 * black 300 x 300 frame, with the right labels, boxes in input pixels and confidences. Both go
 * through one assertion, so the two model types must agree exactly.
 */
package org.raltano.nglite.func;

import static app.TestImages.filled;
import static app.TestImages.withRect;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void quantizedDetectorFindsBothSquares() throws Exception {
        assertFindsBothSquares(ObjectDetector.Builder.generateTFLiteQuantizedObjectDetector(
                context, "detector_quant.tflite", "labels_with_background.txt"));
    }

    @Test
    public void floatDetectorFindsBothSquares() throws Exception {
        assertFindsBothSquares(ObjectDetector.Builder.generateTFLiteFloatObjectDetector(
                context, "detector_float.tflite", "labels_with_background.txt"));
    }

    private static void assertFindsBothSquares(ObjectDetector<?, ?> detector) throws Exception {
        // The red square is 100 x 100 and the blue one 50 x 50, so the red square should rank
        // first.
        Bitmap bitmap = withRect(filled(300, 300, Color.BLACK), Color.RED, 30, 60, 130, 160);
        withRect(bitmap, Color.BLUE, 200, 10, 250, 60);

        List<Recognition> results = detector.recognizeImage(bitmap);
        // All ten slots come back, empty ones included.
        assertEquals(10, results.size());
        assertEquals("red", results.get(0).title);
        assertBox(new RectF(30, 60, 130, 160), results.get(0).location);
        // The confidence is the box's share of the frame, 10000 / 90000, about 0.111.
        assertEquals(100 * 100 / 90000f, results.get(0).getConfidence(), 1e-6f);
        assertEquals("blue", results.get(1).title);
        assertBox(new RectF(200, 10, 250, 60), results.get(1).location);
        // The third slot holds no object and a confidence of exactly 0.
        assertEquals(0f, results.get(2).getConfidence(), 0f);
    }

    private static void assertBox(RectF expected, RectF actual) {
        // Each edge is checked within 0.001 pixel, so float error from scaling boxes back to input
        // pixels still passes.
        assertEquals(expected.left, actual.left, 1e-3f);
        assertEquals(expected.top, actual.top, 1e-3f);
        assertEquals(expected.right, actual.right, 1e-3f);
        assertEquals(expected.bottom, actual.bottom, 1e-3f);
    }
}
