/*
 * Shows selectable category labels, styled blue or orange by colorStyle, which stays fixed for the
 * adapter's life. A tap hands the category to the presenter, which decides selection. Each row
 * shows the item's isSelected flag when it is bound.
 */
package live.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import app.drawable.DrawableIds
import me.obvenia.peiwo.R.layout as LayoutIds
import app.live.presenter.CategoryPresenter
import me.zennerel.core.model.live.LiveCategory

class LiveCategoryAdapter(
        context: Context?,
        private val colorStyle: Int,
        val presenter: CategoryPresenter
) : SimpleListAdapter<LiveCategory, LiveCategoryAdapter.CategoryViewHolder>(ArrayList(), context) {

    /**
     * Null is ignored and keeps the current list, while an empty list clears it.
     */
    fun setCategories(categories: List<LiveCategory>?) {
        if (categories == null) return
        items.clear()
        items.addAll(categories)
        notifyDataSetChanged()
    }

    /**
     * Only resets the flags and does not notify, so rows on screen keep their old look until they
     * are rebound.
     */
    fun clearSelection() {
        items.forEach { it.isSelected = false }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val itemView = inflater.inflate(LayoutIds.live_item_category, parent, false)
        return CategoryViewHolder(itemView, colorStyle)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val labelItem = items[position]
        holder.label.text = labelItem.name
        holder.label.isSelected = labelItem.isSelected
        holder.label.setOnClickListener {
            presenter.selectCategory(labelItem)
        }
    }

    class CategoryViewHolder(itemView: View, colorStyle: Int) : BaseViewHolder(itemView) {
        /**
         * The root of the item layout must be a TextView, or this cast throws.
         */
        val label: TextView = itemView as TextView

        init {
            // 0 selects blue, and every other value gives orange.
            if (colorStyle == 0) {
                label.setBackgroundResource(DrawableIds.live_category_blue_bg)
            } else {
                label.setBackgroundResource(DrawableIds.live_category_orange_bg)
            }
        }
    }
}
