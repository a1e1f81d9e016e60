package live.listener

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import live.adapter.GuestAdapter

/**
 * Calls block once scrolling stops, if findLastVisibleItemPosition() of the layout manager equals the last adapter position.
 */
class LoadMoreScrollListener(
        private val block: () -> Unit
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A Boolean tag of true suppresses loading more
            val reachBottom = if (recyclerView.tag == null) false else recyclerView.tag as Boolean

            if (!reachBottom) {
                // These casts throw unless the list uses a LinearLayoutManager and a
                // GuestAdapter.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val adapter = recyclerView.adapter as GuestAdapter
                if (layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    block.invoke()
                }
            }
        }
    }
}
