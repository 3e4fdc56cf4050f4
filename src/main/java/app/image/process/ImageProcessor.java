package app.image.process;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.tensorflow.lite.support.common.Operator;
import org.tensorflow.lite.support.common.SequentialProcessor;
import org.tensorflow.lite.support.common.SupportPreconditions;

/**
 * Sequential processor of ImageOperators that can also map points and rectangles from the
 * processed image back to the original.
 */
public class ImageProcessor<T> extends SequentialProcessor<T> {

    /**
     * Processor Builder to construct an {@link ImageProcessor}.
     */
    public static class ImageProcessorBuilder<T> extends Builder<T> {

        public ImageProcessorBuilder<T> addOperator(ImageOperator<T> op) {
            // Accepting only ImageOperator is what lets inverseTransformPoint cast every stored
            // operator.
            super.add(op);
            return this;
        }

        @Override
        public ImageProcessor<T> build() {
            return new ImageProcessor<>(this);
        }

    }

    /**
     * Maps a {@link PointF} in the image produced by this {@code ImageProcessor} back to the
     * coordinates of the original image, applying each operator's inverse transform in reverse order.
     *
     * @param point               point in the processed frame
     * @param originalImageHeight the height of the original frame before the processing
     * @param originalImageWidth  the width of the original frame before the processing
     */
    public PointF inverseTransformPoint(PointF point, int originalImageHeight, int originalImageWidth) {
        List<Integer> inputImageWidthList = new ArrayList<>();
        List<Integer> inputImageHeightList = new ArrayList<>();
        int currentImageHeight = originalImageHeight;
        int currentImageWidth = originalImageWidth;

        // Precompute image width and height required for each transformation,
        // since now  the transformations are in the reverse order
        // of the ImageOperators stored in the operatorList.
        for (Operator<T> op : super.operatorList) {
            // Each operator's input size is recorded, since its inverse needs the size it was
            // applied to, not the size it produced.
            inputImageWidthList.add(currentImageWidth);
            inputImageHeightList.add(currentImageHeight);
            ImageOperator<T> imageOperator = ((ImageOperator<T>) op);
            // The width call must get the height before this step, not the updated one.
            int previousImageHeight = currentImageHeight;
            currentImageHeight = imageOperator.getOutputHeight(currentImageHeight, currentImageWidth);
            currentImageWidth = imageOperator.getOutputWidth(previousImageHeight, currentImageWidth);
        }

        PointF transformedPoint = point;
        // All three iterators start past the end and move back in step, so operator i is paired
        // with its own recorded input size.
        ListIterator<Operator<T>> operatorIterator = super.operatorList.listIterator(operatorList.size());
        ListIterator<Integer> imageHeightIterator = inputImageHeightList.listIterator(inputImageHeightList.size());
        ListIterator<Integer> imageWidthIterator = inputImageWidthList.listIterator(inputImageWidthList.size());

        while (operatorIterator.hasPrevious()) {
            ImageOperator<T> imageOperator = (ImageOperator<T>) operatorIterator.previous();
            int inputHeight = imageHeightIterator.previous();
            int inputWidth = imageWidthIterator.previous();
            transformedPoint = imageOperator.inverseTransformPoint(transformedPoint, inputHeight, inputWidth);
        }

        return transformedPoint;
    }

    /**
     * Maps a {@link RectF} in the image produced by this {@code ImageProcessor} back to the
     * coordinates of the original image by mapping its two corners.
     *
     * @param rect                rectangle in the processed frame
     * @param originalImageHeight the height of the original frame
     * @param originalImageWidth  the width of the original frame
     */
    public RectF inverseTransformRect(RectF rect, int originalImageHeight, int originalImageWidth) {

        // Top-left point in the origin frame.
        PointF srcTopLeft = new PointF(rect.left, rect.top);
        PointF dstTopLeft = inverseTransformPoint(srcTopLeft, originalImageHeight, originalImageWidth);

        // Bottom-right point in the origin frame.
        PointF srcBottomRight = new PointF(rect.right, rect.bottom);
        PointF dstBottomRight = inverseTransformPoint(srcBottomRight, originalImageHeight, originalImageWidth);

        // An inverse rotation can swap corners, so edges are rebuilt with min and max.
        float left = Math.min(dstTopLeft.x, dstBottomRight.x);
        float right = Math.max(dstTopLeft.x, dstBottomRight.x);
        float top = Math.min(dstTopLeft.y, dstBottomRight.y);
        float bottom = Math.max(dstTopLeft.y, dstBottomRight.y);
        return new RectF(left, top, right, bottom);
    }

    @SuppressWarnings("unchecked")
    public ImageProcessor(ImageProcessorBuilder<T> builder) {
        super(builder);
    }
    /**
     * Replaces the first RotateOp with one rotating by the given degrees.
     *
     * @param rotateCWDegrees the number of rotations desired, in a clockwise direction.
     */
    public void setRotation(int rotateCWDegrees) {
        setRotationAt(rotateCWDegrees, 0);
    }

    /**
     * Replaces the {@code occurrence}-th RotateOp with one rotating by the given degrees.
     *
     * @param rotateCWDegrees the number of rotations desired, in a clockwise direction.
     * @param occurrence      the zero-based index of decided occurrence
     */
    public synchronized void setRotationAt(int rotateCWDegrees, int occurrence) {
        // Throws IllegalStateException if no RotateOp was added.
        SupportPreconditions.checkState(
                operatorIndex.containsKey(RotateOp.class.getName()),
                "The Rot90Op has not been added to the ImageProcessor.");
        List<Integer> indexList = operatorIndex.get(RotateOp.class.getName());
        // occurrence must be in 0 to the number of RotateOps minus 1, counted in insertion order.
        SupportPreconditions.checkElementIndex(occurrence, indexList.size(), "occurrence");
        int index = indexList.get(occurrence);
        RotateOp r90Op = new RotateOp(rotateCWDegrees);
        // Replacement keeps the slot, so the recorded operator indexes stay valid.
        operatorList.set(index, r90Op);
    }
}
