package game.menu;

import android.support.v7.widget.RecyclerView;

import me.zennerel.live.widget.RecyclerViewPager;

/**
 * Repeats the wrapped adapter's items without end: position p shows item p % count.
 */
public class LoopWrapperAdapter<VH extends RecyclerView.ViewHolder> extends WrapperAdapterBase<VH> {
    private final RecyclerViewPager viewPager;

    public LoopWrapperAdapter(RecyclerViewPager viewPager, RecyclerView.Adapter<VH> adapter) {
        super(adapter);
        this.viewPager = viewPager;
    }

    public int getActualItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getActualPosition(int position) {
        int count = getActualItemCount();
        return count == 0 ? position : position % count;
    }

    /**
     * Integer.MAX_VALUE while there are items, so the pager can scroll either way from the middle.
     */
    @Override
    public int getItemCount() {
        return getActualItemCount() > 0 ? Integer.MAX_VALUE : 0;
    }
}
