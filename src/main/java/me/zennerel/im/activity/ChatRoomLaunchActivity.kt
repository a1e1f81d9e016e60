/*
 * Shows the first step of starting a group chat: a searchable list of friends and a horizontal
 * strip of those already invited. User input goes to ChatRoomLaunchPresenter, which calls back
 * into setUpView, setInvitedUserRecyclerView, updateInvitedListWidth and the empty-view toggles.
 * The selected count drives the label of the complete menu item. A text view opens
 * ChatRoomListActivity so the user can pick an existing group instead.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import kotlinx.android.synthetic.main.im_activity_chatroom_launch.*
import app.base.BaseWebActivity
import app.util.UiUtils
import app.res.drawable.CommonResIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import app.im.adapter.InvitedUserAdapter
import app.im.adapter.MemberSelectAdapter
import im.presenter.ChatRoomLaunchPresenter

class ChatRoomLaunchActivity : BaseWebActivity() {

    /**
     * Only written through setSelectedCount, which rebuilds the menu so the label reflects it.
     */
    private var selectedCount = 0

    private val presenter: ChatRoomLaunchPresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomLaunchPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_launch)
        presenter.setupView()
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(CommonResIds.im_complete, menu)
        if (selectedCount > 0) {
            // Assumes the complete item is the first item of the inflated menu. With a count of 3
            // the label gets the count appended in parentheses, and with 0 it stays plain.
            menu.getItem(0).title = String.format("完成(%d)", selectedCount)
        } else {
            menu.getItem(0).title = "完成"
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.menu_complete) {
            // Validation and room creation are both left to the presenter.
            presenter.validateAndCreateRoom()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupListeners() {
        setTitle(StringRes.title_chatroom_create)
        tv_select_group.setOnClickListener {
            // Starts the group list on top of this screen without finishing it.
            val intent = Intent(this, ChatRoomListActivity::class.java)
            this.startActivity(intent)
        }
        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters on every keystroke from onTextChanged, and the CharSequence may be null.
                presenter.filterFriends(s)
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    fun setUpView(adapter: MemberSelectAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rl_friends_list.layoutManager = layoutManager
        rl_friends_list.adapter = adapter
    }

    fun setInvitedUserRecyclerView(adapter: InvitedUserAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rcv_invited_user.layoutManager = layoutManager
        rcv_invited_user.adapter = adapter
    }

    fun updateInvitedListWidth(userCount: Int) {
        if (userCount > 0) {
            iv_search_friend.visibility = View.GONE
        } else {
            iv_search_friend.visibility = View.VISIBLE
        }
        // Same sizing as the create screen: 48dp per user, capped at 192dp. This height is fixed
        // at 50dp, and the conversion goes through UiUtils.dpToPx.
        val width = if (userCount > 4) 192 else userCount * 48
        val params = rcv_invited_user.layoutParams
        params.width = UiUtils.dpToPx(this, width.toFloat())
        params.height = UiUtils.dpToPx(this, 50f)
        rcv_invited_user.layoutParams = params
    }

    fun scrollInvitedListTo(position: Int) {
        if (position < 0) {
            return
        }
        val layoutManager = rcv_invited_user.layoutManager
        layoutManager?.scrollToPosition(position)
    }

    fun setSelectedCount(d: Int) {
        selectedCount = d
        // Makes the system call onCreateOptionsMenu again, which re-inflates the menu with the new
        // count.
        invalidateOptionsMenu()
    }

    fun showFriendsEmpty() {
        iv_friends_empty?.visibility = View.VISIBLE
    }

    fun hideFriendsEmpty() {
        iv_friends_empty?.visibility = View.GONE
    }
}
