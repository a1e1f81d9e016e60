/*
 * Shows a search result list of clusters with paging as the user scrolls. The presenter is created
 * lazily on first use in onCreate, started there and stopped in onDestroy. It hands its adapter
 * back through setUpView and switches the empty-text view on or off. A nested scroll listener asks
 * the same presenter for the next page once scrolling stops on the last row.
 */
package me.zennerel.user.search.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlinx.android.synthetic.main.user_activity_search_result_buddy.*
import app.base.BaseWebActivity
import me.zennerel.user.R
import app.search.relation.ClusterSearchAdapter
import me.zennerel.user.search.presenter.SearchClusterResultPresenter

class SearchClusterResultActivity : BaseWebActivity() {

    /**
     * The presenter is built on first access without locking, so it must only be touched from the
     * main thread; the scroll listener reaches it through this property.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { SearchClusterResultPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setUpView and the empty-view toggles read views from this layout, so it is set before
        // the presenter is started.
        setContentView(R.layout.user_activity_search_result_buddy)
        presenter.start()
        setTitle(R.string.search_result)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * A null adapter leaves the list without a layout manager or scroll listener, so no paging can
     * start.
     */
    fun setUpView(adapter: ClusterSearchAdapter?) {
        if (adapter != null) {
            val linearLayoutManager = LinearLayoutManager(this@SearchClusterResultActivity)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            rlv_search_buddy.layoutManager = linearLayoutManager
            rlv_search_buddy.adapter = adapter
            // The same adapter instance is passed for both adapter parameters of the listener.
            rlv_search_buddy.addOnScrollListener(SearchClusterResultScrollListener(adapter, this, adapter))
        }
    }

    fun showEmptyView() {
        tv_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        tv_empty.visibility = View.GONE
    }

    /**
     * Loads the next page when the list settles with its last row on screen and the adapter allows
     * more loading.
     */
    class SearchClusterResultScrollListener(private val adapter: ClusterSearchAdapter,
                                            private val activity: SearchClusterResultActivity,
                                            private val clusterAdapter: ClusterSearchAdapter)
        : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && clusterAdapter.loadMoreEnabled) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                // Without a LinearLayoutManager the position counts as 0
                val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition() ?: 0
                // With 20 items, a last visible position of 19 triggers a load, while 18 does
                // nothing.
                if (lastVisibleItemPosition == adapter.itemCount - 1) {
                    // The presenter's current page is passed back to it, and false is the second
                    // flag of loadResults.
                    activity.presenter.loadResults(activity.presenter.getCurrentPage(), false)
                }
            }
        }
    }
}
