/*
 * Shows live guests as avatar rows with a rank badge, and reports a tapped guest's user id through
 * onItemClick. addGuests appends guests in batches and also records the fresh flag. Each bind
 * loads the avatar with Glide and picks the badge with setRankIcon.
 */
package live.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.base.SimpleListAdapter
import app.ui.BaseViewHolder
import app.modules.live.R
import com.bumptech.glide.Glide
import me.zennerel.core.model.live.LiveGuest

class GuestAdapter(data: List<LiveGuest>,
                   context: Context,
                   val onItemClick: (userId: Int) -> Unit) : SimpleListAdapter<LiveGuest, GuestAdapter.GuestViewHolder>(data, context), ImageOptionsProvider {

    var fresh: Boolean = false
        private set
    /**
     * When items is null, this returns a new empty list that is not kept, so anything added to it
     * is lost.
     */
    val guests: MutableList<LiveGuest>
        get() = items ?: arrayListOf()

    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuestViewHolder =
            GuestViewHolder(inflater.inflate(R.layout.live_item_guest, parent, false))

    override fun onBindViewHolder(holder: GuestViewHolder, position: Int) {
        val user: LiveGuest = items.get(position)
        Glide.with(context).load(getAvatarUrl(user.avatar, 30, context))
                .apply(getRequestOptions())
                .into(holder.liveUserView)
        setRankIcon(user.rank, user.cpLevel, user.isFresh, holder)
        // A new listener is set on every bind, so a recycled row reports the guest it currently
        // shows.
        holder.itemView.setOnClickListener(GuestClickListener(user, this, holder))
    }

    fun clearGuests() = items.clear()

    // Rank 1 shows a CP badge by level, ranks 2-4 the podium badges, others only the "fresh" badge.
    fun setRankIcon(rank: Int, cpLevel: Int, isFresh: Boolean, holder: GuestViewHolder) {
        // Zero means no badge. For example, rank 1 with cpLevel 3 gives live_top_svcp. Rank 5
        // gives live_top_fresh only when isFresh is true. The fresh badge is never shown for ranks
        // 1 to 4.
        var resId = 0
        if (rank == 1) {
            when (cpLevel) {
                2 -> resId = R.drawable.live_top_scp
                3 -> resId = R.drawable.live_top_svcp
                4 -> resId = R.drawable.live_top_svicp
                else -> resId = R.drawable.live_top_cp
            }
        } else if (rank == 2) {
            resId = R.drawable.live_top_first
        } else if (rank == 3) {
            resId = R.drawable.live_top_second
        } else if (rank == 4) {
            resId = R.drawable.live_top_third
        } else if (isFresh) {
            resId = R.drawable.live_top_fresh
        }
        // Both branches set visibility because rows are recycled and may still show a badge from
        // an earlier guest.
        if (0 == resId) {
            holder.topFlagView.visibility = View.GONE
        } else {
            holder.topFlagView.setImageResource(resId)
            holder.topFlagView.visibility = View.VISIBLE
        }
    }

    fun addGuests(users: List<LiveGuest>?, fresh: Boolean) {
        // A null batch changes nothing, not even the fresh flag.
        users ?: return
        this.fresh = fresh
        items.addAll(users)
        notifyDataSetChanged()
    }

    class GuestViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val topFlagView: ImageView = itemView.findViewById(R.id.iv_top_flag)
        val liveUserView: ImageView = itemView.findViewById(R.id.iv_live_user_list)
    }

    class GuestClickListener(val guest: LiveGuest, val adapter: GuestAdapter, holder: GuestViewHolder) : View.OnClickListener {
        override fun onClick(v: View?) {
            adapter.onItemClick.invoke(guest.userId)
        }

    }
}
