/*
 * An Android screen that shows a paged feed with pull-to-refresh, an empty-state view and a
 * network-error view, driven by a MomentsTopicFilterPresenter that receives this activity. The
 * presenter is created in onCreate and told to showContent. Retry, swipe refresh and load-more all
 * end in presenter.reload. The public view methods change only the feed and overlay views and are
 * not called from within this class. The presenter is disposed on every pause and destroyed in
 * onDestroy.
 */
package me.zennerel.moments.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.base.BaseWebActivity
import app.moments.R.layout as LayoutResources
import app.res.MomentsFlag
import app.res.StringIds
import android.content.res.Configuration
import app.moments.detail.MomentsDetailAdapter
import app.moments.ui.MomentsTopicFilterPresenter
import com.alibaba.android.arouter.facade.annotation.Route
import kotlinx.android.synthetic.main.moments_activity_topic_filter.*
import me.zennerel.common.widget.SwipeRefreshTableView

@Route(path = "/moments/MomentsTopicFilterActivity")
class MomentsTopicFilterActivity : BaseWebActivity() {

    var presenter: MomentsTopicFilterPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.moments_activity_topic_filter)
        // Only the night bits of uiMode are compared, so the divider is hidden only when night
        // mode is explicitly on and shown when it is off or undefined.
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            line.visibility = View.GONE
        } else {
            line.visibility = View.VISIBLE
        }

        // Built with this activity after setContentView, and asked to show content before any
        // click listener is attached.
        presenter = MomentsTopicFilterPresenter(this)
        presenter?.showContent()

        tv_empty_label.setText(StringIds.moments_empty_hint)
        tv_empty_action.visibility = View.GONE
        // Retry hides the error overlay and then reloads as a pull-to-refresh, the same path the
        // swipe gesture takes in setupViews.
        tv_network_action.setOnClickListener {
            dismissNetworkError()
            presenter?.reload(pullToRefresh = true)
        }
        tv_publish.setOnClickListener {
            presenter?.startPost()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored. Only request code 3 with non-null data is
        // handled, and a missing "position" extra reaches selectPage as -1.
        if (resultCode != Activity.RESULT_OK)
            return
        if (requestCode == 3 && null != data) {
            val position = data.getIntExtra("position", -1)
            presenter?.selectPage(position)
        }
    }

    override fun onPause() {
        // resetAll runs only while MomentsFlag.enabled is false, the reverse of
        // MomentsIndexFragment, while dispose runs on every pause before the superclass call.
        if (!MomentsFlag.enabled)
            presenter?.resetAll()
        presenter?.dispose()
        super.onPause()
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    fun setupViews(adapter: MomentsDetailAdapter) {
        table_view_feed.setAdapter(adapter)
        // A swipe clears the error overlay before a full reload, while reaching the end asks for a
        // non-refresh reload.
        table_view_feed.setOnRefreshListener { dismissNetworkError();presenter?.reload(pullToRefresh = true) }
        table_view_feed.setOnLoadMoreListener { presenter?.reload(pullToRefresh = false) }
    }

    fun startRefreshing() {
        // Posted to the view's queue, so the spinner turns on in a later main-loop turn rather
        // than immediately as stopRefreshing does.
        table_view_feed.post { table_view_feed.isRefreshing = true }
    }

    fun stopRefreshing() {
        table_view_feed.setRefreshing(false)
    }

    fun scrollToTop() {
        // When the list has no layout manager nothing scrolls.
        table_view_feed.recyclerView.layoutManager?.scrollToPosition(0)
    }

    fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    fun showNetworkError() {
        // The empty view is hidden first so both overlays never show at once.
        hideEmptyView()
        ll_network_error.visibility = View.VISIBLE
    }

    private fun dismissNetworkError() {
        ll_network_error.visibility = View.GONE
    }
}
