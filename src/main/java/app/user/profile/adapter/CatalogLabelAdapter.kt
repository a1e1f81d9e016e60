/*
 * Shows one catalog group's sub-labels and lets a tap add an unchosen label through
 * EditLabelsPresenter. setData must run first: it stores the group's selection mode and groupId,
 * which bind copies onto each label. A tap is refused when the label is already chosen, when ten
 * labels are selected, or when a single-choice group already has a pick. Otherwise the presenter
 * records the label and the row is redrawn.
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
import me.zennerel.core.model.userInfo.MainLabel
import me.zennerel.core.model.userInfo.SubLabel

class CatalogLabelAdapter(val context: Context,
                          val presenter: EditLabelsPresenter) : RecyclerView.Adapter<CatalogLabelAdapter.CatalogLabelHolder>() {
    private val inflater: LayoutInflater
    private var labels: ArrayList<SubLabel> = ArrayList()

    private var groupId: Int = 0
    /**
     * Copied from the current MainLabel by setData; a value of 2 makes the click handler refuse a
     * second pick from the same group.
     */
    private var selection: Int = 1 // 1-可多选；2-单选

    init {
        inflater = LayoutInflater.from(context)
    }

    inner class CatalogLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(label: SubLabel?, position: Int) {
            label?.apply {
                itemView.findViewById<TextView>(R.id.tv_label).text = name
                // Inside apply, this is the SubLabel, so these lines stamp the adapter's group
                // settings onto the label itself. The click handler's selection and groupId checks
                // read these copies.
                this.selection = this@CatalogLabelAdapter.selection
                this.groupId = this@CatalogLabelAdapter.groupId
                if (isChosen) {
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
                        // This cap counts labels across all groups, as reported by the presenter.
                        // With 10 labels already selected, tapping any unchosen label only shows
                        // the limit toast.
                        if (presenter.getSelectedCount() >= 10) {
                            CustomToast.showText(context, context.getString(R.string.label_number_limit_tip),
                                    Toast.LENGTH_SHORT)
                            return@setOnClickListener
                        }
                        // For a single-choice group, if the presenter already has a label from
                        // this groupId, the tap is refused even though this label is free.
                        if (selection == 2 && presenter.isLabelSelected(groupId)) {
                            CustomToast.showText(context, context.getString(R.string.label_single_selection_tip),
                                    Toast.LENGTH_SHORT)
                            return@setOnClickListener
                        }
                        presenter.selectLabel(this)
                        presenter.trackModifyLabel("add", "catalog", name)
                        isChosen = true
                    }
                }
                // Each early return above skips this line, so the row is redrawn only after a
                // successful pick or when label is null.
                notifyItemChanged(position)

            }
        }
    }

    fun setData(mainLabel: MainLabel) {
        selection = mainLabel.selection
        groupId = mainLabel.groupId
        this.labels.clear()
        this.labels.addAll(mainLabel.labels)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CatalogLabelHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    override fun getItemCount(): Int {
        return labels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): CatalogLabelHolder {
        val view = inflater.inflate(R.layout.user_item_sub_label, parent, false)
        return CatalogLabelHolder(view)
    }
}
