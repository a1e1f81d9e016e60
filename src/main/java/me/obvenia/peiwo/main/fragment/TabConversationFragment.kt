package me.obvenia.peiwo.main.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.discovery.tab.ConversationPresenter
import keep.peiwo.peiwo.R
import me.zennerel.common.widget.SwipeRefreshTableView
import me.zennerel.core.model.main.MainBundle
import me.zennerel.im.fragment.BaseConversationListFragment

/**
 * The chat tab: the IM conversation list with the search header, the chat-room entry and the
 * no-network banner.
 */
class TabConversationFragment : BaseConversationListFragment() {

    var presenter: ConversationPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ConversationPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.main_fragment_tab_conversation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.iv_search).setOnClickListener { presenter?.openFriendSearch() }
        view.findViewById<View>(R.id.fl_create_chatroom).setOnClickListener { presenter?.openChatRoom() }
        view.findViewById<View>(R.id.ll_network_error).setOnClickListener { presenter?.openNetworkError() }
        view.findViewById<SwipeRefreshTableView>(R.id.swipe_table_layout).setOnRefreshListener { presenter?.refreshConversations() }
        presenter?.setupConversationList()
        // Registered while the view exists, so the chat tab's badge follows new messages even
        // while another tab is shown.
        presenter?.registerListener()
    }

    override fun onDestroyView() {
        presenter?.unregisterListener()
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    fun setupView(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        view?.findViewById<SwipeRefreshTableView>(R.id.swipe_table_layout)?.recyclerView?.adapter = adapter
    }

    fun stopRefreshing() {
        view?.findViewById<SwipeRefreshTableView>(R.id.swipe_table_layout)?.isRefreshing = false
    }

    fun showProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    fun showNoNetwork() {
        view?.findViewById<View>(R.id.ll_network_error)?.visibility = View.VISIBLE
    }

    fun hideNoNetwork() {
        view?.findViewById<View>(R.id.ll_network_error)?.visibility = View.GONE
    }

    /**
     * Keeps the push bundle in the arguments under "mb", where the presenter looks for it, and
     * opens its conversation.
     */
    fun setBundle(mb: MainBundle) {
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments?.putParcelable("mb", mb)
        presenter?.handlePushBundle()
    }

    companion object {
        fun newInstance(): TabConversationFragment {
            return TabConversationFragment()
        }
    }
}
