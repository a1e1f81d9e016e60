/*
 * Binds recommended live rooms shown after a live ends. Each row gets a gender-coloured marker,
 * the cover image, the owner's name and a label whose background depends on the owner's voice
 * level. Tapping a cover asks the presenter to open that live, passing its id and its row
 * position. Items are kept in the list inherited from SimpleListAdapter, and setRecommends
 * replaces them all at once.
 */
package live.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import app.model.types.Gender
import app.level.display.LevelDrawables
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.ViewIds
import app.live.presenter.LiveEndedPresenter
import com.bumptech.glide.Glide
import me.zennerel.core.model.live.LiveInfoBrief

class EndRecommendAdapter(
    context: Context?,
    val presenter: LiveEndedPresenter
) : SimpleListAdapter<LiveInfoBrief, EndRecommendAdapter.EndRecommendViewHolder>(ArrayList(), context),
        ImageOptionsProvider {

    /**
     * A null or empty list is ignored, so the previous recommendations stay on screen instead of
     * being cleared.
     */
    fun setRecommends(recommends: List<LiveInfoBrief>?) {
        if (recommends == null || recommends.isEmpty()) return
        items.clear()
        items.addAll(recommends)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EndRecommendViewHolder {
        val itemView = inflater.inflate(
            LayoutIds.live_item_end_recommened,
            parent,
            false
        )
        return EndRecommendViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EndRecommendViewHolder, position: Int) {
        val liveInfo = items[position]
        val owner = liveInfo.owner
        // A missing owner falls into the male-colour branch, as does any gender other than female.
        if (owner != null && owner.gender == Gender.FEMALE.code) {
            holder.genderIndicator.setBackgroundColor(ContextCompat.getColor(context, ColorRes.live_gender_female))
        } else {
            holder.genderIndicator.setBackgroundColor(ContextCompat.getColor(context, ColorRes.live_gender_male))
        }

        // The cover URL is loaded as it is, with the default image options.
        Glide.with(context)
            .load(liveInfo.coverImage)
            .apply(ImageOptionsProvider.defaultOptions(context))
            .into(holder.coverImage)

        holder.ownerName.text = owner?.name

        holder.mainLabel.text = liveInfo.subLabelName
        // The position is captured at bind time, and a missing live id is sent as an empty string.
        holder.coverImage.setOnClickListener { presenter.recommendOtherLive(liveInfo.liveId ?: "", position) }
        val voiceLevel = owner?.voiceLevel ?: 0
        // The fifth argument is 2 dp truncated to whole pixels before it becomes a float. Density
        // 1.5 gives 3.0, and density 2.75 gives 5.5, truncated to 5.0. Voice level 0 is used when
        // the owner is missing.
        holder.mainLabel.setBackground(
            LevelDrawables.createAirboardDrawable(
                context,
                voiceLevel,
                false,
                true,
                (2 * this.context.resources.displayMetrics.density).toInt().toFloat(),
                false
            )
        )
    }

    inner class EndRecommendViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val genderIndicator: View = itemView.findViewById(ViewIds.v_live_end_gender_indicator)
        val coverImage: ImageView = itemView.findViewById(ViewIds.iv_live_end_live_cover)
        val ownerName: TextView = itemView.findViewById(ViewIds.tv_live_end_owner_name)
        val mainLabel: TextView = itemView.findViewById(ViewIds.tv_live_end_main_label)
    }

}
