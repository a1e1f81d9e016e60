/*
 * Shows brief live entries followed by one load-more footer, and reports a tapped live through
 * itemClick. The footer exists only when at least one live is present. Its view shows the loading
 * flag, which setLoading changes without redrawing. addLives appends with a ranged insert, and
 * clearLives empties the list and removes the footer too.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.LoadMoreViewHolder
import app.modules.live.R
import app.live.card.LiveInfoSimpleViewHolder
import me.zennerel.core.model.live.LiveInfoBrief

class LiveBriefAdapter3(private val context: Context, private val itemClick: (liveId: String, position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val lives = mutableListOf<LiveInfoBrief>()
    private var loading: Boolean = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiveInfoSimpleViewHolder ->
                holder.bind(lives[position], position, itemClick)
            is LoadMoreViewHolder ->
                holder.bind(loading, lives.size, 5)
        }
    }

    // The position right after the last live is the load-more footer.
    override fun getItemViewType(position: Int): Int =
            when (position) {
                // For example, with 5 lives, positions 0 to 4 are lives and position 5 is the
                // footer.
                lives.size -> 1
                else -> 0
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view: View = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                LoadMoreViewHolder(view)
            }
            else -> {
                val view: View = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
                LiveInfoSimpleViewHolder(view)
            }
        }

    }

    /**
     * With no lives there is no footer, so an empty list shows nothing at all.
     */
    override fun getItemCount(): Int = if (lives.size == 0) 0 else lives.size + 1

    fun setLoading(value: Boolean) {
        loading = value

    }

    /**
     * True when the threshold is nonzero and at least the number of lives. For example, threshold
     * 5 with 4 lives gives true, but with 6 lives it gives false.
     */
    fun isFooter(additionalItemsThreshold: Int): Boolean {
        if (0 == additionalItemsThreshold) return false
        return additionalItemsThreshold >= lives.size
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun clearLives() {
        lives.clear()
        notifyDataSetChanged()
    }

    /**
     * The parameter shadows the field, so this.lives names the adapter's list.
     */
    fun addLives(lives: MutableList<LiveInfoBrief>) {
        val size = this.lives.size
        this.lives.addAll(lives)
        // The insert starts at the old size; the count is the added lives, e.g. 5 existing and 3
        // added give start 5, count 3. From empty, the footer is inserted too.
        notifyItemRangeInserted(size, if (size == 0) itemCount else lives.size)
    }
}
