/*
 * Draws a small slanted gift-combo gauge: a white-stroked parallelogram 13 units wide and 22 tall,
 * a gray inset fill, and a gradient fill that rises from the bottom as progress goes from 0 to 1.
 * init computes every size from one density-scaled unit and builds the paints once. onDraw
 * rebuilds all three paths on each frame from the current progress, and setProgress clamps the
 * value and triggers a redraw.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import me.obvenia.peiwo.R;
import app.util.UiUtils;

public class GiftNumberProgressView extends View {

    public Path outlinePath, progressPath, backgroundPath;
    public Paint strokePaint, progressPaint, backgroundPaint;
    public float strokeWidth;
    public float unit, shapeWidth, shapeHeight, progress;
    public float halfStroke;

    public GiftNumberProgressView(Context context) {
        this(context, null);
    }

    public GiftNumberProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftNumberProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        // size of one drawing unit
        unit = UiUtils.dpToPx(getContext(), 20.0F) / 20;
        strokeWidth = unit;
        halfStroke = strokeWidth / 2;
        shapeWidth = unit * 13;
        shapeHeight = unit * 22;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.GRAY);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        int startColor = getContext().getResources().getColor(R.color.gift_combo_progress_start);
        int endColor = getContext().getResources().getColor(R.color.gift_combo_progress_end);
        // The gradient runs vertically over the full shape height, with endColor at the top (y =
        // 0) and startColor at the bottom; CLAMP holds the edge colors outside that span.
        Shader innerShader = new LinearGradient(shapeWidth / 2, 0, shapeWidth / 2, shapeHeight, new int[]{endColor, startColor}, null, Shader.TileMode.CLAMP);
        progressPaint.setShader(innerShader);
        outlinePath = new Path();
        progressPath = new Path();
        backgroundPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin by half the stroke so that the outline's left and top strokes are not
        // clipped at the view edge.
        canvas.translate(halfStroke, halfStroke);
        outlinePath.reset();
        backgroundPath.reset();
        progressPath.reset();
        // slanted outline
        outlinePath.moveTo(0, shapeHeight);
        // The bottom edge spans 0..7 units and the top edge spans 8..13 units, so both sides lean
        // right.
        outlinePath.lineTo(unit * 7, shapeHeight);
        outlinePath.lineTo(shapeWidth, 0);
        outlinePath.lineTo(unit * 8, 0);
        outlinePath.close();
        canvas.drawPath(outlinePath, strokePaint);

        // gray background inside the outline
        backgroundPath.moveTo(halfStroke, shapeHeight - halfStroke);
        // Each vertex is pulled in by half a stroke so the gray fill sits inside the white outline
        // stroke.
        backgroundPath.lineTo(unit * 7 - halfStroke, shapeHeight - halfStroke);
        backgroundPath.lineTo(unit * 13 - halfStroke, halfStroke);
        backgroundPath.lineTo(unit * 8 + halfStroke, halfStroke);
        backgroundPath.close();
        canvas.drawPath(backgroundPath, backgroundPaint);

        // gradient fill rising from the bottom by the current progress
        progressPath.moveTo(halfStroke / 2, shapeHeight - halfStroke / 2);
        progressPath.lineTo(unit * 7 - halfStroke / 2, shapeHeight - halfStroke / 2);
        // The top edge slides up both slanted sides. At p = 0 it sits on the bottom edge, so the
        // fill is empty, and at p = 1 it reaches y = halfStroke/2. With unit 2 and p = 0.5, y = 43
        // * 0.5 + 0.5 = 22, right x = 13.5 + 6 = 19.5 and left x = 8.5.
        progressPath.lineTo(unit * 7 - halfStroke / 2 + unit * 6 * progress, (shapeHeight - halfStroke) * (1 - progress) + halfStroke / 2);
        progressPath.lineTo(unit * 8 * progress + halfStroke / 2, (shapeHeight - halfStroke) * (1 - progress) + halfStroke / 2);
        progressPath.close();
        canvas.drawPath(progressPath, progressPaint);
    }

    public void setProgress(float progress) {
        // Clamps to [0, 1] so the fill never extends outside the outline.
        this.progress = progress < 0 ? 0 : progress >= 1 ? 1 : progress;
        invalidate();
    }

}
