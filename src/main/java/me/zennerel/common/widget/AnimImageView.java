/*
 * Plays a frame-by-frame animation by setting a sequence of drawable ids as the view background,
 * one posted Runnable at a time, interval milliseconds apart. start loads the frames and schedules
 * frame 0. Each frame schedules the next, loops back to frame 0 when infinite is set, or stops and
 * notifies the listener after the last frame. clearAnimation and onDetachedFromWindow reset the
 * running state; only onDetachedFromWindow also removes the pending Runnable.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import app.base.Bindable;

public class AnimImageView extends AppCompatImageView {

    public int interval = 100;
    public int lastFrame;
    public int[] frames;
    public boolean running;
    public boolean infinite;
    public Runnable frameRunnable;
    public Bindable animationListener;

    public AnimImageView(Context context) {
        super(context);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start(final int[] resIds) {
        // A call made while an animation is running is ignored and does not replace its frames.
        if (resIds == null || running) {
            return;
        }
        frames = resIds;
        lastFrame = frames.length - 1;

        if (frameRunnable != null) {
            removeCallbacks(frameRunnable);
            frameRunnable = null;
        }

        running = true;
        showFrame(0);
    }

    /**
     * Each frame is shown interval ms after the previous one. With 5 frames at 100 ms, the last
     * frame appears 500 ms after start.
     */
    public final void showFrame(final int index) {
        frameRunnable = () -> {
            // recycle is called every time frame 0 is reached, including each time an infinite
            // animation loops.
            if (index == 0 && animationListener != null) {
                animationListener.recycle();
            }
            setBackgroundResource(frames[index]);
            // The background is set before this check, so after running becomes false one more
            // already-posted frame is still shown.
            if (!running) {
                return;
            }
            if (index == lastFrame) {
                if (infinite) {
                    showFrame(0);
                } else {
                    running = false;
                    if (animationListener != null) {
                        animationListener.prepare();
                    }
                }
            } else {
                showFrame(index + 1);
            }
        };
        postDelayed(frameRunnable, interval);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        running = false;
        infinite = false;
    }

    @Override
    public void onDetachedFromWindow() {
        // The listener gets prepare on detach, just as when a finite animation finishes, even if
        // no animation was running.
        if (animationListener != null) {
            animationListener.prepare();
        }
        if (frameRunnable != null) {
            this.removeCallbacks(frameRunnable);
            frameRunnable = null;
        }
        running = false;
        infinite = false;
        super.onDetachedFromWindow();
    }

    public void setAnimationListener(Bindable animationListener) {
        this.animationListener = animationListener;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }
}
