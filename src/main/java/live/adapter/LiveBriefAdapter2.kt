package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import app.client.live.R
import app.live.card.LiveInfoViewHolder
import com.bumptech.glide.request.RequestOptions
import me.zennerel.core.model.live.LiveInfoBrief

/**
 * Live list adapter.
 *
 */
class LiveBriefAdapter2(
        private val context: Context,
        val itemClick:  (String, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val lives = ArrayList<LiveInfoBrief>()
    var isLoading = false

    /**
     * Create view holder according to view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // view type 1 is the load-more footer
        if (viewType == 1) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            return LoadMoreViewHolder(itemView)
        }
        val itemView = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
        return LiveInfoViewHolder(itemView)
    }

    /**
     * Use dynamic item view type.
     */
    override fun getItemViewType(position: Int): Int {
        // The footer sits one past the last live, so with 3 lives positions 0 to 2 are lives and
        // position 3 is the footer.
        if (position == lives.size) {
            return 1
        }
        return 0
    }

    /**
     * Get item count.
     */
    override fun getItemCount(): Int {
        // An empty list shows no footer either, so the footer appears only once lives have been
        // added.
        if (lives.size == 0) {
            return 0
        }
        // One extra slot for the load-more footer.
        return lives.size + 1
    }

    override fun getRequestOptions(position: Int): RequestOptions {
        return super.getRequestOptions(position)
    }

    /**
     * Clear all items.
     */
    fun clearLives() {
        lives.clear()
        notifyDataSetChanged()
    }

    /**
     * Bind live items and the load-more footer.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LiveInfoViewHolder) {
            holder.bind(lives[position], position) { liveId, index -> itemClick(liveId, index) }
        } else if (holder is LoadMoreViewHolder) {
            // The footer gets the loading flag and the current live count.
            holder.bind(isLoading, lives.size, 5)
        }
    }

    /**
     * Whether the position lies past the loaded lives.
     */
    fun isLoadMorePosition(position: Int): Boolean {
        // Position 0 never counts, even with no lives loaded; any later position at or past the
        // live count does.
        return position != 0 && position >= lives.size
    }

    /**
     * Add lives to list data.
     */
    fun addLives(lives : List<LiveInfoBrief>) {
        // Index of the first appended live, where the refresh starts.
        val start = this.lives.size
        this.lives.addAll(lives)
        // insert from the first added item; from empty, the footer is inserted too
        notifyItemRangeInserted(start, if (start == 0) itemCount else lives.size)
    }
}
