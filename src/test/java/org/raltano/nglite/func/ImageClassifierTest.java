/*
 * Checks the image classifiers end to end on solid-colour frames. Each of the three builders must
 * rank the frame's strongest channel first, with the confidence that the model's channel mean
 * gives after that builder's normalization. Each also keeps three labels after dropping a leading
 * one where the label file has it. The static top-K helper must order scores and stop at the
 * number available.
 */
package org.raltano.nglite.func;

import static app.TestImages.filled;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tfLiteClassifierRanksTheDominantColourFirst() throws Exception {
        // labels.txt lists red, green and blue, one label per output score.
        ImageClassifier<?, ?> classifier = ImageClassifier.Builder.generateTFLiteImageClassifier(
                context, "classifier.tflite", "labels.txt", false);

        List<Recognition> results = classifier.recognizeImage(filled(320, 240, Color.rgb(40, 200, 60)), 0);
        // All three labels come back, best first.
        assertEquals(3, results.size());
        assertEquals("green", results.get(0).title);
        // The mean of the green channel after (v - 127.5) / 127.5.
        assertEquals((200 - 127.5f) / 127.5f, results.get(0).getConfidence(), 1e-4f);

        // A solid frame turned by 90 stays solid, so the ranking must hold when a rotation is
        // given.
        results = classifier.recognizeImage(filled(320, 240, Color.rgb(220, 30, 60)), 90);
        assertEquals("red", results.get(0).title);
    }

    @Test
    public void ptMobileClassifierByTensorRanksTheDominantColourFirst() throws Exception {
        ImageClassifier<?, ?> classifier = ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
                context, "classifier.ptl", "labels_with_background.txt", false);
        // A second classifier from the same assets shows that dropping the first label is done for
        // each classifier, not once in shared state.
        ImageClassifier<?, ?> second = ImageClassifier.Builder.generatePTMobileImageClassifierByTensor(
                context, "classifier.ptl", "labels_with_background.txt", false);

        List<Recognition> results = classifier.recognizeImage(filled(320, 240, Color.rgb(30, 60, 210)), 0);
        assertEquals(3, results.size());
        assertEquals("blue", results.get(0).title);
        // The mean of the blue channel after torchvision's normalization.
        assertEquals((210 / 255f - 0.406f) / 0.225f, results.get(0).getConfidence(), 1e-4f);
        // Each classifier drops its own first label.
        assertEquals("red", second.recognizeImage(filled(320, 240, Color.rgb(220, 30, 60)), 0).get(0).title);
    }

    @Test
    public void ptMobileClassifierByTensorBufferDropsTheFirstLabelOnceAndTakesAnotherSize() throws Exception {
        ImageClassifier<?, ?> classifier = ImageClassifier.Builder.generatePTMobileImageClassifierByTensorBuffer(
                context, "classifier.ptl", "labels_with_background.txt", false);

        // labels_with_background.txt has a leading entry that is dropped, which leaves three
        // labels for the three scores.
        assertEquals("red", classifier.recognizeImage(filled(320, 240, Color.rgb(220, 30, 60)), 0).get(0).title);
        // A square frame of another size must run on the same classifier, and the label list must
        // not shrink again.
        assertEquals("green", classifier.recognizeImage(filled(300, 300, Color.rgb(40, 200, 60)), 0).get(0).title);
        assertEquals(3, classifier.labels.size());
    }

    @Test
    public void topKKeepsTheHighestInOrderAndNoMoreThanThereAre() {
        Map<String, Float> scores = new LinkedHashMap<>();
        scores.put("a", 0.1f);
        scores.put("b", 0.7f);
        scores.put("c", 0.2f);
        scores.put("d", 0.5f);

        // The three highest are kept in descending order, b 0.7, d 0.5 and c 0.2, and a 0.1 is
        // dropped.
        List<Recognition> top = ImageClassifier.getTopKProbability(scores, 3);
        assertEquals(3, top.size());
        assertEquals("b", top.get(0).title);
        assertEquals("d", top.get(1).title);
        assertEquals("c", top.get(2).title);
        // Asking for five of four scores returns all four, with no padding.
        assertEquals(4, ObjectDetector.getTopKProbability(scores, 5).size());
    }
}
