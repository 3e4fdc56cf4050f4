package org.raltano.nglite.func;

import android.graphics.RectF;

/**
 * One result: a label with its confidence and, for a detection, its box in input pixels. The
 * classifiers leave location null.
 */
public class Recognition {
    public final String id;
    public final String title;
    public final Float confidence;
    public final RectF location;

    public Recognition(String id, String title, Float confidence, RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }

    public Float getConfidence() {
        return confidence;
    }
}
