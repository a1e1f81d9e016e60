/*
 * Binds one entry of a label list to a row and hands row taps to a callback supplied by the
 * caller. The row shows a check icon and a darker background only when the entry's labelId matches
 * the label that is currently chosen.
 */
package app.live.card

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.BaseViewHolder
import app.drawable.ViewIds
import me.zennerel.core.model.live.LiveLabel

class LiveLabelViewHolder2(itemView: View) : BaseViewHolder(itemView){

    val labelText = itemView.findViewById<TextView>(ViewIds.tv_label)
    val checkedIcon = itemView.findViewById<ImageView>(ViewIds.iv_checked)
    val selectedColor = Color.parseColor("#283848")
    val unselectedColor = Color.parseColor("#1d2b39")

    fun bindLabel(holder: LiveLabelViewHolder2, position: Int, data: List<LiveLabel>, label: LiveLabel?, block: () -> Unit) {
        holder.labelText.text = data[position].name
        // A null label matches nothing, so when nothing is chosen every row takes the unselected
        // branch. Both branches set the icon and the background, so a recycled row always drops
        // the previous row's state.
        if (label?.labelId == data[position].labelId) {
            holder.checkedIcon.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(selectedColor)
        } else {
            holder.checkedIcon.visibility = View.GONE
            holder.itemView.setBackgroundColor(unselectedColor)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                block.invoke()
            }

        })
    }

}
