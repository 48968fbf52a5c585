package shared.core.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Bitmaps and number text for the report screens.
 */
public class GraphicsUtils {
    public static final int AIMER_SIZE = 96;

    /**
     * A coordinate with five decimals (about one metre), for example "52.51628".
     */
    public static String formatCoordinate(double value) {
        // Locale.US keeps the decimal point a point on devices whose locale writes a comma.
        return String.format(Locale.US, "%.5f", value);
    }

    /**
     * The cross hair drawn over the map centre: a red circle with four lines towards the
     * centre.
     */
    public static Bitmap getAimerBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(AIMER_SIZE, AIMER_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        float c = AIMER_SIZE / 2f;
        // Radius 44 (48 - 4) keeps the 4 px stroke, which is centred on the circle, inside the 96
        // px bitmap.
        float r = AIMER_SIZE / 2f - 4;
        canvas.drawCircle(c, c, r, paint);
        // Lines stop 12 px from the centre, leaving the aimed point itself free.
        float gap = AIMER_SIZE / 8f;
        canvas.drawLine(c, 0, c, c - gap, paint);
        canvas.drawLine(c, c + gap, c, AIMER_SIZE, paint);
        canvas.drawLine(0, c, c - gap, c, paint);
        canvas.drawLine(c + gap, c, AIMER_SIZE, c, paint);
        return bitmap;
    }

    /**
     * Draws the drawable into a new bitmap of the given size.
     */
    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        // At least 1 px per side, since createBitmap throws on a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds fill the whole bitmap, so the drawable is scaled to the size asked for.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
