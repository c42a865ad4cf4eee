package de.dorrovia.dailypower.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Cuts bitmaps into circles, e.g. for the verse image in notifications and the widget.
 */
public final class CircledBitmap {

    private CircledBitmap() {
    }

    /**
     * Returns a new square bitmap with the largest circle that fits into the given one, taken
     * from its center. The corners outside the circle are transparent. The given bitmap stays
     * untouched.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // Only the pixels drawn onto the circle are kept.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, -left, -top, paint);

        return output;
    }
}
