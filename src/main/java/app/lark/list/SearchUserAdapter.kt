/*
 * Holds the users found by a search and binds each one to an invite row. setData replaces the list
 * for a new search, and appendData adds the next page with a range insert. Each bind subscribes to
 * the invite button's clicks with a one-second throttle, and all these subscriptions go into one
 * CompositeDisposable that clearDisposables disposes. A click sets that user's isSelected, redraws
 * the row so its button shows disabled, and then passes the user id on.
 */
package app.lark.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.ImageOptionsProvider
import app.call.R
import app.core.SettingsStore
import app.prefs.DrawableIds
import app.prefs.ViewIds
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.zennerel.core.model.search.SearchUserModel
import me.zennerel.larkmodule.widget.RoundFourImageView
import java.util.concurrent.TimeUnit

/**
 * Friends found by the lark buddy search, one row each with an invite button, as in
 * InviteListAdapter. Inviting marks the row invited and hands the user's id to onInviteClick.
 */
class SearchUserAdapter(val context: Context,
                        val onInviteClick: (userId: Int) -> Unit) :
        RecyclerView.Adapter<SearchUserAdapter.SearchUserViewHolder>(),
        ImageOptionsProvider {

    private val users: MutableList<SearchUserModel> = mutableListOf()
    /**
     * Collects every click subscription made in bind; once clearDisposables has disposed it,
     * subscriptions added later are disposed right away, so rows bound after that deliver no
     * clicks.
     */
    private val disposables = CompositeDisposable()
    /**
     * The text the listed results were searched with.
     */
    private var searchContent: String = ""

    /**
     * True while the server has another page for the current search.
     */
    var isLoading: Boolean = false

    fun clearDisposables() {
        disposables.dispose()
    }

    fun setSearchContent(content: String) {
        searchContent = content
    }

    /**
     * Replaces the list; a null list leaves it empty.
     */
    fun setData(list: List<SearchUserModel>?) {
        // clear plus addAll keeps the same list instance that rows read from, and the whole list
        // is redrawn.
        users.clear()
        if (list != null) {
            users.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun appendData(list: List<SearchUserModel>?) {
        // A null or empty page changes nothing and sends no notification.
        if (list.isNullOrEmpty()) {
            return
        }
        // start is taken before adding: with 20 rows and 10 new ones, rows 20 to 29 are reported
        // as inserted.
        val start = users.size
        users.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchUserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.lark_item_invite_list, parent, false)
        return SearchUserViewHolder(view)
    }

    override fun onBindViewHolder(vh: SearchUserViewHolder, position: Int) {
        vh.bind(users[position], position)
    }

    inner class SearchUserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(user: SearchUserModel, position: Int) {
            Glide.with(context)
                    .load(buildAvatarUrl(user.avatar, 40, context))
                    .apply(getRequestOptions())
                    .into(view.findViewById<RoundFourImageView>(ViewIds.iv_avatar))
            // gender is true only for code 1; every other code gives false.
            view.findViewById<RoundFourImageView>(ViewIds.iv_avatar).gender = user.gender == 1
            view.findViewById<TextView>(ViewIds.tv_user_name).text = SettingsStore
                    .getRemarkOrDefault(user.userId, user.name)
            // An invited user's button is disabled, so the same user is not invited twice.
            if (!user.isSelected) {
                view.findViewById<TextView>(ViewIds.tv_invite).setBackgroundResource(DrawableIds.lark_invite_friend_enable)
                view.findViewById<TextView>(ViewIds.tv_invite).isEnabled = true
            } else {
                view.findViewById<TextView>(ViewIds.tv_invite).setBackgroundResource(DrawableIds.lark_invite_friend_default)
                view.findViewById<TextView>(ViewIds.tv_invite).isEnabled = false
            }
            // throttleFirst drops taps within one second of the last accepted one, so a double tap
            // invites only once.
            disposables.add(RxView.clicks(view.findViewById<TextView>(ViewIds.tv_invite))
                    .throttleFirst(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Any> {
                        // isSelected is set before notifyItemChanged so the rebind disables the
                        // button; the id is read from users at position when the tap arrives.
                        users[position].isSelected = true
                        notifyItemChanged(position)
                        onInviteClick(users[position].userId)
                    }))
        }
    }
}
