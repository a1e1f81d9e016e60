/*
 * Shows a row of main labels and keeps each label's highlight in step with its sub-labels and its
 * clicked flag. setLabels replaces the whole list and the selected position, then redraws. bind
 * works out isChosen from the sub-labels, copies the selected position into the label, and picks
 * one of three styles. A tap toggles isClicked on the MainLabel itself, calls onLabelClick, and
 * redraws only that row, so the state lives in the MainLabel objects, not in the adapter.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.obvenia.peiwo.R.color as ColorRes
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import me.zennerel.core.model.userInfo.MainLabel

class MainLabelAdapter(val context: Context,
                       val onLabelClick: (MainLabel) -> Unit)
    : RecyclerView.Adapter<MainLabelAdapter.LabelViewHolder>() {
    /**
     * The list holds the same MainLabel references the caller passed in, so flag changes made in
     * bind and on click are visible to the caller.
     */
    val mainLabels = ArrayList<MainLabel>()
    /**
     * The value is -1 until setLabels runs; bind writes it into each label it binds.
     */
    private var selectedPosition = -1

    val inflater = LayoutInflater.from(context)

    /**
     * The new list replaces the old one completely, and position becomes the selectedPosition
     * written into every label.
     */
    fun setLabels(labelsList: List<MainLabel>, position: Int) {
        mainLabels.clear()
        mainLabels.addAll(labelsList)
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val mainLabelView = inflater.inflate(ResLayout.user_item_main_label, parent, false)
        return LabelViewHolder(mainLabelView)
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        val label = mainLabels[position]
        holder.bind(label, position)
    }

    override fun getItemCount(): Int {
        return mainLabels.size
    }

    inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(label: MainLabel?, position: Int) {
            if (label != null) {
                itemView.findViewById<TextView>(ViewIds.tv_label).text = label.name
                // Every bound label gets the same value, the adapter-wide selected position, not
                // its own index.
                label.positionY = selectedPosition

                // isChosen becomes true if any sub-label is chosen. For example, sub-labels chosen
                // [false, true] set it to false, then true, and stop. With no sub-labels the loop
                // does not run, and isChosen keeps its old value.
                for (subLable in label.labels) {
                    if (subLable.isChosen) {
                        label.isChosen = true
                        break
                    } else {
                        label.isChosen = false
                    }
                }

                // isClicked takes priority over isChosen. Clicked and chosen labels share the text
                // color zennerel_color_c6 but differ in background; a label that is neither uses
                // the default background and user_info_liked_color.
                if (label.isClicked) {
                    itemView.findViewById<TextView>(ViewIds.tv_label).setBackgroundResource(DrawableIds.user_main_label_clicked)
                    itemView.findViewById<TextView>(ViewIds.tv_label).setTextColor(ContextCompat.getColor(context, ColorRes.zennerel_color_c6))
                } else {
                    if (label.isChosen) {
                        itemView.findViewById<TextView>(ViewIds.tv_label).setBackgroundResource(DrawableIds.user_main_label_selected)
                        itemView.findViewById<TextView>(ViewIds.tv_label).setTextColor(ContextCompat.getColor(context, ColorRes.zennerel_color_c6))
                    } else {
                        itemView.findViewById<TextView>(ViewIds.tv_label).setBackgroundResource(DrawableIds.user_main_label_default)
                        itemView.findViewById<TextView>(ViewIds.tv_label).setTextColor(ContextCompat.getColor(context, ColorRes.user_info_liked_color))
                    }
                }
            }

            // A null label leaves the row unchanged, and a tap on it does nothing. onLabelClick
            // always sees isClicked as it was before the tap, because the flag flips after the
            // call.
            itemView.setOnClickListener { _ ->
                if (label != null) {
                    // Before the label is unclicked, isChosen is worked out again from the
                    // sub-labels, so the callback and the redraw reflect sub-label choices made
                    // since the last bind.
                    if (label.isClicked) {
                        for (subLable in label.labels) {
                            if (subLable.isChosen) {
                                label.isChosen = true
                                break
                            } else {
                                label.isChosen = false
                            }
                        }
                        onLabelClick.invoke(label)
                        label.isClicked = false
                        // Only this row is redrawn; other labels keep their own isClicked flags
                        // and styles.
                        notifyItemChanged(position)
                    } else {
                        onLabelClick.invoke(label)
                        label.isClicked = true
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }
}
