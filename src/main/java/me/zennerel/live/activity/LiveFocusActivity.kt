/*
 * Lists followed live rooms in a two-column grid under a collapsing app bar, showing the toolbar
 * title once the bar scrolls past a threshold. The presenter fills the list and calls back with
 * the empty, error and refresh-state methods. One refreshing flag is shared by the
 * pull-to-refresh, retry and load-more paths, so a load-more does not start while another load is
 * in progress. The presenter must call stopRefreshing after each load, or no further pages are
 * requested.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import app.base.BaseWebActivity
import app.ui.GridSpacingDecoration
import me.obvenia.peiwo.R.color as ColorRes
import me.obvenia.peiwo.R.layout as LayoutIds
import live.adapter.LiveBriefAdapter
import app.live.presenter.LiveFocusPresenter
import kotlinx.android.synthetic.main.live_activity_focus_list.*

/**
 * 直播间关注列表
 */
class LiveFocusActivity : BaseWebActivity(), AppBarLayout.OnOffsetChangedListener {

    private val presenter: LiveFocusPresenter by lazy(LazyThreadSafetyMode.NONE) { LiveFocusPresenter(this) }

    // True while any load is running. It blocks the scroll listener from asking for another page.
    private var refreshing = false
    // Stays 0 until the first layout pass, so before then any nonzero offset shows the title.
    private var toolbarThreshold: Int = 0

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // The offset is negative as the bar collapses. With a threshold of 30, an offset of -31
        // shows the title and -30 hides it.
        if (Math.abs(verticalOffset) > toolbarThreshold) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    fun showNetworkError() {
        // The empty view is hidden first so the two states never show together.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    private fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun stopRefreshing() {
        refreshing = false
        swipe_table_layout.isRefreshing = false
    }

    fun startRefreshing() {
        refreshing = true
        swipe_table_layout.isRefreshing = true
    }

    fun initListeners() {
        tv_network_action.setOnClickListener {
            hideNetworkError()
            // The retry button shows the spinner by hand, unlike the swipe path where the gesture
            // already shows it.
            startRefreshing()
            presenter.refresh(true)
        }

        swipe_table_layout.setColorSchemeResources(ColorRes.schemeColor1, ColorRes.schemeColor2, ColorRes.schemeColor3, ColorRes.schemeColor4)
        swipe_table_layout.setOnRefreshListener {
            hideNetworkError()
            // Only the flag is set here, since the swipe layout is already showing its spinner.
            refreshing = true
            presenter.refresh(true)
        }
        tv_title_nickname.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed at once so the threshold is measured just one time.
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The title appears once the nickname is scrolled out of view, less a 10 dp
                // margin. For example, a 60 px nickname at density 3 gives 60 - 30 = 30 px.
                toolbarThreshold = tv_title_nickname.height - (10 * resources.displayMetrics.density).toInt()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.live_activity_focus_list)
        setTitle("")
        // Listeners are set up before start so the first load's callbacks find them ready.
        appbar.addOnOffsetChangedListener(this)
        initListeners()
        presenter.start()
    }

    public override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setUpAdapter(liveFocusListAdapter: LiveBriefAdapter) {
        rlv_live_focus.adapter = liveFocusListAdapter
        val layoutManager = GridLayoutManager(this, 2)
        // Lets the footer take the full row while each other item fills one of the two columns.
        layoutManager.spanSizeLookup = LiveFocusSpanLookup(liveFocusListAdapter, layoutManager)
        rlv_live_focus.layoutManager = layoutManager
        val itemDecoration = GridSpacingDecoration()
        val leftRight = (4f * resources.displayMetrics.density).toInt()
        val topDown = (3f * resources.displayMetrics.density).toInt()
        itemDecoration.setOffsets(leftRight, topDown, leftRight, topDown)
        rlv_live_focus.addItemDecoration(itemDecoration)

        rlv_live_focus.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Pages only when the list is idle, the adapter reports more to load, no load is
                // running and the last item is visible. With 21 items, that means position 20.
                if (!refreshing && newState == RecyclerView.SCROLL_STATE_IDLE && liveFocusListAdapter.loading &&
                        (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() == liveFocusListAdapter.itemCount - 1) {
                    refreshing = true
                    // false asks for the next page, while true, used by the refresh paths, reloads
                    // from the start.
                    presenter.refresh(false)
                }
            }
        })
    }
}
