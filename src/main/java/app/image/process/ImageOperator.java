package app.image.process;

import android.graphics.PointF;

import org.tensorflow.lite.support.common.Operator;

/**
 * An operator that also reports its output size and maps points back to its input, which lets
 * ImageProcessor undo a whole chain. Note the size methods take height first, then width.
 */
public interface ImageOperator<T> extends Operator<T> {
    /**
     * Applies the transformation of the operator to the given input.
     */
    T apply(T images);

    /**
     * Returns the height of the image after transformation by the operator, given the original
     * image's height and width.
     *
     * @param imageHeight the height of the original image to be transformed by the operator
     * @param imageWidth  the width of the original image to be transformed by the operator
     * @return the height of the output image given an original input image's {@code imageHeight} and
     * {@code imageWidth}
     */
    int getOutputHeight(int imageHeight, int imageWidth);

    /**
     * Returns the width of the image after transformation by the operator, given the original image's
     * height and width.
     *
     * @param imageHeight the height of the original image to be transformed by the operator
     * @param imageWidth  the width of the original image to be transformed by the operator
     * @return the width of the output image given an original input image's height and width
     */
    int getOutputWidth(int imageHeight, int imageWidth);

    /**
     * Maps a point in the operator's output image back to the coordinates of its input image.
     *
     * @param point the point to be transformed
     * @param inputImageHeight the height of the operator's input image
     * @param inputImageWidth the width of the operator's input image
     * @return a new {@link PointF} with the matching location in the input image
     */
    PointF inverseTransformPoint(
            final PointF point, final int inputImageHeight, final int inputImageWidth);
}
