/*
 * Shows a user's friends as RecyclerView rows, one per Friend held in buddies. setData and
 * removeBuddy change that list, and each change redraws every row with notifyDataSetChanged. Each
 * row's holder loads the avatar through Glide using the ImageOptionsProvider helpers. It then
 * fills in the name, gender, motto, constellation or country image, login time and price marker.
 * Call, open and delete gestures go back to the presenter together with the bound friend.
 */
package app.user.profile.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.buddy.list.BuddyListPresenter
import app.core.FeatureSwitch
import app.core.SettingsStore
import app.model.types.Gender
import app.res.drawable2.DrawableIds
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.ViewIds
import app.util.TimeFormatter
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.core.model.userInfo.Friend

class BuddyListAdapter(val context: Context,
                       val presenter: BuddyListPresenter) : RecyclerView.Adapter<BuddyListAdapter.BuddyViewHolder>(),
        ImageOptionsProvider {

    val buddies = mutableListOf<Friend>()

    /**
     * Both gender drawables are loaded once per adapter and reused by every row that shows the
     * icon inline. A null drawable leaves that side of the nickname empty.
     */
    private val maleIcon: Drawable? = ContextCompat.getDrawable(context, DrawableIds.gender_male)
    private val femaleIcon: Drawable? = ContextCompat.getDrawable(context, DrawableIds.gender_female)

    override fun onBindViewHolder(holder: BuddyViewHolder, position: Int) {
        holder.bind(buddies[position], position)
    }

    override fun getItemCount(): Int = buddies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuddyViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(ResLayout.user_item_buddy_list, parent, false)
        return BuddyViewHolder(view)
    }

    /**
     * Replaces the whole list. A null or empty argument leaves it empty, and the redraw happens in
     * every case.
     */
    fun setData(list: List<Friend>?) {
        buddies.clear()
        if (list != null && list.isNotEmpty()) {
            buddies.addAll(list)
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to friend. When none matches, nothing is redrawn.
     */
    fun removeBuddy(friend: Friend) {
        if (buddies.contains(friend)) {
            buddies.remove(friend)
            notifyDataSetChanged()
        }
    }

    inner class BuddyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Views are looked up and listeners set anew on each bind, so a recycled row keeps nothing
         * from the friend it showed before.
         */
        fun bind(friend: Friend, position: Int) {
            Glide.with(context)
                    .load(getAvatarUrl(friend.avatar, 44, context))
                    .apply(getRequestOptions())
                    .into(view.findViewById<CircleImageView>(ViewIds.iv_buddy_avatar))

            view.findViewById<TextView>(ViewIds.tv_buddy_nick_name).text = getRemarkOrName(friend.userId, friend.name)
            // When the switch reports disabled, the gender icon sits at the right end of the
            // nickname text; otherwise it goes into the separate gender image. In both branches,
            // any gender code other than Gender.MALE.code gets the female icon.
            if (FeatureSwitch.isDisabled()) {
                if (friend.gender == Gender.MALE.code) {
                    view.findViewById<TextView>(ViewIds.tv_buddy_nick_name)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, maleIcon, null)
                } else {
                    view.findViewById<TextView>(ViewIds.tv_buddy_nick_name)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, femaleIcon, null)
                }
            } else {
                if (friend.gender == Gender.MALE.code) {
                    view.findViewById<ImageView>(ViewIds.iv_buddy_gender).setImageResource(DrawableIds.gender_male)
                } else {
                    view.findViewById<ImageView>(ViewIds.iv_buddy_gender).setImageResource(DrawableIds.gender_female)
                }
            }

            view.findViewById<TextView>(ViewIds.tv_buddy_motto).text = friend.motto
            // Outside CN a country image is shown instead of the constellation
            if (friend.countryCode != "CN") {
                // A null countryCode also differs from "CN" and takes this branch.
                view.findViewById<TextView>(ViewIds.tv_buddy_constellation).visibility = View.GONE
                view.findViewById<ImageView>(ViewIds.iv_buddy_jack).visibility = View.VISIBLE
                // The presenter gets the country code, with DrawableIds.user_default_jack as the
                // second argument, and the int it returns is used as a drawable resource id.
                view.findViewById<ImageView>(ViewIds.iv_buddy_jack)
                        .setImageResource(presenter.getCachedInt(friend.countryCode, DrawableIds.user_default_jack))
            } else {
                view.findViewById<TextView>(ViewIds.tv_buddy_constellation).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.iv_buddy_jack).visibility = View.GONE
                view.findViewById<TextView>(ViewIds.tv_buddy_constellation).text =
                        String.format("(%s)",  TimeFormatter.getConstellation(friend.birthday))
            }
            view.findViewById<TextView>(ViewIds.tv_buddy_sign_time).text = TimeFormatter.formatLoginTime(friend.loginTime)
            // A price of zero or below hides the price marker.
            if (friend.callPrice > 0) {
                view.findViewById<ImageView>(ViewIds.iv_buddy_price).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(ViewIds.iv_buddy_price).visibility = View.GONE
            }
            view.findViewById<ImageView>(ViewIds.iv_buddy_call).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The call passes the same remark-or-name text that the row shows.
                    presenter.callFriend(friend.userId, getRemarkOrName(friend.userId, friend.name))
                }
            })
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // position is the value captured at bind time. Because removals redraw every
                    // row, it is refreshed on the next bind.
                    presenter.openProfile(friend.userId, position)
                }
            })
            view.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    presenter.showDeleteDialog(friend)
                    // Returning true consumes the long press, so no plain click follows it.
                    return true
                }
            })
        }

        /**
         * Prefers the locally stored remark for userId. A null or empty remark falls back to name,
         * and a null name gives an empty string.
         */
        private fun getRemarkOrName(userId: Int, name: String?): String {
            val remark = SettingsStore.getRemark(userId)
            return if (TextUtils.isEmpty(remark)) {
                if (name == null) "" else name!!
            } else remark
        }
    }
}
