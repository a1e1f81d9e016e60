/*
 * Binds one label chip. When its labelId matches selectedLabel, the row shows the indicator and a
 * dark background; any other row hides the indicator and gets a transparent background, so a
 * recycled row loses its highlight.
 */
package app.live.card

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.ui.BaseViewHolder
import app.drawable.ViewIds
import me.zennerel.core.model.live.LiveLabel

class LabelHolder(itemView: View) : BaseViewHolder(itemView) {

    val indicator = itemView.findViewById<View>(ViewIds.v_indicator)
    val label = itemView.findViewById<TextView>(ViewIds.tv_label)

    val selectedColor = Color.parseColor("#1d2b39")

    fun bind(holder: LabelHolder, position: Int, data: List<LiveLabel>, selectedLabel: LiveLabel?, itemClick: () -> Unit) {
        holder.label.text = data[position].name
        if (selectedLabel != null && selectedLabel.labelId == data[position].labelId) {
            holder.indicator.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(selectedColor)
        } else {
            holder.indicator.visibility = View.GONE
            holder.itemView.setBackgroundColor(0x00000000)
        }

        // The callback takes no arguments, so it does not say which label was tapped.
        holder.itemView.setOnClickListener { itemClick() }
    }
}
