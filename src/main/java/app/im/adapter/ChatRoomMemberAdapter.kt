/*
 * Shows chat room members as rows with an avatar, a nickname, an admin badge and an optional
 * delete button, and reports row clicks and delete clicks to one registered
 * OnMemberActionListener. Whether the delete button shows is decided by canDeleteMember, which
 * combines the adminMode flag, the viewer's own role in chatRoomInfo and the user id read from
 * SettingsStore. The member list is held by reference and is never copied or changed here.
 */
package app.im.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core.SettingsStore
import app.res.drawable.MemberRole
import app.im.R
import app.base.ImageOptionsProvider
import app.base.buildAvatarUrl
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomMember

class ChatRoomMemberAdapter(private val context: Context, private val memberList: ArrayList<ChatRoomMember>?, private val chatRoomInfo: ChatRoomInfo?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {


    /**
     * Set through setOnMemberActionListener; while it is null, taps on a row or its delete button
     * do nothing.
     */
    private var onMemberActionListener: OnMemberActionListener? = null
    /**
     * Read only when a row is bound, so a change affects only rows bound after it.
     */
    var adminMode: Boolean = false
    /**
     * Read once when the adapter is built, so a later change in SettingsStore does not reach this
     * adapter.
     */
    private var currentUserId: Int = SettingsStore.userId


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.im_item_member, parent, false)
        return MemberViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null memberList gives a count of 0, so this return only stops binding when the list
        // itself is missing.
        val member = memberList?.get(position) ?: return
        (holder as MemberViewHolder).apply {

            Glide.with(context).load(buildAvatarUrl(member.avatar, 35, context)).apply(getRequestOptions()).into(this.itemView.findViewById<CircleImageView>(R.id.iv_avatar))

            this.itemView.findViewById<TextView>(R.id.tv_name).text = member.nickname

            // Admins cannot be removed, so they never show the delete button
            if (canDeleteMember(member) && MemberRole.ADMIN.level != member.memberType) {
                // Both branches set visibility because recycled rows keep their last state. For
                // example, with adminMode on, the viewer an admin in chatRoomInfo and another
                // non-admin user in this row, the button shows.
                this.itemView.findViewById<ImageView>(R.id.iv_delete_member).visibility = View.VISIBLE
            } else {
                this.itemView.findViewById<ImageView>(R.id.iv_delete_member).visibility = View.GONE
            }

            // The badge depends only on the member's own type, not on adminMode.
            if (MemberRole.ADMIN.level == member.memberType) {
                this.itemView.findViewById<ImageView>(R.id.iv_admin).visibility = View.VISIBLE
            } else {
                this.itemView.findViewById<ImageView>(R.id.iv_admin).visibility = View.GONE
            }


            this.itemView.findViewById<ImageView>(R.id.iv_delete_member).setOnClickListener {
                // Passes the position as it was when the row was bound; it is not looked up again
                // at click time.
                onMemberActionListener?.onDeleteMemberClick(member, position)
            }

            this.itemView.setOnClickListener {
                onMemberActionListener?.onMemberClick(member)
            }
        }

    }

    override fun getItemCount(): Int {
        return this.memberList?.size ?: 0
    }


    fun setOnMemberActionListener(listener: OnMemberActionListener) {
        this.onMemberActionListener = listener
    }

    fun canDeleteMember(member: ChatRoomMember): Boolean {
        // All three must hold: admin mode is on, the viewer's own type in chatRoomInfo is the
        // admin level, and the row is not the viewer. A null chatRoomInfo fails the second test,
        // so the result is false.
        if (adminMode && chatRoomInfo?.memberType == MemberRole.ADMIN.level && member.userId != currentUserId) {
            return true
        }
        return false
    }

    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnMemberActionListener {
        fun onMemberClick(member: ChatRoomMember)

        fun onDeleteMemberClick(member: ChatRoomMember, position: Int)
    }

}
