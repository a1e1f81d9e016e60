/*
 * Loads the user's chat rooms into ChatRoomAdapter, filters them by name and opens the room the
 * user picks. setupRoomView attaches the adapter and calls loadRooms, which keeps the last
 * non-empty server list in rooms. filterRooms matches against that cache, and refreshRoomList
 * restores it. enterRoom opens the chat room screen and posts a CloseActivityEvent, so that an
 * open ChatRoomLaunchActivity finishes as well.
 */
package im.presenter

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import app.base.BasePresenter
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.event.EventBus
import app.event.JsonRxTransformers
import app.util.UiUtils
import app.im.adapter.ChatRoomAdapter
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomList
import me.zennerel.im.activity.ChatRoomLaunchActivity
import me.zennerel.im.activity.ChatRoomListActivity
import me.zennerel.im.event.CloseActivityEvent
import java.util.Locale

class ChatRoomListPresenter(activity: ChatRoomListActivity) : BasePresenter<ChatRoomListActivity>(activity) {
    /**
     * Last non-empty room list from the server; an empty response leaves it unchanged.
     */
    private val rooms: MutableList<ChatRoomInfo> = ArrayList()
    private val filteredRooms: MutableList<ChatRoomInfo> = ArrayList()
    /**
     * Built during construction with getView()!!, so the view must be present when the presenter
     * is created.
     */
    val roomAdapter: ChatRoomAdapter = ChatRoomAdapter(getView()!!, this)

    fun loadRooms() {
        val map: MutableMap<String, Int> = HashMap()
        // At most 100 rooms are requested in a single call, with no further paging.
        map.put("limit", 100)
        ApiClient.apiService.fetchChatRooms(map)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<ChatRoomList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(roomList: ChatRoomList) {
                        val rooms = roomList.rooms
                        // A null or empty list clears the adapter and shows the empty view, but
                        // keeps the previous rooms cache.
                        if (rooms == null || rooms.isEmpty()) {
                            roomAdapter.clearChatRooms()
                            getView()?.showEmptyView()
                            return
                        }
                        roomAdapter.clearChatRooms()
                        getView()?.hideEmptyView()
                        roomAdapter.setData(rooms)
                        this@ChatRoomListPresenter.rooms.clear()
                        this@ChatRoomListPresenter.rooms.addAll(rooms)
                    }

                    // Errors show the empty view without clearing the adapter or the cache.
                    override fun onPwError(error: PwError) {
                        getView()?.showEmptyView()
                    }

                })
    }

    fun refreshRoomList() {
        getView()?.hideEmptyView()
        roomAdapter.setData(rooms)
    }

    fun setupRoomView() {
        getView()?.setUpView(roomAdapter)
        loadRooms()
    }

    fun filterRooms(editable: Editable?) {
        val filterText: String = editable?.toString() ?: ""
        // Whitespace-only input shows the full cached list; any other text is trimmed and then
        // matched.
        if (TextUtils.isEmpty(filterText.trim()))
            refreshRoomList()
        else
            filterRoomsByName(filterText.trim())
    }

    fun filterRoomsByName(text: String) {
        filteredRooms.clear()
        // Uses the same matching as the friend search: both sides go through
        // UiUtils.transformChars, are lowercased, and then match by substring.
        var email = UiUtils.transformChars(text).lowercase(Locale.getDefault())
        for (friend: ChatRoomInfo in rooms) {
            var name = UiUtils.transformChars(friend.name).lowercase(Locale.getDefault())
            if (name.contains(email)) {
                filteredRooms.add(friend)
            }
        }
        if (filteredRooms.size == 0) {
            roomAdapter.clearChatRooms()
            getView()?.showEmptyView()
        } else {
            getView()?.hideEmptyView()
            roomAdapter.setData(filteredRooms)
        }
    }

    fun enterRoom(model: ChatRoomInfo) {
        val activity = getView()
        if (activity != null) {
            ARouter.getInstance()
                    .build("/im/ChatRoomActivity")
                    .withParcelable("roomModel", model)
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(activity)
            // The event finishes ChatRoomLaunchActivity if its presenter is listening; this screen
            // then finishes too, after the navigation has been issued.
            EventBus.getDefault().post(CloseActivityEvent(ChatRoomLaunchActivity::class.java.name))
            activity.finish()
        }
    }
}
