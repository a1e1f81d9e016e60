/*
 * Shows chat rooms in a RecyclerView, one row per ChatRoomInfo with a Glide-loaded avatar and the
 * room name. A tapped room is handed to ChatRoomListPresenter.enterRoom through
 * ChatRoomClickListener. The adapter owns its room list: setData and clearChatRooms replace or
 * empty it and then redraw every row.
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
import im.presenter.ChatRoomListPresenter
import com.bumptech.glide.Glide
import me.zennerel.core.model.im.ChatRoomInfo

class ChatRoomAdapter(private val context: Context, val presenter: ChatRoomListPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Only setData and clearChatRooms change this list, and both notify afterwards, so the item
     * count and the bound rows stay in step.
     */
    private var chatRooms: MutableList<ChatRoomInfo> = ArrayList()

    fun clearChatRooms() {
        chatRooms.clear()
        notifyDataSetChanged()
    }

    fun setData(groups: List<ChatRoomInfo>) {
        // Elements are copied in, so later edits to the caller's list don't reach the adapter
        // until setData runs again.
        chatRooms.clear()
        chatRooms.addAll(groups)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return chatRooms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(LayoutRes.im_item_chatroom, parent, false)
        return ChatRoomViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ChatRoomViewHolder) {
            val item = chatRooms[position]
            Glide.with(context)
                    .load(buildAvatarUrl(item.icon, 44, context))
                    .apply(getRequestOptions())
                    .into(holder.iconView)
            holder.nameView.text = item.name
            // A fresh listener is set on each bind, so a recycled row always enters the room it
            // currently shows.
            holder.itemView.setOnClickListener(ChatRoomClickListener(item, this, holder))
        }
    }

    inner class ChatRoomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(ViewIds.iv_chat_room_avatar)
        val nameView: TextView = itemView.findViewById(ViewIds.tv_chat_room_name)
    }
}
