/*
 * Shows group search results as a RecyclerView section with a header, one row per ChatRoomInfo and
 * a load-more row at the end. Unlike the buddy and like sections, this list can grow:
 * updateSearchClusters appends unless told to clear, and reset empties it. The load-more row is
 * bound with loadMoreEnabled, the current list size and 10. Callers therefore set loadMoreEnabled
 * before updating if they want that row to reflect it.
 */
package app.search.relation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.BaseHighlightAdapter
import app.base.LoadMoreViewHolder
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.im.ChatRoomInfo

class ClusterSearchAdapter(
        val context: Context,
        val item_click: (ChatRoomInfo) -> Unit
) : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val mSearchClusterList = arrayListOf<ChatRoomInfo>()
    /**
     * Public and never reset by this adapter; it is read only when the last row binds, so a change
     * shows after the next notifyDataSetChanged.
     */
    var loadMoreEnabled = false

    override fun getItemCount(): Int = when {
        // An empty list yields zero rows, which hides the header and the load-more row too.
        mSearchClusterList.isEmpty() -> 0
        else -> 1 + mSearchClusterList.size + 1
    }

    // 2: header, 0: load-more footer, 1: cluster item
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> 2
        position == mSearchClusterList.size + 1 -> 0
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> ClusterViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_cluster, parent, false))
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_header, parent, false))
            else -> LoadMoreViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.layout_load_more, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ClusterViewHolder -> holder.bind(mSearchClusterList[position - 1])
            is SearchHeaderViewHolder -> holder.setTitle(StringResourceIds.search_cluster)
            is LoadMoreViewHolder -> holder.bind(loadMoreEnabled, mSearchClusterList.size, 10)
        }
    }

    /**
     * Appends by default, so later batches add to earlier ones; pass clear = true for a fresh
     * search. A null or empty batch adds nothing but still rebinds every row.
     */
    fun updateSearchClusters(clusters: List<ChatRoomInfo>?, clear: Boolean = false) {
        if (clear) {
            mSearchClusterList.clear()
        }
        clusters?.takeIf { !it.isEmpty() }?.apply {
            mSearchClusterList.addAll(clusters)
        }
        notifyDataSetChanged()
    }

    fun reset() {
        mSearchClusterList.clear()
        notifyDataSetChanged()
    }

    private inner class ClusterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(tabFindGroupInfo: ChatRoomInfo) {
            Glide.with(context)
                    .load(getAvatarUrl(tabFindGroupInfo.icon, 44, context))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_cluster_avatar))

            // A null or empty group name hides the nickname view, and the else branch restores
            // visibility because holders are recycled.
            if (tabFindGroupInfo.name.isNullOrEmpty()) {
                view.findViewById<TextView>(ViewIds.tv_cluster_nickname).visibility = View.GONE
            } else {
                view.findViewById<TextView>(ViewIds.tv_cluster_nickname).visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.tv_cluster_nickname).text = highlightText(keyword, tabFindGroupInfo.name)
            }

            itemView.setOnClickListener({
                item_click.invoke(tabFindGroupInfo)
            })
        }
    }

}
