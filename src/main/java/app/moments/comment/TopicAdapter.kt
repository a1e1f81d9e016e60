/*
 * Shows recommended topics as text items and reports the tapped topic through block. setData
 * replaces the list, and selectTopic marks the topics whose content matches the input. Selection
 * is only drawn, and only changed by taps, while FeatureSwitch.isDisabled() is true.
 */
package app.moments.comment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.FeatureSwitch
import app.moments.R.id as IdResources
import app.moments.R.layout as LayoutResources
import me.zennerel.core.model.moments.MomentsTopic

class TopicAdapter(private val context: Context, val block: (topic: MomentsTopic) -> Unit) : RecyclerView.Adapter<TopicAdapter.TopicViewHolder>() {
    private val topics = ArrayList<MomentsTopic>()
    private val inflater = LayoutInflater.from(context)

    inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindTopic(topic: MomentsTopic?, position: Int) {
            if (topic != null) {
                topic.let {
                    itemView.findViewById<TextView>(IdResources.tv_recommend_topics).text = topic.content
                    if (FeatureSwitch.isDisabled()) {
                        // The selected state is applied only while the switch is disabled.
                        // Otherwise isSelected on the view is left untouched.
                        itemView.findViewById<TextView>(IdResources.tv_recommend_topics).isSelected = topic.isSelected
                    }
                    itemView.setOnClickListener {
                        if (FeatureSwitch.isDisabled()) {
                            // Only this topic's flag is set here, and other topics are cleared
                            // only through selectTopic. notifyItemChanged rebinds the row so the
                            // selection shows.
                            topic.isSelected = true
                            this@TopicAdapter.notifyItemChanged(position)
                        }
                        // block is called on every tap, whatever the switch state.
                        block(topic)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val view = inflater.inflate(LayoutResources.moments_item_topic, parent, false)
        return TopicViewHolder(view)
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        holder.bindTopic(topics[position], position)
    }

    override fun getItemCount(): Int = topics.size

    fun setData(list: List<MomentsTopic>?) {
        // A null list leaves the current topics in place, while an empty list clears them.
        list?.let {
            topics.clear()
            topics.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun selectTopic(input: String) {
        for (topic in topics) {
            // Matches on exact content. Topics sharing the input text are all selected, and an
            // input that matches nothing deselects every topic.
            topic.isSelected = topic.content == input
        }
        notifyDataSetChanged()
    }
}
