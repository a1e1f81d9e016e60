/*
 * Drives the conversation tab: connection events switch the progress bar and no-network banner,
 * and the conversation list is bound to a ConversationAdapter. Conversations, adapter,
 * unreadTotal, view and disposables come from the ConversationListPresenter base. Long-press menus
 * pin, unpin or remove a conversation. After listener registration, a push bundle stored in the
 * fragment arguments under "mb" opens the matching conversation and is then cleared. List changes
 * update the MainActivity badge, and a manual refresh reloads the list and reconnects the core
 * service two seconds later.
 */
package app.discovery.tab

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import app.event.EventBus
import app.home.adapter.ConversationAdapter
import app.packet.CoreServiceConnector
import com.tencent.imsdk.TIMMessageListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import im.presenter.ConversationListPresenter
import java.util.concurrent.TimeUnit
import me.obvenia.peiwo.main.activity.MainActivity
import me.obvenia.peiwo.main.fragment.TabConversationFragment
import me.zennerel.common.activity.NetworkErrorActivity
import me.zennerel.core.event.TcpConnectStateEvent
import me.zennerel.core.model.main.MainBundle
import me.zennerel.im.activity.ChatRoomLaunchActivity
import me.zennerel.im.model.Conversation
import me.zennerel.user.search.activity.SearchBridgeActivity
import me.zennerel.user.search.activity.SearchFriendActivity

/**
 * TabConversationFragment Presenter
 */
class ConversationPresenter(fragment: TabConversationFragment):
        ConversationListPresenter<TabConversationFragment>(fragment), TIMMessageListener {



    /**
     * Shared tick handler for the two-second timer in refreshConversations; it ignores the tick
     * value and only calls CoreServiceConnector.connect().
     */
    internal object ClearCacheConsumer : Consumer<Long> {
        override fun accept(aLong: Long) {
            CoreServiceConnector.connect()
        }
    }

    init {
        // Added to disposables so the subscription is released together with the presenter's other
        // streams; observeOn the main thread is needed because every branch touches the view.
        disposables.add(
                EventBus.getDefault().observe(TcpConnectStateEvent::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<TcpConnectStateEvent> {
                            override fun accept(tcpConnectStateEvent: TcpConnectStateEvent) {
                                // There are three states: netType 0 hides the spinner and shows
                                // the banner, a logged-in connection hides both, and any other
                                // case keeps the banner hidden but shows the spinner until login
                                // completes.
                                if (tcpConnectStateEvent.netType == 0){
                                    view?.hideProgressBar()
                                    view?.showNoNetwork()
                                }else if (tcpConnectStateEvent.isLogin){
                                    view?.hideProgressBar()
                                    view?.hideNoNetwork()
                                }else{
                                    view?.showProgressBar()
                                    view?.hideNoNetwork()
                                }
                            }
                        })
        )
    }

    /**
     * The view is read once; if the fragment is gone the safe call skips startActivity, so no
     * activity is launched.
     */
    fun openFriendSearch() {
        val fragment = view
        fragment?.startActivity(Intent(fragment.getContext(), SearchFriendActivity::class.java))
    }

    fun openSearchBridge() {
        val fragment = view
        fragment?.startActivity(Intent(fragment.getContext(), SearchBridgeActivity::class.java))
    }

    fun openNetworkError() {
        val fragment = view
        fragment?.startActivity(Intent(fragment.getContext(), NetworkErrorActivity::class.java))
    }

    /**
     * A priority above zero is treated as pinned, so the first menu item unpins; otherwise it
     * pins. Item 1 removes the conversation, and item 2 (cancel) matches neither branch and only
     * closes the dialog. The result is true even when no dialog appears because the context is
     * null.
     */
    fun showConversationMenu(model: Conversation): Boolean {
        if (model.priority > 0) {
            val fragment = view
            val context = fragment?.getContext()
            if (context != null) {
                AlertDialog.Builder(context)
                        .setTitle("操作")
                        .setItems(arrayOf<CharSequence>("取消置顶", "删除", "取消"), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                if (which == 0) {
                                    unpinConversation(model)
                                } else if (which == 1) {
                                    removeConversation(model)
                                }
                            }
                        }).create().show()
            }
        } else {
            val fragment = view
            val context = fragment?.getContext()
            if (context != null) {
                AlertDialog.Builder(context)
                        .setTitle("操作")
                        .setItems(arrayOf<CharSequence>("置顶", "删除", "取消"), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                if (which == 0) {
                                    pinConversation(model)
                                } else if (which == 1) {
                                    removeConversation(model)
                                }
                            }
                        }).create().show()
            }
        }
        return true
    }

    fun openChatRoom() {
        val fragment = view
        fragment?.startActivity(Intent(fragment.getContext(), ChatRoomLaunchActivity::class.java))
    }

    /**
     * Runs after the base registration, so the push bundle is matched against the conversation
     * list as it stands at that moment.
     */
    override fun registerListener() {
        super.registerListener()
        handlePushBundle()
    }

    override fun onListChanged() {
        val fragment = view
        val activity = fragment?.getActivity()
        val mainActivity = activity as? MainActivity
        // For example, unreadTotal 5 shows 5 on the badge, while 0 or less hides the badges; if
        // the host activity is not a MainActivity, neither happens.
        if (unreadTotal > 0) {
            mainActivity?.setUnreadCount(unreadTotal)
        } else if (mainActivity != null) {
            mainActivity.hideBadges()
        }
    }

    fun handlePushBundle() {
        val fragment = view
        if (fragment != null) {
            val arguments = fragment.getArguments()
            if (arguments != null) {
                val mb = arguments.getParcelable<MainBundle>("mb")
                if (mb != null) {
                    // A greeting push has its userId replaced with "-1", so it opens the
                    // conversation whose uid is "-1" rather than the sender's.
                    if (mb.pushType == MainBundle.PUSH_TYPE_GREETING) {
                        mb.userId = "-1"
                    }

                    val conversations = conversations
                    val len = conversations.size
                    for (i in 0..len - 1) {
                        val conversation = conversations[i]
                        if (mb.userId == conversation.uid) {
                            // Adapter positions are taken as list index plus one, so the
                            // conversation at index 0 is clicked at position 1, and only when that
                            // position is below getItemCount().
                            val position = i + 1
                            val adapter = adapter
                            // Without an adapter (setupConversationList not yet run), the search
                            // stops and nothing is opened.
                            if (adapter == null) {
                                break
                            }
                            if (position < adapter.getItemCount()) {
                                onConversationClick(conversation, position)
                                break
                            }
                        }
                    }

                    // Arguments are cleared whether or not a conversation matched, so the same
                    // bundle is not handled again on a later registration.
                    val view = view
                    if (view != null) {
                        val arguments = view.getArguments()
                        arguments?.clear()
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter over the presenter's conversations list and stores it before handing it
     * to the view; handlePushBundle can only click once this has run.
     */
    fun setupConversationList() {
        val fragment = view
        val context = fragment?.getContext()

        if (context != null) {
            val conversations = conversations
            val adapter = ConversationAdapter(context, conversations, this)
            this.adapter = adapter
            val view = view
            view?.setupView(this.adapter)
        }
    }

    /**
     * The list is reloaded and redrawn synchronously, and the spinner is stopped immediately. The
     * two-second reconnect timer is kept in disposables, so it does not fire after they are
     * disposed.
     */
    fun refreshConversations() {
        loadConversations()
        refreshList()

        val fragment = view
        fragment?.stopRefreshing()
        disposables.add(Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ClearCacheConsumer))
    }
}
