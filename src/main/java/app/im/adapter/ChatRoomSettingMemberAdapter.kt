/*
 * Lists chat room members as avatar and nickname rows for a settings screen. A tap on a row hands
 * only that member's userId to the onMemberClick function given to the constructor; no other state
 * is kept.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.im.R
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.im.ChatRoomMember

class ChatRoomSettingMemberAdapter(private val context: Context, private val members: ArrayList<ChatRoomMember>?, val onMemberClick: (userId: Int) -> Unit) : RecyclerView.Adapter<ChatRoomSettingMemberAdapter.SettingMemberViewHolder>(), ImageOptionsProvider {

    override fun onBindViewHolder(holder: SettingMemberViewHolder, position: Int) {
        holder.apply {
            // Returns before binding if the list is null; getItemCount already gives 0 in that
            // case.
            val member = members?.get(position) ?: return
            // The URL comes from buildAvatarUrl, and the request options come from
            // ImageOptionsProvider.
            Glide.with(context).load(buildAvatarUrl(member.avatar, 40, context)).apply(getRequestOptions()).into(this.itemView.findViewById<CircleImageView>(R.id.iv_avatar))

            this.itemView.findViewById<TextView>(R.id.tv_name).text = member.nickname

            this.itemView.setOnClickListener {
                // Only the id goes to the caller, not the whole member object.
                onMemberClick(member.userId)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingMemberViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.im_item_chatroom_setting_member, parent, false)
        return SettingMemberViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return members?.size ?: 0
    }

    class SettingMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
