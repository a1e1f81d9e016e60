package live.adapter

import android.content.Context
import android.view.ViewGroup
import app.base.SimpleListAdapter
import app.live.card.LiveLabelViewHolder
import live.R
import me.zennerel.core.model.live.LiveLabel

class LiveLabelAdapter(data: List<LiveLabel>, context: Context, val onLabelClick: (label: LiveLabel) -> Unit) : SimpleListAdapter<LiveLabel, LiveLabelViewHolder>(data, context) {

    /**
     * Nullable; holds whichever label the user picked last.
     */
    private var selectedLabel: LiveLabel? = null

    val labels: List<LiveLabel> get() = data

    fun selectLabel(model: LiveLabel) {
        // Does not redraw; the selection shows up on the next bind.
        selectedLabel = model
    }

    fun setLabels(list: List<LiveLabel>?) {
        // A null or empty list keeps the current labels.
        if (list == null || list.isEmpty()) return
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveLabelViewHolder {
        val view = inflater.inflate(R.layout.live_item_sub_label, parent, false)
        return LiveLabelViewHolder(view)
    }

    override fun onBindViewHolder(holder: LiveLabelViewHolder, position: Int) {
        holder.bindLabel(holder, position, data, selectedLabel) {
            // The click can come after the data has shrunk, so the bound position is checked again
            // first.
            if (position < data.size) {
                selectedLabel = data[position]
                // Rebinds every row so the label that was selected before loses its highlight.
                notifyDataSetChanged()
                onLabelClick(data[position])
            }
        }
    }
}
