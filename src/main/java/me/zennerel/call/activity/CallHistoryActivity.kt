/*
 * Hosts the call-history screen, and CallHistoryPresenter drives it: the presenter builds the
 * adapter, loads records and calls back into the view methods here to toggle the refresh spinner,
 * the empty view and the tip. The activity only inflates the layout, starts the presenter's
 * self-user-info request and forwards lifecycle and result callbacks.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.base.BaseWebActivity
import app.call.R
import app.call.history.CallHistoryAdapter
import app.garrotor.presenter.CallHistoryPresenter
import me.zennerel.common.widget.SwipeRefreshTableView

class CallHistoryActivity : BaseWebActivity() {

    /**
     * Built on first access, which is the requestSelfUserInfo call in onCreate; NONE skips
     * synchronisation, so it should be touched only from the main thread, as every caller here is.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { CallHistoryPresenter(this) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity_call_history)
        setTitle(R.string.title_call_history)

        presenter.requestSelfUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
    }

    /**
     * A null tip leaves the current text in place; visibility is changed separately through
     * showRecordTip.
     */
    fun setRecordTip(tip: String?) {
        tip?.apply { findViewById<TextView>(R.id.tv_new_call_record_tip).text = tip }
    }

    /**
     * Each pull-to-refresh gesture asks the presenter to reload, and the presenter is expected to
     * end the spinner through stopRefreshing.
     */
    fun setUpView(adapter: CallHistoryAdapter) {
        findViewById<SwipeRefreshTableView>(R.id.table_view_new_call_record_list).setAdapter(adapter)
        findViewById<SwipeRefreshTableView>(R.id.table_view_new_call_record_list).setOnRefreshListener { presenter.loadCallHistory() }
    }

    fun hideEmptyView() {
        findViewById<TextView>(R.id.tv_new_call_record_empty).visibility = View.GONE
    }

    fun stopRefreshing() {
        findViewById<SwipeRefreshTableView>(R.id.table_view_new_call_record_list).isRefreshing = false
    }

    /**
     * Posting defers the change to the view's message queue, so it runs after the current
     * main-thread work, such as a pending layout pass.
     */
    fun startRefreshing() {
        findViewById<SwipeRefreshTableView>(R.id.table_view_new_call_record_list).post { findViewById<SwipeRefreshTableView>(R.id.table_view_new_call_record_list).isRefreshing = true }
    }

    fun showEmptyView() {
        findViewById<TextView>(R.id.tv_new_call_record_empty).visibility = View.VISIBLE
    }

    fun showRecordTip() {
        findViewById<TextView>(R.id.tv_new_call_record_tip).visibility = View.VISIBLE
    }
}
