package me.zennerel.live.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import game.menu.WrapperAdapterBase;

/**
 * A horizontal RecyclerView that snaps to one page at a time. The adapter given to setAdapter is
 * wrapped by wrapAdapter, which subclasses may override.
 */
public class RecyclerViewPager extends RecyclerView {
    private WrapperAdapterBase wrapperAdapter;
    private final java.util.List<OnPageChangedListener> pageChangedListeners = new java.util.ArrayList<>();
    private int lastPosition = NO_POSITION;

    /**
     * Told the page shown before and after a scroll settles on a different page.
     */
    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            int position = getCurrentPosition();
            if (position != lastPosition) {
                int old = lastPosition;
                lastPosition = position;
                for (OnPageChangedListener listener : pageChangedListeners) {
                    listener.OnPageChanged(old, position);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public WrapperAdapterBase wrapAdapter(RecyclerView.Adapter adapter) {
        return adapter instanceof WrapperAdapterBase ? (WrapperAdapterBase) adapter : new WrapperAdapterBase(adapter);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        wrapperAdapter = wrapAdapter(adapter);
        super.setAdapter(wrapperAdapter);
    }

    public WrapperAdapterBase getWrapperAdapter() {
        return wrapperAdapter;
    }

    /**
     * The adapter position of the page shown, or 0 before any page is laid out.
     */
    public int getCurrentPosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int position = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            if (position == NO_POSITION) {
                position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
            return position == NO_POSITION ? 0 : position;
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null ? 0 : getChildAdapterPosition(child);
    }
}
