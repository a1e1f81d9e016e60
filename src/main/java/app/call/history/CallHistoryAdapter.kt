/*
 * Binds call-history records to rows showing avatar, name, duration and start time, plus like and
 * report buttons. A tap on one of these controls calls itemClick with the record, an op code and
 * the row position. bindItem sets each button's text, color, background, enabled state and padding
 * from isLight, isLiked and isReported. Data access and the footer come from the base adapter, and
 * showLoadMoreError rebinds the row just past the data.
 */
package app.call.history

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.BaseRecyclerAdapter
import app.base.ImageOptionsProvider
import app.call.DrawableRes
import app.call.R
import app.call.ViewIds
import app.ui.BaseViewHolder
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.call.CallHistory

/**
 * The op passed to [itemClick]: 0 like, 1 report, 2 like guide, 3 avatar.
 */
class CallHistoryAdapter constructor(
    context: Context?,
    val itemClick: (item: CallHistory, op: Int, position: Int) -> Unit
) : BaseRecyclerAdapter<CallHistory, CallHistoryAdapter.CallHistoryHolder>(context), ImageOptionsProvider {
    /**
     * Half-transparent white, used for the like-guide and already-liked states.
     */
    private val likedTextColor = Color.parseColor("#80ffffff")
    private val unlikedTextColor = Color.parseColor("#ffffff")

    /**
     * Every row uses one view type.
     */
    override fun getItemType(position: Int): Int = 0

    override fun createItem(parent: ViewGroup, viewType: Int): CallHistoryHolder =
            CallHistoryHolder(inflater.inflate(R.layout.call_item_call_history, parent, false))

    override fun bindItem(holder: CallHistoryHolder, position: Int) {
        val item: CallHistory = getItem(position)
        // Padding below is given in dp and multiplied by this; at density 2.0, 15 dp becomes 30 px
        // and 7 dp becomes 14 px.
        val density = context.resources.displayMetrics.density
        Glide.with(context)
            .load(buildAvatarUrl(item.avatar, 44, context))
            .apply(getRequestOptions())
            .into(holder.avatarView)
        holder.nameView.text = item.name ?: ""
        holder.durationView.text = item.duration ?: ""
        // startTime is scaled by 1000 before formatting, so 90 becomes 90000.
        holder.startView.text = TimeFormatter.format(item.startTime * 1000)
        // A recycled row may carry an old listener, so the else branch installs an empty one in
        // its place.
        if (item.isLight == 1) {
            holder.avatarView.setOnClickListener {
                itemClick.invoke(item, 3, position)
            }
        } else {
            holder.avatarView.setOnClickListener { }
        }

        // When isLight is 0, the guide style is shown and op 2 is sent whatever isLiked says.
        if (item.isLight == 0) {
            holder.likeView.text = "喜欢"
            holder.likeView.setTextColor(likedTextColor)
            holder.likeView.isEnabled = true
            holder.likeView.setBackgroundResource(DrawableRes.call_history_like_guide_selector)
            holder.likeView.setOnClickListener {
                itemClick.invoke(item, 2, position)
            }
            holder.likeView.setPadding(
                    (15 * density).toInt(),
                    (7 * density).toInt(),
                    (15 * density).toInt(),
                    (7 * density).toInt()
            )
        } else {
            if (item.isLiked) {
                holder.likeView.text = "已喜欢"
                holder.likeView.setTextColor(likedTextColor)
                holder.likeView.setBackgroundResource(DrawableRes.call_history_like_selector)
                // A disabled view does not deliver clicks, so a listener left from a recycled row
                // cannot fire.
                holder.likeView.isEnabled = false
                // The finished state uses 7 dp on all sides, narrower than the 15 dp horizontal
                // padding of the active states.
                holder.likeView.setPadding(
                        (7 * density).toInt(),
                        (7 * density).toInt(),
                        (7 * density).toInt(),
                        (7 * density).toInt()
                )
            } else {
                holder.likeView.text = "喜欢"
                holder.likeView.setTextColor(unlikedTextColor)
                holder.likeView.setBackgroundResource(DrawableRes.call_history_like_selector)
                holder.likeView.isEnabled = true
                holder.likeView.setOnClickListener {
                    itemClick.invoke(item, 0, position)
                }
                holder.likeView.setPadding(
                        (15 * density).toInt(),
                        (7 * density).toInt(),
                        (15 * density).toInt(),
                        (7 * density).toInt()
                )
            }
        }
        // The same pattern as the like button: the reported state is disabled, and the active one
        // sends op 1.
        if (item.isReported) {
            holder.reportView.text = "已举报"
            holder.reportView.isEnabled = false
            holder.reportView.setPadding(
                (7 * density).toInt(),
                (7 * density).toInt(),
                (7 * density).toInt(),
                (7 * density).toInt()
            )
        } else {
            holder.reportView.text = "举报"
            holder.reportView.isEnabled = true
            holder.reportView.setOnClickListener {
                itemClick.invoke(item, 1, position)
            }
            holder.reportView.setPadding(
                (15 * density).toInt(),
                (7 * density).toInt(),
                (15 * density).toInt(),
                (7 * density).toInt()
            )
        }

    }

    /**
     * Rebinds the footer, which shows the no-network text when the network is down.
     */
    fun showLoadMoreError() {
        // getDataCount() is the index just past the data, so with 10 records position 10 is
        // rebound.
        notifyItemChanged(getDataCount())
    }

    /**
     * Looks up the six child views once for each inflated row.
     */
    class CallHistoryHolder(
        itemView: View
    ) : BaseViewHolder(itemView) {
        val avatarView: CircleImageView = itemView.findViewById(ViewIds.remote_avatar)
        val nameView: TextView = itemView.findViewById(ViewIds.remote_nickname)
        val durationView: TextView = itemView.findViewById(ViewIds.remote_duration)
        val startView: TextView = itemView.findViewById(ViewIds.remote_start)
        val reportView: TextView = itemView.findViewById(ViewIds.remote_report)
        val likeView: TextView = itemView.findViewById(ViewIds.remote_fav)
    }
}
