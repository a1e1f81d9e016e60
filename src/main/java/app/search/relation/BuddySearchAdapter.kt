/*
 * Shows buddy (chat room) search results as one RecyclerView section: a header row, one row per
 * ChatRoomInfo and a footer that toggles between expanded and collapsed. The caller fills it
 * through updateBuddies, which replaces the whole list and stores a separate total count, and that
 * count alone decides whether the footer offers its toggle. Tapping a row hands its ChatRoomInfo
 * to item_click. Tapping the footer flips expanded and reports the new value to footer_click, and
 * the caller then supplies the rows for that state.
 */
package app.search.relation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.BaseHighlightAdapter
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.im.ChatRoomInfo

class BuddySearchAdapter(
        val context: Context,
        val item_click: (ChatRoomInfo) -> Unit,
        val footer_click: (Boolean) -> Unit
) : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Rows in display order; adapter position p maps to index p - 1 because the header takes
     * position 0.
     */
    private val chatRoomList = arrayListOf<ChatRoomInfo>()
    /**
     * Changed only by the footer's click listener and read when the footer binds, to pick its
     * label and arrow.
     */
    var expanded = false
        private set
    /**
     * Total passed to updateBuddies, independent of chatRoomList.size; the footer shows its toggle
     * only when this exceeds 2.
     */
    private var count: Int = 0

    // 2: header, 0: expand/collapse footer, 1: buddy item
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> 2
        // With 3 buddies the items sit at positions 1 to 3, so the footer lands at position 4.
        position == chatRoomList.size + 1 -> 0
        else -> 1
    }

    override fun getItemCount(): Int = when {
        // No buddies means no rows at all, so neither header nor footer appears for an empty
        // result.
        chatRoomList.isEmpty() -> 0
        else -> 1 + chatRoomList.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> BuddyViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_buddy, parent, false))
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_header, parent, false))
            else -> FooterViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_layout_search_bridge_footer, parent, false))
        }
    }

    /**
     * Replaces rather than appends: a null or empty list leaves the section empty and hidden, and
     * the full rebind refreshes the footer with the new count and the current expanded state.
     */
    fun updateBuddies(list: List<ChatRoomInfo>?, count: Int) {
        this.count = count
        chatRoomList.clear()
        list?.takeIf { !it.isEmpty() }?.apply {
            chatRoomList.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BuddyViewHolder -> holder.bind(chatRoomList[position - 1])
            is SearchHeaderViewHolder -> holder.setTitle(StringResourceIds.search_cluster)
            is FooterViewHolder -> holder.bindFooter(count)
        }
    }

    private inner class BuddyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(chatRoomInfo: ChatRoomInfo) {
            Glide.with(context)
                    .load(getAvatarUrl(chatRoomInfo.icon, 44, context))
                    .apply(getRequestOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_buddy_avatar))
            view.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, chatRoomInfo.name)
            // Set on every bind so a recycled holder reports the item it shows now.
            itemView.setOnClickListener({
                item_click.invoke(chatRoomInfo)
            })
        }
    }

    private inner class FooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindFooter(count: Int) {
            // With count 5 the toggle shows; with count 2 or less the whole footer layout is
            // hidden.
            if (count > 2) {
                if (expanded) {
                    view.findViewById<TextView>(ViewIds.tv_search_bridge_footer).setText(StringResourceIds.search_collapse)
                    view.findViewById<ImageView>(ViewIds.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_up)
                } else {
                    view.findViewById<TextView>(ViewIds.tv_search_bridge_footer).setText(StringResourceIds.search_expand)
                    view.findViewById<ImageView>(ViewIds.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_down)
                }
                view.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).setOnClickListener {
                    // Flipped before the callback so footer_click receives the new state; the
                    // label and arrow change only when this row is bound again, for instance after
                    // updateBuddies.
                    expanded = !expanded
                    footer_click.invoke(expanded)
                }
            } else {
                view.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).visibility = View.GONE
            }
        }
    }
}
