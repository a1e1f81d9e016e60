/*
 * Square particle view. It measures itself to the smaller of its two resolved sides. On the rain
 * thread it fills a list with twenty Particle objects built from dp-based range and offset values,
 * then moves them each tick. Each frame paints the particles, a faint ring inset by half the
 * offset and a white dot on the top of that ring.
 */
package me.zennerel.call.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.util.UiUtils;
import ui.particle.Particle;

import java.util.ArrayList;

public class CircleRainView extends BaseRainView {

    public ArrayList<Particle> particles = new ArrayList<>();

    public Paint ringPaint;
    public Paint dotPaint;

    public int measuredSize;
    public Context context;

    /**
     * Update and draw skip all particles until the list holds exactly this many, so nothing moves
     * or paints while createParticles is still filling it.
     */
    public int particleCount = 20;
    public int particleRange;
    public int particleOffset;

    public int dotRadius;
    public int ringStrokeWidth;
    public int defaultSize;

    public CircleRainView(Context context) {
        this(context, null);

    }

    public CircleRainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleRainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
        this.context = context;
    }

    /**
     * Sizes are given in dp and converted to pixels, so the ring, dot and particle spread scale
     * with screen density.
     */
    public final void initPaints(Context context) {
        dotRadius = UiUtils.dpToPx(context, 8.0F);
        ringStrokeWidth = UiUtils.dpToPx(context, 1.0F);
        defaultSize = UiUtils.dpToPx(context, 200.0F);
        particleRange = UiUtils.dpToPx(context, 100.0F);
        particleOffset = UiUtils.dpToPx(context, 36.0F);


        ringPaint = new Paint();
        ringPaint.setColor(Color.parseColor("#33FFFFFF"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        ringPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);


    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = resolveDimension(defaultSize, widthMeasureSpec);
        int measuredHeight = resolveDimension(defaultSize, heightMeasureSpec);
        // Taking the smaller side keeps the view square. With a 600 px default, width EXACTLY 300
        // and height AT_MOST 500, the sides resolve to 300 and 500, and the view becomes 300 by
        // 300.
        int size = Math.min(measuredWidth, measuredHeight);
        setMeasuredDimension(size, size);
        measuredSize = size;
    }

    /**
     * UNSPECIFIED takes the default, AT_MOST caps the default at the spec size, and EXACTLY takes
     * the spec size unchanged.
     */
    public final int resolveDimension(int defaultSize, int measureAxis) {
        int size = 0;
        final int specMode = MeasureSpec.getMode(measureAxis);
        final int specSize = MeasureSpec.getSize(measureAxis);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                size = defaultSize;
                break;
            case MeasureSpec.AT_MOST:
                size = Math.min(defaultSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                size = specSize;
                break;
        }
        return size;
    }

    @Override
    public void createParticles() {
        for (int i = 0; i < particleCount; i++) {
            // Relies on measuredSize already being set: the thread is started from the first
            // onDraw, and drawing comes after measurement.
            Particle particle = new Particle(particleRange, particleOffset, measuredSize, context);
            particles.add(particle);
        }
    }

    @Override
    public void updateParticles() {
        if (particles.size() == particleCount) {
            for (Particle particle : particles) {
                particle.move();
            }
        }

    }

    @Override
    public void drawParticles(Canvas canvas) {

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (particles.size() == particleCount) {
            for (Particle p : particles) {
                p.draw(canvas);
            }
        }
        // The ring is centred with a radius of half the size minus half the offset, so a dot
        // centred at y = offset/2 sits on the ring's top edge. For a 400 px view and a 72 px
        // offset, the radius is 164 and the dot is at (200, 36).
        canvas.drawCircle(measuredSize / 2, measuredSize / 2, measuredSize / 2 - particleOffset / 2, ringPaint);
        canvas.drawCircle(measuredSize / 2, particleOffset / 2, dotRadius, dotPaint);

    }

}
