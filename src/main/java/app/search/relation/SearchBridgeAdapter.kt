/*
 * Feeds a RecyclerView with a header row, one row per liked user and a footer row, all placed by
 * position. setLikeList replaces the list and the total count, then rebinds everything.
 * getItemViewType maps each position to a type, onCreateViewHolder inflates the matching layout
 * and onBindViewHolder fills it. Buddy rows report clicks to item_click with the user id. The
 * footer flips the shared isExpanded flag and passes the new value to footer_click.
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
import app.base.BaseHighlightAdapter
import app.base.ImageOptionsProvider
import app.client.user.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.core.model.userInfo.LikeItemModel

class SearchBridgeAdapter(val context: Context, val item_click: (uid: Int) -> Unit,
                          val footer_click: (expand: Boolean) -> Unit) : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Count shown by the footer, kept apart from the list size; the footer content is visible only
     * when this exceeds 2.
     */
    private var totalCount = 0
    /**
     * Changed only by a footer click; setLikeList leaves it untouched, so the state survives a
     * list replacement.
     */
    var isExpanded = false
        private set

    private var likeList = ArrayList<LikeItemModel>()

    /**
     * A null or empty list leaves the adapter with zero rows, so neither header nor footer is
     * shown.
     */
    fun setLikeList(likeList: List<LikeItemModel>?, totalCount: Int) {
        this.totalCount = totalCount
        this.likeList.clear()
        if (null != likeList && likeList.isNotEmpty()) {
            this.likeList.addAll(likeList)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SearchHeaderViewHolder -> {
                holder.setTitle(R.string.search_favorite)
            }
            is BuddyViewHolder -> {
                // Position 0 is the header, so buddy rows are shifted by one: with 3 likes,
                // positions 1 to 3 read indices 0 to 2.
                val buddyItem = likeList[position - 1]
                holder.bind(buddyItem)
            }
            is FooterViewHolder -> {
                holder.bindCount(totalCount)
            }
        }
    }

    /**
     * The header and footer add 2 rows around the likes: 3 likes give 5 rows, positions 0 to 4.
     */
    override fun getItemCount(): Int = if (likeList.isEmpty()) 0 else likeList.size + 2

    /**
     * Type 2 is the header at 0, type 0 is the footer at size + 1, and type 1 is every buddy row
     * between them; with 3 likes the footer sits at position 4.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = 1
        if (position == 0) {
            viewType = 2
        } else if (position == likeList.size + 1)
            viewType = 0
        return viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            1 -> {
                val infalter = LayoutInflater.from(context).inflate(R.layout.user_item_search_buddy, parent, false)
                viewHolder = BuddyViewHolder(infalter)
            }
            2 -> {
                val infalter = LayoutInflater.from(context).inflate(R.layout.user_item_search_header, parent, false)
                viewHolder = SearchHeaderViewHolder(infalter)
            }
            else -> {
                // Reached for type 0, the footer.
                val infalter = LayoutInflater.from(context).inflate(R.layout.user_layout_search_bridge_footer, parent, false)
                viewHolder = FooterViewHolder(infalter)
            }
        }
        return viewHolder
    }

    inner class BuddyViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(likeItemModel: LikeItemModel) {
            Glide.with(context)
                    .load(getAvatarUrl(likeItemModel.avatar, 44, context))
                    .apply(getRequestOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(R.id.iv_buddy_avatar))
            // Rows are recycled, so visibility is set again on each bind, with the nickname shown
            // and the note hidden.
            val name = view.findViewById<TextView>(R.id.tv_buddy_nickname)
            name.visibility = (View.VISIBLE)
            val note = view.findViewById<TextView>(R.id.tv_buddy_note)
            note.visibility = (View.GONE)

            // Highlights the keyword held by the base adapter within the user's name.
            view.findViewById<TextView>(R.id.tv_buddy_nickname).text = highlightText(keyword, likeItemModel.name)
            // Replaces the listener left by the row's previous bind, so a click reports this
            // item's user id.
            itemView.setOnClickListener {
                item_click(likeItemModel.userId)
            }
        }
    }

    inner class FooterViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bindCount(count: Int) {
            // The footer row exists for any non-empty list, but its content is hidden when the
            // total is 2 or fewer; a total of 5 shows expand or collapse, while a total of 2 hides
            // it.
            if (count > 2) {
                if (isExpanded) {
                    view.findViewById<TextView>(R.id.tv_search_bridge_footer).setText(R.string.search_collapse)
                    view.findViewById<ImageView>(R.id.iv_search_bridge_footer).setImageResource(R.drawable.user_search_up)
                } else {
                    view.findViewById<TextView>(R.id.tv_search_bridge_footer).setText(R.string.search_expand)
                    view.findViewById<ImageView>(R.id.iv_search_bridge_footer).setImageResource(R.drawable.user_search_down)
                }
                view.findViewById<LinearLayout>(R.id.ll_search_bridge_footer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.ll_search_bridge_footer).setOnClickListener {
                    // The flag flips before the callback, so footer_click receives the new state;
                    // the label and arrow here change only when the row is bound again, for
                    // example after setLikeList.
                    isExpanded = !isExpanded
                    footer_click(isExpanded)
                }
            } else {
                view.findViewById<LinearLayout>(R.id.ll_search_bridge_footer).visibility = View.GONE
            }
        }
    }
}
