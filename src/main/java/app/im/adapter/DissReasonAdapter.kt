/*
 * Lists reasons from setData as text rows and reports a tapped reason's textId and isReport flag
 * through itemClickListener. Rows with isReport set are drawn in the report color. The adapter
 * keeps its own copy of the reasons, and setData replaces that copy.
 */
package app.im.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.im.R
import me.zennerel.core.model.setting.Reason

class DissReasonAdapter(val context: Context, val itemClickListener: (reasonId: Int, report: Boolean) -> Unit) : RecyclerView.Adapter<DissReasonAdapter.DissReasonViewHolder>() {

    /**
     * Owned by the adapter; callers change it only through setData.
     */
    private var reasons = ArrayList<Reason>()


    override fun getItemCount(): Int {
        return reasons.size
    }

    /**
     * A null or empty list leaves the current reasons in place instead of clearing them.
     */
    fun setData(list: ArrayList<Reason>?) {
        if (list != null && list.size > 0) {
            reasons.clear()
            reasons.addAll(list)
        }
        // Runs even when nothing was replaced, so every row is bound again.
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: DissReasonViewHolder, position: Int) {
        holder.apply {
            val reason = reasons[position]
            bind(reason)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DissReasonViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.common_item_diss_reason, parent, false)
        return DissReasonViewHolder(view)
    }




    inner class DissReasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rootView = view

        /**
         * Found once per holder at creation and reused on every bind.
         */
        private val tvDissReason = rootView.findViewById<TextView>(R.id.tv_diss_reason)

        fun bind(reason: Reason) {
            tvDissReason.text = reason.desc
            // Only report reasons get a color here; other reasons keep the color they already
            // have.
            if (reason.isReport) {
                tvDissReason.setTextColor(ContextCompat.getColor(context, R.color.diss_dialog_report_reason))
            }
            this.itemView.setOnClickListener {
                // Hands both the id and the report flag to the caller, so it can tell report
                // reasons from other reasons.
                itemClickListener(reason.textId, reason.isReport)
            }
        }
    }

}
