/*
 * Pager whose items loop. wrapAdapter puts the adapter inside a LoopWrapperAdapter, and setAdapter
 * jumps to a position near the middle of the int range that is a multiple of the real item count.
 * scrollToPosition turns an item index into the nearest position with the same remainder modulo
 * that count. The real count always comes from the wrapper.
 */
package me.zennerel.live.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import game.menu.LoopWrapperAdapter;
import game.menu.WrapperAdapterBase;

public class LoopRecyclerViewPager extends RecyclerViewPager {

    public LoopRecyclerViewPager(Context context) {
        this(context, null);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getActualItemCountFromAdapter() {
        // The cast holds as long as getWrapperAdapter returns the wrapper built by wrapAdapter.
        return ((LoopWrapperAdapter) getWrapperAdapter()).getActualItemCount();
    }

    @Override
    public WrapperAdapterBase wrapAdapter(RecyclerView.Adapter adapter) {
        // An adapter that is already a LoopWrapperAdapter is used as is rather than wrapped twice.
        return adapter instanceof LoopWrapperAdapter ? (LoopWrapperAdapter) adapter : new LoopWrapperAdapter<>(this, adapter);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        // Calls super directly to skip this class's scrollToPosition override, which would map the
        // absolute middle position back to one near the current position.
        super.scrollToPosition(getMiddlePosition());
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
    }


    private int getMiddlePosition() {
        // Example: 1073741823 with 5 real items has remainder 3, giving 1073741820. With no items,
        // the raw midpoint is kept.
        int startPosition = Integer.MAX_VALUE / 2;
        int actualItemCount = getActualItemCountFromAdapter();
        if (actualItemCount > 0) {
            int mod = startPosition % actualItemCount;

            if (mod != 0) {
                startPosition -= mod;
            }
        }
        return startPosition;
    }


    @Override
    public void scrollToPosition(final int item) {
        super.scrollToPosition(toNearestWrapPosition(item));
    }

    public final int toNearestWrapPosition(int position) {
        int actualItemCount = getActualItemCountFromAdapter();
        if (actualItemCount == 0) {
            return actualItemCount;
        }
        // Three candidates share the target's remainder: one in the current block, one in the
        // block before and one in the block after, and the closest wins. Example: with 5 items,
        // current 1073741824 and target 0, the candidates are 1073741820, 1073741815 and
        // 1073741825, at distances 4, 9 and 1, so 1073741825 is returned.
        int mod = getCurrentPosition() % actualItemCount;
        int posToGo1 = getCurrentPosition() - mod + position % actualItemCount;
        int posToGo2 = getCurrentPosition() - mod - actualItemCount + position % actualItemCount;
        int posToGo3 = getCurrentPosition() - mod + actualItemCount + position % actualItemCount;
        if (Math.abs(posToGo1 - getCurrentPosition()) > Math.abs(posToGo2 - getCurrentPosition())) {
            if (Math.abs(posToGo2 - getCurrentPosition()) > Math.abs(posToGo3 - getCurrentPosition())) {
                posToGo1 = posToGo3;
            } else {
                posToGo1 = posToGo2;
            }
        } else {
            if (Math.abs(posToGo1 - getCurrentPosition()) > Math.abs(posToGo3 - getCurrentPosition())) {
                posToGo1 = posToGo3;
            }
        }
        return posToGo1;
    }
}
