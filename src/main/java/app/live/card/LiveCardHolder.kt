/*
 * Binds one live room summary into a card. It loads the cover image with a crop and rounded
 * corners, then fills in the category, topic, owner name, gender icon, voice level and location.
 * Last, it sets a click that reports the liveId and the position. Each text and visibility is
 * written on every call, so a recycled card shows only the current LiveInfoBrief.
 */
package app.live.card

import app.util.UiUtils
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.drawable.DrawableIds
import app.drawable.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.common.widget.LevelCardView
import me.zennerel.core.model.live.LiveInfoBrief

class LiveCardHolder(val view: View) : RecyclerView.ViewHolder(view), ImageOptionsProvider {

    fun bindLiveInfo(liveInfoBrief: LiveInfoBrief, position: Int, itemClick: (String, Int) -> Unit) {

        val context = view.context
        // CenterCrop runs before RoundedCornersTransformation, so the corners (4 dp radius, 0
        // margin) are cut on the already cropped bitmap.
        Glide.with(context)
            .load(liveInfoBrief.coverImage)
            .apply(ImageOptionsProvider.defaultOptions(context))
            .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(UiUtils.dpToPx(context, 4f), 0)))
            .into(itemView.findViewById<ImageView>(ViewIds.iv_live_cover))

        // A missing owner gives 0, which hides the level view below.
        val levelVoice = liveInfoBrief.owner?.voiceLevel ?: 0

        if (liveInfoBrief.category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_main_label).text = liveInfoBrief.category
            // The background and the 5 dp by 3 dp padding are reapplied on every bind. Setting a
            // background drawable can replace a view's padding, so setPadding follows it.
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setBackgroundDrawable(
                ContextCompat.getDrawable(context, DrawableIds.live_index_room_label_bg))
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setPadding(UiUtils.dpToPx(context, 5f),
                UiUtils.dpToPx(context, 3f),
                UiUtils.dpToPx(context, 5f),
                UiUtils.dpToPx(context, 3f))
        }

        if (liveInfoBrief.topic.isNullOrEmpty()) {
            // A null or empty topic writes an empty string instead of skipping the write, so a
            // recycled card does not show the previous room's topic.
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = liveInfoBrief.topic
        }

        if (liveInfoBrief.name.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_nick_name).text = ""
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_nick_name).text = liveInfoBrief.name
        }

        // Only gender 2 gets the female icon; every other value, including a null owner, falls
        // through to the male icon.
        when (liveInfoBrief.owner?.gender) {
            2 -> {
                itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.gender_female))
            }
            else -> {
                itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.gender_male))
            }
        }
        if (levelVoice == 0) {
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.GONE
        } else {
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).visibility = View.VISIBLE
            itemView.findViewById<LevelCardView>(ViewIds.tv_voice_level).level = levelVoice
        }

        itemView.findViewById<TextView>(ViewIds.tv_guest_number).text = liveInfoBrief.location

        // position is captured at bind time, so the click reports the value from this card's last
        // bind.
        itemView.setOnClickListener {
            itemClick(liveInfoBrief.liveId, position)
        }
    }
}
