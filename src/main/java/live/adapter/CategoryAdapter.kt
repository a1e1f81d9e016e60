/*
 * Shows live labels as selectable rows, keeps one selected index, and passes label clicks out
 * through onCategoryClick. setCategoryTitles replaces the rows and setSelectedIndex moves the
 * selection. Both redraw every row, so each LiveLabelViewHolder is rebound with the current index.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.modules.live.R
import app.live.card.LiveLabelViewHolder
import me.zennerel.core.model.live.LiveLabel

class CategoryAdapter(private val context: Context, val onCategoryClick: (labelId: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val categoryTitles = mutableListOf<LiveLabel>()
    private var selectedIndex: Int = 0

    /**
     * Only LiveLabelViewHolder rows are bound. The holder's callback value is stored as the
     * selected index and redrawn before it is handed to onCategoryClick.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiveLabelViewHolder ->
                holder.bind(categoryTitles[position], selectedIndex) {
                    setSelectedIndex(it)
                    onCategoryClick(it)
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.live_item_label_name, parent, false)
        return LiveLabelViewHolder(view, onCategoryClick)
    }

    override fun getItemCount(): Int = categoryTitles.size

    /**
     * Copies the labels into this adapter's own list, so later changes to the caller's list are
     * not shown.
     */
    fun setCategoryTitles(categoryTitles: ArrayList<LiveLabel>) {
        this.categoryTitles.clear()
        this.categoryTitles.addAll(categoryTitles)
        notifyDataSetChanged()
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    // Falls back to the first position when no label has the given id.
    fun findPositionByLabelId(id: Int): Int =
            (0 until categoryTitles.size).firstOrNull { categoryTitles[it].labelId == id } ?: 0
}
