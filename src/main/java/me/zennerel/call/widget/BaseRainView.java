/*
 * Abstract view that animates particles on a background thread. The first onDraw starts a thread
 * that creates the particles once, then loops: it updates them, posts an invalidate and sleeps 50
 * ms until the view is detached. Every later onDraw renders through drawParticles.
 */
package me.zennerel.call.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseRainView extends View {

    /**
     * Cleared on detach to end the thread's loop; the thread reads it through isRunning.
     */
    public boolean running = true;

    public Thread rainThread;

    public BaseRainView(Context context) {
        super(context);
    }

    public BaseRainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    public static boolean isRunning(BaseRainView view) {
        return view.running;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // The first draw only starts the thread and paints nothing, so particles appear on the
        // redraws the thread posts.
        if (rainThread == null) {
            rainThread = new RainThread();
            rainThread.start();
        } else {
            drawParticles(canvas);
        }
    }

    public abstract void createParticles();

    public abstract void updateParticles();

    public abstract void drawParticles(final Canvas canvas);

    public class RainThread extends Thread {

        @Override
        public void run() {
            super.run();
            createParticles();
            while (isRunning(BaseRainView.this)) {
                updateParticles();
                postInvalidate();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
