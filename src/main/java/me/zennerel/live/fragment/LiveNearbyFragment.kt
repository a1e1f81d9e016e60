/*
 * Shows nearby live broadcasts in a two-column grid with pull-to-refresh, an empty hint and a
 * network-error panel, while LiveNearbyPresenter does the loading. The presenter is created in
 * onCreate and asked to set up in onViewCreated, and setUpView takes its adapter and wires the
 * grid and listeners. The presenter then drives startRefreshing, stopRefreshing and the show/hide
 * methods as results arrive. A private loading flag is shared by the refresh paths and the scroll
 * listener to stop overlapping requests. The location permission check runs when
 * setUserVisibleHint(true) arrives or, if that came first, in onViewCreated.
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
import app.drawable.LiveLayoutHelper
import app.drawable.StringRes
import live.adapter.LiveBriefAdapter4
import app.live.presenter.LiveNearbyPresenter
import kotlinx.android.synthetic.main.live_fragment_nearby.*
import me.zennerel.common.base.BaseFragment

class LiveNearbyFragment : BaseFragment() {

    /**
     * Set when a request starts and cleared by stopRefreshing or setLoading(false); while it is
     * true the scroll listener asks for no further page.
     */
    private var loading = false
    /**
     * Remembers the last visibility hint so onViewCreated can repeat the permission check if the
     * hint arrived before the presenter existed.
     */
    private var userVisible = false
    var presenter: LiveNearbyPresenter? = null

    //加载更多的条目占满一整行
    class NearbySpanSizeLookup(private val adapter: LiveBriefAdapter4, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        /**
         * With the grid's two spans, the load-more footer returns 2 and fills its own row, while
         * every other item returns 1 and shares a row.
         */
        override fun getSpanSize(position: Int): Int {
            return if (adapter.isLoadMore(position)) {
                manager.spanCount
            } else {
                1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before any view exists, and detached in onDestroy; a setUserVisibleHint
        // call that comes earlier finds it null and does nothing.
        presenter = LiveNearbyPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(LayoutIds.live_fragment_nearby, container, false)

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes the result on under the "live_nearby" tag, and the presenter decides what a grant
        // or a denial does.
        presenter?.onRequestPermissionsResult(activity, "live_nearby", requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter?.setupView()
        // Covers the case where the page became visible before its view existed.
        if (userVisible) {
            presenter?.checkLocationPermission()
        }
    }

    /**
     * Called with the presenter's adapter, and wires text, listeners and the grid onto views that
     * exist only after onCreateView.
     */
    fun setUpView(adapter: LiveBriefAdapter4) {
        //空提示
        tv_empty_1.setText(if (LiveLayoutHelper.isLandscape()) {
            StringRes.live_nearby_empty_hint_1
        } else {
            StringRes.empty_lives
        })
        tv_empty_2.visibility = View.GONE
        //网络异常点击响应
        tv_network_action.setOnClickListener {
            hideNetworkError()
            // startRefreshing both sets the loading flag and shows the spinner, since nothing else
            // shows it on this path.
            startRefreshing()
            // true is passed from both refresh paths, and false only from the bottom-of-list path.
            presenter?.loadNearbyLives(true)
            presenter?.sendFeedbackEvent()
        }
        //SwipeRefreshLayout
        swipe_table_layout.setColorSchemeResources(
                ColorRes.schemeColor1,
                ColorRes.schemeColor2,
                ColorRes.schemeColor3,
                ColorRes.schemeColor4)
        if (LiveLayoutHelper.isLandscape()) {
            swipe_table_layout.setProgressBackgroundColorSchemeResource(ColorRes.zennerel_color_c10)
        }
        swipe_table_layout.setOnRefreshListener {
            hideNetworkError()
            // The swipe gesture already shows the spinner, so only the flag is set.
            setLoading(true)
            presenter?.loadNearbyLives(true)
            presenter?.sendFeedbackEvent()
        }
        //RecyclerView
        live_broadcast_backfence_list.adapter = adapter
        val manager = GridLayoutManager(context, 2)
        // The lookup reads spanCount from this same manager, so the footer width follows the
        // count.
        manager.spanSizeLookup = NearbySpanSizeLookup(adapter, manager)
        live_broadcast_backfence_list.layoutManager = manager
        val decoration = GridSpacingDecoration()
        live_broadcast_backfence_list.addItemDecoration(decoration)
        live_broadcast_backfence_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Skips while a refresh or a page load is running, so repeated idle events cannot
                // queue duplicate requests.
                if (isLoading()) return
                //判断是否触底
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.hasMore) {
                    // The cast holds because the manager set above is a GridLayoutManager; with 21
                    // items, for example, the next page is asked for only when position 20 is
                    // visible.
                    if ((recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() == adapter.itemCount - 1) {
                        setLoading(true)
                        presenter?.loadNearbyLives(false)
                    }
                }
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // If this fires before onCreate the presenter is still null, and onViewCreated then
        // repeats the check from userVisible.
        if (isVisibleToUser) presenter?.checkLocationPermission()
    }

    fun setRefreshEnabled(enabled: Boolean) {
        // Null-checked because the synthetic view lookup yields null when the view is not created
        // yet or is already destroyed.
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
        // Hides the empty panel first so it does not show beside the error.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    companion object {
        fun newInstance(): LiveNearbyFragment = LiveNearbyFragment()
    }
}
