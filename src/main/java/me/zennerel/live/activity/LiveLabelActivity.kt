/*
 * Drives an Android screen that lists live streams under a label, with the page logic left to a
 * LiveLabelPresenter that this activity creates in onCreate and disposes in onDestroy. The
 * presenter calls back into the public methods to install adapters, set the title, switch the
 * empty and network-error views and start or stop the refresh spinner. One `loading` flag is
 * shared by pull-to-refresh, the retry button and scroll-to-bottom paging, so a second request is
 * not started while one is running. A pixel threshold measured after the first layout decides when
 * the collapsed toolbar title appears as the app bar scrolls.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import app.base.BaseWebActivity
import app.ui.GridSpacingDecoration
import app.ui.LinearSpacingDecoration
import app.main.live.R
import live.adapter.CategoryAdapter
import live.adapter.LiveBriefAdapter3
import app.live.presenter.LiveLabelPresenter
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.live_activity_label_list.*
import me.zennerel.core.device.DeviceHelper
import me.zennerel.live.widget.StreamLayout
import java.util.concurrent.TimeUnit

class LiveLabelActivity : BaseWebActivity(), AppBarLayout.OnOffsetChangedListener {
    private var presenter: LiveLabelPresenter? = null
    /**
     * Pixels the app bar must collapse before the toolbar title shows; it stays 0 until the global
     * layout listener in initListeners measures the header, so before then any nonzero offset
     * shows the title.
     */
    private var titleShowOffset: Int = 0
    /**
     * True while a list load is in flight; stopRefreshing or setLoading(false) clears it.
     */
    private var loading: Boolean = false

    /**
     * The offset is 0 when the bar is fully expanded and grows negative as it collapses; with a
     * threshold of 99, an offset of -120 shows the title and -80 hides it.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // 计算标题显示位置
        if (Math.abs(verticalOffset) > titleShowOffset) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_activity_label_list)
        // The presenter is built after setContentView so the views it reaches through this
        // activity already exist.
        presenter = LiveLabelPresenter(this)
        appbar.addOnOffsetChangedListener(this)
        super.setTitle("")      // 清空默认标题
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.dispose()
    }

    /**
     * Writes the same text to the small toolbar title and the large header; the header's measured
     * height later sets titleShowOffset.
     */
    fun setTitle(title: String) {
        tv_title.text = title
        tv_title_nickname.text = title
    }

    fun setUpCategoryTitle(liveLabelTitleAdapter: CategoryAdapter) {
        val titleLayoutManager = LinearLayoutManager(this)
        val decoration = LinearSpacingDecoration()
        // Converts 8dp to pixels, e.g. density 3.0 gives 24px of spacing on the left and right of
        // each title.
        val padding = (8f * this@LiveLabelActivity.resources.displayMetrics.density).toInt()
        decoration.setOffsets(padding, 0, padding, 0)
        titleLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rlv_live_category_titles.layoutManager = titleLayoutManager
        rlv_live_category_titles.adapter = liveLabelTitleAdapter
        rlv_live_category_titles.addItemDecoration(decoration)
    }

    fun setUpSubLabelAdapter(liveLabelListAdapter: LiveBriefAdapter3) {
        rlv_live_sub_label.adapter = liveLabelListAdapter
        // Two columns; the span lookup below lets the footer take a whole row.
        val subLabelLayoutManager = GridLayoutManager(this, 2)
        subLabelLayoutManager.spanSizeLookup = LabelSpanSizeLookup(liveLabelListAdapter, subLabelLayoutManager)
        rlv_live_sub_label.layoutManager = subLabelLayoutManager
        val gridDecoration = GridSpacingDecoration()
        // 4dp horizontal and 3dp vertical gaps, e.g. 8px and 6px at density 2.0.
        val sp4padding = (4f * this@LiveLabelActivity.resources.displayMetrics.density).toInt()
        val sp3padding = (3f * this@LiveLabelActivity.resources.displayMetrics.density).toInt()
        gridDecoration.setOffsets(
                sp4padding,
                sp3padding,
                sp4padding,
                sp3padding)
        rlv_live_sub_label.addItemDecoration(gridDecoration)
        rlv_live_sub_label.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Paging fires only when no load is running, scrolling has settled and the
                // adapter's isLoading reports true, and then only if the last adapter position is
                // on screen.
                if (!isLoading() && newState == RecyclerView.SCROLL_STATE_IDLE && liveLabelListAdapter.isLoading()) {
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    if (layoutManager.findLastVisibleItemPosition() == liveLabelListAdapter.itemCount - 1) {
                        // The flag is set before the request so a later idle event cannot start a
                        // duplicate page load.
                        setLoading(true)
                        presenter?.loadLiveList(false)
                    }
                }
            }
        })
    }

    private class LabelSpanSizeLookup(private val adapter: LiveBriefAdapter3,
                                      private val manager: GridLayoutManager)
        : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // The footer spans every column (2 here), and other items take one, giving two per
            // row.
            return if (adapter.isFooter(position)) manager.spanCount else 1
        }
    }

    fun hideEmptyView() {
        ll_empty.visibility = View.GONE
    }

    fun hideNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    fun isLoading() = loading

    fun showEmptyView() {
        ll_empty.visibility = View.VISIBLE
    }

    fun showNetworkError() {
        // The empty view is hidden first so it never shows together with the error view.
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    /**
     * Hides the sub-label panel; clicks on fl_sub_labels and fl_toggle both call this.
     */
    fun turnOffStream() {
        fl_sub_labels.visibility = View.GONE
    }

    fun showSubLabels() {
        fl_sub_labels.visibility = View.VISIBLE
    }

    fun scrollCategoryTitlesTo(position: Int) {
        rlv_live_category_titles.scrollToPosition(position)
    }

    /**
     * Keeps the flag and the spinner in step; both are cleared together.
     */
    fun stopRefreshing() {
        loading = false
        swipe_table_layout.isRefreshing = false
    }

    fun startRefreshing() {
        loading = true
        swipe_table_layout.isRefreshing = true
    }

    fun getStreamLayout(): StreamLayout? = sl_live_category_title

    fun initListeners() {
        // The retry button passes true to the presenter, while scroll paging passes false.
        tv_network_action.setOnClickListener {
            hideNetworkError()
            startRefreshing()
            presenter?.loadLiveList(true)
        }

        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1,
                R.color.schemeColor2,
                R.color.schemeColor3,
                R.color.schemeColor4)
        swipe_table_layout.setOnRefreshListener {
            // The swipe gesture already shows the spinner, so only the flag is set here.
            loading = true
            hideNetworkError()
            presenter?.loadLiveList(true)
        }

        // throttleFirst lets through only the first click in each one-second window, and the empty
        // error handler drops any error.
        presenter?.addDisposable(
                RxView.clicks(iv_unfold_titles)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { presenter?.refreshLabelColors() },
                                { }))
        presenter?.addDisposable(
                RxView.clicks(fl_sub_labels)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { turnOffStream() },
                                {}))
        presenter?.addDisposable(
                RxView.clicks(fl_toggle)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { turnOffStream() },
                                {}))

        // Called after the click streams and refresh listeners are registered.
        presenter?.setupView()

        // 确保在onLayout之后执行
        tv_title_nickname.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 确保只执行一次
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = tv_title_nickname.height
                val sp7padding = (7 * this@LiveLabelActivity.resources.displayMetrics.density).toInt()
                // E.g. a 120px header at density 3.0 gives 120 - 21 = 99px.
                titleShowOffset = height - sp7padding
            }
        })

        // On notched devices the toolbar is set to 45dp, i.e. 135px at density 3.0.
        if (DeviceHelper.hasNotch(this)) {
            val layoutParams = toolbar.layoutParams
            val sp45height = (45 * this@LiveLabelActivity.resources.displayMetrics.density).toInt()
            layoutParams.height = sp45height
        }
    }

    fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Used by the scroll listener to claim the next page before calling the presenter.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    companion object
}
