/*
 * A text view that can outline its text. When a stroke width is set, onDraw first paints the text
 * with a stroke-style copy of the text paint in strokeColor, centered horizontally on one
 * baseline, and the normal fill then draws on top. It also imitates letter spacing by placing a
 * non-breaking space between the characters of sourceText and narrowing each space with a
 * ScaleXSpan. A typeface loaded from the app's assets is created once and kept in a static field.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import me.obvenia.peiwo.R;

public class StrokeTextView extends AppCompatTextView {

    public static Typeface fontTypeface;
    /**
     * The typeface is cached after the first call; later calls ignore the context argument.
     */
    public static Typeface getFontTypeface(Context context) {
        if (fontTypeface == null)
            fontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro_SemiboldIt.ttf");
        return fontTypeface;
    }

    public int strokeColor;
    public int strokeWidth;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.StrokeTextView, defStyleAttr, 0
        );
        // Both values default to 0, and a stroke width of 0 turns the outline off.
        if (a != null) {
            strokeColor = a.getColor(R.styleable.StrokeTextView_border_color_tv, 0);
            strokeWidth = a.getDimensionPixelSize(R.styleable.StrokeTextView_border_width_tv, 0);
            a.recycle();
        }
    }
    public TextPaint strokePaint;

    @Override
    public void onDraw(Canvas canvas) {
        // The stroke is drawn first, so the fill covers its inner half. The whole text is measured
        // as one line and drawn at getBaseline.
        if (strokeWidth > 0) {
            if (strokePaint == null) {
                strokePaint = new TextPaint();
            }
            TextPaint paint = getPaint();
            strokePaint.setTextSize(paint.getTextSize());
            // Size, flags, typeface and alpha are copied so the outline glyphs line up with the
            // fill.
            strokePaint.setFlags(paint.getFlags());
            strokePaint.setTypeface(paint.getTypeface());
            strokePaint.setAlpha(paint.getAlpha());
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            String text = getText().toString();
            canvas.drawText(text, (getWidth() - strokePaint.measureText(text)) / 2 , getBaseline(), strokePaint);
        }
        super.onDraw(canvas);
    }

    public float letterSpacing = 0;
    public CharSequence sourceText = "";


    public float getSpacing() {
        return letterSpacing;
    }

    /**
     * Each change rebuilds the displayed text from sourceText.
     */
    public void setSpacing(float spacing) {
        this.letterSpacing = spacing;
        applyLetterSpacing();
    }

    public final void applyLetterSpacing() {
        if (sourceText == null) return;
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sourceText.length(); i++) {
            builder.append(sourceText.charAt(i));
            if (i + 1 < sourceText.length()) {
                builder.append("\u00A0");
            }
        }
        final SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, TextView.BufferType.SPANNABLE);
        invalidate();
    }
}
