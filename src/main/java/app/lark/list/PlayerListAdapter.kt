package app.lark.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.model.types.Gender
import com.bumptech.glide.Glide
import me.zennerel.core.model.lark.PlayerModel
import me.zennerel.larkmodule.widget.RoundFourImageView

/**
 * The players of a lark room, one avatar each with the gender ring. The avatar is selected while
 * its player vies or sings (playStatus 1 or 2) and dimmed once the player has no energy left. A
 * tap hands the player's userId to onClick. The list is the presenter's own, so it only needs
 * notifying after a change.
 */
class PlayerListAdapter(private val players: ArrayList<PlayerModel>, private val context: Context,
                        private val onClick: (Int) -> Unit) :
        RecyclerView.Adapter<PlayerListAdapter.PlayerViewHolder>(), ImageOptionsProvider {

    override fun getItemCount(): Int = players.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        val avatar = RoundFourImageView(context)
        // 44 dp high; the layout manager gives each of the six columns its width.
        val size = (44 * context.resources.displayMetrics.density).toInt()
        avatar.layoutParams = RecyclerView.LayoutParams(size, size)
        return PlayerViewHolder(avatar)
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
        val player = players[position]
        holder.avatar.gender = player.gender == Gender.MALE.code
        holder.avatar.isSelected = player.playStatus != 0
        holder.avatar.alpha = if (player.energy == 0) 0.5f else 1f
        Glide.with(context)
                .load(buildAvatarUrl(player.avatar, 44, context))
                .apply(getRequestOptions())
                .into(holder.avatar)
        holder.avatar.setOnClickListener { onClick(player.userId) }
    }

    class PlayerViewHolder(val avatar: RoundFourImageView) : RecyclerView.ViewHolder(avatar)
}
