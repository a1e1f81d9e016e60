/*
 * Lists brief live-room cards followed by a load-more footer, which exists only while at least one
 * live is present. appendLives adds pages and clearLives removes them all. A card click forwards
 * the live id and position to itemClick.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import me.obvenia.peiwo.R.layout as LayoutIds
import app.live.card.LiveInfoSimpleViewHolder
import me.zennerel.core.model.live.LiveInfoBrief

class LiveBriefAdapter(
        private val context: Context,
        val itemClick: (String, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ImageOptionsProvider {
    private val lives = ArrayList<LiveInfoBrief>()
    /**
     * Read only when the footer is bound, so a change shows once the footer is rebound.
     */
    var loading = false

    fun clearLives() {
        lives.clear()
        notifyDataSetChanged()
    }

    fun appendLives(lives: List<LiveInfoBrief>) {
        val preItemCount = this.lives.size
        this.lives.addAll(lives)
        // From empty, the range also covers the new footer: appending 10 lives gives (0, 11).
        // Otherwise it covers only the new lives, which go in before the existing footer: 10 lives
        // plus 5 more gives (10, 5).
        notifyItemRangeInserted(preItemCount, if (preItemCount == 0) itemCount else lives.size)
    }

    fun isFooterPosition(position: Int): Boolean = position != 0 && position >= lives.size

    /**
     * An empty list shows nothing, not even the footer.
     */
    override fun getItemCount(): Int = if (lives.size == 0) 0 else lives.size + 1

    // 1 is the load-more footer, 0 a live item
    override fun getItemViewType(position: Int): Int {
        return if (position == lives.size) {
            1
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = if (viewType == 1) {
            val footView = LayoutInflater.from(context).inflate(LayoutIds.layout_load_more, parent, false)
            LoadMoreViewHolder(footView)
        } else {
            val itemView = LayoutInflater.from(context).inflate(LayoutIds.live_item_live_brief, parent, false)
            LiveInfoSimpleViewHolder(itemView)
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LiveInfoSimpleViewHolder) {
            holder.bind(lives[position], position) { live_id, position -> itemClick(live_id, position) }
        } else if (holder is LoadMoreViewHolder) {
            holder.bind(loading, lives.size, 5)
        }
    }
}
