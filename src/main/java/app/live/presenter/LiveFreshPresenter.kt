/*
 * Loads the fresh live streams list for LiveFreshFragment page by page and opens a room when an
 * item is tapped. start binds the adapter and runs a clearing refresh, refresh fetches from the
 * cursor, and applyLiveList rebuilds or extends the adapter. Here onNext itself updates cursor and
 * the adapter's isLoading flag, then hands only the lives list to applyLiveList. livesById tracks
 * shown ids so that later pages append only unseen streams, and publishFeedback posts a
 * FeedbackEvent on the app event bus.
 */
package app.live.presenter

import app.base.BasePresenter
import app.device.monitor.NetworkManager
import app.event.JsonRxTransformers
import app.event.EventBus
import app.api.ApiClient
import app.net.observer.impl.PwErrorObserver
import app.net.observer.impl.ToastErrorObserver
import app.live.session.LiveSession
import live.adapter.LiveBriefAdapter2
import io.reactivex.disposables.Disposable
import me.zennerel.core.event.FeedbackEvent
import me.zennerel.core.model.PwError
import me.zennerel.core.model.live.LiveInfo
import me.zennerel.core.model.live.LiveInfoBrief
import me.zennerel.core.model.live.LiveList
import me.zennerel.live.fragment.LiveFreshFragment

class LiveFreshPresenter(fragment: LiveFreshFragment) : BasePresenter<LiveFreshFragment>(fragment) {

    val adapter: LiveBriefAdapter2
    private var cursor = 0
    private val livesById: MutableMap<String, LiveInfoBrief>
    private var lastIndex = 0

    init {
        livesById = LinkedHashMap()
        // The fragment must be attached when the presenter is built, because activity is
        // force-unwrapped here.
        adapter = LiveBriefAdapter2(fragment.activity!!) { liveId, position ->
            enterRoom(liveId, position)
        }
    }

    fun start() {
        view?.setUpAdapter(adapter)
        view?.startRefreshing()
        refresh(true)
    }

    /**
     * Fetches full room details for the tapped item. On success, tags the session with source
     * "newer" and the item position, then opens the room. Failures show a toast with the default
     * message below.
     */
    fun enterRoom(liveId: String, position: Int) {
        ApiClient.apiService.fetchLiveInfo(liveId)
                .compose(JsonRxTransformers.ioToMain())
                .subscribe(object : ToastErrorObserver<LiveInfo>() {
                    override fun getDefaultMessage(): String {
                        return "进入房间失败"
                    }

                    override fun onNext(liveInfo: LiveInfo) {
                        // Runs only while the fragment still has an activity; otherwise the
                        // session is left untouched and no room opens.
                        view?.activity?.let {
                            LiveSession.withLiveInfo(liveInfo)
                            LiveSession.withLivePosition("newer")
                            LiveSession.withLivePositionOrderNum(position)
                            LiveSession.openLiveRoom(it)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)

                    }
                })
    }

    /**
     * Only posts the event; no presenter state changes.
     */
    fun publishFeedback() {
        EventBus.getDefault().post(FeedbackEvent())
    }

    fun refresh(clear: Boolean) {

        // Connectivity is checked against the fragment's context. When offline, the refresh
        // spinner stops, and a clearing refresh with an empty adapter shows the network error.
        if (!NetworkManager.isNetworkConnected(view?.context)) {
            view?.stopRefreshing()
            if (clear && adapter.itemCount == 0) {
                view?.showNetworkError()
            }
            return
        }
        if (clear) {
            cursor = 0
        }
        ApiClient.apiService.fetchFreshLives(cursor)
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
                        // Cursor and loading flag update before the lives are applied, so even an
                        // empty page advances pagination.
                        cursor = liveList.end
                        adapter.isLoading = liveList.hasMore
                        applyLiveList(clear, liveList.lives)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)

                    }
                })
    }

    private fun applyLiveList(clear: Boolean, lives: List<LiveInfoBrief>?) {
        if (clear) {
            adapter.clearLives()
            livesById.clear()
            // The adapter and map have just been emptied, so a clearing refresh with no results
            // shows the empty view and nothing else.
            if (lives == null || lives!!.isEmpty()) {
                view?.showEmptyView()
                return
            }
            view?.hideEmptyView()
            for (liveInfoBrief in lives) {
                livesById.put(liveInfoBrief.liveId, liveInfoBrief)
            }
            adapter.addLives(lives)
        } else {
            // A null list counts as size 0, so a null or empty follow-up page leaves the list and
            // map unchanged.
            if ((if (lives != null) lives!!.size else 0) > 0) {
                // Only append lives that are not shown yet
                val filtered = ArrayList<LiveInfoBrief>()
                if (lives != null) {
                    for (i in lives!!.indices) {
                        val live = lives!![i]
                        // Example: with ids a and b already shown, a page [a, c] adds only c to
                        // the map and the adapter.
                        if (!livesById.containsKey(live.liveId)) {
                            livesById.put(live.liveId, live)
                            filtered.add(live)
                        }
                    }
                }
                adapter.addLives(filtered)
            }
        }
    }

}
