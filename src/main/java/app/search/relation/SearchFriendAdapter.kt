/*
 * Shows friend search results in a RecyclerView as a header row, one row per friend and a closing
 * expand/collapse footer. setFriends replaces the list and the total count. The RecyclerView then
 * calls getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder, which map each
 * position to one of the three row kinds. Friend rows highlight the adapter's keyword in the name
 * and note, and report taps through itemClick. The footer flips the shared expanded flag and
 * reports the new value through footerClick.
 */
package app.search.relation

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseHighlightAdapter
import app.base.ImageOptionsProvider
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.userInfo.Friend

/**
 * itemClick receives the tapped friend's userId, and footerClick receives the expanded value after
 * the footer has toggled it.
 */
class SearchFriendAdapter(val context: Context, val itemClick: (Int) -> Unit, val footerClick: (Boolean) -> Unit)
    : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {


    /**
     * Backs positions 1 to size. setFriends clears and refills this same list instead of replacing
     * it.
     */
    var friendList: ArrayList<Friend> = ArrayList()
    /**
     * The count given by the caller. The footer decides whether to show itself from this value,
     * not from friendList.size.
     */
    private var totalCount: Int = 0
    /**
     * Read by the footer to pick its label and arrow, and flipped by the footer's click. Nothing
     * here rebinds after the flip, so the label only changes once the footer is bound again.
     */
    var expanded: Boolean = false


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // view types: 1 = friend row, 2 = header, anything else = expand/collapse footer
        return when (viewType) {
            1 -> SearchFriendViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_buddy, parent, false))
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_header, parent, false))
            else -> SearchFooterViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_layout_search_bridge_footer, parent, false))
        }
    }

    /**
     * A null or empty list leaves friendList empty, so getItemCount returns 0 and neither the
     * header nor the footer is shown.
     */
    fun setFriends(list: List<Friend>?, totalCount: Int) {
        this.totalCount = totalCount
        friendList.clear()
        if (list?.isNotEmpty() == true) {
            friendList.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchHeaderViewHolder) {
            holder.setTitle(StringResourceIds.search_buddy)
        } else if (holder is SearchFriendViewHolder) {
            // Position 0 is the header, so friend i sits at position i + 1. With 3 friends,
            // positions 1 to 3 read indices 0 to 2.
            val friend = friendList[position - 1]
            holder.bind(friend)
        } else if (holder is SearchFooterViewHolder) {
            holder.bind(totalCount)
        }

    }

    override fun getItemCount(): Int {
        // The header and footer add two rows, so 3 friends give 5 items. An empty list gives 0
        // rather than 2, so no lone header or footer appears.
        return if (friendList.isEmpty()) 0 else friendList.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        // header first, footer last, friend rows in between
        return if (position == 0)
            // The footer sits one past the last friend. With 3 friends, position 4 returns 0,
            // which onCreateViewHolder handles in its else branch as the footer.
            2 else if (position == friendList.size + 1)
            0 else
            1
    }

    inner class SearchFriendViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(friend: Friend) {
            // Loads the avatar URL built for size 44 with the shared request options, plus a
            // rounded-corner transform of radius 5 and margin 0.
            Glide.with(context)
                    .load(getAvatarUrl(friend.avatar, 44, context))
                    .apply(getRequestOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(itemView.findViewById<CircleImageView>(ViewIds.iv_buddy_avatar))

            // When a note exists, it goes in the main text view with highlighting, and the name
            // moves to the secondary view behind a fixed prefix. Without a note, the main view
            // shows the name and the secondary view is hidden.
            if (!TextUtils.isEmpty(friend.note)) {
                itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, friend.note)
                if (!TextUtils.isEmpty(friend.name)) {

                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).text = highlightText(keyword, friend.name, "昵称:")
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
                itemView.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, friend.name)
            }
            // The listener captures this friend, so a tap reports the userId of the friend last
            // bound to this row.
            itemView.setOnClickListener {
                itemClick(friend.userId)
            }
        }
    }

    inner class SearchFooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(totalCount: Int) {
            // Only a total above two gets the toggle. With a totalCount of 2 or less, the whole
            // footer container is hidden.
            if (totalCount > 2) {
                if (expanded) {
                    itemView.findViewById<TextView>(ViewIds.tv_search_bridge_footer).setText(StringResourceIds.search_collapse)
                    itemView.findViewById<ImageView>(ViewIds.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_up)
                } else {
                    itemView.findViewById<TextView>(ViewIds.tv_search_bridge_footer).setText(StringResourceIds.search_expand)
                    itemView.findViewById<ImageView>(ViewIds.iv_search_bridge_footer).setImageResource(DrawableIds.user_search_down)
                }
                itemView.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).setOnClickListener {
                    // The adapter-wide flag is toggled before the callback, so footerClick
                    // receives the new state.
                    expanded = !expanded
                    footerClick(expanded)
                }
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).visibility = View.GONE
            }

        }
    }
}
