package live.listener

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import live.adapter.LiveChatAdapter

class ChatScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val adapter = recyclerView.adapter as LiveChatAdapter
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val count = adapter.getCount()
            // Chat is enabled for an empty list, or when findLastCompletelyVisibleItemPosition() equals the last position. With 5
            // items that position is 4.
            adapter.enabled = count == 0 || lastVisibleItem == count - 1
        }
    }
}
