/*
 * Shows recommended sub-labels and lets a tap add an unchosen one through EditLabelsPresenter,
 * checking the ten-label cap and single-choice groups first. Unlike the catalog list, selection
 * and groupId come from each label as loaded, not from a group set by the adapter. After a pick
 * the presenter is also told the new chosen state by id. setChosenById lets outside code flip a
 * label's state.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.ui.CustomToast
import app.main.user.R
import app.buddy.list.EditLabelsPresenter
import me.zennerel.core.model.userInfo.SubLabel

class RecommendLabelAdapter(val context: Context, val presenter: EditLabelsPresenter) :
        RecyclerView.Adapter<RecommendLabelAdapter.RecommendLabelHolder>() {
    private val inflater: LayoutInflater
    private var labels: ArrayList<SubLabel> = ArrayList()

    init {
        inflater = LayoutInflater.from(context)
    }

    inner class RecommendLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(label: SubLabel?, position: Int) {
            label?.apply {
                itemView.findViewById<TextView>(R.id.tv_label).text = name
                if (label.isChosen) {
                    itemView.findViewById<TextView>(R.id.tv_label).setBackgroundResource(R.drawable.user_normal_label_selected)
                    itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                            ContextCompat.getColor(context, R.color.zennerel_color_c6))
                } else {
                    itemView.findViewById<TextView>(R.id.tv_label).setBackgroundResource(R.drawable.user_normal_label_default)
                    itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                            ContextCompat.getColor(context, R.color.user_info_liked_color))
                }
            }
            itemView.setOnClickListener {

                label?.apply {
                    if (isChosen) {
                        //已经选过
                        return@setOnClickListener
                    } else {
                        // Same cap as the catalog list: at 10 selected labels the tap only shows
                        // the limit toast and nothing changes.
                        if (presenter.getSelectedCount() >= 10) {
                            CustomToast.showText(context, context.getString(R.string.label_number_limit_tip),
                                    Toast.LENGTH_SHORT)
                            return@setOnClickListener
                        }
                        // selection and groupId are the label's own fields here. With selection 2
                        // and a label of that group already selected, the pick is refused.
                        if (selection == 2 && presenter.isLabelSelected(groupId)) {
                            CustomToast.showText(context, context.getString(R.string.label_single_selection_tip),
                                    Toast.LENGTH_SHORT)
                            return@setOnClickListener
                        }
                        presenter.selectLabel(this)
                        presenter.trackModifyLabel("add", "recommend", name)
                        // Reports the new state by labelId to the presenter in addition to
                        // selectLabel, then marks this copy chosen so the redraw below shows it as
                        // selected.
                        presenter.updateChosenState(labelId, true)
                        isChosen = true
                    }
                }
                // This line runs only when no early return fired, so refused taps leave the row
                // untouched.
                notifyItemChanged(position)
            }
        }
    }

    fun setChosenById(labelId: Int, isChosen: Boolean) {
        // The loop stops at the first label with a matching id. If none matches, nothing changes,
        // but the whole list is still redrawn.
        for (subLabel in labels) {
            if (subLabel.labelId == labelId) {
                subLabel.isChosen = isChosen
                break
            }
        }
        notifyDataSetChanged()
    }

    fun clear() {
        labels.clear()
        notifyDataSetChanged()
    }

    fun setData(labelsList: List<SubLabel>) {
        this.labels.clear()
        this.labels.addAll(labelsList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendLabelHolder {
        val view = inflater.inflate(R.layout.user_item_sub_label, parent, false)
        return RecommendLabelHolder(view)
    }

    override fun onBindViewHolder(holder: RecommendLabelHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    override fun getItemCount(): Int {
        return labels.size
    }
}
