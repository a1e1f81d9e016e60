/*
 * Shows a paged list of live-room briefs followed by one footer row that shows load-more state.
 * Callers append pages with addLiveBriefs, set hasMore, and reset the list with clear. The footer
 * exists only while the list is non-empty, and the position equal to the list size selects it.
 * Card taps go to itemClick with the room id and position.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import app.live.card.LiveCardHolder
import live.R
import me.zennerel.core.model.live.LiveInfoBrief

class LiveBriefAdapter4(private val context: Context, val itemClick: (liveId: String, position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Backs every card row; the footer is not stored here, it is added on top in getItemCount.
     */
    private var liveBriefs = mutableListOf<LiveInfoBrief>()

    var hasMore = false

    fun clear() {
        liveBriefs.clear()
        notifyDataSetChanged()
    }

    /**
     * True for the footer slot; position 0 is excluded, so an empty list never reports a footer.
     */
    fun isLoadMore(position: Int): Boolean {
        return position != 0 && position >= liveBriefs.size
    }

    fun addLiveBriefs(liveBackFences: List<LiveInfoBrief>) {
        val positionStart = liveBriefs.size
        liveBriefs.addAll(liveBackFences)
        // The first non-empty page also brings in the footer, so 3 items insert 4 rows; later
        // pages insert only their own count because the footer already exists.
        notifyItemRangeInserted(positionStart, if (positionStart == 0 && liveBriefs.isNotEmpty()) liveBriefs.size + 1 else liveBackFences.size);
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == liveBriefs.size) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            return LoadMoreViewHolder(itemView)
        }
        val itemView = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
        return LiveCardHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LiveCardHolder) {
            (holder as LiveCardHolder).bindLiveInfo(liveBriefs[position], position,
                    { liveId,
                      position -> itemClick(liveId, position) })
        } else if (holder is LoadMoreViewHolder) {
            holder.bind(hasMore, liveBriefs.size, 5)
        }
    }

    override fun getItemCount(): Int {
        // Zero items hide the footer as well, so an empty list shows nothing.
        return if (liveBriefs.size == 0) 0 else liveBriefs.size + 1
    }

}
