/*
 * Shows a swipe-to-refresh list of buddies and passes its data work to a BuddyListPresenter built
 * with this fragment. onViewCreated fills in the empty-state labels and then calls
 * presenter.initView. The public methods below switch the empty panel and the refresh spinner, and
 * report counts to the hosting RelationshipListActivity under tab 0. Each of these methods looks
 * up its widget again, so it does nothing when no view exists; setUpView is the exception.
 */
package me.zennerel.user.userinfo.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import me.zennerel.common.base.BaseFragment
import me.zennerel.user.R
import me.zennerel.user.userinfo.activity.RelationshipListActivity
import app.user.profile.adapter.BuddyListAdapter
import app.buddy.list.BuddyListPresenter

class BuddyListFragment : BaseFragment() {

    /**
     * Built on first access with no locking (LazyThreadSafetyMode.NONE), so every access must come
     * from the same thread, as the lifecycle callbacks do.
     */
    val presenter: BuddyListPresenter by lazy(LazyThreadSafetyMode.NONE) { BuddyListPresenter(this) }

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_buddy_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter outlives the view: the same instance is kept, and initView runs on it
        // again when a new view is created.
        presenter.destroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result under the "call" tag; activity is null here if the fragment is
        // detached.
        presenter.handlePermissionResult(activity, "call", requestCode, permissions, grantResults)
    }

    /**
     * Tab 0 holds this list's count, which the presenter supplies; showEmptyView sets the tab to 0
     * without asking the presenter.
     */
    fun updateTabCount() {
        (activity as? RelationshipListActivity)?.setTabCount(0, presenter.getTotalFriends())
    }

    fun hideEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.GONE
    }

    fun stopRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)?.isRefreshing = false
    }

    fun deleteBuddy(position: Int) {
        presenter.changeOrderType(position)
    }

    fun startRefreshing() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)?.isRefreshing = true
    }

    fun showEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(0, 0)
    }

    /**
     * Needs a live view: each view!! throws if this runs before onCreateView returns or after
     * onDestroyView.
     */
    fun setUpView(adapter: BuddyListAdapter) {

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)
            .setColorSchemeResources(
                R.color.schemeColor1,
                R.color.schemeColor2,
                R.color.schemeColor3,
                R.color.schemeColor4
            )

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_buddy_list)
            .setOnRefreshListener {
                // A pull asks the presenter for a full reload; the spinner keeps turning until
                // stopRefreshing clears it.
                presenter.resetAndLoad()
            }

        val layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(RecyclerView.VERTICAL)

        view!!.findViewById<RecyclerView>(R.id.rlv_buddy_list).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_empty_label).setText(R.string.empty_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setText(R.string.empty_action_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setOnClickListener {
            (activity as? RelationshipListActivity)?.onEmptyAction()
        }
        // Runs last, so the empty-state text and its click handler are already in place for
        // anything initView shows.
        presenter.initView()
    }
}
