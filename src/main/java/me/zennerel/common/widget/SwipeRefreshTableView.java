/*
 * Wraps a vertical RecyclerView in a SwipeRefreshLayout and adds load-more and can-refresh
 * callbacks. The constructors build the list in initView. A scroll listener then fires
 * OnLoadMoreListener when scrolling stops on the last item, and on each scroll it reports whether
 * the first item is showing. The loadingMore flag is set when a load-more fires and cleared by
 * setRefreshing(false), which keeps one load-more pending at a time.
 */
package me.zennerel.common.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.base.BaseRecyclerAdapter;
import me.obvenia.peiwo.R;
import app.core.FeatureSwitch;

public class SwipeRefreshTableView extends SwipeRefreshLayout {
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public BaseRecyclerAdapter adapter;
    public OnRefreshListener refreshListener;
    public OnLoadMoreListener loadMoreListener;
    public CanRefreshListener canRefreshListener;

    /**
     * Only setRefreshing(false) clears this, so callers must end each load that way or no further
     * load-more will fire.
     */
    public boolean loadingMore = false;

    public SwipeRefreshTableView(Context context) {
        super(context);
        initView(context);
    }

    public SwipeRefreshTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(BaseRecyclerAdapter adapter) {
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setCanRefreshListener(CanRefreshListener listener) {
        this.canRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.refreshListener = listener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The change is posted, so it runs later on the UI thread. Passing true also calls the
        // stored refresh listener, so a refresh started from code runs the same callback as a pull
        // gesture.
        post(() -> {
            super.setRefreshing(refreshing);
            if (refreshing) {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            } else {
                loadingMore = false;
            }
        });
    }

    /**
     * This is final because the constructors call it. scrollListener is already set by then,
     * because field initializers run before the constructor body.
     */
    public final void initView(Context context) {
        setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4);
        if (FeatureSwitch.INSTANCE.isDisabled()) {
            setProgressBackgroundColorSchemeResource(R.color.zennerel_color_c10);
        }
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (adapter == null) return;
            // This fires only when scrolling stops with the last adapter position visible and no
            // load pending. For example, with 20 items a last visible position of 19 matches 20 -
            // 1. With zero items both sides are -1 (NO_POSITION), so the test also passes.
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    !loadingMore && adapter.isLoadMoreEnabled() &&
                    layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                // The flag is set before the callback even when no listener is registered, so
                // later loads stay blocked until setRefreshing(false).
                loadingMore = true;
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (canRefreshListener == null || layoutManager == null) return;
            // Reports false while position 0 is the first visible item and true otherwise, on
            // every scroll event.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                canRefreshListener.onCanRefresh(false);
            } else {
                canRefreshListener.onCanRefresh(true);
            }
        }
    };

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface CanRefreshListener {
        void onCanRefresh(boolean can);
    }
}
