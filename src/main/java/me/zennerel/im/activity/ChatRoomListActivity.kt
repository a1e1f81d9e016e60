/*
 * Shows the user's chat groups in a vertical list with a search box. The presenter builds the
 * adapter and passes it to setUpView. It filters the list as the search text changes and toggles
 * the empty image through showEmptyView and hideEmptyView. setContentView runs before the
 * presenter and listeners so the synthetic view lookups find their views.
 */
package me.zennerel.im.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import kotlinx.android.synthetic.main.im_activity_chatroom_list.*
import app.base.BaseWebActivity
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.im.adapter.ChatRoomAdapter
import im.presenter.ChatRoomListPresenter

class ChatRoomListActivity : BaseWebActivity() {
    /**
     * Created lazily without locking on first use in onCreate, so it must be used from the main
     * thread.
     */
    private val presenter: ChatRoomListPresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomListPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_chatroom_list)
        presenter.setupRoomView()
        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the activity's own teardown.
        presenter.destroy()
    }

    fun setUpView(adapter: ChatRoomAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rl_group_list.layoutManager = layoutManager
        rl_group_list.adapter = adapter
    }

    fun setupListeners() {
        setTitle(StringRes.title_chatroom_list)

        et_search_friend.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Only the final text after each edit reaches the presenter; the other two
                // callbacks do nothing.
                presenter.filterRooms(s)
            }
        })
    }

    fun showEmptyView() {
        iv_group_list_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        iv_group_list_empty?.visibility = View.GONE
    }
}
