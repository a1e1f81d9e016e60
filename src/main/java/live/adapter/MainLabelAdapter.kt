/*
 * Shows main labels with one selected label, passing the selected model to LabelHolder on every
 * bind. A tap makes that row's label the selection, redraws every row so the old selection clears,
 * and then calls onItemClick.
 */
package live.adapter

import android.content.Context
import android.view.ViewGroup
import app.base.SimpleListAdapter
import app.modules.live.R
import app.live.card.LabelHolder
import me.zennerel.core.model.live.LiveLabel

class MainLabelAdapter(data: List<LiveLabel>,
                       context: Context,
                       val onItemClick: (LiveLabel) -> Unit) : SimpleListAdapter<LiveLabel, LabelHolder>(data, context) {

    var selectedModel: LiveLabel? = null

    override fun onBindViewHolder(holder: LabelHolder, position: Int) {
        holder.bind(holder, position, items, selectedModel, {
            selectedModel = items[position]
            notifyDataSetChanged()
            onItemClick(items[position])
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder =
            LabelHolder(inflater.inflate(R.layout.live_item_main_label, parent, false))

    fun getLabels(): MutableList<LiveLabel> = items

    /**
     * Does not redraw. The new selection shows on the next bind, such as after setModels.
     */
    fun selectModel(model: LiveLabel) {
        selectedModel = model
    }

    fun setModels(models: List<LiveLabel>) {
        items.clear()
        items.addAll(models)
        notifyDataSetChanged()
    }
}
