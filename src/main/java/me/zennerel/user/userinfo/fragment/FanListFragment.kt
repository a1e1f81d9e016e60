/*
 * Shows a paged, pull-to-refresh list of fans whose loading is driven by a FanListPresenter
 * created in onCreate. The presenter calls back into the public show and hide methods to switch
 * between the empty view, the network-error view and the spinner, and to set the tab badge. The
 * isLoading flag is shared by the pull-to-refresh, the retry button and the scroll listener, so
 * only one page request is in flight at a time. The fan count goes to tab 2 of the hosting
 * RelationshipListActivity.
 */
package me.zennerel.user.userinfo.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.layout as ResLayout
import app.res.drawable2.StringResourceIds
import app.user.profile.adapter.FanListAdapter
import app.buddy.list.FanListPresenter
import kotlinx.android.synthetic.main.user_fragment_fan_list.*
import me.zennerel.common.base.BaseFragment
import me.zennerel.user.userinfo.activity.RelationshipListActivity

class FanListFragment : BaseFragment() {

    /**
     * Null until onCreate, and every call goes through ?., so lifecycle callbacks that arrive
     * earlier do nothing.
     */
    var presenter: FanListPresenter? = null

    /**
     * Gates paging. While true, the scroll listener starts no next-page load, and only hideListLoading
     * sets it back to false.
     */
    var isLoading = false

    /**
     * Mirrors the last setUserVisibleHint value, so onResume refreshes the request count only for
     * the tab the user is looking at.
     */
    private var userVisible = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the presenter without filtering request codes.
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = FanListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResLayout.user_fragment_fan_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Resume also fires for off-screen pages, and this check skips the reload for those pages.
        if(userVisible) {
            presenter?.loadRequestCount()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The synthetic view references need the inflated view, which is why this setup lives here
        // and not in onCreate.
        tv_empty_label.setText(StringResourceIds.empty_relationship)
        tv_empty_action.setText(StringResourceIds.empty_action_relationship)

        tv_empty_action.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as? RelationshipListActivity)?.onEmptyAction()
            }
        })
        tv_network_action.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Retry hides the error, turns on the spinner and sets isLoading through
                // showListLoading, then reloads from the first page (true).
                hideNetworkError()
                showListLoading()
                presenter?.loadFans(true)
            }
        })
        // Runs after the click listeners are attached, so views the presenter reveals are already
        // interactive.
        presenter?.initView()
    }

    fun hideEmptyView() {
        ll_empty?.visibility = View.GONE
    }

    /**
     * The ?. lets a late presenter callback after onDestroyView pass without touching a missing
     * view.
     */
    fun hideListLoading() {
        isLoading = false
        swipe_fan_list?.isRefreshing = false
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun showListLoading() {
        isLoading = true
        swipe_fan_list?.isRefreshing = true
    }

    /**
     * An empty list zeroes the tab 2 badge.
     */
    fun showEmptyView() {
        ll_empty?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(2, 0)
    }

    fun showNetworkError() {
        // Hides the empty view first, so the empty and error overlays are never visible together.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(2, 0)
    }

    fun updateTabBadge() {
        (activity as? RelationshipListActivity)?.setTabCount(2, presenter?.total ?: -1)
    }

    fun setUpView(adapter: FanListAdapter) {
        swipe_fan_list.setColorSchemeResources(ColorRes.schemeColor1, ColorRes.schemeColor2, ColorRes.schemeColor3, ColorRes.schemeColor4)
        swipe_fan_list.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                hideNetworkError()
                // Sets the flag directly rather than calling showListLoading, because the swipe layout
                // already shows its own spinner during a pull.
                isLoading = true
                presenter?.loadFans(true)
            }
        })

        var linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        rlv_fan_list.layoutManager = linearLayoutManager
        rlv_fan_list.adapter = adapter

        // load the next page once scrolling stops on the last item
        rlv_fan_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // If the adapter has 20 items and scrolling stops with position 19 visible, the
                // next page loads. If the layout manager is not linear, the position falls back to
                // 0, which matches only a one-item list.
                if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.hasMore) {
                    if (((recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0) ==
                            adapter.itemCount - 1) {
                        // Set before the call, so a second idle event arriving before the response
                        // cannot start a duplicate page load.
                        isLoading = true
                        presenter?.loadFans(false)
                    }
                }
            }
        })

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.userVisible = isVisibleToUser
        // Becoming visible refreshes the request count. This can run before onCreate, when
        // presenter is still null and the call is skipped.
        if(isVisibleToUser) {
            presenter?.loadRequestCount()
        }
    }
}
