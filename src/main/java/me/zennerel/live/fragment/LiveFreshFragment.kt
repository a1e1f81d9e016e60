package me.zennerel.live.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.live.presenter.LiveFreshPresenter
import live.adapter.LiveBriefAdapter2
import me.obvenia.peiwo.R
import me.zennerel.common.base.BaseFragment

/**
 * Fresh (new) lives in a two-column grid. Pull-to-refresh reloads the list, and reaching the last
 * item while idle requests the next page.
 */
class LiveFreshFragment : BaseFragment() {

    /**
     * Blocks scroll paging while a request is in flight. It is set before each load and cleared by
     * stopRefreshing.
     */
    private var loading = false
    var presenter: LiveFreshPresenter? = null

    //加载更多的条目占满一整行
    class FreshSpanSizeLookup(private val adapter: LiveBriefAdapter2, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (adapter.isLoadMorePosition(position)) manager.spanCount else 1
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.live_fragment_fresh, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_network_action).setOnClickListener {
            hideNetworkError()
            startRefreshing()
            presenter?.refresh(true)
            presenter?.publishFeedback()
        }
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_table_layout)
        swipe.setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        swipe.setOnRefreshListener {
            hideNetworkError()
            loading = true
            presenter?.refresh(true)
            presenter?.publishFeedback()
        }
        presenter = LiveFreshPresenter(this)
        presenter?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    fun setUpAdapter(adapter: LiveBriefAdapter2) {
        val list = view?.findViewById<RecyclerView>(R.id.live_broadcast_lovely_couple_list) ?: return
        list.adapter = adapter
        val manager = GridLayoutManager(context, 2)
        manager.spanSizeLookup = FreshSpanSizeLookup(adapter, manager)
        list.layoutManager = manager
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (loading) return
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter.isLoading
                        && manager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    loading = true
                    presenter?.refresh(false)
                }
            }
        })
    }

    fun setRefreshEnabled(enabled: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_table_layout)?.isEnabled = enabled
    }

    fun startRefreshing() {
        loading = true
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_table_layout)?.isRefreshing = true
    }

    fun stopRefreshing() {
        loading = false
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_table_layout)?.isRefreshing = false
    }

    fun showNetworkError() {
        hideEmptyView()
        view?.findViewById<View>(R.id.ll_network_error)?.visibility = View.VISIBLE
    }

    fun hideNetworkError() {
        view?.findViewById<View>(R.id.ll_network_error)?.visibility = View.GONE
    }

    fun showEmptyView() {
        view?.findViewById<View>(R.id.ll_empty)?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        view?.findViewById<View>(R.id.ll_empty)?.visibility = View.GONE
    }

    companion object {
        fun newInstance(): LiveFreshFragment = LiveFreshFragment()
    }
}
