/*
 * Floats short-lived bubbles up the view. Each add call puts an image or avatar child at bottom
 * centre and fades and scales it in. It then moves the child along a random curve to a random
 * point on the top edge while fading it out, and removes it when the animation ends. drawables,
 * sizes and layoutParamsArray are parallel arrays filled by initDrawables and indexed by one
 * random drawableId per bubble, so view size and path start agree. Path points use the size cached
 * in onMeasure, which is 0 until the first measure pass.
 */
package me.zennerel.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.UiUtils;
import app.drawable.DrawableIds;
import com.bumptech.glide.request.RequestOptions;
import game.menu.BezierEvaluator;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Random;

public class PeriscopeLayout extends RelativeLayout {

    public Drawable[] drawables;

    public Interpolator linearInterpolator = new LinearInterpolator();

    public Interpolator accelerateInterpolator = new AccelerateInterpolator();

    public Interpolator decelerateInterpolator = new DecelerateInterpolator();

    public Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * The combined animation picks one entry from this pool at random for each bubble; it is
     * filled at the end of initDrawables.
     */
    public Interpolator[] interpolators;

    /**
     * For each drawable index, the intrinsic width is at [0] and the height at [1]; they place the
     * path start.
     */
    public int[][] sizes;

    public Random random = new Random();

    public int measuredWidth;

    public int measuredHeight;

    /**
     * One params object per drawable index, shared by every child built with that index.
     */
    public RelativeLayout.LayoutParams[] layoutParamsArray;

    public PeriscopeLayout(Context context) {
        super(context);
        initDrawables();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrawables();
    }

    public void addRandomDrawable() {
        ImageView iv = new ImageView(getContext());
        // One random index picks the image, its size-matched layout params and the path start,
        // keeping all three consistent.
        int drawableId = random.nextInt(drawables.length);
        iv.setImageDrawable(drawables[drawableId]);
        iv.setLayoutParams(layoutParamsArray[drawableId]);
        addView(iv);
        Animator set = createBubbleAnimator(iv, drawableId);
        // Removing the child when the animation ends stops finished bubbles from piling up in the
        // layout.
        set.addListener(new RemoveViewListener(iv));
        set.start();
    }

    public final void initDrawables() {
        drawables = new Drawable[7];
        Drawable d1 = getResources().getDrawable(DrawableIds.live_light_blue_dark);
        Drawable d2 = getResources().getDrawable(DrawableIds.live_light_blue_light);
        Drawable d3 = getResources().getDrawable(DrawableIds.live_light_green);
        Drawable d4 = getResources().getDrawable(DrawableIds.live_light_orange);
        Drawable d5 = getResources().getDrawable(DrawableIds.live_light_pink_dark);
        Drawable d6 = getResources().getDrawable(DrawableIds.live_light_pink_light);
        Drawable d7 = getResources().getDrawable(DrawableIds.live_light_yellow);

        drawables[0] = d1;
        drawables[1] = d2;
        drawables[2] = d3;
        drawables[3] = d4;
        drawables[4] = d5;
        drawables[5] = d6;
        drawables[6] = d7;

        //pre calculate the bitmap width and height
        sizes = new int[drawables.length][2];
        layoutParamsArray = new RelativeLayout.LayoutParams[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
            int maxWidth = drawables[i].getIntrinsicWidth();
            int maxHeight = drawables[i].getIntrinsicHeight();
            sizes[i][0] = maxWidth;
            sizes[i][1] = maxHeight;
            // Sized to the drawable's intrinsic pixels, so the child view matches the image's own
            // size.
            LayoutParams params = new LayoutParams(maxWidth, maxHeight);
            // stick to bottom center
            params.addRule(CENTER_HORIZONTAL, TRUE);
            params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            layoutParamsArray[i] = params;
        }

        interpolators = new Interpolator[]{linearInterpolator, accelerateInterpolator, decelerateInterpolator, accelerateDecelerateInterpolator};
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for createPathAnimator and randomPoint; both stay 0 until the first measure.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }


