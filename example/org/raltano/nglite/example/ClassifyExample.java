/*
 * The README's example: classifies the PNG file named by -Dpng with the test classifier model
 * (src/test/assets), under Robolectric and the stand-in TensorFlow Lite runtime in stubs/, and
 * prints each result's title and confidence. It is not part of the default test run.
 */
package org.raltano.nglite.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltano.nglite.func.ImageClassifier;
import org.raltano.nglite.func.Recognition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassifyExample {
    @Test
    public void classify() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = BitmapFactory.decodeFile(System.getProperty("png"));
        ImageClassifier<?, ?> classifier = ImageClassifier.Builder.generateTFLiteImageClassifier(
                context, "classifier.tflite", "labels.txt", false);
        for (Recognition result : classifier.recognizeImage(bitmap, 0)) {
            System.out.printf("%s %.3f%n", result.title, result.getConfidence());
        }
    }
}
