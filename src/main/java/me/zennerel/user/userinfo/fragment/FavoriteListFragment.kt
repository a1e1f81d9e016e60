/*
 * Shows a paged, pull-to-refresh list of followees, driven by a FavoriteListPresenter that calls
 * back into the show and hide methods. The followee count goes to tab 1 of the hosting
 * RelationshipListActivity. The shared isLoading flag stops the refresh, retry and scroll paths
 * from overlapping loads. Unlike the fan list, it forwards no activity results and does no
 * visibility-based reload.
 */
package me.zennerel.user.userinfo.fragment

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
import app.user.profile.adapter.FavoriteListAdapter
import app.buddy.list.FavoriteListPresenter
import kotlinx.android.synthetic.main.user_fragment_favorite_list.*
import me.zennerel.common.base.BaseFragment
import me.zennerel.user.userinfo.activity.RelationshipListActivity

class FavoriteListFragment : BaseFragment() {

    /**
     * Created in onCreate. Calls made before that are skipped by the ?. operator.
     */
    var presenter: FavoriteListPresenter? = null

    /**
     * While true, the scroll listener starts no next-page load; only hideListLoading clears it.
     */
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = FavoriteListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResLayout.user_fragment_favorite_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is torn down with the view, although it was built in onCreate.
        presenter?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_empty_label.setText(StringResourceIds.empty_relationship)
        tv_empty_action.setText(StringResourceIds.empty_action_relationship)

        tv_empty_action.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as? RelationshipListActivity)?.onEmptyAction()
            }
        })
        tv_network_action.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                hideNetworkError()
                // Retry sets the flag without calling showListLoading, so the swipe spinner is not
                // turned on here.
                isLoading = true
                // The argument true requests the first page, the same as pull-to-refresh.
                presenter?.loadFollowees(true)
            }
        })
        // Called after the listeners are set, so any view the presenter shows can respond at once.
        presenter?.initView()
    }

    fun hideEmptyView() {
        ll_empty?.visibility = View.GONE
    }

    fun hideListLoading() {
        isLoading = false
        // Nullable view access lets this run after the view is gone, and the flag is still
        // cleared.
        swipe_favorite_list?.isRefreshing = false
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun showListLoading() {
        isLoading = true
        swipe_favorite_list?.isRefreshing = true
    }

    fun showEmptyView() {
        // Showing the empty view zeroes the tab 1 badge.
        ll_empty?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(1, 0)
    }

    fun showNetworkError() {
        // Clearing the empty view first keeps only the error overlay showing.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(1, 0)
    }

    fun updateTabBadge() {
        (activity as? RelationshipListActivity)?.setTabCount(1, presenter?.total ?: -1)
    }

    fun setUpView(adapter: FavoriteListAdapter) {
        swipe_favorite_list.setColorSchemeResources(ColorRes.schemeColor1, ColorRes.schemeColor2, ColorRes.schemeColor3, ColorRes.schemeColor4)
        swipe_favorite_list.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                hideNetworkError()
                // No showListLoading call is needed here, because the pull gesture already
                // displays the spinner.
                isLoading = true
                presenter?.loadFollowees(true)
            }
        })

        var linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        rlv_favorite_list.layoutManager = linearLayoutManager
        rlv_favorite_list.adapter = adapter

        // load the next page once scrolling stops on the last item
        rlv_favorite_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The guard requires no load running, scrolling stopped and more data available.
                // For example, with 15 items, stopping with position 14 visible requests the next
                // page.
                if (!isLoading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.hasMore) {
                    if (((recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0) == adapter.itemCount - 1) {
                        // Raised before the request, so repeated idle events wait for
                        // hideListLoading.
                        isLoading = true
                        presenter?.loadFollowees(false)
                    }
                }
            }
        })

    }

}
