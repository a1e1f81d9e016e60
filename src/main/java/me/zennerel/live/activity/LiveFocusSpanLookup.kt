/*
 * Sizes grid cells so that the adapter's footer takes every span of the manager while every other
 * position takes one.
 */
package me.zennerel.live.activity

import android.support.v7.widget.GridLayoutManager
import live.adapter.LiveBriefAdapter

class LiveFocusSpanLookup(private val adapter: LiveBriefAdapter, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        // footer占满整行
        if (adapter.isFooterPosition(position)) {
            return manager.spanCount
        } else {
            return 1
        }
    }
}
