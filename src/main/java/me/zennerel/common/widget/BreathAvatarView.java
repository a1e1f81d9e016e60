package me.zennerel.common.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A round avatar over a circle of its own colour; breathing makes the circle swell and fade out
 * behind the avatar, over and over, until it is stopped.
 */
public class BreathAvatarView extends FrameLayout {

    public CircleImageView circleImageView;

    private final View circleView;
    private final GradientDrawable circleDrawable = new GradientDrawable();
    private ObjectAnimator breathAnimator;

    public BreathAvatarView(Context context) {
        this(context, null);
    }

    public BreathAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreathAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleView = new View(context);
        circleView.setBackground(circleDrawable);
        circleView.setAlpha(0f);
        addView(circleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        circleImageView = new CircleImageView(context);
        addView(circleImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCircleBaseColor(int color) {
        circleDrawable.setColor(color);
    }

    public void setAvatarBorderColor(int color) {
        circleImageView.setBorderColor(color);
    }

    public void startBreathing() {
        if (breathAnimator == null) {
            breathAnimator = ObjectAnimator.ofPropertyValuesHolder(circleView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.3f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.3f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            breathAnimator.setDuration(1000);
            breathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!breathAnimator.isRunning()) {
            breathAnimator.start();
        }
    }

    /** Stops where the breath is. */
    public void stopBreathing() {
        if (breathAnimator != null) {
            breathAnimator.cancel();
        }
    }

    /** Stops and hides the circle again. */
    public void resetBreathing() {
        stopBreathing();
        circleView.setScaleX(1f);
        circleView.setScaleY(1f);
        circleView.setAlpha(0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBreathing();
        super.onDetachedFromWindow();
    }
}
