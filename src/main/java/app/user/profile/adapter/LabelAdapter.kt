/*
 * Shows rows of main labels. Each row has a three-column grid of main labels and, beneath it, a
 * flow-laid sub-label list that is filled from the tapped main label. All holders share one
 * selectedLabel, so a tap in one row can clear the previous selection and rebind the whole
 * adapter. bind then shows the sub-label list only on the row whose index equals the selection's
 * positionY. setData replaces all rows and redraws.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.SpaceItemDecoration
import app.client.user.R
import app.buddy.list.EditLabelsPresenter
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.core.model.userInfo.MainLabel

class LabelAdapter(val context: Context, val presenter: EditLabelsPresenter) : RecyclerView.Adapter<LabelAdapter.LabelHolder>(){
    /**
     * One entry per row; each inner list feeds that row's main-label grid.
     */
    private var labelsLists = ArrayList<List<MainLabel>>()
    private val inflater = LayoutInflater.from(context)
    /**
     * The last main label tapped in any row, or null before the first tap. Its positionY and
     * groupId decide how a tap changes the sub-label list.
     */
    private var selectedLabel: MainLabel? = null


    inner class LabelHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var mainAdapter: MainLabelAdapter?
        private var subAdapter: CatalogLabelAdapter? = CatalogLabelAdapter(context, presenter)

        init {
            val layoutManager = FlowLayoutManager()
            // Gaps of 15dp across and 13dp down, converted to pixels; at density 3.0 that is 45
            // and 39.
            val spaceW = (15 * context.resources.displayMetrics.density).toInt()
            val spaceH = (13 * context.resources.displayMetrics.density).toInt()
            val itemDecoration = SpaceItemDecoration(0, 0, spaceW, spaceH)
            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).addItemDecoration(itemDecoration)
            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setLayoutManager(layoutManager)
            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setAdapter(subAdapter)

            mainAdapter = MainLabelAdapter(context, { mainLabel: MainLabel ->

                when (selectedLabel) {
                    null -> {
                        itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.VISIBLE)
                        subAdapter?.setData(mainLabel)
                    }

                    else -> {
                        when (selectedLabel?.positionY) {
                            mainLabel.positionY -> {
                                when (selectedLabel?.groupId) {
                                    // Same row and same group: whether the list hides or refills
                                    // depends on mainLabel.isClicked as it stands when the
                                    // callback runs.
                                    mainLabel.groupId -> {
                                        //选择同一个item
                                        if (mainLabel.isClicked) {
                                            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.GONE)
                                        } else {
                                            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.VISIBLE)
                                            subAdapter?.setData(mainLabel)
                                        }
                                    }
                                    else -> {
                                        //groupId不相同 选择了不同的item
                                        itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.VISIBLE)
                                        selectedLabel?.isClicked = false
                                        subAdapter?.setData(mainLabel)
                                        // Clears the old label's highlight across all rows. The
                                        // rebind runs on a later layout pass, after selectedLabel
                                        // has been updated below.
                                        notifyDataSetChanged()
                                    }
                                }
                            }
                            else -> {
                                if (selectedLabel?.positionY != mainLabel.positionY) {
                                    selectedLabel?.isClicked = false
                                    subAdapter?.setData(mainLabel)
                                    // Rebinding moves the visible sub-label list to this row,
                                    // because bind checks the updated selectedLabel against each
                                    // row index.
                                    notifyDataSetChanged()
                                }


                            }
                        }
                    }
                }

                // Runs after every branch, so even a tap that hid the list becomes the new
                // selection.
                selectedLabel = mainLabel
            })

            // Main labels sit three per row with a 10dp gap.
            val mainlayoutManager = GridLayoutManager(context, 3)
            val mainitemDecoration = SpaceItemDecoration(0, 0, (10 * context.resources.displayMetrics.density).toInt(), 0)
            itemView.findViewById<RecyclerView>(R.id.rcv_main_label).addItemDecoration(mainitemDecoration)
            itemView.findViewById<RecyclerView>(R.id.rcv_main_label).setLayoutManager(mainlayoutManager)
            itemView.findViewById<RecyclerView>(R.id.rcv_main_label).setAdapter(mainAdapter)
        }

        fun bind(labelList: List<MainLabel>, position: Int) {
            // The sub-label list is shown only on the row of the selected label
            if(selectedLabel?.let { it.positionY } ?: -1 == position){
                itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.VISIBLE)
            } else {
                itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).setVisibility(View.GONE)
            }

            // Passes the row index along with the labels; bind compares positionY with this same
            // index.
            mainAdapter?.setLabels(labelList, position)
            subAdapter?.notifyDataSetChanged()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder = LabelHolder(inflater.inflate(R.layout.user_item_label_list, parent, false))

    override fun getItemCount(): Int = labelsLists.size


    fun setData(labelsList: List<List<MainLabel>>) {
        labelsLists.clear()
        labelsLists.addAll(labelsList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LabelHolder, position: Int) {

        holder.bind(labelsLists[position], position)
    }
}
