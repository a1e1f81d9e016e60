/*
 * Holds the user's picked labels in order: addLabel appends one, tapping a chip removes it, and
 * setData replaces them all. After each of these the presenter's highlightPosition gets the new
 * count, and a removal also tells the presenter the label is no longer chosen. toJsonArray turns
 * the list into ids and containsGroup checks it for a group.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.main.user.R
import app.buddy.list.EditLabelsPresenter
import me.zennerel.core.model.userInfo.SubLabel
import org.json.JSONArray

class SelectedLabelAdapter(val context: Context,
                           val presenter: EditLabelsPresenter) :
        RecyclerView.Adapter<SelectedLabelAdapter.SelectedLabelHolder>() {
    private val inflater: LayoutInflater
    /**
     * This list is public and mutable. Its order is the order of the ids produced by toJsonArray.
     */
    var labelsList: ArrayList<SubLabel> = ArrayList()

    init {
        inflater = LayoutInflater.from(context)
    }

    fun addLabel(subLabel: SubLabel) {
        subLabel.isChosen = true
        labelsList.add(subLabel)
        // Appending puts the new item at index size - 1; for example, the fourth label goes in at
        // 3 and highlightPosition then gets 4.
        notifyItemInserted(labelsList.size - 1)
        presenter.highlightPosition(labelsList.size)
    }

    /**
     * convert SubLabels to JsonArray
     */
    fun toJsonArray(): JSONArray {
        val jsonArray = JSONArray()
        if (labelsList.isEmpty()) {
            return jsonArray
        } else {
            // Only ids are written, in list order: labels with ids 5 and 9 become [5,9], and an
            // empty list yields an empty array.
            for (subLabel in labelsList) {
                jsonArray.put(subLabel.labelId)
            }
        }
        return jsonArray
    }

    fun containsGroup(groupId: Int): Boolean {
        for (label in labelsList) {
            if (label.groupId == groupId) {
                return true
            }
        }
        return false
    }

    inner class SelectedLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(label: SubLabel?, position: Int) {
            label?.apply {
                itemView.findViewById<TextView>(R.id.tv_label).text = name
                // Same scope rule as the privacy list: scope 1 draws normal chips, and any other
                // value draws the privacy style.
                if (scope == 1) {   //公开标签
                    if (label.isChosen) {
                        itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                                ContextCompat.getColor(context, R.color.zennerel_color_c6))
                        itemView.setBackgroundResource(R.drawable.user_normal_label_selected)
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                                ContextCompat.getColor(context, R.color.user_info_liked_color))
                        itemView.setBackgroundResource(R.drawable.user_normal_label_default)
                    }
                } else {    //隐私标签
                    if (label.isChosen) {
                        itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                                ContextCompat.getColor(context, R.color.search_lable_text_color))
                        itemView.setBackgroundResource(R.drawable.user_privacy_label_selected)
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                                ContextCompat.getColor(context, R.color.user_info_liked_color))
                        itemView.setBackgroundResource(R.drawable.user_privacy_label_default)
                    }
                }
            }
            itemView.setOnClickListener {
                // position is fixed at bind time. After a removal, some holders may hold an index
                // past the end until they are rebound, and this guard ignores such taps.
                if (position >= labelsList.size) {
                    return@setOnClickListener
                }
                label?.apply {
                    // Removes by index, not by label. With three items, tapping the second removes
                    // index 1, redraws all rows so the remaining positions are rebound, and passes
                    // 2 to highlightPosition.
                    labelsList.removeAt(position)
                    notifyDataSetChanged()
                    presenter.highlightPosition(labelsList.size)
                    presenter.setLabelChosen(labelId, false)
                    presenter.trackModifyLabel("delete", "selected", name)
                }
            }
        }
    }

    fun setData(labelsList: List<SubLabel>) {
        this.labelsList.clear()
        this.labelsList.addAll(labelsList)
        notifyDataSetChanged()
        // labelsList here is the parameter, which shadows the field; after the copy above, both
        // have the same size.
        presenter.highlightPosition(labelsList.size)
    }


    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): SelectedLabelHolder {
        val view = inflater.inflate(R.layout.user_item_select_label, parent, false)
        return SelectedLabelHolder(view)
    }

    override fun onBindViewHolder(holder: SelectedLabelHolder, position: Int) {
        holder.bind(labelsList[position], position)
    }

    override fun getItemCount(): Int {
        return labelsList.size
    }
}
