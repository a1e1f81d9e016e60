/*
 * Fills one live-room card from a LiveInfoBrief. Glide loads the cover, crops it and rounds its
 * corners, then the owner's gender icon, category label, topic, voice level, nickname and guest
 * count go into views looked up by id under itemView. Every check writes its view in both
 * branches, so a recycled holder keeps no text, icon or visibility from the row it showed before.
 * A click reports the room's liveId and the position passed to bind.
 */
package app.live.card

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.content.ContextCompat
import app.base.ImageOptionsProvider
import app.drawable.DrawableIds
import app.drawable.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.common.widget.LevelCardView
import me.zennerel.core.model.live.LiveInfoBrief

class LiveInfoSimpleViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), ImageOptionsProvider {
    fun bind(liveInfoBrief: LiveInfoBrief, position: Int, itemClick: (String, Int) -> Unit) {
        val gender = liveInfoBrief.owner?.gender
        // Only gender 2 picks the female icon. Any other value, including a missing owner, shows
        // the male icon.
        if (gender == 2) {
            itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_female))
        } else {
            itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_male))
        }

        val avatarUrl = liveInfoBrief.coverImage
        Glide.with(rootView.context)
                .load(avatarUrl)
                .apply(ImageOptionsProvider.defaultOptions(rootView.context))
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((4 * itemView.context.resources.displayMetrics.density).toInt(), 0)))
                .into(itemView.findViewById<ImageView>(ViewIds.iv_live_cover))
        // A missing owner or voice level counts as 0, which hides the level card below.
        var level = liveInfoBrief.owner?.voiceLevel ?: 0
        val category = liveInfoBrief.category
        if (category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.GONE
        } else {
            // VISIBLE must be set again here because an earlier bind of this recycled holder may
            // have hidden the label.
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_main_label).text = liveInfoBrief.category
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setBackgroundDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.live_index_room_label_bg))
            // Padding is 5dp left and right and 3dp top and bottom, each truncated to pixels. At
            // density 1.5 that gives 7 and 4.
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setPadding(
                    (itemView.context.resources.displayMetrics.density * 5).toInt(),
                    (itemView.context.resources.displayMetrics.density * 3).toInt(),
                    (5 * itemView.context.resources.displayMetrics.density).toInt(),
                    (3 * itemView.context.resources.displayMetrics.density).toInt())
        }
        val topic = liveInfoBrief.topic
        if (topic.isNullOrEmpty()) {
            // The title is cleared rather than left alone, so a recycled row does not keep the
            // previous room's topic.
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = liveInfoBrief.topic
        }
        if (level == 0) {
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
        } else {
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.VISIBLE
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).level = level
        }
        val localUserName = liveInfoBrief.owner?.name
        if (localUserName.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_nick_name).text = ""
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_nick_name).text = liveInfoBrief.owner?.name
        }

        itemView.findViewById<TextView>(ViewIds.tv_guest_number).text = liveInfoBrief.guestNumber.toString()

        itemView.setOnClickListener { itemClick(liveInfoBrief.liveId, position) }
    }
}
