/*
 * Fits an image to a fixed target size by centering it. On each axis a larger source is cropped
 * equally from both sides, and a smaller one is drawn centered with transparent padding. The
 * result is drawn into one reusable target-size bitmap and loaded back into the same TensorData.
 * inverseTransformPoint maps output points back to input coordinates by adding the same
 * half-difference offsets.
 */
package app.image.process;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.inference.tensor.TensorData;

import org.raltano.nglite.exception.NGLiteException;

/**
 * 中心裁剪操作，按目标尺寸中心裁剪图片
 * 坐标变换：center_crop_point = crop_point + ((param_in - param_out) / 2 => padding)
 */
public class CenterCropOp<T extends TensorData> implements ImageOperator<T> {
    public final int height;
    public final int width;
    /**
     * Allocated once in the constructor and redrawn by every apply call, so concurrent calls on
     * one instance would draw into the same bitmap.
     */
    public final Bitmap buffer;

    public CenterCropOp(int height, int width) {
        this.height = height;
        this.width = width;
        this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @NonNull
    @Override
    public T apply(@NonNull T data) {
        Bitmap bitmap = data.getBitmap();
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int targetWidth = width;
        int targetHeight = height;

        // 计算裁剪区域
        int srcX, srcY, srcRight, srcBottom;
        int destX, destY, destRight, destBottom;

        // Each axis is handled on its own, so one can be padded while the other is cropped. For
        // example, a 640x480 input cropped to 224x224 takes source x 208..432 and y 128..352,
        // while a 100-wide input is drawn at x 62..162.
        if (targetWidth > originalWidth) {
            // 原图宽度小于目标宽度，需要填充
            srcX = 0;
            srcRight = originalWidth;
            destX = (targetWidth - originalWidth) / 2;
            destRight = destX + originalWidth;
        } else {
            // 原图宽度大于目标宽度，需要裁剪
            destX = 0;
            destRight = targetWidth;
            srcX = (originalWidth - targetWidth) / 2;
            srcRight = srcX + targetWidth;
        }

        if (targetHeight > originalHeight) {
            // 原图高度小于目标高度，需要填充
            srcY = 0;
            srcBottom = originalHeight;
            destY = (targetHeight - originalHeight) / 2;
            destBottom = destY + originalHeight;
        } else {
            // 原图高度大于目标高度，需要裁剪
            destY = 0;
            destBottom = targetHeight;
            srcY = (originalHeight - targetHeight) / 2;
            srcBottom = srcY + targetHeight;
        }

        // 执行中心裁剪
        Rect src = new Rect(srcX, srcY, srcRight, srcBottom);
        Rect dst = new Rect(destX, destY, destRight, destBottom);
        // The buffer is shared by every call, so the padding is cleared of the previous frame.
        buffer.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(buffer);
        canvas.drawBitmap(bitmap, src, dst, null);

        // 更新张量数据
        try {
            data.loadBitmap(buffer);
        } catch (NGLiteException e) {
            // Loading failures are rethrown unchecked, keeping the original exception as cause.
            throw new UnsupportedOperationException(e.message, e);
        }
        return data;
    }

    /**
     * Integer halving matches apply: for 640x480 to 224x224, output point (10, 10) maps back to
     * (218, 138). The offset is negative when the input is smaller.
     */
    public static PointF offsetCenter(PointF point, int h1, int w1, int h2, int w2) {
        return new PointF(
                point.x + (w2 - w1) / 2, point.y + (h2 - h1) / 2);
    }

    @Override
    public int getOutputHeight(int inputHeight, int inputWidth) {
        // Ignores the input size, since apply always produces exactly the target size.
        return height;
    }

    @Override
    public int getOutputWidth(int inputHeight, int inputWidth) {
        return width;
    }

    @Override
    public PointF inverseTransformPoint(PointF point, int inputHeight, int inputWidth) {
        return offsetCenter(point, this.height, this.width, inputHeight, inputWidth);
    }
}
