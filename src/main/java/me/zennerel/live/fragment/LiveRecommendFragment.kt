/*
 * Shows the recommended live list as a grid where live items sit two to a row and all other items
 * span the full row, with pull-to-refresh, an empty hint and a network-error panel.
 * LiveRecommendPresenter is created in onCreate and set up in onViewCreated, before setUpListeners
 * wires the views. The presenter hands its adapter in through setUpAdapter. A private loading flag
 * is shared by the refresh paths and the scroll listener to stop overlapping requests. The banner
 * pauses and resumes with the fragment, and the presenter is detached on destroy.
 */
package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.GridSpacingDecoration
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.layout as LayoutIds
import app.drawable.StringRes
import live.adapter.IndexAdapter
import app.live.presenter.LiveRecommendPresenter
import kotlinx.android.synthetic.main.live_fragment_recommend.*
import me.zennerel.common.base.BaseFragment

class LiveRecommendFragment : BaseFragment() {
    /**
     * Shared by refresh and page loads; the scroll listener does nothing while it is true, and
     * setUpAdapter passes its current value to the adapter.
     */
    private var loading: Boolean = false
    var presenter: LiveRecommendPresenter? = null

    //直播条目占一格，其余条目占满一整行
    class RecommendSpanSizeLookup(private val adapter: IndexAdapter, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        /**
         * With two spans, a live item returns 1 and shares a row, while any other item returns 2
         * and takes the whole row.
         */
        override fun getSpanSize(position: Int): Int {
            return if (adapter.isLiveItem(position)) {
                1
            } else {
                manager.spanCount
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = LiveRecommendPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(LayoutIds.live_fragment_recommend, container, false)

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Banner movement is tied to the fragment being resumed, so it stops while the page is not
        // in front.
        presenter?.pauseBanner()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwards the result under the "wildcall" tag for the presenter to handle.
        presenter?.onRequestPermissionsResult(activity, "wildcall", requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        presenter?.resumeBanner()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setUpListeners touches synthetic views, which exist only after onCreateView, so it runs
        // here after the presenter's own setup.
        presenter?.initView()
        setUpListeners()
    }

    fun setUpListeners() {
        tv_empty_1.setText(StringRes.empty_lives)
        tv_empty_2.visibility = View.GONE
        // Retry hides the error and reloads from the start with true, the same value
        // pull-to-refresh passes.
        tv_network_action.setOnClickListener {
            hideNetworkError()
            presenter?.loadData(true)
            presenter?.sendFeedbackEvent()
        }
        swipe_table_layout.setColorSchemeResources(
                ColorRes.schemeColor1,
                ColorRes.schemeColor2,
                ColorRes.schemeColor3,
                ColorRes.schemeColor4)
        swipe_table_layout.setOnRefreshListener {
            hideNetworkError()
            // The swipe gesture already shows the spinner, so only the flag is set.
            setLoading(true)
            presenter?.loadData(true)
            presenter?.sendFeedbackEvent()
        }
    }

    fun setUpAdapter(adapter: IndexAdapter) {
        val manager = GridLayoutManager(context, 2)
        // The lookup reads spanCount from this same manager, so full-width items follow its count.
        manager.spanSizeLookup = RecommendSpanSizeLookup(adapter, manager)
        live_broadcast_recommended_list.layoutManager = manager
        val decoration = GridSpacingDecoration()
        //RecyclerView
        live_broadcast_recommended_list.addItemDecoration(decoration)
        live_broadcast_recommended_list.adapter = adapter
        live_broadcast_recommended_list.isNestedScrollingEnabled = true

        // Pushes the fragment's current flag into the adapter so it starts in step, even if a load
        // began before the adapter arrived.
        adapter.onLoadingChanged(loading)
        live_broadcast_recommended_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Skips while any load runs, so repeated idle events cannot fire duplicate page
                // requests.
                if (isLoading()) return
                //判断是否触底
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.loading) {
                    // The cast holds because the manager set above is a GridLayoutManager; with 15
                    // items, for example, the next page is asked for only when position 14 is
                    // visible.
                    if ((recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() == adapter.itemCount - 1) {
                        setLoading(true)
                        presenter?.loadData(false)
                    }
                }
            }
        })
    }

    fun setRefreshEnabled(enabled: Boolean) {
        // Null-checked because synthetic lookups yield null once the view is gone or before it
        // exists.
        swipe_table_layout?.isEnabled = enabled
    }

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun isLoading() = loading

    fun startRefreshing() {
        loading = true
        swipe_table_layout?.isRefreshing = true
    }

    fun stopRefreshing() {
        loading = false
        swipe_table_layout?.isRefreshing = false
    }

    fun showNetworkError() {
        // Hides the empty panel first so it does not show beneath the error.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun showEmptyView() {
        ll_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty?.visibility = View.GONE
    }

    companion object {
        fun newInstance(): LiveRecommendFragment = LiveRecommendFragment()
    }
}
