/*
 * Shows system messages in a list that fills from the bottom, reached through the ARouter path on
 * this class. A header built into the layout replaces the toolbar. Its back, help and feedback
 * taps go through onClick, and the last two go to the presenter. The presenter is initialized
 * before initViews and released in onDestroy. It drives the views through public methods such as
 * updateUnreadBadge, setupRecyclerView, scrollToPosition and stopRefreshing. Swipe refresh is
 * disabled when the views are set up; its listener asks the presenter to check for more messages.
 */
package me.zennerel.im.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseWebActivity
import app.core.FeatureSwitch
import app.im.R.color as ChatColorIds
import app.res.drawable.DrawableIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import app.im.adapter.SystemMessageAdapter
import im.presenter.SystemMessagePresenter
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/im/SystemMessageActivity")
class SystemMessageActivity : BaseWebActivity(), View.OnClickListener {

    /**
     * Not private, so code outside the activity can reach the presenter.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { SystemMessagePresenter(this) }

    // Counts above 99 are shown as "99+"
    fun updateUnreadBadge(unreadMessage: Long) {
        // Negative counts are hidden just like 0, 42 shows as "42", and 100 or more show the
        // capped text.
        when {
            unreadMessage <= 0L -> findViewById<TextView>(ViewIds.tv_unread_message)
                    .visibility = View.GONE
            unreadMessage <= 99L -> {
                findViewById<TextView>(ViewIds.tv_unread_message).apply {
                    visibility = View.VISIBLE
                    text = unreadMessage.toString()
                }
            }
            unreadMessage > 99L -> {
                findViewById<TextView>(ViewIds.tv_unread_message).apply {
                    visibility = View.VISIBLE
                    text = "99+"
                }
            }
        }
    }

    /**
     * Replaces the current primary clip with plain text that has a null label.
     */
    fun copyToClipboard(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /**
     * The argument is used as an adapter position to scroll to.
     */
    fun scrollToPosition(messages: Int) {
        findViewById<RecyclerView>(ViewIds.recycler_messages)
                ?.scrollToPosition(messages)
    }

    /**
     * A null view or any other id falls through to the empty branch and does nothing.
     */
    override fun onClick(v: View?) = when (v?.id) {
        ViewIds.ll_navigation -> onBackPressed()
        ViewIds.iv_settings -> presenter.openHelpPage()
        ViewIds.tv_feedback -> presenter.openFeedback()
        else -> {
        }
    }

    /**
     * Returning false turns off the base toolbar, so the layout's ll_navigation and iv_settings
     * act as the header.
     */
    override fun hasToolbar(): Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_system_message)
        // Runs before initViews, so the presenter starts before the click listeners and the list
        // layout are in place.
        presenter.initialize()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    /**
     * Passes the activity and the fixed tag "contact_us" together with the raw permission results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(this, "contact_us", requestCode, permissions, grantResults)
    }

    fun setupRecyclerView(adapter: SystemMessageAdapter) {
        findViewById<RecyclerView>(ViewIds.recycler_messages).adapter = adapter
    }

    fun initViews() {
        setTitle(StringRes.title_system_message)
        // The switch only selects which help icon is shown; the click behavior stays the same.
        if (FeatureSwitch.isDisabled()) {
            findViewById<ImageView>(ViewIds.iv_settings).setImageResource(DrawableIds.toolbar_menu_help2)
        } else {
            findViewById<ImageView>(ViewIds.iv_settings).setImageResource(DrawableIds.toolbar_menu_help)
        }
        findViewById<LinearLayout>(ViewIds.ll_navigation).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.iv_settings).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tv_feedback).setOnClickListener(this)
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout)
                .setColorSchemeResources(ChatColorIds.schemeColor1,
                        ChatColorIds.schemeColor2,
                        ChatColorIds.schemeColor3,
                        ChatColorIds.schemeColor4)
        findViewById<RecyclerView>(ViewIds.recycler_messages).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.recycler_messages).layoutManager = LinearLayoutManager(this).apply {
            orientation = RecyclerView.VERTICAL
            // With stackFromEnd, a short list sits against the bottom edge, so the last items stay
            // in view.
            stackFromEnd = true
        }
        // The gesture starts out disabled, so the listener below only fires once something enables
        // the layout again.
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).isEnabled = false
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout).setOnRefreshListener { presenter.checkLoadMore() }
    }

    fun stopRefreshing() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout)?.isRefreshing = false
    }

    /**
     * Sets enabled to false again, which turns the pull gesture off after it has been enabled.
     */
    fun disableRefresh() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_table_layout)?.isEnabled = false
    }
}
