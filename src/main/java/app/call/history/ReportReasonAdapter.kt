/*
 * Shows report reasons, one text row each, in the order of the given list, whose size is the item
 * count. Tapping a row passes that reason's textId and isReport to item_click.
 */
package app.call.history

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.call.R
import app.call.ViewIds
import me.zennerel.core.model.setting.Reason

/**
 * @Description 举报原因 adapter
 */

class ReportReasonAdapter constructor(
    private val context: Context,
    private val reasons: ArrayList<Reason>,
    val item_click: (Int, Boolean) -> Unit) :
    RecyclerView.Adapter<ReportReasonAdapter.ReportReasonHolder>() {

    override fun getItemCount(): Int {
        return reasons.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportReasonHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.call_item_spam_reason, parent, false)
        return ReportReasonHolder(view)
    }

    override fun onBindViewHolder(holder: ReportReasonHolder, position: Int) {
        holder.bind(reasons[position])
    }

    inner class ReportReasonHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(reason: Reason) {
            // The text view is looked up again on every bind instead of being kept in the holder.
            val tvReason = itemView.findViewById<TextView>(ViewIds.tv_report_reason)
            tvReason.text = reason.desc
            // The listener is replaced on each bind, so a recycled row reports the reason it now
            // shows.
            itemView.setOnClickListener { item_click.invoke(reason.textId, reason.isReport) }
        }
    }
}
