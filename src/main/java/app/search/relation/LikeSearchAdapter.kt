/*
 * Shows liked-user search results as a RecyclerView section: a header, one row per LikeItemModel
 * and an expand/collapse footer. updateLikes replaces the rows and stores a separate total count,
 * which decides whether the footer offers its toggle. Rows reuse the buddy row layout and its view
 * ids, and a tap passes the user's userId to item_click rather than the whole model. A footer tap
 * flips expanded and reports the new value to footer_click, and the caller then supplies the rows
 * for that state.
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
import me.zennerel.core.model.userInfo.LikeItemModel

class LikeSearchAdapter(
        val context: Context,
        val item_click: (Int) -> Unit,
        val footer_click: (Boolean) -> Unit
) : BaseHighlightAdapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Index is the adapter position minus 1 because position 0 is the header; for example, two
     * likes take positions 1 and 2, and the footer sits at 3.
     */
    private val likeList = arrayListOf<LikeItemModel>()
    var expanded = false
        private set
    /**
     * Total passed to updateLikes, independent of likeList.size; only values above 2 make the
     * footer show its toggle.
     */
    private var count: Int = 0

    // 2: header, 0: expand/collapse footer, 1: like item
    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> 2
        position == likeList.size + 1 -> 0
        else -> 1
    }

    override fun getItemCount(): Int = when {
        likeList.isEmpty() -> 0
        else -> 1 + likeList.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> LikeViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_buddy, parent, false))
            2 -> SearchHeaderViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_item_search_header, parent, false))
            else -> FooterViewHolder(LayoutInflater.from(context)
                    .inflate(ResLayout.user_layout_search_bridge_footer, parent, false))
        }
    }

    /**
     * A null or empty list clears the section, so getItemCount drops to 0 and both the header and
     * the footer disappear.
     */
    fun updateLikes(list: List<LikeItemModel>?, count: Int) {
        this.count = count
        likeList.clear()
        list?.takeIf { !it.isEmpty() }?.apply {
            likeList.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LikeViewHolder -> holder.bind(likeList[position - 1])
            is SearchHeaderViewHolder -> holder.setTitle(StringResourceIds.search_fan)
            is FooterViewHolder -> holder.bindFooter(count)
        }
    }

    private inner class LikeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(likeItemModel: LikeItemModel) {
            Glide.with(context)
                    .load(getAvatarUrl(likeItemModel.avatar, 44, context))
                    .apply(getRequestOptions())
                    .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(5, 0)))
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_buddy_avatar))
            view.findViewById<TextView>(ViewIds.tv_buddy_nickname).visibility = View.VISIBLE
            // The note view in the shared layout stays hidden; both visibilities are reset on each
            // bind because holders are recycled.
            view.findViewById<TextView>(ViewIds.tv_buddy_note).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.tv_buddy_nickname).text = highlightText(keyword, likeItemModel.name)
            itemView.setOnClickListener({
                item_click.invoke(likeItemModel.userId)
            })
        }
    }

    private inner class FooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindFooter(count: Int) {
            // For count 3 or more the footer is shown with the label and arrow matching expanded;
            // otherwise the whole footer layout is hidden.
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
                    // Flipped before the callback so footer_click receives the new state; this
                    // row's label updates only when the row is bound again.
                    expanded = !expanded
                    footer_click.invoke(expanded)
                }
            } else {
                view.findViewById<LinearLayout>(ViewIds.ll_search_bridge_footer).visibility = View.GONE
            }
        }
    }
}
