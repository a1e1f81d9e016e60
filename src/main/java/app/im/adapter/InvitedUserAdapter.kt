/*
 * Shows the avatars of invited friends and lets a tap remove one, reporting the removed Friend to
 * the block callback. Rows are added one at a time or in bulk. Removal, whether by tap or by
 * removeFriend, redraws the whole list.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import app.im.R.layout as LayoutRes
import app.res.drawable.ViewIds
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.userInfo.Friend

class InvitedUserAdapter(
    val context: Context,
    val block: (Friend) -> Unit
) : RecyclerView.Adapter<InvitedUserAdapter.InvitedUserViewHolder>(), ImageOptionsProvider {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    var friendList: ArrayList<Friend> = arrayListOf()

    fun addFriend(friend: Friend) {
        friendList.add(friend)
        // The new item sits at the last index: a list of 3 grows to 4, and index 3 is announced.
        notifyItemInserted(friendList.size - 1)
    }

    fun removeFriend(friend: Friend) {
        // Removes the first element equal to friend; nothing changes if none matches.
        friendList.remove(friend)
        notifyDataSetChanged()
    }

    fun addFriends(friendList: ArrayList<Friend>) {
        this.friendList.addAll(friendList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitedUserViewHolder {
        val itemView = inflater.inflate(LayoutRes.im_item_invited_user, parent, false)
        return InvitedUserViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: InvitedUserViewHolder, position: Int) {
        holder.bind(friendList[position], position)
    }

    override fun getItemCount(): Int {
        return friendList.size
    }

    inner class InvitedUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(friend: Friend, position: Int) {
            Glide.with(context).load(buildAvatarUrl(friend.avatar.orEmpty(), 35, context))
                .apply(getRequestOptions())
                .into(itemView.findViewById<CircleImageView>(ViewIds.iv_invited_user))

            // Friends whose clickable flag is false stay in the list and trigger no callback.
            itemView.setOnClickListener {
                if (!friend.clickable) {
                    return@setOnClickListener
                }

                // position was captured at bind time. The full notify rebinds every row, so each
                // listener gets its new index before the next tap.
                friendList.removeAt(position)
                notifyDataSetChanged()

                // Called after removal, so the callback sees the list without this friend.
                block(friend)
            }
        }
    }
}
