/*
 * Stand-in for the TensorFlow Lite runtime, whose Interpreter runs through Android native libraries
 * that a JVM cannot load. A model is a text file, one line a tensor: "input FLOAT32 1 224 224 3" or
 * "output FLOAT32 1 3", its type, then its shape. run gives output element k of N the mean of the
 * input elements whose flat index is k modulo N (for an image and N = 3, the mean of each colour).
 * runForMultipleInputsOutputs detects, for each colour channel that is strictly the largest in some
 * pixels, the box around those pixels, scored by their share of the image.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private final List<Tensor> inputs = new ArrayList<>();
    private final List<Tensor> outputs = new ArrayList<>();

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer text = model.duplicate();
        text.rewind();
        byte[] bytes = new byte[text.remaining()];
        text.get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            int[] shape = new int[words.length - 2];
            for (int i = 0; i < shape.length; i++) {
                shape[i] = Integer.parseInt(words[i + 2]);
            }
            Tensor tensor = new Tensor(DataType.valueOf(words[1]), shape);
            (words[0].equals("input") ? inputs : outputs).add(tensor);
        }
    }

    /** Delegates only speed a model up on a device, so this runtime runs every model itself. */
    public static class Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }

    public Tensor getInputTensor(int index) {
        return inputs.get(index);
    }

    public Tensor getOutputTensor(int index) {
        return outputs.get(index);
    }

    public void run(Object input, Object output) {
        float[] values = readInput((ByteBuffer) input);
        int n = outputs.get(0).numElements();
        double[] sums = new double[n];
        int[] counts = new int[n];
        for (int i = 0; i < values.length; i++) {
            sums[i % n] += values[i];
            counts[i % n]++;
        }
        ByteBuffer out = (ByteBuffer) output;
        for (int k = 0; k < n; k++) {
            out.putFloat(k * 4, (float) (sums[k] / counts[k]));
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[] values = readInput((ByteBuffer) inputs[0]);
        int[] shape = this.inputs.get(0).shape();
        int height = shape[1];
        int width = shape[2];
        int[] counts = new int[3];
        int[][] bounds = new int[3][];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 3;
                for (int c = 0; c < 3; c++) {
                    if (values[p + c] > values[p + (c + 1) % 3] && values[p + c] > values[p + (c + 2) % 3]) {
                        if (bounds[c] == null) {
                            bounds[c] = new int[]{y, x, y, x};
                        }
                        int[] b = bounds[c];
                        b[0] = Math.min(b[0], y);
                        b[1] = Math.min(b[1], x);
                        b[2] = Math.max(b[2], y);
                        b[3] = Math.max(b[3], x);
                        counts[c]++;
                    }
                }
            }
        }
        float[][] boxes = ((float[][][]) outputs.get(0))[0];
        float[] classes = ((float[][]) outputs.get(1))[0];
        float[] scores = ((float[][]) outputs.get(2))[0];
        for (float[] box : boxes) {
            Arrays.fill(box, 0);
        }
        Arrays.fill(classes, 0);
        Arrays.fill(scores, 0);
        int found = 0;
        for (int c : channelsByCount(counts)) {
            if (counts[c] > 0 && found < scores.length) {
                int[] b = bounds[c];
                boxes[found][0] = (float) b[0] / height;
                boxes[found][1] = (float) b[1] / width;
                boxes[found][2] = (float) (b[2] + 1) / height;
                boxes[found][3] = (float) (b[3] + 1) / width;
                classes[found] = c;
                scores[found] = (float) counts[c] / (height * width);
                found++;
            }
        }
        ((float[]) outputs.get(3))[0] = found;
    }

    public void close() {
    }

    private static List<Integer> channelsByCount(int[] counts) {
        List<Integer> channels = new ArrayList<>(Arrays.asList(0, 1, 2));
        channels.sort((a, b) -> Integer.compare(counts[b], counts[a]));
        return channels;
    }

    /** Reads the first input tensor's elements from the start of the buffer, in its type. */
    private float[] readInput(ByteBuffer buffer) {
        Tensor input = inputs.get(0);
        float[] values = new float[input.numElements()];
        for (int i = 0; i < values.length; i++) {
            values[i] = input.dataType() == DataType.UINT8
                    ? buffer.get(i) & 0xFF
                    : buffer.getFloat(i * 4);
        }
        return values;
    }
}
