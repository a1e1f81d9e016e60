/*
 * Grid layout manager whose vertical scrolling can be switched off: canScrollVertically returns
 * false while scrollEnabled is false, whatever the base result. Horizontal scrolling is untouched.
 */
package me.zennerel.live.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class NoScrollGridLayoutManager extends GridLayoutManager {
    public boolean scrollEnabled = true;

    public NoScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();

    }

    public void setScrollEnabled(boolean flag) {
        scrollEnabled = flag;
    }
}
