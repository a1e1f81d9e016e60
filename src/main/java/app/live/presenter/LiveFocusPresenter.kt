/*
 * Drives a paged list of followed live streams for LiveFocusActivity. start binds the adapter and
 * triggers a clearing refresh. refresh fetches one page from the stored cursor, and applyLiveList
 * either replaces or extends the adapter contents. cursor and livesById are shared state: a
 * clearing refresh resets both, and a follow-up page advances cursor and uses livesById to skip
 * streams already shown. Tapping an item calls enterRoom, which fetches full room info, opens the
 * room through LiveSession and adds its subscription to disposables.
 */
package app.live.presenter

import app.base.BasePresenter
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.live.session.LiveSession
import live.adapter.LiveBriefAdapter
import io.reactivex.disposables.Disposable
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveList
import me.zennerel.live.activity.LiveFocusActivity

class LiveFocusPresenter(activity: LiveFocusActivity) : BasePresenter<LiveFocusActivity>(activity) {
    val adapter: LiveBriefAdapter
    private var cursor: Int
    /**
     * Keyed by liveId with insertion order kept; mirrors the ids currently in the adapter so later
     * pages can be de-duplicated.
     */
    private val livesById: MutableMap<String, LiveInfoBrief>
    private var lastIndex = 0

    init {
        livesById = LinkedHashMap<String, LiveInfoBrief>()
        cursor = 0
        // The adapter's click callback passes the tapped item's liveId and list position on to
        // enterRoom.
        adapter = LiveBriefAdapter(activity) { liveId, position ->
            enterRoom(liveId, position)

        }
    }


    fun start() {
        view?.setUpAdapter(adapter)
        view?.startRefreshing()
        refresh(true)
    }

    /**
     * clear=true restarts from cursor 0 and replaces the list; false loads the next page from the
     * stored cursor and appends to it.
     */
    fun refresh(clear: Boolean) {
        if (!NetworkManager.isNetworkConnected(view)) {
            view?.stopRefreshing()
            // The network error view appears only when a clearing refresh has nothing on screen; a
            // failed load-more leaves existing items visible.
            if (clear && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (clear) {
            cursor = 0
        }
        ApiClient.apiService.fetchFollowingLives(cursor)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : PwErrorObserver<LiveList>() {
                    override fun onPwError(error: PwError) {
                        view?.stopRefreshing()
                        if (clear && adapter.itemCount == 0) {
                            view?.showNetworkError()
                        }
                    }

                    override fun onNext(liveList: LiveList) {
                        view?.stopRefreshing()
                        applyLiveList(clear, liveList)
                    }


                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)

                    }
                })
    }

    private fun applyLiveList(clear: Boolean, liveList: LiveList) {
        val lives = liveList.lives
        // Stored before the lives are examined, so the next refresh(false) continues from this
        // page's end even when the page is empty.
        cursor = liveList.end
        // hasMore from the response sets the adapter's loading flag, which tracks whether further
        // pages are expected.
        adapter.loading = liveList.hasMore
        if (clear) {
            adapter.clearLives()
            livesById.clear()
            if (lives == null || lives!!.isEmpty()) {
                view?.showEmptyView()
                return
            }
            view?.hideEmptyView()
            for (liveInfoBrief in lives) {
                livesById.put(liveInfoBrief.liveId, liveInfoBrief)
            }
            adapter.appendLives(lives)
        } else {
            if (lives == null || lives!!.isEmpty()) {
                return
            }
            // Only append lives that are not shown yet
            var filtered: MutableList<LiveInfoBrief> = java.util.ArrayList()
            // Example: if livesById holds ids a and b and the page is [b, c], only c is recorded
            // and appended.
            for (i in lives!!.indices) {
                val live = lives!![i]
                if (!livesById.containsKey(live.liveId)) {
                    livesById.put(live.liveId, live)
                    filtered.add(live)
                }
            }
            adapter.appendLives(filtered)
        }
    }

    fun enterRoom(liveId: String?, position: Int) {
        // A null or empty id returns without sending any request.
        if (liveId.isNullOrEmpty()) return
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun getDefaultMessage(): String? {
                        return "进入房间失败";
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)

                    }

                    override fun onNext(liveInfo: LiveInfo) {
                        LiveSession.withLiveInfo(liveInfo)
                        // Tags the session with the entry source "inner_space" and the tapped
                        // position before the room opens.
                        LiveSession.withLivePosition("inner_space")
                        LiveSession.withLivePositionOrderNum(position)
                        // The room opens only while the view is still present; otherwise the
                        // session values are set but nothing is launched.
                        view?.let { LiveSession.openLiveRoom(it) }
                    }
                });
    }

}
