/*
 * Lists chat rooms in a RecyclerView, followed by one load-more footer row whenever the list is
 * not empty. setData appends pages, while clearChatRooms, removeAt and removeChatRoom shrink the
 * list, and each change redraws all rows. The view type chooses between a room row, which reports
 * clicks and long presses through the two lambdas, and the footer, which is bound from isLoading
 * and the current room count.
 */
package app.user.profile.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.base.LoadMoreViewHolder
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.im.ChatRoomInfo

class ChatRoomListAdapter(val context: Context,
                          val item_click: (ChatRoomInfo) -> Unit,
                          val long_click: (ChatRoomInfo) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val chatRooms = mutableListOf<ChatRoomInfo>()

    /**
     * Assigning this does not notify the adapter, so the footer shows the new value only when it
     * is next bound.
     */
    var isLoading: Boolean = false
        set(value) {
            field = value
        }

    fun clearChatRooms() {
        chatRooms.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces, so callers start a fresh list with clearChatRooms. A null or
     * empty page still triggers a redraw.
     */
    fun setData(list: List<ChatRoomInfo>?) {
        if (list != null && list.isNotEmpty()) {
            chatRooms.addAll(list)
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the room at position. The footer (position == chatRooms.size) is no data row: it is
     * only redrawn, showing the end of the list once the has-more flag is off.
     */
    fun removeAt(position: Int) {
        if (position in chatRooms.indices) {
            chatRooms.removeAt(position)
        }
        notifyDataSetChanged()
    }

    // One extra row for the load-more footer
    override fun getItemCount(): Int = if (chatRooms.isEmpty()) 0 else chatRooms.size + 1

    /**
     * The footer is the row just past the last room: with 3 rooms, only position 3 gets type 1.
     */
    override fun getItemViewType(position: Int): Int =
            if (position == chatRooms.size) 1 else 0

    fun removeChatRoom(groupInfo: ChatRoomInfo) {
        if (chatRooms.contains(groupInfo)) {
            chatRooms.remove(groupInfo)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is on the holder's class, which matches what onCreateViewHolder built for that
        // view type.
        when (holder) {
            is ChatRoomViewHolder -> holder.bind(chatRooms[position])
            is LoadMoreViewHolder -> holder.bind(isLoading, chatRooms.size, 10)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 inflates a room row, and any other type inflates the footer.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context)
                        .inflate(ResLayout.user_item_chat_room_list, parent, false)
                ChatRoomViewHolder(view)
            }
            else -> {
                var view = LayoutInflater.from(context)
                        .inflate(ResLayout.layout_load_more, parent, false)
                LoadMoreViewHolder(view)
            }
        }
    }

    inner class ChatRoomViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Listeners are replaced on each bind, so a recycled row reports the room it currently
         * shows. The long press returns true to consume the gesture.
         */
        fun bind(groupInfo: ChatRoomInfo) {
            Glide.with(context)
                    .load(getAvatarUrl(groupInfo.icon, 44, context))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_chat_room_avatar))
            view.findViewById<TextView>(ViewIds.tv_chat_room_name).text = groupInfo.name
            view.setOnClickListener {
                item_click.invoke(groupInfo)
            }
            view.setOnLongClickListener {
                long_click.invoke(groupInfo)
                return@setOnLongClickListener true
            }
        }
    }
}
