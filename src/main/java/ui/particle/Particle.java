/*
 * A coloured dot for a particle animation. It starts at the centre, drifts left and up or down by
 * random steps on each move call, and jumps back to the start with a new radius once it comes
 * within a radius of the left, top or bottom edge. Callers call move and then draw with a canvas
 * for each frame.
 */
package ui.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.UiUtils;

import java.util.Random;

public class Particle {
    public Paint paint;
    public int x, y;
    public int radius;
    public int speed;
    public int height;
    public int width;
    public Random random;


    public int colorOne = 0xFF58BEF8;
    public int colorTwo = 0xFF76C2DC;
    public int colorThree = 0xFF5861D9;
    public int colorFour = 0xFF6C9ED7;
    public int colorFive = 0xFF5EAFD8;
    public int colorSix = 0xFF7CDEDD;
    /**
     * Built when the object is created from the six colours above; init picks one at random with
     * nextInt(6).
     */
    public int[] palette = new int[]{colorOne, colorTwo, colorThree, colorFour, colorFive, colorSix};

    public int direction = 1;
    public int minRadius;
    public Context context;
    public int radiusRange;

    public Particle(int speed, int height, int width, Context context) {
        this.speed = speed;
        this.height = height;
        this.width = width;
        this.context = context;
        init();
    }

    public void init() {
        random = new Random();
        // This 5 dp radius is used only for the first x; the radius is then drawn from minRadius
        // up to, but not including, minRadius plus radiusRange.
        radius = UiUtils.dpToPx(context, 5.0F);
        minRadius = UiUtils.dpToPx(context, 2.0F);
        radiusRange = UiUtils.dpToPx(context, 3.0F);

        // Chosen once per particle, so every reset keeps the same up or down drift.
        if (random.nextFloat() > 0.5) {
            direction = 1;
        } else {
            direction = -1;
        }

        x = width / 2 - radius;
        y = height / 2;
        radius = minRadius + random.nextInt(radiusRange);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(palette[random.nextInt(6)]);
    }

    public void move() {
        // The step is scaled by speed twice and truncated to int by the compound assignment; speed
        // 10 and a draw of 0.5 give dx 0.001 and x 500 minus 0.01, stored as 499.
        float dx = (speed * random.nextFloat()) / 5000;
        float dy = (height * (random.nextFloat() / 5000)) * direction;
        x -= speed * dx;
        y += height * dy;
        // Only leftward motion is possible, since dx is never negative, so the right edge needs no
        // check.
        if (x < radius || y > height - radius || y < radius) {
            x = width / 2 - radius;
            y = height / 2;
            radius = minRadius + random.nextInt(radiusRange);
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(x, y, radius, paint);
    }
}
