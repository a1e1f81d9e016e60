package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.zennerel.user.R
import me.zennerel.user.userinfo.model.Tag

/**
 * The tags to pick from. The list is the presenter's own, which refreshes the adapter after
 * changing it; a row shows its tag in the selected state when picked, and a tap hands the tag to
 * onTagClick.
 */
class TagListAdapter(private val context: Context,
                     private val tags: ArrayList<Tag>,
                     private val onTagClick: (Tag) -> Unit) : RecyclerView.Adapter<TagListAdapter.TagViewHolder>() {

    override fun getItemCount(): Int = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder =
            TagViewHolder(LayoutInflater.from(context).inflate(R.layout.user_item_tag, parent, false))

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.bind(tags[position])
    }

    inner class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(tag: Tag) {
            (itemView as? TextView)?.text = tag.tagContent
            itemView.isSelected = tag.isSelected
            itemView.setOnClickListener { onTagClick(tag) }
        }
    }
}
