/*
 * Wraps a list of items in a RecyclerView adapter that always shows one extra footer row after the
 * data, used as a load-more indicator. Subclasses supply view types, holders and binding for data
 * rows. onCreateViewHolder and onBindViewHolder send the footer to LoadMoreHolder and
 * bindLoadMore, and every other row to createItem and bindItem. The footer's text and spinner are
 * worked out from loadMoreEnabled, network state and loadMoreThreshold each time it is bound, so
 * callers change those and then notify to refresh it.
 */
package app.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.StringIds;
import app.device.monitor.NetworkManager;
import app.ui.BaseViewHolder;
import keep.peiwo.peiwo.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter {
    /**
     * Reserved view type for the footer; a subclass row type equal to this value would be inflated
     * with the footer layout.
     */
    private static final int LOAD_MORE_VIEW_TYPE = 9999;
    public boolean loadMoreEnabled = false;
    public int loadMoreThreshold = 0;
    public List<T> items;
    public LayoutInflater inflater;
    public Context context;

    public abstract VH createItem(ViewGroup parent, int viewType);

    public abstract void bindItem(VH holder, int position);

    public abstract int getItemType(int position);

    public BaseRecyclerAdapter(Context context) {
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The extra one is the footer, so the count is never below 1 and an empty list still shows
        // the footer at position 0.
        return 1 + items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    /**
     * Returns null for any position outside the data, including the footer position items.size().
     */
    public T getItem(int pos) {
        if (pos >= 0 && pos < items.size()) {
            return items.get(pos);
        }
        return null;
    }

    public void removeItem(int pos) {
        if (pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyDataSetChanged();
        }
    }

    public final void bindLoadMore(LoadMoreHolder holder) {
        if (loadMoreEnabled && NetworkManager.NetworkHelper.isNetworkConnected(context)) {
            // Online with load-more on: below the threshold the idle prompt shows with no spinner,
            // at or above it the spinner shows; with threshold 20, 5 items gives the prompt and 20
            // items gives loading.
            if (getDataCount() < loadMoreThreshold) {
                holder.progressBar.setVisibility(View.GONE);
                holder.messageView.setText(StringIds.recycler_load_more);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.messageView.setText(StringIds.recycler_loading);
            }
        } else if (loadMoreEnabled && !NetworkManager.NetworkHelper.isNetworkConnected(context)) {
            holder.progressBar.setVisibility(View.GONE);
            holder.messageView.setText(StringIds.recycler_no_network);
        } else {
            // Load-more off: with data the footer reads no more, and with an empty list it is
            // blank.
            if (getDataCount() > 0) {
                holder.progressBar.setVisibility(View.GONE);
                holder.messageView.setText(StringIds.no_more);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.messageView.setText(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index items.size(), directly after the last data row.
        if (position == items.size()) {
            return LOAD_MORE_VIEW_TYPE;
        } else
            return getItemType(position);
    }

    public int getDataCount() {
        return items.size();
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOAD_MORE_VIEW_TYPE) {
            return new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
        } else
            return createItem(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The choice is made by holder class, not position; the unchecked cast relies on
        // createItem returning a VH for every non-footer type.
        if (holder instanceof LoadMoreHolder) {
            bindLoadMore((LoadMoreHolder) holder);
        } else {
            //noinspection unchecked
            bindItem((VH) holder, position);
        }
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void appendAll(List<T> items) {
        // Refreshes every row, unlike addAll, which notifies only the new range.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        int start = this.items.size();
        this.items.addAll(items);
        // With 10 items plus 5 this notifies inserting at 10 for 5 rows, which also moves the
        // footer from 10 to 15.
        notifyItemRangeInserted(start, items.size());
    }

    public void insert(T item, int pos) {
        // Only positions already holding an item are accepted; pos equal to the size is ignored,
        // so appending goes through addAll.
        if (pos >= 0 && pos < items.size()) {
            items.add(pos, item);
            notifyItemInserted(pos);
        }
    }

    /**
     * Footer holder that looks up the spinner and the message text in the load-more layout.
     */
    public static class LoadMoreHolder extends BaseViewHolder {
        public ProgressBar progressBar;
        public TextView messageView;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_loading);
            messageView = (TextView) itemView.findViewById(R.id.tv_describe);
        }
    }
}
