/*
 * A ViewPager with swipe paging turned off: it never intercepts touches and its own touch listener
 * consumes every touch, so pages change only from code.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class UnScrollableViewPager extends ViewPager implements View.OnTouchListener {

    public UnScrollableViewPager(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event before ViewPager's onTouchEvent sees it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
