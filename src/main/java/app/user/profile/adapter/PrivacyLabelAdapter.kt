/*
 * Lists sub-labels styled by scope and chosen state, and hands a tapped unchosen label to the
 * block callback. The adapter never changes isChosen itself, so a tapped row looks the same until
 * the caller updates the label and rebinds it, for example through setData.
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
import me.zennerel.core.model.userInfo.SubLabel

class PrivacyLabelAdapter(val context: Context,
                          val block: (SubLabel) -> Unit) : RecyclerView.Adapter<PrivacyLabelAdapter.PrivacyLabelHolder>() {
    private val inflater: LayoutInflater
    /**
     * The adapter owns this list: setData copies the caller's labels into it and clear empties it,
     * and each is followed by a full refresh.
     */
    private var labels: ArrayList<SubLabel> = ArrayList()

    init {
        inflater = LayoutInflater.from(context)
    }

    inner class PrivacyLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(label: SubLabel?) {
            label?.apply {
                itemView.findViewById<TextView>(R.id.tv_label).text = name
                // scope 1 gets the normal label drawables; any other scope value falls through to
                // the privacy drawables and a separate selected text color.
                if (scope == 1) {   //公开标签
                    if (label.isChosen) {
                        itemView.findViewById<TextView>(R.id.tv_label).setTextColor(
                                ContextCompat.getColor(context, R.color.zennerel_color_c6))
                        // Here the background goes on the whole item view, while the click
                        // listener below sits on the inner TextView.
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
            // A new listener is set on every bind, replacing the one left from the holder's
            // previous label; a null label gets a listener that does nothing.
            itemView.findViewById<TextView>(R.id.tv_label).setOnClickListener {
                label?.apply {
                    if (isChosen) {
                        //已经选过
                    } else {
                        // Only unchosen labels reach the callback; tapping a chosen one is
                        // ignored.
                        block(this)
                    }
                }
            }
        }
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


    override fun onBindViewHolder(holder: PrivacyLabelHolder, position: Int) {
        holder.bind(labels[position])
    }

    override fun getItemCount(): Int {
        return labels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): PrivacyLabelHolder {
        val view = inflater.inflate(R.layout.user_item_sub_label, parent, false)
        return PrivacyLabelHolder(view)
    }
}
