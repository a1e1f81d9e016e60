/*
 * Shows one live-category label as a clickable chip. Its text color and background show whether
 * its labelId matches the selected id, and a tap passes that labelId to the callback given to
 * bind.
 */
package app.live.card

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.support.v4.content.ContextCompat
import app.drawable.DrawableIds
import app.drawable.ViewIds
import me.zennerel.core.model.live.LiveLabel

class LiveLabelViewHolder(view: View, block: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
    private val textColorSelected = Color.parseColor("#FFFFFF")
    private val textColorNormal = Color.parseColor("#67738C")

    fun bind(liveSubLabel: LiveLabel, selected: Int, block: (Int) -> Unit) {
        // A null name becomes empty text, so a recycled chip does not keep its old label.
        itemView.findViewById<TextView>(ViewIds.tv_live_category_title).text = liveSubLabel.name ?: ""
        // Selection is by id equality. A selected value that matches no label leaves every chip in
        // the normal style.
        if (liveSubLabel.labelId == selected) {
            itemView.findViewById<TextView>(ViewIds.tv_live_category_title).setTextColor(textColorSelected)
            itemView.findViewById<TextView>(ViewIds.tv_live_category_title).background = ContextCompat.getDrawable(itemView.context, DrawableIds.live_lable_selected_bg)
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_live_category_title).setTextColor(textColorNormal)
            itemView.findViewById<TextView>(ViewIds.tv_live_category_title).background = ContextCompat.getDrawable(itemView.context, DrawableIds.shape_c10_r4_rounded)
        }
        itemView.findViewById<TextView>(ViewIds.tv_live_category_title).setOnClickListener {
            block(liveSubLabel.labelId)
        }
    }

}
