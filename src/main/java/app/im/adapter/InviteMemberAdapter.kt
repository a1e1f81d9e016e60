/*
 * Lists friends to pick for a chat room, showing search results when there are any and the whole
 * friend list otherwise. Friends who are already room members are drawn selected, faded and
 * disabled, and the others toggle on tap. A selection lives both in selectedFriends and in each
 * Friend's isAdded flag. Every change is reported to ChatRoomCreatePresenter, which also rebuilds
 * the default group name and the member title, and taps are capped at 200 people.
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
import app.core.SettingsStore
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import im.presenter.ChatRoomCreatePresenter
import com.bumptech.glide.Glide
import me.zennerel.core.model.im.ChatRoomMember
import me.zennerel.core.model.userInfo.Friend

class InviteMemberAdapter(private var context: Context, private val presenter: ChatRoomCreatePresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private var wholeList: ArrayList<Friend> = arrayListOf()
    val selectedFriends: ArrayList<Friend> = arrayListOf()
    var chatRoomMembers: ArrayList<ChatRoomMember> = arrayListOf()
        private set
    /**
     * When non-empty, this list replaces wholeList as the shown data; getItemCount and
     * onBindViewHolder both make that choice.
     */
    private val searchResults: ArrayList<Friend> = arrayListOf()

    override fun getItemCount(): Int {
        return if (searchResults.size > 0) searchResults.size else wholeList.size
    }

    /**
     * Neither this nor the other list setters below notifies the adapter, so the caller must
     * refresh the list afterwards.
     */
    fun clearSearchResults() {
        searchResults.clear()
    }

    fun clearWholeList() {
        wholeList.clear()
    }

    fun setSearchResults(list: ArrayList<Friend>) {
        searchResults.clear()
        searchResults.addAll(list)
    }

    fun setWholeList(list: ArrayList<Friend>) {
        this.wholeList.clear()
        this.wholeList.addAll(list)
    }

    /**
     * Friends are matched by userId, not by object, and only the first match is removed. The break
     * is needed because removing from the list while the loop keeps iterating would throw
     * ConcurrentModificationException.
     */
    fun removeSelectedFriend(friend: Friend) {
        for (f in selectedFriends) {
            if (friend.userId == f.userId) {
                selectedFriends.remove(f)
                f.isAdded = false
                break
            }
        }
        notifyDataSetChanged()
        presenter.buildDefaultGroupName()
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(LayoutRes.im_item_invite_member, parent, false)
        return MemberViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as MemberViewHolder
        // Follows the same rule as getItemCount: a search result when one exists at this position,
        // otherwise an entry from the whole list.
        val friend = if (searchResults.size > position) searchResults[position] else wholeList[position]

        Glide.with(context)
                .load(buildAvatarUrl(friend.avatar, 44, context))
                .apply(getRequestOptions())
                .into(holder.avatarView)

        holder.nameView.text = SettingsStore.getRemarkOrDefault(friend.userId, friend.name.orEmpty())

        // An existing member gets isAdded set and is shown selected, at half opacity and disabled.
        // The early return skips setting a click listener, and a disabled row does not respond to
        // taps.
        if (chatRoomMembers.size != 0) {
            for (member in chatRoomMembers) {
                if (friend.userId == member.userId) {
                    friend.isAdded = true
                    holder.selectStateView.isSelected = true
                    holder.itemView.isEnabled = false
                    holder.itemView.alpha = 0.5f
                    return
                }
            }
        }

        // A friend already flagged as added that is bound at position 0 but missing from
        // selectedFriends is put into it, so that preselection counts toward the cap.
        if (friend.isAdded && position == 0 && !selectedFriends.contains(friend)) {
            selectedFriends.add(friend)
        }
        holder.selectStateView.isSelected = friend.isAdded
        // Enabled state and opacity are reset because a recycled row may last have shown an
        // existing member.
        holder.itemView.isEnabled = true
        holder.itemView.alpha = 1f

        val clickedFriend = friend
        holder.itemView.setOnClickListener {
            // existing members plus selected friends, one more when the room has no members yet
            var index = chatRoomMembers.size + selectedFriends.size
            if (chatRoomMembers.size == 0) {
                ++index
            }
            // With no members and 199 selected, index is 200, so an unselected row is refused with
            // a toast while a selected one can still be cleared. With 198 selected, index is 199
            // and any row toggles. Above 200, a tap on a selected row only refreshes the title.
            if (index > 200) {
                if (!holder.selectStateView.isSelected) {
                    presenter.showToast(context.resources.getString(StringRes.group_member_counts_limited))
                    return@setOnClickListener
                }
            } else if (index == 200) {
                if (!holder.selectStateView.isSelected) {
                    presenter.showToast(context.resources.getString(StringRes.group_member_counts_limited))
                    return@setOnClickListener
                } else {
                    holder.selectStateView.isSelected = !holder.selectStateView.isSelected
                    if (selectedFriends.contains(clickedFriend)) {
                        selectedFriends.remove(clickedFriend)
                        presenter.removeFriendSelection(clickedFriend)
                        clickedFriend.isAdded = false
                        presenter.buildDefaultGroupName()
                    }
                }
            } else if (index < 200) {
                holder.selectStateView.isSelected = !holder.selectStateView.isSelected
                if (holder.selectStateView.isSelected) {
                    selectedFriends.add(clickedFriend)
                    presenter.addFriendSelection(clickedFriend)
                    clickedFriend.isAdded = true
                } else {
                    if (selectedFriends.contains(clickedFriend)) {
                        selectedFriends.remove(clickedFriend)
                        presenter.removeFriendSelection(clickedFriend)
                        clickedFriend.isAdded = false
                    }
                }
                // Runs after either an add or a removal, so the default name follows the current
                // selection.
                presenter.buildDefaultGroupName()
            }
            // Reached by every tap that is not refused with a toast.
            presenter.refreshMemberTitle()
        }
    }

    class MemberViewHolder : RecyclerView.ViewHolder {
        val avatarView: ImageView
        val selectStateView: ImageView
        val nameView: TextView

        constructor(itemView: View) : super(itemView) {
            avatarView = itemView.findViewById(ViewIds.iv_user_avatar)
            selectStateView = itemView.findViewById(ViewIds.iv_select_state)
            nameView = itemView.findViewById(ViewIds.tv_user_name)
        }
    }
}
