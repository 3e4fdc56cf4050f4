package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Bitmaps that the tests build. */
public class TestImages {
    public static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Fills the rectangle from (left, top) to (right, bottom), exclusive, and returns the bitmap. */
    public static Bitmap withRect(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
        return bitmap;
    }
}
