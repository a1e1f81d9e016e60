/*
 * Lists live labels by name and reports a tapped label's id and name through onLabelClick. setData
 * replaces the whole list and redraws it. Binding only sets the name and the click listener.
 */
package live.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.modules.live.R
import me.zennerel.core.model.live.LiveLabel

class LabelAdapter(private val context: Context, val onLabelClick: (labelId: Int, name: String) -> Unit) : RecyclerView.Adapter<LabelAdapter.LabelViewHolder>(), ImageOptionsProvider {
    private val labels = mutableListOf<LiveLabel>()
    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    override fun getItemCount(): Int = labels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_index_label, parent, false)
        return LabelViewHolder(view)
    }

    /**
     * An empty list leaves the adapter empty, and the redraw still runs so old rows disappear.
     */
    fun setData(labels: List<LiveLabel>) {
        this.labels.clear()
        if (!labels.isEmpty()) {
            this.labels.addAll(labels)
        }
        notifyDataSetChanged()
    }

    inner class LabelViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        /**
         * The TextView is looked up on every bind. The listener captures this label, so a recycled
         * row reports the label it now shows. The position argument is not used.
         */
        fun bind(label: LiveLabel,position: Int) {
            val name = itemView.findViewById<TextView>(R.id.tv_label_name)
            name.text = label.name
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val labelId = label.labelId
                    val labelName = label.name
                    this@LabelAdapter.onLabelClick(labelId, labelName)
                }
            })
        }
    }
}
