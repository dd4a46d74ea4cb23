package media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import quavarel.Advice;

/**
 * Draws the advice icon of the navigation notification from the advice itself: a dot for the
 * destination, a ring with the exit number for a roundabout, else an arrow along the entry
 * course (degrees, clockwise from up).
 */
public class NotificationIconRenderer {

    public static Bitmap render(Advice advice, String color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(color));
        float cx = width / 2f, cy = height / 2f, r = Math.min(width, height) / 2f;
        if (advice.isDestination) {
            canvas.drawCircle(cx, cy, r / 2, paint);
        } else if (advice.roundaboutExit > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 5);
            canvas.drawCircle(cx, cy, r * 0.7f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(r * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(advice.roundaboutExit), cx, cy + r * 0.3f, paint);
        } else {
            canvas.rotate(advice.entryCourse, cx, cy);
            Path arrow = new Path();
            arrow.moveTo(cx, cy - r * 0.9f);
            arrow.lineTo(cx + r * 0.6f, cy - r * 0.2f);
            arrow.lineTo(cx + r * 0.2f, cy - r * 0.2f);
            arrow.lineTo(cx + r * 0.2f, cy + r * 0.9f);
            arrow.lineTo(cx - r * 0.2f, cy + r * 0.9f);
            arrow.lineTo(cx - r * 0.2f, cy - r * 0.2f);
            arrow.lineTo(cx - r * 0.6f, cy - r * 0.2f);
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
        return bitmap;
    }
}
