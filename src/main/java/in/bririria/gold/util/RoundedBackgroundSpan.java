/*
 * A text span that draws its characters in one color over a rounded rectangle of another color.
 * The rectangle is as wide as the measured text and spans the line's full height from top to
 * bottom.
 */
package in.bririria.gold.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private int colorBackground;
    private int colorText;
    private int roundedCornerRadius;

    RoundedBackgroundSpan(int colorBackground, int colorText, int roundedCornerRadius) {
        this.colorBackground = colorBackground;
        this.colorText = colorText;
        this.roundedCornerRadius = roundedCornerRadius;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), bottom);
        paint.setColor(colorBackground);
        // The paint's color is changed here and is left as colorText after drawing.
        canvas.drawRoundRect(rect, roundedCornerRadius, roundedCornerRadius, paint);
        paint.setColor(colorText);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(measureText(paint, text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
