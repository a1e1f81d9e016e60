/*
 * Shows guest avatars as a multi-select list and keeps two lists: every guest in userInfoList and
 * the chosen guests in selectedUserInfoList, with each guest's isSelected flag set alongside
 * membership. After creation, reset or addUserInfoList, the next bind of position 0 selects that
 * guest automatically. Taps toggle selection but never drop it below one guest. After each
 * accepted tap, block receives the total guest count and the selected count.
 */
package live.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.ImageOptionsProvider
import app.ui.BaseViewHolder
import app.util.UiUtils
import app.client.live.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.live.LiveGuest

/**
 * 显示嘉宾列表的适配器
 *
 */
class LiveGuestAdapter(var context: Context, private val userId: Int, val block: (Int, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Zero is a fully transparent color int, so avatars that do not match userId show no visible
     * border.
     */
    private var defaultBorderColor = 0
    private val selectedBorderColor = ContextCompat.getColor(context, R.color.live_gift_receiver_owner_border)
    /**
     * 主播头像边框粗细
     */
    private val borderWidth = UiUtils.dpToPx(context, 1F)
    /**
     * 是否默认适配器第一次绑定
     */
    private var isFirstBind = true
    /**
     * 嘉宾列表数据
     */
    var userInfoList = ArrayList<LiveGuest>()
    /**
     * 选中的嘉宾列表数据
     */
    var selectedUserInfoList = ArrayList<LiveGuest>()

    override fun getItemCount(): Int {
        return userInfoList.size
    }

    override fun getRequestOptions(position: Int): RequestOptions {
        return super.getRequestOptions(position)
    }


    /**
     * 适配器重置,清空列表数据
     */
    fun reset() {
        // This re-arms the automatic selection of position 0 but sends no notify, so the list
        // redraws only when the adapter is next notified.
        isFirstBind = true
        userInfoList.clear()
        selectedUserInfoList.clear()
    }

    /**
     * 清空选中嘉宾列表数据
     */
    fun clearSelectedGuests() {
        // Flags are cleared on both lists because the selected entries can be separate objects
        // from those in userInfoList, for example after setSelectedGuests.
        userInfoList.forEach { it.isSelected = false }
        selectedUserInfoList.forEach { it.isSelected = false }
        selectedUserInfoList.clear()
        notifyDataSetChanged()
    }

    /**
     * 返回嘉宾头像地址
     */
    override fun getAvatarUrl(avatar: String?, size: Int, context: Context): String {
        return super.getAvatarUrl(avatar, size, context)
    }

    /**
     * 添加选中的嘉宾到嘉宾列表
     */
    fun addSelectedGuest(liveGuest: LiveGuest) {
        // contains relies on LiveGuest equality, so a guest equal to one already selected is not
        // added twice.
        if (!selectedUserInfoList.contains(liveGuest)) {
            selectedUserInfoList.add(liveGuest)
        }
    }

    /**
     * 用guestList替换selectedUserInfoList列表的内容
     */
    fun setSelectedGuests(guestList: ArrayList<LiveGuest>) {
        // This replaces the membership only; isSelected flags are not updated and no notify is
        // sent.
        selectedUserInfoList.clear()
        selectedUserInfoList.addAll(guestList)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is GuestViewHolder) {
            return
        }
        val guest = userInfoList[position]
        val options = getRequestOptions()
        // The avatar URL is requested at size 30 through the provider.
        Glide.with(context)
                .load(getAvatarUrl(guest.avatar, 30, context))
                .apply(options)
                .into(holder.avatarView)
        //默认是第一个
        if (position == 0 && isFirstBind) {
            // The flag is cleared first, so only one automatic selection happens per arming.
            isFirstBind = false
            addSelectedGuest(guest)
            guest.isSelected = true
        }
        //如果是该用户则设置边框
        if (guest.userId == userId) {
            // The guest whose id matches the constructor's userId gets the highlight color at 1dp;
            // other guests get the default color, and their width is left as it was.
            holder.avatarView.borderColor = selectedBorderColor
            holder.avatarView.borderWidth = borderWidth
        } else {
            holder.avatarView.borderColor = defaultBorderColor
        }
        //选中状态下显示右下角的图标,不选中不显示
        if (guest.isSelected) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.GONE
        }

        // Tapping a selected guest deselects it unless it is the only one selected, in which case
        // nothing happens and block is not called; tapping an unselected guest selects it.
        holder.itemView.setOnClickListener { view ->
            if (guest.isSelected) {
                //判断只要1个嘉宾,就不处理点击事件
                if (selectedUserInfoList.size <= 1) return@setOnClickListener
                removeSelectedGuest(guest)
                guest.isSelected = false
            } else {
                //选中
                guest.isSelected = true
                addSelectedGuest(guest)
            }
            // 刷新点击的item
            notifyItemChanged(position)
            //调用方法回调,参数1,2分别是 嘉宾列表,选中嘉宾列表的count
            block(userInfoList.size, selectedUserInfoList.size)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.live_item_send_gift_guest, parent, false)
        return GuestViewHolder(itemView)
    }

    /**
     * 将ArrayList<LiveGuest>添加到userInfoList列表中,并刷新UI
     */
    fun addUserInfoList(list: List<LiveGuest>?) {
        // A null list is ignored; otherwise the guests are appended rather than replaced and
        // automatic selection is re-armed, so position 0 is selected again on its next bind even
        // when other guests are already selected.
        if (list != null) {
            isFirstBind = true
            userInfoList.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * 从选中的嘉宾列表中移除嘉宾
     */
    private fun removeSelectedGuest(guest: LiveGuest) {
        // Removal uses LiveGuest equality; the guest's isSelected flag is cleared by the caller.
        selectedUserInfoList.remove(guest)
    }

    class GuestViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * 头像
         */
        val avatarView = itemView.findViewById<CircleImageView>(R.id.civ_avatar)
        /**
         * 是否选中的图标
         */
        val selectedIcon = itemView.findViewById<ImageView>(R.id.iv_is_selected)
    }
}
