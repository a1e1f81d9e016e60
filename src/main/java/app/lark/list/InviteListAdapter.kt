/*
 * Lists buddies who can be invited, each with avatar, remark or name, login time and an invite
 * button. setData copies the given list into the adapter's own list and redraws everything.
 * Tapping an enabled invite button marks that buddy selected, rebinds the row so the button turns
 * disabled, and passes the buddy's userId to onInviteClick. Each bind adds a click subscription to
 * one shared CompositeDisposable, which clearDisposables ends.
 */
package app.lark.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.core.SettingsStore
import app.util.TimeFormatter
import app.prefs.DrawableIds
import app.call.R
import app.prefs.ViewIds
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.core.model.user.Brief
import me.zennerel.larkmodule.widget.RoundFourImageView
import java.util.concurrent.TimeUnit

class InviteListAdapter(val context: Context,
                        val onInviteClick: (userId: Int) -> Unit) :
        RecyclerView.Adapter<InviteListAdapter.InviteViewHolder>(),
        ImageOptionsProvider {

    /**
     * Owned by the adapter. Callers change it only through setData and invite taps.
     */
    private var buddies: MutableList<Brief> = mutableListOf()
    /**
     * Gains one subscription on every bind and is never cleared between binds.
     */
    private var disposables = CompositeDisposable()

    /**
     * In RxJava, once a CompositeDisposable is disposed it also disposes anything added afterwards
     * at once. Call this only when the list is finished with.
     */
    fun clearDisposables() {
        disposables.dispose()
    }

    /**
     * An empty list clears the rows. Copying means later changes to the caller's list do not show
     * until setData is called again.
     */
    fun setData(buddyList: List<Brief>) {
        buddies.clear()
        if (buddyList.isNotEmpty()) {
            buddies.addAll(buddyList)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return buddies.size
    }

    override fun onBindViewHolder(vh: InviteViewHolder, position: Int) {
        vh.bind(buddies[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteViewHolder {
        val view =
                LayoutInflater.from(context).inflate(R.layout.lark_item_invite_list, parent, false)
        return InviteViewHolder(view)
    }

    inner class InviteViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(brief: Brief, position: Int) {
            Glide.with(context)
                    .load(buildAvatarUrl(brief.avatar, 40, context))
                    .apply(getRequestOptions())
                    .into(view.findViewById<RoundFourImageView>(ViewIds.iv_avatar))
            // Only gender code 1 sets the flag. Any other value sets it false.
            if (brief.gender == 1) {
                view.findViewById<RoundFourImageView>(ViewIds.iv_avatar).gender = true
            } else {
                view.findViewById<RoundFourImageView>(ViewIds.iv_avatar).gender = false
            }
            view.findViewById<TextView>(ViewIds.tv_user_name).text = SettingsStore
                    .getRemarkOrDefault(brief.userId, brief.name)
            view.findViewById<TextView>(ViewIds.tv_sign_in_time).text = TimeFormatter.formatLoginTime(brief.loginTime)

            // The selected flag drives both the button's background and whether it can be tapped,
            // so an invited buddy cannot be invited again from this row.
            if (!brief.isSelected) {
                view.findViewById<TextView>(ViewIds.tv_invite).setBackgroundResource(DrawableIds.lark_invite_friend_enable)
                view.findViewById<TextView>(ViewIds.tv_invite).isEnabled = true
            } else {
                view.findViewById<TextView>(ViewIds.tv_invite).setBackgroundResource(DrawableIds.lark_invite_friend_default)
                view.findViewById<TextView>(ViewIds.tv_invite).isEnabled = false
            }
            // throttleFirst lets through only the first tap in each one-second window, so a double
            // tap sends one invite.
            disposables.add(RxView.clicks(view
                    .findViewById<TextView>(ViewIds.tv_invite))
                    .throttleFirst(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Any> {
                        // Uses the position captured when the row was bound. Setting the flag
                        // before notifyItemChanged makes the rebind draw the disabled button.
                        buddies[position].isSelected = true
                        notifyItemChanged(position)
                        onInviteClick(buddies[position].userId)
                    }))
        }
    }

}