    public void addAvatar(String avatarUrl) {
        // 10 dp converted to pixels, the size Glide is asked to load the avatar at.
        int w = UiUtils.dpToPx(getContext(), 10.0F);

        CircleImageView userAvatar = new CircleImageView(getContext());
        int drawableId = random.nextInt(drawables.length);
        // The view takes the size of a random bubble drawable, not w, and the path start uses the
        // same index.
        userAvatar.setLayoutParams(layoutParamsArray[drawableId]);
        // Glide loads asynchronously, so the avatar may start moving while it still shows the
        // placeholder; the same drawable serves for errors and null URLs.
        Glide.with(getContext()).load(avatarUrl)
                .apply(new RequestOptions()
                        .placeholder(DrawableIds.live_light_blue_dark)
                        .error(DrawableIds.live_light_blue_dark)
                        .fallback(DrawableIds.live_light_blue_dark)
                        .override(w, w))
                .into(userAvatar);
        addView(userAvatar);
        Animator bezierValueAnimator = createBubbleAnimator(userAvatar, drawableId);
        bezierValueAnimator.addListener(new RemoveViewListener(userAvatar));
        bezierValueAnimator.start();
    }


    public final Animator createBubbleAnimator(View iv, int drawableId) {
        AnimatorSet set = createFadeScaleSet(iv);
        ValueAnimator animator = createPathAnimator(iv, drawableId);
        AnimatorSet sets = new AnimatorSet();
        // 先渐显放大，再沿路径移动
        sets.playSequentially(set);
        sets.playSequentially(set, animator);


        // Each bubble gets one of the four interpolators at random, so bubbles move at differing
        // paces.
        sets.setInterpolator(interpolators[random.nextInt(interpolators.length)]);
        sets.setTarget(iv);
        return sets;
    }

    /**
     * 渐显、放大
     */
    public final AnimatorSet createFadeScaleSet(View iv) {

        // Starts at 0.2 opacity and 0.2 scale and grows to full; no duration is set, so the
        // animators' default applies.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, View.ALPHA, 0.2f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(iv, SCALE_X, 0.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(iv, SCALE_Y, 0.2f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(alpha, scaleX, scaleY);
        set.setTarget(iv);
        return set;
    }

    /**
     * 贝塞尔值变化
     */
    public final ValueAnimator createPathAnimator(View iv, int drawableId) {
        // The start is the child's bottom-centre layout position: width 300, height 600 and a 40
        // by 40 drawable give (130, 560), using integer division.
        PointF pointF0 = new PointF((measuredWidth - sizes[drawableId][0]) / 2, measuredHeight - sizes[drawableId][1]);
        // The first control point has its y halved, keeping it in the upper part of the range; the
        // second can fall anywhere in the reduced height.
        PointF pointF1 = randomPoint(2);
        PointF pointF2 = randomPoint(1);
        // The end point is on the top edge at a random x within the current width, or at 0 while
        // the width is 0.
        PointF pointF3 = new PointF(getWidth() > 0 ? random.nextInt(getWidth()) : 0, 0);

        ValueAnimator bezierValueAnimator = ValueAnimator.ofObject(new BezierEvaluator(pointF1, pointF2), pointF0, pointF3);

        bezierValueAnimator.addUpdateListener(new PointUpdateListener(iv));
        bezierValueAnimator.setTarget(iv);
        bezierValueAnimator.setDuration(2000);
        return bezierValueAnimator;
    }

    public final PointF randomPoint(int dividedBy) {
        PointF pointF = new PointF();
        // Keeps x at least 100 pixels from the right edge when the view is wider than 100. A
        // narrower view uses its full width, and an unmeasured one uses 500, because nextInt needs
        // a positive bound.
        int width = measuredWidth - 100;
        if (width <= 0) {
            width = measuredWidth;
        }
        if (width <= 0) {
            width = 500;
        }
        pointF.x = random.nextInt(width);
        int height = measuredHeight - 100;
        if (height <= 0) {
            height = measuredHeight;
        }
        // A zero height skips nextInt, which would throw for a bound of 0, and leaves y at 0.
        if (height == 0) {
            height = 0;
        } else {
            height = random.nextInt(height);
        }
        // Integer division: with height 600 the bound is 500, and a draw of 333 divided by 2 gives
        // 166.
        pointF.y = height / dividedBy;
        return pointF;
    }

    public class RemoveViewListener extends AnimatorListenerAdapter {
        public View target;

        public RemoveViewListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // onAnimationEnd also runs after a cancel, so a cancelled bubble is removed too.
            PeriscopeLayout.this.removeView(target);
        }
    }

    public class PointUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public View target;

        public PointUpdateListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            // Opacity goes from 1 toward 0 as the animated fraction grows, replacing the alpha
            // that the fade-in left at 1.
            float remain = 1 - animation.getAnimatedFraction();
            target.setAlpha(remain);
        }
    }
}
