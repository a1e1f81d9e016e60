/*
 * Frame layout whose first child can be dragged upward with ViewDragHelper. Interception lets the
 * helper claim a gesture, and onTouchEvent feeds it events only while dragging is enabled. On
 * release, the child settles either a full height above the top or back at 0, and a listener hears
 * which. computeScroll advances that settle frame by frame, and resetDragView slides the child
 * back to 0.
 */
package me.zennerel.call.widget;

import android.support.v4.widget.ViewDragHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可将子View向上拖动的布局
 */

public class SmoothDragLayout extends FrameLayout {

    /**
     * Set in onFinishInflate, which runs for layouts inflated from XML; release and reset both
     * move this view.
     */
    public View dragView;
    public ViewDragHelper dragHelper;
    /**
     * False by default, so onTouchEvent returns false and drags do nothing until
     * setDragEnabled(true) is called.
     */
    public boolean dragEnabled = false;
    public DragListener dragListener;

    public SmoothDragLayout(Context context) {
        super(context);
        initDragHelper();
    }

    public SmoothDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public SmoothDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    @Override
    public void computeScroll() {
        // Keeps posting invalidates for as long as dragHelper.continueSettling(true) returns true.
        if (dragHelper.continueSettling(true)) {
            postInvalidate();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        dragView = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            int action = ev.getAction();
            // On up or cancel, dragHelper.cancel() is called and the event is not intercepted.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                dragHelper.cancel();
                return false;
            }
            // The helper decides interception; an IllegalArgumentException it throws is logged and
            // treated as no interception.
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (dragEnabled) {
                dragHelper.processTouchEvent(event);
                // Consuming the event keeps the event stream coming, so the helper sees the rest
                // of the drag.
                return true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setOnDragListener(DragListener listener) {
        dragListener = listener;
    }


    public final void initDragHelper() {

        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // The default callback returns 0, so the child stays pinned horizontally.
                return super.clampViewPositionHorizontal(child, left, dx);
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child can be captured, while release and reset logic use only dragView.
                return true;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Only upward movement is allowed: a top of -40 stays -40, and a top of 25 becomes
                // 0.
                if (top < 0) {
                    return top;
                }
                return 0;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean settleCaptureViewAt;
                // The threshold is a third of the height. In a 900 px layout, a top beyond -300
                // goes to settleCapturedViewAt(0, -900) and reports state 3. Anything else goes to settleCapturedViewAt(0, 0) and
                // reports state 4.
                if (Math.abs(dragView.getTop()) > getHeight() / 3) {
                    settleCaptureViewAt = dragHelper.settleCapturedViewAt(0, -getHeight());
                    if (dragListener != null) {
                        dragListener.onDragStateChanged(3);
                    }
                } else {
                    settleCaptureViewAt = dragHelper.settleCapturedViewAt(0, 0);
                    if (dragListener != null) {
                        dragListener.onDragStateChanged(4);
                    }
                }

                // Invalidates only when settleCapturedViewAt(...) returned true.
                if (settleCaptureViewAt) {
                    postInvalidate();
                }
            }

            // Left empty; listener reports are sent from onViewReleased instead.
            @Override
            public void onViewDragStateChanged(int state) {
            }
        });

    }

    public void resetDragView() {
        // Passes dragView with 0, 0 to dragHelper.smoothSlideViewTo.
        dragHelper.smoothSlideViewTo(dragView, 0, 0);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public interface DragListener {

        /**
         * Receives 3 when the child settles above the top and 4 when it settles back at 0.
         */
        void onDragStateChanged(int state);
    }
}
