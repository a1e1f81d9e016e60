package game.menu;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter that shows another adapter's items: views are created and bound by the wrapped
 * adapter, and its data changes are passed on.
 */
public class WrapperAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final RecyclerView.Adapter<VH> adapter;

    public WrapperAdapterBase(RecyclerView.Adapter<VH> adapter) {
        this.adapter = adapter;
        setHasStableIds(adapter.hasStableIds());
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public RecyclerView.Adapter<VH> getWrappedAdapter() {
        return adapter;
    }

    /**
     * The wrapped adapter's position for a position of this adapter.
     */
    public int getActualPosition(int position) {
        return position;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        adapter.onBindViewHolder(holder, getActualPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(getActualPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(getActualPosition(position));
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }
}
