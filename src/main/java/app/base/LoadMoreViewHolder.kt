package app.base

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.core.StringIds
import keep.peiwo.peiwo.R

/**
 * Footer row of a paged list (layout layout_load_more: progress_loading, tv_describe).
 */
class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * While more pages may come the footer shows the spinner and "loading"; after the last page it
     * says "no more" when the list filled at least one page (itemCount >= pageSize), and is
     * hidden for a shorter list.
     */
    fun bind(hasMore: Boolean, itemCount: Int, pageSize: Int) {
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_loading)
        val messageView = itemView.findViewById<TextView>(R.id.tv_describe)
        when {
            hasMore -> {
                itemView.visibility = View.VISIBLE
                progressBar?.visibility = View.VISIBLE
                messageView?.setText(StringIds.recycler_loading)
            }
            itemCount >= pageSize -> {
                itemView.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                messageView?.setText(StringIds.no_more)
            }
            else -> itemView.visibility = View.GONE
        }
    }
}
