/*
 * Shows a paged, swipe-to-refresh list of chat rooms, loaded by a ClusterListPresenter that is
 * created in onCreate with this fragment. The loading flag is shared by the refresh, retry and
 * scroll paths: each sets it before calling loadRooms, and only stopRefreshing clears it, so the
 * scroll path starts no request while it is set. The refresh and retry paths pass true to
 * loadRooms, and the scroll path passes false. The public methods below set the empty and
 * network-error panels and the count for tab 3.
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
import app.user.profile.adapter.ChatRoomListAdapter
import app.buddy.list.ClusterListPresenter

class ClusterListFragment : BaseFragment() {

    var loading = false
    var presenter : ClusterListPresenter? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than lazily, so it already exists when onViewCreated calls
        // refreshList.
        presenter = ClusterListPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_cluster_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.destroy()
    }

    fun updateTabCount() {
        (activity as? RelationshipListActivity)?.setTabCount(3, presenter?.roomTotal?:-1)
    }

    fun showEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(3, 0)
    }

    fun showNetworkError() {
        // Clears the empty panel first so only the error panel shows; the tab count drops to 0, as
        // it does for an empty list.
        hideEmptyView()
        view?.findViewById<LinearLayout>(R.id.ll_network_error)?.visibility = View.VISIBLE
        (activity as? RelationshipListActivity)?.setTabCount(3, 0)
    }

    fun hideEmptyView() {
        view?.findViewById<LinearLayout>(R.id.ll_empty)?.visibility = View.GONE
    }

    private fun hideNetworkErrorView() {
        view?.findViewById<LinearLayout>(R.id.ll_network_error)?.visibility = View.GONE
    }

    fun stopRefreshing() {
        loading = false
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list)?.isRefreshing = false
    }

    fun startRefreshing() {
        loading = true
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list)?.isRefreshing = true
    }

    fun setUpView(adapter: ChatRoomListAdapter) {

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_cluster_list).let {
            it.setColorSchemeResources(
                R.color.schemeColor1,
                R.color.schemeColor2,
                R.color.schemeColor3,
                R.color.schemeColor4
            )
            it.setOnRefreshListener {
                // SwipeRefreshLayout shows its own spinner on a pull, so only the error panel and
                // the flag need changing here.
                hideNetworkErrorView()
                loading = true
                presenter?.loadRooms(true)
            }
        }


        val layoutManager = LinearLayoutManager(context)
        layoutManager.setOrientation(RecyclerView.VERTICAL)

        view!!.findViewById<RecyclerView>(R.id.rlv_cluster_list).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
        // loads the next page once the list comes to rest on its last item
        view!!.findViewById<RecyclerView>(R.id.rlv_cluster_list).addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // adapter.isLoading must also be true, so the adapter's own flag can stop paging
                // even when the list rests at its end.
                if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE && adapter.isLoading) {
                    val visibleItemPosition =
                        (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()?:0
                    // Example: with 20 items the request fires only when position 19 is the last
                    // visible one. If the layout manager is not a LinearLayoutManager, the
                    // position falls back to 0, which matches only a one-item list.
                    if (visibleItemPosition == adapter.itemCount - 1) {
                        loading = true
                        presenter?.loadRooms(false)
                    }
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_empty_label).setText(R.string.empty_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setText(R.string.empty_action_relationship)
        view.findViewById<TextView>(R.id.tv_empty_action).setOnClickListener {
            (activity as? RelationshipListActivity)?.onEmptyAction()
        }
        // Retry shows the spinner through startRefreshing, which also sets loading, and then asks
        // for a full reload.
        view.findViewById<TextView>(R.id.tv_network_action).setOnClickListener {
            hideNetworkErrorView()
            startRefreshing()
            presenter?.loadRooms(true)
        }
        // Runs after the empty and retry handlers exist, so any panel shown during the first load
        // already responds to taps.
        presenter?.refreshList()
    }
}
