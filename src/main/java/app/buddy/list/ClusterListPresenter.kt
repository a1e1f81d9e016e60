/*
 * Drives a paged list of chat rooms in ClusterListFragment. refreshList attaches the shared
 * ChatRoomListAdapter to the view and reloads from offset zero. loadRooms fetches a page and hands
 * it to applyRoomList, which fills the adapter, advances offset and records roomTotal. Row taps
 * open the room, and exit taps show a dialog whose confirm calls exitRoom; that removes the room
 * locally only after the server replies. Every subscription goes into the base presenter's
 * disposables.
 */
package app.buddy.list

import android.support.v7.app.AlertDialog
import android.content.Intent
import android.text.TextUtils
import app.base.BasePresenter
import app.cache.user.ChatRoomDao
import app.device.monitor.NetworkManager
import app.api.ApiClient
import app.net.observer.impl.ToastErrorObserver
import app.event.JsonRxTransformers
import app.user.profile.adapter.ChatRoomListAdapter
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomList
import me.zennerel.user.userinfo.fragment.ClusterListFragment
import org.json.JSONObject

class ClusterListPresenter(fragment: ClusterListFragment) : BasePresenter<ClusterListFragment>(fragment) {

    /**
     * Built during construction, so the fragment must already have a context here; the !! throws
     * otherwise.
     */
    val adapter: ChatRoomListAdapter = ChatRoomListAdapter(view?.context!!, RoomClickHandler(), ExitClickHandler())
    /**
     * Start index for the next page request; it is reset to zero on refresh and replaced by the
     * response's end after each applied page.
     */
    var offset = 0
    /**
     * Server-reported room count, -1 until a page is applied; each successful leave lowers it by
     * one.
     */
    var roomTotal: Int = -1

    private inner class RoomClickHandler : Function1<ChatRoomInfo, Unit> {

        override fun invoke(p1: ChatRoomInfo) {
            onRoomClick(p1)
        }

        fun onRoomClick(room: ChatRoomInfo) {
            openChatRoom(room)
        }
    }

    private inner class ExitClickHandler : Function1<ChatRoomInfo, Unit> {
        override fun invoke(room: ChatRoomInfo) {
            onExitClick(room)
        }

        fun onExitClick(room: ChatRoomInfo) {
            showExitDialog(room)
        }
    }

    fun refreshList() {
        view?.setUpView(adapter)
        view?.startRefreshing()
        loadRooms(true)
    }

    fun openChatRoom(roomModel: ChatRoomInfo) {
        view?.let {
            ARouter.getInstance().build("/im/ChatRoomActivity")
                    .withParcelable("roomModel", roomModel)
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(it.context)
        }
    }

    fun exitRoom(room: ChatRoomInfo?) {
        val roomId = room?.roomId
        if (room == null || TextUtils.isEmpty(roomId)) {
            return
        }
        ApiClient.apiService.leaveChatRoom(roomId!!)
                .compose(JsonRxTransformers.scheduledJsonTransformer())
                .subscribe(object : ToastErrorObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // Runs only on a successful server reply, so the list and count change only
                    // after the leave succeeds; the empty view appears once the last row is gone.
                    override fun onNext(t: JSONObject) {
                        adapter.removeChatRoom(room)
                        roomTotal -= 1
                        view?.updateTabCount()
                        if (adapter.itemCount == 0)
                            view?.showEmptyView()
                    }

                    override fun getDefaultMessage(): String {
                        return "退出群组失败，请检查网络"
                    }
                })


    }

    fun showExitDialog(room: ChatRoomInfo) {
        view?.let {
            it.activity?.let {
                AlertDialog.Builder(it)
                        .setMessage("退出群组")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", { dialog, which -> exitRoom(room) })
                        .create().show()
            }
        }
    }

    fun loadRooms(refresh: Boolean) {
        // The connectivity check runs only while a view is attached; with a null view the request
        // still goes out. Offline, the network error shows only for a refresh of an empty list, so
        // rows already shown stay visible.
        if (view != null && !NetworkManager.isNetworkConnected(view?.context)) {
            view?.stopRefreshing()
            if (refresh && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (refresh) {
            offset = 0
        }
        val params = HashMap<String, Int>()
        params.put("start", offset)
        // Only the first page carries a limit of 100. A refresh sends start=0, limit=100; if that
        // response has end 100, the next non-refresh call sends only start=100.
        if (offset == 0) {
            params.put("limit", 100)
        }
        ApiClient.apiService.fetchChatRooms(params)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : Observer<ChatRoomList> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: ChatRoomList) {
                        view?.stopRefreshing()
                        // only the first page is stored locally
                        if (offset == 0) {
                            disposables.add(ChatRoomDao.saveRooms(t).subscribe())
                        }
                        applyRoomList(t, refresh)
                    }

                    override fun onError(e: Throwable) {
                        view?.stopRefreshing()
                        if (refresh && adapter.itemCount == 0) {
                            view?.showNetworkError()
                        }
                    }

                    override fun onComplete() {
                    }
                })

    }

    fun applyRoomList(list: ChatRoomList, refresh: Boolean) {
        if (refresh) {
            adapter.clearChatRooms()
        }
        // Elvis binds tighter than ==, so this reads (size ?: 0) == 0: a null or empty list on
        // refresh shows the empty view and leaves offset and roomTotal unchanged.
        if (refresh && (list.rooms?.size ?: 0 == 0)) {
            view?.showEmptyView()
            return
        }
        view?.hideEmptyView()
        offset = list.end
        adapter.setData(list.rooms)
        // isLoading follows hasMore; when no more pages remain, the adapter's last position is
        // removed right after setData.
        adapter.isLoading = list.hasMore
        if (!list.hasMore) {
            adapter.removeAt(adapter.itemCount - 1)
        }
        roomTotal = list.roomTotal
        view?.updateTabCount()
    }

}
