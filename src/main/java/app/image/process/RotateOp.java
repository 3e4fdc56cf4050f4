package app.image.process;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import app.inference.tensor.TensorData;

import org.raltano.nglite.exception.NGLiteException;

public class RotateOp<T extends TensorData> implements ImageOperator<T> {

    public final int quarterTurns;

    /**
     * Creates a RotateOp with 90 degrees for each turn.
     *
     * @param quarterTurns The times of rotation. Positive numbers rotate counter-clockwise.
     */
    public RotateOp(int quarterTurns) {
        // Java keeps the sign of the remainder, so the result lies in -3..3; 5 becomes 1 and -1
        // stays -1.
        quarterTurns %= 4;
        this.quarterTurns = quarterTurns;
    }

    public RotateOp() {
        this(1);
    }

    /**
     * Rotates a point in an image.
     *
     * <p>Rotates a point counter-clockwise by multiples of 90 degrees in an image of given size.
     *
     * @param point The point to rotate.
     * @param h The height of given image.
     * @param w The width of given image.
     * @param turn The times to turn the point counter-clockwise by 90 degrees.
     * @return The point being rotated.
     */
    public static PointF rotatePoint(PointF point, int h, int w, int turn) {
        if (turn == 0) {
            return point;
        } else if (turn == 1) {
            // A quarter turn counter-clockwise sends (x, y) to (y, w - x); with w = 100, (10, 20)
            // becomes (20, 90).
            return new PointF(point.y, w - point.x);
        } else if (turn == 2) {
            return new PointF(w - point.x, h - point.y);
        } else {
            return new PointF(h - point.y, point.x);
        }
    }

    @Override
    @NonNull
    public T apply(@NonNull T data) {
        Bitmap bitmap = data.getBitmap();


        // With no turns, the bitmap is not reloaded into the data.
        if (quarterTurns == 0) {
            return data;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postTranslate(width * 0.5f, height * 0.5f);
        // Android treats positive angles as clockwise, so the angle is negated to turn
        // counter-clockwise.
        matrix.postRotate(-90 * quarterTurns);
        matrix.postTranslate(
                (quarterTurns % 2 == 0 ? width : height) * 0.5f,
                (quarterTurns % 2 == 0 ? height : width) * 0.5f);

        // Apply the transformation matrix to the input Bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        try {
            data.loadBitmap(rotatedBitmap);
        } catch (NGLiteException e) {
            throw new UnsupportedOperationException(e.message, e);
        }
        return data;
    }

    @Override
    public int getOutputHeight(int inputHeight, int inputWidth) {
        return quarterTurns % 2 == 0 ? inputHeight : inputWidth;
    }

    @Override
    public int getOutputWidth(int inputHeight, int inputWidth) {
        return quarterTurns % 2 == 0 ? inputWidth : inputHeight;
    }

    @Override
    public PointF inverseTransformPoint(PointF point, int inputHeight, int inputWidth) {
        // The inverse turn count undoes the forward rotation, e.g. 1 becomes 3. The point lives in
        // the rotated image, so output dimensions are passed.
        int invQuarterTurns = (4 - quarterTurns) % 4;
        return rotatePoint(point, getOutputHeight(inputHeight, inputWidth),
                getOutputWidth(inputHeight, inputWidth), invQuarterTurns);
    }

}
