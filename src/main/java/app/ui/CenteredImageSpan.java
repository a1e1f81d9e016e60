/*
 * Image span that centres its drawable on the middle of the font box instead of resting it on the
 * baseline. getSize enlarges the line metrics so a drawable taller than the font still fits, and
 * draw shifts the canvas so the drawable's middle lands on the font's middle.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

/**
 * 中央图片(竖直方向居中，水平方向仍向左靠齐)
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable d) {
        super(d);
    }

    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline; with ascent -30, descent 10 and a 20-high drawable this translates to
        // y+10-20-10 = y-20, so the image spans y-20 to y and its centre y-10 matches the font box
        // centre.
        canvas.translate(x, y + fm.descent - (fm.descent - fm.ascent) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2);

        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        // fm is null when only the width is asked for, and then the metrics are left alone.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // Centre of the font box relative to the baseline; ascent -30 and descent 10 give -10,
            // so a 40-high drawable sets ascent to -30 and bottom to 10.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        // The advance width is the bounds' right edge, so any left offset in the bounds adds to
        // the space taken.
        return rect.right;
    }
}
