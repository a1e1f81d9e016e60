/*
 * Runs a greetings list screen whose loading, dismissing and reporting live in GreetListPresenter,
 * while this activity only changes views when the presenter calls it. setUpView attaches the
 * presenter's adapter to the swipe table and sends pull-to-refresh and load-more back to
 * refreshGreets. Lifecycle events are forwarded in a fixed pattern: onResume calls onBack,
 * onActivityResult passes its codes on, and onDestroy clears disposables. Every call to finish,
 * including the one from the like banner, first runs updateGreetType.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseWebActivity
import app.activitystack.navigate
import app.im.R.color as ChatColorIds
import app.im.R.layout as LayoutRes
import app.res.drawable.StringRes
import app.res.drawable.ViewIds
import app.im.adapter.GreetAdapter
import im.presenter.GreetListPresenter
import me.zennerel.common.fragment.CustomReasonDialogFragment
import me.zennerel.common.widget.SwipeRefreshTableView

class GreetListActivity : BaseWebActivity() {

    /**
     * Built on first use without locking; every access shown here comes from lifecycle or click
     * callbacks.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { GreetListPresenter(this) }

    override fun finish() {
        // Runs before super.finish(), so the presenter call happens on every close path, including
        // the like-banner click.
        presenter.updateGreetType(0, 2)
        super.finish()
    }

    /**
     * A count above zero shows the banner with the count formatted into the string, so 3 is
     * formatted as 3; zero or a negative value hides the banner.
     */
    fun updateNewMessageCount(count: Int) {
        if (count > 0) {
            findViewById<FrameLayout>(ViewIds.fl_greeting_new_msg).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_greeting_new_msg)
                    .text = getString(StringRes.im_greet_new_message_count, count)
        } else {
            findViewById<FrameLayout>(ViewIds.fl_greeting_new_msg).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are passed on; the data intent is not.
        presenter.onActivityResult(requestCode, resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.im_activity_greet_list)
        setTitle(StringRes.im_title_greet_list)
        presenter.initView()
        // Opens the relationship list with tabIndex 2 and then closes this screen, which also
        // triggers the presenter call in finish.
        findViewById<FrameLayout>(ViewIds.fl_greeting_like_num).setOnClickListener {
            this.navigate("/user/RelationshipListActivity", Bundle().apply {
                putInt("tabIndex", 2)
            })
            finish()
        }
        // This only turns the refresh indicator on; it does not call refreshGreets itself.
        findViewById<FrameLayout>(ViewIds.fl_greeting_new_msg).setOnClickListener { startRefreshing() }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearDisposables()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate.
        presenter.onBack()
    }

    /**
     * A pull runs refreshGreets(true) and a load-more runs refreshGreets(false), so the flag tells
     * the presenter which gesture fired.
     */
    fun setUpView(greetingListAdapter: GreetAdapter) {
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout)
                .setColorSchemeResources(ChatColorIds.schemeColor1,
                        ChatColorIds.schemeColor2,
                        ChatColorIds.schemeColor3,
                        ChatColorIds.schemeColor4)
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout).setAdapter(greetingListAdapter)
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout).setOnRefreshListener {
            presenter.refreshGreets(true)
        }
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout).setOnLoadMoreListener {
            presenter.refreshGreets(false)
        }
    }

    fun hideEmptyView() {
        findViewById<ImageView>(ViewIds.iv_empty)
                ?.visibility = View.GONE
    }

    fun showEmptyView() {
        findViewById<ImageView>(ViewIds.iv_empty)
                ?.visibility = View.VISIBLE
    }

    fun stopRefreshing() {
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout)
                ?.isRefreshing = false
    }

    fun startRefreshing() {
        findViewById<SwipeRefreshTableView>(ViewIds.swipe_table_layout)
                ?.isRefreshing = true
    }

    /**
     * The dialog's callback always calls sendReason with report set to true.
     */
    fun showReasonDialog(userId: Int, source: String?) {
        CustomReasonDialogFragment.newInstanceWithArgs(userId, source).apply {
            setOnDissClickListener { disReasonId, content, uid, dialogSource ->
                sendReason(disReasonId, content, uid, true, dialogSource)
            }
        }.also { showDialog(it, "custom") }
    }

    /**
     * dissGreet runs for every call, and reportGreet follows only when report is true, using the
     * same reason id and user id.
     */
    fun sendReason(disReasonId: Int, content: String, userId: Int, report: Boolean, source: String?) {
        presenter.dissGreet(disReasonId, userId, report, source)
        if (report) {
            presenter.reportGreet(disReasonId, content, userId)
        }
    }

    /**
     * Works like updateNewMessageCount but takes a Long, so a value of 0 or less hides the like
     * banner.
     */
    fun updateLikeCount(likeCount: Long) {
        if (likeCount > 0) {
            findViewById<FrameLayout>(ViewIds.fl_greeting_like_num).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_greeting_like_num)
                    .text = getString(StringRes.im_greet_new_like_notification, likeCount)
        } else {
            findViewById<FrameLayout>(ViewIds.fl_greeting_like_num).visibility = View.GONE
        }
    }
}
