package app;

import android.graphics.Bitmap;

/** Bitmaps that the tests build. */
public class TestImages {
    public static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
