/*
 * Shows the members of a match as a grid of slots, padding with "add user" slots so there are at
 * least six. Member slots show avatar, name, role badge, ready mark, speaking mark and a kick
 * button. Their visibility depends on isLocked, the member's fields and the presenter's myRole.
 * Taps are sent to the presenter: kick and profile clicks carry the bound position, and add slots
 * call inviteMember. Changing isLocked, setMembers or removeMember redraws the whole list.
 */
package app.lark.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.SettingsStore
import app.call.R
import app.prefs.ViewIds
import app.lark.LarkMatchPresenter
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import me.zennerel.core.model.lark.MemberModel
import me.zennerel.larkmodule.widget.RoundFourImageView
import java.util.concurrent.TimeUnit

class MatchListAdapter(private val context: Context, private val presenter: LarkMatchPresenter) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ImageOptionsProvider {

    companion object {
        /**
         * Chosen per item from MemberModel.UserType: ADDUSER maps to ITEM_TYPE_ADD, and every
         * other type maps to ITEM_TYPE_USER.
         */
        const val ITEM_TYPE_USER = 0
        const val ITEM_TYPE_ADD = 1
    }

    private val inflater: LayoutInflater
    private val members = ArrayList<MemberModel>()
    /**
     * Every change triggers a full redraw, so all slots pick up the locked or unlocked state at
     * once.
     */
    var isLocked: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getItemViewType(position: Int): Int {
        return if (members[position].type == MemberModel.UserType.ADDUSER) {
            ITEM_TYPE_ADD
        } else ITEM_TYPE_USER
    }

    /**
     * The count stays the same. Example: with six slots, removing index 2 shifts the later slots
     * up by one and appends an add slot at index 5.
     */
    fun removeMember(index: Int) {
        members.removeAt(index)
        val model = MemberModel()
        model.type = MemberModel.UserType.ADDUSER
        members.add(model)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return members.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_ADD) {
            val view = inflater.inflate(R.layout.lark_item_match_user_add, parent, false)
            AddUserViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.lark_item_match_user, parent, false)
            MemberViewHolder(view)
        }
    }

    /**
     * Example: 4 members give 2 add slots, 6 in all. 7 members get no padding and show 7 slots. An
     * empty list gives six add slots.
     */
    fun setMembers(models: List<MemberModel>) {
        this.members.clear()
        this.members.addAll(models)
        // fill up to six slots with "add user" items
        while (this.members.size < 6) {
            val model = MemberModel()
            model.type = MemberModel.UserType.ADDUSER
            this.members.add(model)
        }
        notifyDataSetChanged()
    }

    /**
     * Holders are reused, so every view's visibility and alpha is set on every bind and nothing is
     * left over from an earlier member.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val model = members[position]
        if (vh is MemberViewHolder) {
            Glide.with(context)
                    .load(buildAvatarUrl(model.avatar, 57, context))
                    .apply(getRequestOptions())
                    .into(vh.iv_lark_match_item_avatar)
            vh.tv_lark_match_user_name.text = SettingsStore.getRemarkOrDefault(model.userId, model.name)
            if (model.gender == 1) {
                vh.iv_lark_match_item_avatar.gender = true
            } else {
                vh.iv_lark_match_item_avatar.gender = false
            }

            vh.iv_lark_match_saying.visibility = View.GONE
            vh.iv_lark_match_item_avatar.alpha = 1.0f
            // A locked match hides the badge, ready mark and kick button, and disables the avatar
            // so it takes no taps.
            if (isLocked) {
                vh.iv_lark_match_user_identity.visibility = View.GONE
                vh.iv_lark_match_user_ready.visibility = View.GONE
                vh.iv_lark_match_user_kick.visibility = View.GONE
                vh.iv_lark_match_item_avatar.isEnabled = false
            } else {
                vh.iv_lark_match_item_avatar.isEnabled = true
                // Role 1 shows the identity badge in place of the kick button.
                if (model.role == 1) {
                    vh.iv_lark_match_user_kick.visibility = View.GONE
                    vh.iv_lark_match_user_identity.visibility = View.VISIBLE
                } else {
                    vh.iv_lark_match_user_kick.visibility = View.VISIBLE
                    vh.iv_lark_match_user_identity.visibility = View.GONE
                }

                // The ready mark is shown only for members who are not role 1 and whose gameStatus
                // is 1.
                if (model.gameStatus == 1
                        && model.role != 1) {
                    vh.iv_lark_match_user_ready.visibility = View.VISIBLE
                } else {
                    vh.iv_lark_match_user_ready.visibility = View.GONE
                }
            }

            // Applied after the lock branch, so a speaking member shows the speaking mark and a
            // dimmed avatar even when locked.
            if (model.isSpeaker) {
                vh.iv_lark_match_item_avatar.alpha = 0.7f
                vh.iv_lark_match_saying.visibility = View.VISIBLE
            } else {
                vh.iv_lark_match_item_avatar.alpha = 1.0f
                vh.iv_lark_match_saying.visibility = View.GONE
            }

            // Runs after the earlier branches, so when myRole is 0 the kick button is hidden in
            // every case.
            if (presenter.myRole == 0) {
                vh.iv_lark_match_user_kick.visibility = View.GONE
            }
            // Passes the position captured at bind time, which the presenter uses as an index.
            vh.iv_lark_match_user_kick.setOnClickListener { presenter.confirmKickMember(position) }

            // The presenter owns this subscription. throttleFirst lets through only the first
            // avatar tap in each second. Each bind adds another subscription.
            presenter.addDisposable(RxView.clicks(vh.iv_lark_match_item_avatar)
                    .throttleFirst(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Any> { presenter.showUserInfo(position) }))
        } else if (vh is AddUserViewHolder) {
            // Locking disables the add slot. The invite listener is set either way.
            vh.iv_lark_match_item.isEnabled = !isLocked
            vh.iv_lark_match_item.setOnClickListener { presenter.inviteMember() }
        }
    }

    internal class AddUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_lark_match_item: ImageView = itemView.findViewById(ViewIds.iv_lark_match_item) as ImageView

    }


    internal class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var iv_lark_match_item_avatar: RoundFourImageView = itemView.findViewById(ViewIds.iv_lark_match_item_avatar) as RoundFourImageView
        var iv_lark_match_user_kick: ImageView = itemView.findViewById(ViewIds.iv_lark_match_user_kick) as ImageView
        var tv_lark_match_user_name: TextView = itemView.findViewById(ViewIds.tv_lark_match_user_name) as TextView
        var iv_lark_match_user_identity: ImageView = itemView.findViewById(ViewIds.iv_lark_match_user_identity) as ImageView
        var iv_lark_match_user_ready: ImageView = itemView.findViewById(ViewIds.iv_lark_match_user_ready) as ImageView
        var iv_lark_match_saying: ImageView = itemView.findViewById(ViewIds.iv_lark_match_saying) as ImageView

    }
}
