/*
 * Lists reasons for deleting a friend, showing each reason_name on a row. A tap reports only that
 * row's reason_id through the item_click callback passed in at construction. The rows come from
 * setData, which fills the public delFriendList.
 */
package app.picker.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.obvenia.peiwo.R.id as IdRes
import me.obvenia.peiwo.R.layout as LayoutRes
import me.zennerel.core.model.userInfo.DelFriendInfo

class DelFriendAdapter(private val context: Context, val item_click: (reason_id: Int) -> Unit)
    : RecyclerView.Adapter<DelFriendAdapter.ReasonHolder>()
{
    var delFriendList = ArrayList<DelFriendInfo>()

    override fun getItemCount(): Int
    {
        return delFriendList.size
    }

    /**
     * A null or empty list leaves the previous rows in place. The adapter still calls
     * notifyDataSetChanged, so the list is redrawn with its old contents.
     */
    fun setData(list: ArrayList<DelFriendInfo>?)
    {
        if (list != null && list.size > 0) {
            delFriendList.clear()
            delFriendList.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ReasonHolder, i: Int)
    {
        val info = delFriendList[i]
        holder.bind(info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ReasonHolder
    {
        return ReasonHolder(LayoutInflater.from(context).inflate(LayoutRes.common_item_diss_reason, parent, false))
    }

    inner class ReasonHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        fun bind(delFriendInfo: DelFriendInfo)
        {
            itemView.findViewById<TextView>(IdRes.tv_diss_reason).text = delFriendInfo.reason_name
            // Each bind replaces the click listener, so a recycled row always reports the
            // reason_id of the item it now shows.
            itemView.setOnClickListener()
            {
                item_click(delFriendInfo.reason_id)
            }
        }
    }
}
