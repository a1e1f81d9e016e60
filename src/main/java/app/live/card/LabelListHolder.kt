/*
 * Hosts a horizontal RecyclerView of labels. The constructor builds a LabelAdapter that forwards
 * each (position, content) callback to block, then adds spacing and attaches everything once.
 * setLabels later feeds in the data and toggles an extra view.
 */
package app.live.card

import app.util.UiUtils
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import app.ui.LinearSpacingDecoration
import app.drawable.ViewIds
import live.adapter.LabelAdapter
import me.zennerel.core.model.live.LiveLabel

class LabelListHolder(val view: View, block: (Int, String) -> Unit) : RecyclerView.ViewHolder(view) {
    val labelAdapter: LabelAdapter
    init {
        labelAdapter = LabelAdapter(itemView.context) { position, content ->
            block(position, content)
        }
        val layoutManager = LinearLayoutManager(itemView.context)
        val itemDecoration = LinearSpacingDecoration()
        val labelMargin = UiUtils.dpToPx(itemView.context, 12f)

        itemDecoration.setOffsets(0, 0, labelMargin, 0)
        // 0 is LinearLayoutManager.HORIZONTAL, so the labels scroll sideways.
        layoutManager.setOrientation(0)
        itemView.findViewById<RecyclerView>(ViewIds.recycler_labels).let {
            it.addItemDecoration(itemDecoration)
            it.layoutManager = layoutManager
            it.adapter = labelAdapter
        }
    }

    fun setLabels(list: List<LiveLabel>?) {
        // A null or empty list leaves the adapter's current data in place rather than clearing it.
        list?.let {
            if (list.isNotEmpty()) {
                labelAdapter.setData(list)
            }
        }

        // the extra view is shown only when there are more than four labels
        if ((list?.size ?: 0) > 4) {
            itemView.findViewById<View>(ViewIds.view).visibility = View.VISIBLE
        } else {
            // A null list counts as size 0 and lands here, as does a list of three labels.
            itemView.findViewById<View>(ViewIds.view).visibility = View.GONE
        }
    }
}
