/*
 * Stand-in for the PyTorch Mobile runtime, whose Module runs through a native library that a JVM
 * cannot load. A model is a text file holding K, the number of outputs. forward cuts the input
 * tensor's float data into K equal consecutive slices and returns a float tensor [1, K] of their
 * means (for channels-first image data and K = 3, the mean of each colour).
 */
package org.pytorch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Module {
    private final int outputs;

    private Module(int outputs) {
        this.outputs = outputs;
    }

    public static Module load(String modelPath) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(modelPath)), StandardCharsets.UTF_8);
            return new Module(Integer.parseInt(text.trim()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the model " + modelPath, e);
        }
    }

    public IValue forward(IValue... inputs) {
        float[] data = inputs[0].toTensor().getDataAsFloatArray();
        int slice = data.length / outputs;
        float[] means = new float[outputs];
        for (int k = 0; k < outputs; k++) {
            double sum = 0;
            for (int i = k * slice; i < (k + 1) * slice; i++) {
                sum += data[i];
            }
            means[k] = (float) (sum / slice);
        }
        return IValue.from(Tensor.fromBlob(means, new long[]{1, outputs}));
    }
}
