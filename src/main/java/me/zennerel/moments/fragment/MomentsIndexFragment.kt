/*
 * A fragment that shows a moments feed whose type is read from its "momentsType" argument, driven
 * by a MomentsIndexPresenter that receives this fragment. The presenter is made once in onCreate.
 * Once the view exists it receives the feed type through setFeedType2, and retry, swipe refresh
 * and load-more all end in presenter.loadMoments. The presenter is disposed on each pause and
 * destroyed in onDestroyView. Because it is created only in onCreate, a recreated view keeps the
 * same presenter instance.
 */
package me.zennerel.moments.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.moments.R.color as ColorResources
import app.moments.R.layout as LayoutResources
import app.res.MomentsFlag
import app.res.StringIds
import app.moments.detail.MomentsDetailAdapter
import app.moments.ui.MomentsIndexPresenter
import kotlinx.android.synthetic.main.moments_fragment_index.*
import me.zennerel.common.base.BaseFragment
import me.zennerel.common.widget.SwipeRefreshTableView

class MomentsIndexFragment : BaseFragment() {

    var presenter: MomentsIndexPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view.
        return inflater.inflate(LayoutResources.moments_fragment_index, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = MomentsIndexPresenter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_empty_label.setText(StringIds.moments_empty_hint)
        tv_empty_action.visibility = View.GONE
        tv_network_action.setOnClickListener {
            dismissNetworkError()
            presenter?.loadMoments(refresh = true)
        }
        // Falls back to 1 both when the key is absent and when the fragment has no arguments, such
        // as one built with the bare constructor instead of newInstance.
        val feedIndex = arguments?.getInt("momentsType", 1) ?:
                1
        presenter?.setFeedType2(feedIndex)
    }

    fun setupViews(adapter: MomentsDetailAdapter) {
        // Four spinner colors plus a spinner background are set before the adapter is bound.
        rcv_moments.setColorSchemeResources(ColorResources.schemeColor1, ColorResources.schemeColor2, ColorResources.schemeColor3, ColorResources.schemeColor4)
        rcv_moments.setProgressBackgroundColorSchemeResource(ColorResources.schemeBackground)
        rcv_moments.setAdapter(adapter)
        rcv_moments.setOnRefreshListener { dismissNetworkError();presenter?.loadMoments(refresh = true) }
        rcv_moments.setOnLoadMoreListener { presenter?.loadMoments(refresh = false) }
    }

    fun refreshData(force: Boolean) {
        presenter?.maybeRefresh(force)
    }

    fun stopRefreshing() {
        // The safe call makes this a no-op when the synthetic view lookup yields null, such as
        // after the view is destroyed.
        rcv_moments?.run {
            isRefreshing = false
        }

    }

    override fun onResume() {
        super.onResume()
        // Every bound row is redrawn on each resume without reloading data; nothing happens if the
        // presenter or its adapter is null.
        presenter?.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        // resetAll runs only when MomentsFlag.enabled is true, the reverse of the topic filter
        // activity.
        if (MomentsFlag.enabled)
            presenter?.resetAll()
        presenter?.dispose()
        super.onPause()
    }

    override fun onDestroyView() {
        presenter?.destroy()
        super.onDestroyView()
    }

    fun scrollToTop() {
        rcv_moments.recyclerView.layoutManager?.scrollToPosition(0)
    }

    fun startRefreshing() {
        // Unlike the activity, this sets the spinner at once and also jumps back to the first
        // item.
        rcv_moments.isRefreshing = true
        scrollToTop()
    }

    fun showEmptyView() {
        ll_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        ll_empty?.visibility = View.GONE
    }

    fun showNetworkError() {
        hideEmptyView()
        ll_network_error?.visibility = View.VISIBLE
    }

    private fun dismissNetworkError() {
        ll_network_error?.visibility = View.GONE
    }

    companion object {

        /**
         * The type goes into the arguments bundle, which is where onViewCreated reads it back.
         */
        fun newInstance(momentsType: Int): MomentsIndexFragment {
            val fragmentIndex = MomentsIndexFragment()
            val args = Bundle()
            args.putInt("momentsType", momentsType)
            fragmentIndex.arguments = args
            return fragmentIndex
        }
    }
}
