/*
 * Lists friends with a selection marker, reusing the invite-member row layout. A tap does not
 * change the selection here; it goes through MemberSelectClickListener to
 * ChatRoomLaunchPresenter.toggleFriendSelection. The markers only change when setSelectedFriends
 * replaces the selected list and redraws every row.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import im.presenter.ChatRoomLaunchPresenter
import com.bumptech.glide.Glide
import me.zennerel.core.model.userInfo.Friend

class MemberSelectAdapter(private val context: Context, val presenter: ChatRoomLaunchPresenter) : RecyclerView.Adapter<MemberSelectAdapter.MemberSelectViewHolder>(), ImageOptionsProvider {
    /**
     * Readable from outside, but change it through setData or clearFriends so that the adapter is
     * notified.
     */
    val friends: MutableList<Friend> = ArrayList()
    private val selectedFriends: MutableList<Friend> = ArrayList()

    fun clearFriends() {
        friends.clear()
        notifyDataSetChanged()
    }

    fun setData(friends: List<Friend>) {
        this.friends.clear()
        this.friends.addAll(friends)
        notifyDataSetChanged()
    }

    /**
     * Copies the given selection, so the markers reflect it only as of this call.
     */
    fun setSelectedFriends(selectedFriends: List<Friend>) {
        this.selectedFriends.clear()
        this.selectedFriends.addAll(selectedFriends)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return friends.size
    }

    override fun onBindViewHolder(holder: MemberSelectViewHolder, position: Int) {
        val friend = friends[position]
        Glide.with(context)
                .load(buildAvatarUrl(friend.avatar, 44, context))
                .apply(getRequestOptions())
                .into(holder.avatarView)
        holder.nameView.text = friend.name
        // Selection uses equals on Friend, so a friend counts as selected only if an equal object
        // is in selectedFriends.
        holder.selectStateView.isSelected = selectedFriends.contains(friend)

        // A new listener per bind keeps a recycled row tied to the friend it now shows.
        holder.itemView.setOnClickListener(MemberSelectClickListener(friend, this, holder))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberSelectViewHolder {
        val v = LayoutInflater.from(context).inflate(LayoutRes.im_item_invite_member, parent, false)
        return MemberSelectViewHolder(v)
    }

    inner class MemberSelectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: ImageView = itemView.findViewById(ViewIds.iv_user_avatar)
        val nameView: TextView = itemView.findViewById(ViewIds.tv_user_name)
        val selectStateView: ImageView = itemView.findViewById(ViewIds.iv_select_state)
    }
}
