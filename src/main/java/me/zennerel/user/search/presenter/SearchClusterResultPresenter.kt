package me.zennerel.user.search.presenter

import app.api.ApiClient
import app.base.BasePresenter
import app.event.JsonRxTransformers
import app.net.observer.impl.PwErrorObserver
import app.search.relation.ClusterSearchAdapter
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.search.SearchModel
import me.zennerel.user.search.activity.SearchClusterResultActivity

/**
 * Server results of the chat-room search for the extra "search_content"; pages continue from
 * the "end" the server returns.
 */
class SearchClusterResultPresenter(activity: SearchClusterResultActivity) : BasePresenter<SearchClusterResultActivity>(activity) {

    private var searchContent = ""
    private var nextStart = 0
    private var requesting = false
    private var adapter: ClusterSearchAdapter? = null

    fun start() {
        val activity = view ?: return
        searchContent = activity.intent.getStringExtra("search_content") ?: ""
        adapter = ClusterSearchAdapter(activity) { room -> openChatRoom(room) }
        adapter?.keyword = searchContent
        activity.setUpView(adapter)
        loadResults(0, true)
    }

    fun getCurrentPage(): Int = nextStart

    fun loadResults(page: Int, refresh: Boolean) {
        if (requesting) return
        val params = hashMapOf<String, Any>()
        params["key"] = searchContent
        params["start"] = if (refresh) 0 else page
        // The server's scope of the search: 4 chat rooms.
        params["q"] = 4
        ApiClient.apiService.searchAll(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<SearchModel>() {
                    override fun onSubscribe(d: Disposable) {
                        requesting = true
                        disposables.add(d)
                    }

                    override fun onNext(model: SearchModel) {
                        requesting = false
                        val rooms = model.chatroom
                        nextStart = rooms?.end ?: nextStart
                        adapter?.loadMoreEnabled = rooms?.hasMore ?: false
                        adapter?.updateSearchClusters(rooms?.chatrooms, refresh)
                        if ((adapter?.itemCount ?: 0) == 0) {
                            view?.showEmptyView()
                        } else {
                            view?.hideEmptyView()
                        }
                    }

                    override fun onPwError(error: PwError) {
                        requesting = false
                        view?.showToastText(error.msg)
                        if (refresh) view?.showEmptyView()
                    }
                })
    }

    private fun openChatRoom(room: ChatRoomInfo) {
        val activity = view ?: return
        ARouter.getInstance().build("/im/ChatRoomActivity").withParcelable("roomModel", room).navigation(activity)
    }
}
