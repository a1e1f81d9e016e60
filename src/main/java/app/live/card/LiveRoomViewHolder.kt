/*
 * Fills a live-room card from a LiveInfoBrief. Glide loads the cover image with a centre crop and
 * rounded corners. The recommendation reason id chooses the badge style and its text. The code
 * then sets the sub label, topic, owner gender icon, voice level, nickname and guest count. For a
 * non-null item, each view it touches is set in both the present and absent cases, so a recycled
 * row does not keep the previous room's values. A tap passes the room's liveId to itemClick, and
 * applyLabelStyle gives both badges the same background and padding.
 */
package app.live.card

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.drawable.DrawableIds
import app.drawable.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.common.widget.LevelCardView
import me.zennerel.core.model.live.LiveInfoBrief

class LiveRoomViewHolder(val view: View) : RecyclerView.ViewHolder(view), ImageOptionsProvider {

    /**
     * Returns the URL unchanged and does not use the context.
     */
    fun formatText(imageUrl: String?, context: Context): String? {
        return imageUrl
    }

    /**
     * Only delegates to the interface default; bind calls defaultOptions directly rather than this
     * method.
     */
    override fun getRequestOptions(position: Int): RequestOptions {
        return super.getRequestOptions(position)
    }

    fun bind(context: Context, item: LiveInfoBrief?, position: Int, itemClick: (String) -> Unit) {
        // A null item leaves every view on the card as it was.
        item?.let {
            val imgUrl = formatText(item?.coverImage, context)
            Glide.with(context).load(imgUrl)
                    .apply(ImageOptionsProvider.defaultOptions(context))
                    .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((4 * context.resources.displayMetrics.density).toInt(), 0)))
                    .into(itemView.findViewById<ImageView>(ViewIds.iv_live_cover))

            var main_label = itemView.findViewById<TextView>(ViewIds.tv_main_label)
            val recommendReasonDesc = item.recommendReasonDesc
            // Ids 1 to 3 each get their own badge drawable, plus a fixed fallback text that is
            // used when the description is null or empty. Any other id hides the badge and clears
            // its text.
            when (item.recommendReasonId) {
                1 -> {
                    applyLabelStyle(DrawableIds.live_index_room_top_bg, main_label)
                    main_label.visibility = View.VISIBLE
                    if (recommendReasonDesc.isNullOrEmpty()) {
                        main_label.text = "全服燃王"
                    } else {
                        main_label.text = item.recommendReasonDesc
                    }
                }
                2 -> {
                    applyLabelStyle(DrawableIds.live_index_room_top_ten_bg, main_label)
                    main_label.visibility = View.VISIBLE
                    if (recommendReasonDesc.isNullOrEmpty()) {
                        main_label.text = "时榜前十"
                    } else {
                        main_label.text = item.recommendReasonDesc
                    }
                }
                3 -> {
                    applyLabelStyle(DrawableIds.live_index_room_top_ten_friend, main_label)
                    main_label.visibility = View.VISIBLE
                    if (recommendReasonDesc.isNullOrEmpty()) {
                        main_label.text = "友達在听"
                    } else {
                        // Only this branch trims surrounding whitespace from the description
                        // before showing it.
                        main_label.text = recommendReasonDesc.trim().toString()
                    }
                }
                else -> {
                    main_label.visibility = View.GONE
                    main_label.text = ""
                }
            }

            var owner = item.owner
            // A missing owner counts as level 0, which hides the level view further down.
            var voiceLevel = owner?.voiceLevel ?: 0

            //副标签
            val subLabelName = item.subLabelName
            val sub_label_tv = itemView.findViewById<TextView>(ViewIds.tv_recommend_reason)
            val root_sub_label_tv = itemView.findViewById<LinearLayout>(ViewIds.ll_lable)
            if (subLabelName.isNullOrEmpty()) {
                sub_label_tv.visibility = View.GONE
                // The container's background is cleared as well as the text being hidden, so no
                // empty purple pill is left behind.
                root_sub_label_tv.setBackgroundDrawable(null)
            } else {
                // The container and the text view both get the purple background. The padding of
                // 5dp horizontally and 3dp vertically matches applyLabelStyle.
                root_sub_label_tv.setBackgroundDrawable(ContextCompat.getDrawable(view.context, DrawableIds.live_index_room_purple_bg))
                sub_label_tv.visibility = View.VISIBLE
                sub_label_tv.text = item.subLabelName
                sub_label_tv.setBackgroundDrawable(ContextCompat.getDrawable(view.context, DrawableIds.live_index_room_purple_bg))
                sub_label_tv.setPadding(
                        (5 * context.resources.displayMetrics.density).toInt(),
                        (3 * context.resources.displayMetrics.density).toInt(),
                        (5 * context.resources.displayMetrics.density).toInt(),
                        (3 * context.resources.displayMetrics.density).toInt())
            }

            //话题title
            val topic = item.topic
            val title_tv = itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title)
            if (topic.isNullOrEmpty()) {
                title_tv.setText("")
            } else {
                title_tv.setText(item.topic)
            }
            //性别
            val gender = itemView.findViewById<ImageView>(ViewIds.gender)
            // Only gender 2 shows the female icon. Any other value, or a missing owner, shows the
            // male icon.
            if (owner?.gender == 2) {
                gender.setImageDrawable(ContextCompat.getDrawable(view.context, DrawableIds.gender_female))
            } else {
                gender.setImageDrawable(ContextCompat.getDrawable(view.context, DrawableIds.gender_male))
            }
            //等级
            val tv_voice_level = itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level)
            if (voiceLevel == 0) {
                tv_voice_level.visibility = View.GONE
            } else {
                tv_voice_level.visibility = View.VISIBLE
                tv_voice_level.level = voiceLevel
            }
            //昵称
            val name = owner?.name
            val nickname = itemView.findViewById<TextView>(ViewIds.tv_nick_name)
            if (name.isNullOrEmpty()) {
                nickname.setText("")
            } else {
                nickname.setText(owner?.name)
            }
            //人数
            val guest_num_tv = itemView.findViewById<TextView>(ViewIds.tv_guest_number)
            // The count is shown as its plain string form, and the view is made visible on every
            // bind.
            guest_num_tv.text = item?.guestNumber.toString()
            guest_num_tv.visibility = View.VISIBLE

            // The id is captured when the item is bound, and each bind replaces the listener, so a
            // tap reports the room that is currently shown.
            val liveId = item.liveId
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    itemClick.invoke(liveId)
                }
            })
        }
    }

    /**
     * The padding is set after the background because assigning a background drawable can reset a
     * view's padding. At density 2.0 the padding becomes 10 px left and right and 6 px top and
     * bottom.
     */
    fun applyLabelStyle(drawable: Int, tv: TextView) {
        tv.setBackgroundDrawable(ContextCompat.getDrawable(view.context, drawable))
        tv.setPadding(
                (5 * view.context.resources.displayMetrics.density).toInt(),
                (3 * view.context.resources.displayMetrics.density).toInt(),
                (5 * view.context.resources.displayMetrics.density).toInt(),
                (3 * view.context.resources.displayMetrics.density).toInt())
    }
}
