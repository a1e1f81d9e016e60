/*
 * Lists live labels and tracks one selected label, which is handed to each view holder as it binds
 * so the holder can draw the selection. A tap stores that label as selected, rebinds every row,
 * then calls onLabelClick. selectLabel changes the selection without a refresh.
 */
package live.adapter

import android.content.Context
import android.view.ViewGroup
import app.base.SimpleListAdapter
import app.live.card.LiveLabelViewHolder2
import live.R
import me.zennerel.core.model.live.LiveLabel

class LiveLabelAdapter(data: List<LiveLabel>, context: Context, val onLabelClick: (label: LiveLabel) -> Unit) : SimpleListAdapter<LiveLabel, LiveLabelViewHolder2>(data, context) {

    private var selectedLabel: LiveLabel? = null

    val labels: List<LiveLabel> get() = items

    fun selectLabel(model: LiveLabel) {
        selectedLabel = model
    }

    fun setLabels(list: List<LiveLabel>?) {
        // Null or empty input keeps the current labels instead of clearing them.
        if (list == null || list.isEmpty()) return
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveLabelViewHolder2 {
        val view = inflater.inflate(R.layout.live_item_sub_label, parent, false)
        return LiveLabelViewHolder2(view)
    }

    override fun onBindViewHolder(holder: LiveLabelViewHolder2, position: Int) {
        holder.bindLabel(holder, position, items, selectedLabel) {
            // The bounds check covers a tap arriving after the list has shrunk.
            if (position < items.size) {
                selectedLabel = items[position]
                notifyDataSetChanged()
                onLabelClick(items[position])
            }
        }
    }
}
