/*
 * Sets ChatAdapter.isAtBottom each time the chat list stops scrolling, so the adapter can tell
 * whether the newest message is in view. It expects a LinearLayoutManager and a ChatAdapter, and
 * the casts throw if either is another type.
 */
package lark.scroll

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import app.lark.list.ChatAdapter

class ChatScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val adapter = recyclerView.adapter as ChatAdapter
            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
            // at the bottom when the list is empty or its last item is shown
            val itemCount = adapter.getCount()
            // Example: with 10 items and item 9 fully visible, this is true. When no item is fully
            // visible, the position is -1, so this is false unless the list is empty.
            adapter.isAtBottom = itemCount == 0 || lastVisible == itemCount - 1
        }
    }

}
