/*
 * Lists reasons to pick from, showing each one's desc and drawing report reasons in a separate
 * color. A tap passes the reason's textId and its isReport flag to item_click. Rows are filled
 * through setData.
 */
package app.picker.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v4.content.ContextCompat
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import me.zennerel.core.model.setting.Reason

class ReasonAdapter(val context: Context, val item_click: (reason_data: Int, is_report: Boolean) -> Unit)
    : RecyclerView.Adapter<ReasonAdapter.ReasonHolder>()
{
    var mGreetingReasonList = ArrayList<Reason>()

    override fun getItemCount(): Int
    {
        return mGreetingReasonList.size
    }

    /**
     * Null or empty input keeps the current rows, but the adapter is still notified and redraws
     * them.
     */
    fun setData(list: ArrayList<Reason>?)
    {
        if (list != null && list.size > 0) {
            mGreetingReasonList.clear()
            mGreetingReasonList.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ReasonHolder, i: Int)
    {
        val reason = mGreetingReasonList[i]
        holder.bind(reason)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ReasonHolder
    {
        return ReasonHolder(LayoutInflater.from(context).inflate(LayoutRes.common_item_diss_reason, parent, false))
    }

    inner class ReasonHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        fun bind(greetingReasonInfo: Reason)
        {
            itemView.findViewById<TextView>(IdRes.tv_diss_reason).text = greetingReasonInfo.desc
            // Only report reasons get their text color set here; other reasons use whatever color
            // the view already has.
            if (greetingReasonInfo.isReport)
            {
                itemView.findViewById<TextView>(IdRes.tv_diss_reason).setTextColor(ContextCompat.getColor(context, ColorRes.diss_dialog_report_reason))
            }
            itemView.setOnClickListener()
            {
                // Both values come from the reason bound at this moment, so the caller can tell a
                // report apart from an ordinary reason.
                item_click(greetingReasonInfo.textId, greetingReasonInfo.isReport)
            }
        }
    }
}
