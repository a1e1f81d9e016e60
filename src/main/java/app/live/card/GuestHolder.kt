/*
 * Binds one live guest into a row: loads the avatar with Glide, sets the ring colour and side
 * borders from gender, toggles the manager and mute markers, asks setRankIcon for the top flag,
 * wires the row click to the guest's userId, and finally starts or stops the avatar's breathing.
 */
package app.live.card

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.ui.BaseViewHolder
import app.drawable.DrawableIds
import app.drawable.ViewIds
import com.bumptech.glide.Glide
import me.zennerel.common.widget.BreathAvatarView
import me.zennerel.core.model.live.LiveGuest

class GuestHolder(itemView: View) : BaseViewHolder(itemView), ImageOptionsProvider {

    val avatarView = itemView.findViewById<BreathAvatarView>(ViewIds.iv_avatar_container)
    val topFlag = itemView.findViewById<ImageView>(ViewIds.iv_top_flag)
    val fieldControl = itemView.findViewById<ImageView>(ViewIds.iv_field_control)
    val linkGuestMute = itemView.findViewById<ImageView>(ViewIds.iv_link_guest_mute)
    val linkGuestName = itemView.findViewById<TextView>(ViewIds.tv_link_guest_name)
    val drawerAvatarSide = itemView.findViewById<ImageView>(ViewIds.iv_drawer_avatar_side)

    /**
     * Reads data[position], so position must be within data. All view writes go to the holder
     * argument, while the Glide context comes from this holder's own itemView.
     */
    fun bindGuest(holder: GuestHolder, data: List<LiveGuest>, position: Int, itemClick: (userId: Int) -> Unit) {
        val guest = data[position]
        // The avatar image is loaded only when the avatar view exposes a circleImageView;
        // otherwise the load is skipped.
        holder.avatarView.circleImageView?.let {
            Glide.with(itemView.context)
                .load(getAvatarUrl(guest.avatar, 55, itemView.context))
                .apply(getRequestOptions())
                .into(it)
        }

        holder.avatarView.setAvatarBorderColor(0)
        when (guest.gender) {
            1 -> holder.avatarView.setCircleBaseColor(Color.parseColor("#2ac6da"))
            2 -> holder.avatarView.setCircleBaseColor(Color.parseColor("#FFB7B7"))
        }

        holder.linkGuestName.text = guest.name

        // Both branches assign visibility, so a recycled row never keeps the previous guest's
        // manager icon.
        when (guest.isManager) {
            true -> holder.fieldControl.visibility = View.VISIBLE
            else -> holder.fieldControl.visibility = View.GONE
        }

        when (guest.isMute) {
            true -> {
                // For a muted guest the mute border is the background of drawerAvatarSide, and the
                // gender border set below is its foreground image. Unmuting clears only the
                // background, using resource 0.
                holder.drawerAvatarSide.setBackgroundResource(DrawableIds.live_link_guest_mute_border)
                holder.linkGuestMute.visibility = View.VISIBLE
            }
            else -> {
                holder.linkGuestMute.visibility = View.GONE
                holder.drawerAvatarSide.setBackgroundResource(0)
            }
        }

        when (guest.gender) {
            1 -> holder.drawerAvatarSide.setImageResource(DrawableIds.live_link_guest_gender_male_border)
            2 -> holder.drawerAvatarSide.setImageResource(DrawableIds.live_link_guest_gender_female_border)
        }

        setRankIcon(guest.rank, guest.cpLevel, guest.isFresh, holder)

        holder.itemView.setOnClickListener {
            itemClick(guest.userId)
        }

        // Breathing starts only when alpha is above zero; a reused row stops its breath otherwise.
        if (guest.alpha > 0) {
            holder.avatarView.startBreathing()
        } else {
            holder.avatarView.stopBreathing()
        }
    }

    /**
     * Rank 1 picks a badge by cpLevel: cpLevel 3 gives live_top_svcp, and cpLevel 7 falls through
     * to live_top_cp. Ranks 2 to 4 get fixed badges. Any other rank shows live_top_fresh when
     * isFresh, and otherwise resource 0, which clears the flag.
     */
    fun setRankIcon(rank: Int, cpLevel: Int, isFresh: Boolean, holder: GuestHolder) {
        val resIcon = when (rank) {
            1 -> when (cpLevel) {
                4 -> DrawableIds.live_top_svicp
                3 -> DrawableIds.live_top_svcp
                2 -> DrawableIds.live_top_scp
                else -> DrawableIds.live_top_cp
            }
            2 -> DrawableIds.live_top_first
            3 -> DrawableIds.live_top_second
            4 -> DrawableIds.live_top_third
            else -> {
                if (isFresh) {
                    // This returns early, so the final setImageResource below is skipped for fresh
                    // guests.
                    return holder.topFlag.setImageResource(DrawableIds.live_top_fresh)
                }
                0
            }
        }
        holder.topFlag.setImageResource(resIcon)
    }
}
