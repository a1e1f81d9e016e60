/*
 * Draggable floating image for a window added through WindowManager. setParams must supply the
 * manager and its layout params before any touch, because touches read and write layoutParams.x
 * and y. A down records the finger and window origin, and each move shifts the window by the
 * finger's offset, clamped to the screen. An up performs a click unless some move went 10 px or
 * more on either axis.
 */
package me.zennerel.call.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * 悬浮球
 */

public class FloatCallView extends AppCompatImageView {

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public int viewWidth;        //宽度
    public int viewHeight;        //高度
    /**
     * Screen size is set by every constructor.
     */
    public int screenWidth;    //屏幕的宽度
    public int screenHeight;   //屏幕高度
    public int startX;
    public int startY;
    /**
     * Finger position at ACTION_DOWN; each move's offset is measured from here, not from the
     * previous move.
     */
    public int downRawX;
    public int downRawY;
    public boolean isClick;        //点击和移动的标志位

    public FloatCallView(Context context) {
        super(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public FloatCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public FloatCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public void setParams(WindowManager wm, WindowManager.LayoutParams lp) {
        windowManager = wm;
        layoutParams = lp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        int rawx = (int) event.getRawX();
        int rawy = (int) event.getRawY();
        // The size is read on the first touch because it is 0 until the view has been laid out;
        // after that it is kept.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                isClick = true;
                // 记录按下时手指的屏幕坐标及悬浮窗位置
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                break;
            // 移动
            case MotionEvent.ACTION_MOVE:
                // 移动的距离
                int dx = rawx - downRawX;
                int dy = rawy - downRawY;
                // 移动距离10以内视作点击事件
                if (Math.abs(dx) >= 10 || Math.abs(dy) >= 10) {
                    isClick = false;
                }
                // Example: a window at x 50 and a finger moved 80 px left gives -30, which the
                // next check clamps to 0.
                layoutParams.x = startX + dx;
                layoutParams.y = startY + dy;
                // 不能移出屏幕，左边界0,右边界屏幕宽-图标宽
                if (layoutParams.x < 0) {
                    layoutParams.x = 0;
                }
                if (layoutParams.y < 0) {
                    layoutParams.y = 0;
                }
                // The right and bottom clamps keep the whole view on screen. On a 1080 px wide
                // screen with a 150 px view, x is capped at 930.
                if (layoutParams.x + viewWidth > screenWidth) {
                    layoutParams.x = screenWidth - viewWidth;
                }
                if (layoutParams.y + viewHeight > screenHeight) {
                    layoutParams.y = screenHeight - viewHeight;
                }
                // 更新图标坐标
                try {
                    // updateViewLayout throws if the view is not attached to this manager; any
                    // exception is swallowed, so that move is simply not shown.
                    windowManager.updateViewLayout(this, layoutParams);
                } catch (Exception e) {
                    // 不明情况，只捕获
                }
                break;
            // 抬起
            case MotionEvent.ACTION_UP:
                if (isClick) {
                    performClick();
                }
                break;
        }
        // Returning true claims the whole gesture so that MOVE and UP events keep arriving.
        return true;
    }
}
