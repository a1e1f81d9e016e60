/*
 * Binds a LiveInfoBrief into a live-room card in the same way as LiveInfoSimpleViewHolder, but
 * loads the cover first and takes density and drawables from rootView's context. Glide crops and
 * rounds the cover, then the gender icon, category label, topic, voice level, nickname and guest
 * count are filled. Each view is set on both branches of its check, so recycled rows carry nothing
 * over. A click hands the room's liveId and the position given to bind to itemClick.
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

class LiveInfoViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), ImageOptionsProvider {

    fun bind(liveInfoBrief: LiveInfoBrief, position: Int, itemClick: (String, Int) -> Unit) {
        val avatarUrl = liveInfoBrief.coverImage
        Glide.with(rootView.context)
                .load(avatarUrl)
                .apply(ImageOptionsProvider.defaultOptions(rootView.context))
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation((4 * rootView.context.resources.displayMetrics.density).toInt(), 0)))
                .into(itemView.findViewById<ImageView>(ViewIds.iv_live_cover))

        val gender = liveInfoBrief.owner?.gender

        // The female icon appears only when gender equals 2. Null or any other value falls through
        // to the male icon.
        if (gender == 2) {
            itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_female))
        } else {
            itemView.findViewById<ImageView>(ViewIds.gender).setImageDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.gender_male))
        }

        // An absent owner or level becomes 0, and 0 is the value that hides the level card.
        var level = liveInfoBrief.owner?.voiceLevel ?: 0

        val category = liveInfoBrief.category
        if (category.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_main_label).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_main_label).text = liveInfoBrief.category
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setBackgroundDrawable(ContextCompat.getDrawable(rootView.context, DrawableIds.live_index_room_label_bg))
            // Padding is 5dp horizontal and 3dp vertical, truncated to pixels. Density 3.0 gives
            // 15 and 9.
            itemView.findViewById<TextView>(ViewIds.tv_main_label).setPadding(
                    (rootView.context.resources.displayMetrics.density * 5).toInt(),
                    (rootView.context.resources.displayMetrics.density * 3).toInt(),
                    (5 * rootView.context.resources.displayMetrics.density).toInt(),
                    (3 * rootView.context.resources.displayMetrics.density).toInt())
        }
        val topic = liveInfoBrief.topic
        if (topic.isNullOrEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = ""
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_broadcast_detail_title).text = liveInfoBrief.topic
        }
        // Only 0 hides the card. Any other value, including a negative one, is made visible and
        // assigned to the card as it is.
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

        // The guest count is shown in its plain toString form, with no formatting.
        itemView.findViewById<TextView>(ViewIds.tv_guest_number).text = liveInfoBrief.guestNumber.toString()
        itemView.setOnClickListener { itemClick(liveInfoBrief.liveId, position) }
    }
}
